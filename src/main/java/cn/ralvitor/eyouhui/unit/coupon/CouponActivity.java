/*
 * Shows the coupon home screen: a rotating ad banner with indicator dots, a city button, and a
 * list of entry items built from a downloaded config. onCreate starts two background threads, one
 * for the config and one for the ad list. Each thread posts its result to the handler, which on
 * the main thread fills the list adapter or the banner, or shows the error panel. The config and
 * ad beans are fields shared by the handler, the list click listener, the adapter and the
 * broadcast receiver. Choosing a new city runs both fetches again straight from the network behind
 * a progress dialog.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.AdListBean;
import cn.ralvitor.eyouhui.bean.ConfigBean;
import cn.ralvitor.eyouhui.common.EFirstActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.unit.discount.DiscountActivity;
import cn.ralvitor.eyouhui.unit.discount.DiscountWebView;
import cn.ralvitor.eyouhui.unit.mall.MallActivity;
import cn.ralvitor.eyouhui.unit.more.SelectCityActivity;
import cn.ralvitor.eyouhui.xmlparser.GetAdListParser;
import cn.ralvitor.eyouhui.xmlparser.GetConfigParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import me.ljg.AdView.CustomAdView;

public class CouponActivity extends  EFirstActivity implements View.OnClickListener {

	/**
	 * These are values of msg.what read by the handler. START_GET_CONFIG is not sent anywhere in
	 * this class, so it can only arrive through the handler passed to getMsgDBandNetwork.
	 */
	public static final int GET_CONFIG_SUCCESS = 2;
	public static final int GET_ADlIST_SUCCESS = 3;
	public static final int START_GET_CONFIG = 1;

	public static final int ERROR = 100;

	/**
	 * These are matched against msg.arg1, not msg.what, in the handler's second switch.
	 */
	public static final int RETURN_AD_BEAN = 98;
	public static final int RETURN_CONFIG_BEAN = 99;

	private ItemAdapter adapter;

	private LayoutInflater inflater;

	private CustomAdView adView;

	private ListView listview;
	private FrameLayout fl_msg;
	private LinearLayout ll_loading;
	private LinearLayout ll_error;
	private LinearLayout ll_indicator;

	private ProgressDialog pd;

	private Button btn_city;
	private Button btn_retry;

	private TextView tv_error;
	private TextView tv_title;

	/**
	 * Both are written only by the handler on the main thread. configBean stays null until the
	 * first config with status 1000 arrives.
	 */
	private ConfigBean configBean;
	private AdListBean adListBean;

	/**
	 * A single holder field is reassigned by every getView call, so it only carries the current
	 * row's views between its assignment and its use.
	 */
	private Holder holder;

	/**
	 * This stays null until initAd registers it, and onDestroy unregisters it only when it is set.
	 */
	private UpdateBroadCastReceiver receiver = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_activity);

		init();

		// Both loads pass false, so they take the getMsgDBandNetwork path, which is handed the
		// handler. They run in parallel, so the config and ad results may arrive in either order.
		getConfigMessage(false);
		getAdMessage(false);
	}

	private void init() {
		inflater = LayoutInflater.from(this);

		adView = (CustomAdView) findViewById(R.id.adview_index);

		listview = (ListView) findViewById(R.id.listView_index_item);
		
		fl_msg = (FrameLayout) findViewById(R.id.frameLayout_msg);
		ll_loading = (LinearLayout) findViewById(R.id.linear_loading);
		ll_error = (LinearLayout) findViewById(R.id.linear_error);


		ll_indicator = (LinearLayout) findViewById(R.id.indicator);

		btn_city = (Button) findViewById(R.id.button_city);
		btn_retry = (Button) findViewById(R.id.button_retry);
		
		tv_error = (TextView) findViewById(R.id.textView_error);
		tv_title = (TextView) findViewById(R.id.textview_title);

		btn_city.setOnClickListener(this);
		btn_retry.setOnClickListener(this);

		//列表项点击事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				// configBean is non-null here because rows exist only after the handler sets it
				// together with the adapter. Any type other than the four listed does nothing.
				if("offline".equals(configBean.list.get(position).getType())){
					Intent intent = new Intent(CouponActivity.this,ShopListActivity.class);
					startActivity(intent);

				} else if("mall".equals(configBean.list.get(position).getType())) {
					Intent intent = new Intent(CouponActivity.this,MallActivity.class);
					startActivity(intent);

				} else if("online".equals(configBean.list.get(position).getType())){
					Intent intent = new Intent(CouponActivity.this,DiscountActivity.class);
					startActivity(intent);
				} else if("jifen".equals(configBean.list.get(position).getType())){
					Intent intent = new Intent(CouponActivity.this,IntegrateActivity.class);
					startActivity(intent);
				}

			}
		});
		
		//显示城市名称
		btn_city.setText(Preferences.getInstance(this).getCityName());
	}

	

	//初始化广告控件
	private void initAd(AdListBean adListBean, boolean isUpdate) {
		// The receiver is registered only by the first load that gets here, which may be a load
		// after a city change. Later loads reuse it, so its broadcasts are not delivered twice.
		if(!isUpdate && receiver == null){
			//注册广播，点击广告项监听
			receiver = new UpdateBroadCastReceiver();
			IntentFilter fliter = new IntentFilter(CustomAdView.ClickAction);
			registerReceiver(receiver, fliter);

			//注册广播，广告切换监听
			IntentFilter fliter2 = new IntentFilter(CustomAdView.NowViewScreenChange);
			registerReceiver(receiver, fliter2);
		}

		// Only status 1000 rebuilds the banner; for any other status the previous images and dots
		// stay. With three ads, paths gets three image URLs and three dots are added, the first as
		// point_sel to match the first image.
		switch (adListBean.getStatus()) {
		case 1000:
			int size = adListBean.adList.size();
			String[] paths = new String[size];
			
			// Clearing first keeps the dot count equal to the ad count when a reload replaces the
			// list.
			ll_indicator.removeAllViews();
			
			for (int i = 0; i < size; i++) {
				paths[i] = adListBean.adList.get(i).getImageUrl(); 
				
				ImageView iv_point = new ImageView(this);
				if(i == 0){
					iv_point.setImageResource(R.drawable.point_sel);
				}else{
					iv_point.setImageResource(R.drawable.point);
				}
				iv_point.setPadding(5, 0, 5, 0);
				ll_indicator.addView(iv_point);
			}
			adView.setADLongTime(5000L);
			adView.setADContent(GloableData.pictureBasePath, paths);
			break;

		default:
			break;
		}
	}

	//获取配置信息
	private void getConfigMessage(final boolean fromNet) {
		new Thread(){
			@Override
			public void run() {
				// Request parameters are built on this worker thread. The bean, or ERROR on an
				// exception inside the try, reaches the main thread through the handler.
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "4");
				try {
					// On an encoding failure the city parameter is left out and the request still
					// goes ahead.
					table.put("city", URLEncoder.encode(GloableData.cityid, "utf-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				table.put("imei", GloableData.imei);  
				table.put("platform", "android");
				GetConfigParser getConfig = new GetConfigParser(CouponActivity.this);
				try {
					ConfigBean bean;
					// With fromNet true (retry or city change), the call skips getMsgDBandNetwork
					// and gives no handler to the parser.
					if(fromNet){
						bean = getConfig.getMsgFromNetwork(null,null, FormatParameters.getParametersToString(table));
					}else{
						bean =getConfig.getMsgDBandNetwork(handler,null, FormatParameters.getParametersToString(table));
					}
					Message msg = new Message();
					msg.obj = bean;
					msg.what = GET_CONFIG_SUCCESS;
					handler.sendMessage(msg);
				} catch (Exception e) {
					handler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}

	//获取广告配置
	private void getAdMessage(final boolean fromNet) {
		new Thread(){
			@Override
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "5");
				// Unlike the config request, this one encodes with the platform default charset
				// and sends no platform parameter.
				table.put("city", URLEncoder.encode(GloableData.cityid));
				table.put("imei", GloableData.imei);
				GetAdListParser getAdList = new GetAdListParser(CouponActivity.this);
				try {
					AdListBean bean;
					if(fromNet){
						bean = getAdList.getMsgFromNetwork(null, null, FormatParameters.getParametersToString(table));
					}else{
						bean = getAdList.getMsgDBandNetwork(handler,null, FormatParameters.getParametersToString(table));
					}
					Message msg = new Message();
					msg.obj = bean;
					msg.what = GET_ADlIST_SUCCESS;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The handler is created on the main thread as an activity field, so handleMessage runs there
	 * and may touch views. It reads msg.what and then msg.arg1 in two separate switches. Messages
	 * built in this class leave arg1 at 0, so only the first switch acts on them.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_GET_CONFIG:
				ll_error.setVisibility(View.GONE);
				ll_loading.setVisibility(View.VISIBLE);
				fl_msg.setVisibility(View.VISIBLE);
				break;

			case GET_CONFIG_SUCCESS:
				ConfigBean bean = (ConfigBean)msg.obj;
				// Status 1000 installs the config and a fresh adapter and hides the message
				// overlay; any other status shows the network error text on the overlay instead.
				switch (bean.getStatus()) {
				case 1000:
					configBean = bean;
					tv_title.setText(configBean.getTitle());
					adapter = new ItemAdapter();
					listview.setAdapter(adapter);
					fl_msg.setVisibility(View.GONE);
					break;
				default:
					tv_error.setText(getString(R.string.net_error));
					ll_error.setVisibility(View.VISIBLE);
					fl_msg.setVisibility(View.VISIBLE);
					break;
				}
				// Both outcomes end the loading state and close the city-change dialog if one was
				// shown.
				ll_loading.setVisibility(View.GONE);
				if(pd != null)
					pd.cancel();
				break;

			case GET_ADlIST_SUCCESS:
				adListBean =  (AdListBean)msg.obj;
				initAd(adListBean,false);
				break;
			case ERROR:  
				tv_error.setText(getString(R.string.net_error));
				ll_error.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
				fl_msg.setVisibility(View.VISIBLE);
				if(pd != null)
					pd.cancel();
				break;
			default:
				break;
			}

			switch (msg.arg1) {
			case RETURN_AD_BEAN:
				AdListBean newBean = (AdListBean)msg.obj;
				// A refreshed ad list replaces the banner only when it has status 1000 and at
				// least one ad. Passing isUpdate true keeps initAd from registering the receiver.
				if(newBean.getStatus() == 1000 && newBean.adList.size() > 0){
					adListBean = newBean;
					initAd(adListBean,true);
				}
				break;
			case RETURN_CONFIG_BEAN:
				ConfigBean newConfigBean = (ConfigBean)msg.obj;
				switch (newConfigBean.getStatus()) {
				case 1000:
					tv_title.setText(newConfigBean.getTitle());
					configBean = newConfigBean;
					// This needs the adapter from an earlier successful GET_CONFIG_SUCCESS. The
					// list then rereads the new configBean through it.
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}

			default:
				break;
			}

		}
	};

	//列表适配器
	final class ItemAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Count and items are read from configBean, so swapping configBean and calling
			// notifyDataSetChanged is enough to refresh the list.
			return configBean.list.size();
		}
		@Override
		public Object getItem(int position) {
			return configBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated and tagged only when no recycled view is given; otherwise its
			// views come back from the tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.coupon_activity_item, null);
				holder = new Holder();
				holder.iv_item_icon = (ImageView) convertView.findViewById(R.id.imageView_item_icon);
				holder.tv_title = (TextView) convertView.findViewById(R.id.textView_item_title);
				holder.tv_keyword = (TextView) convertView.findViewById(R.id.textView_item_keyword);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			// Row text comes from the config entry at the same position. The icon depends on
			// position alone: position 2 uses the id main_list_ic_0 + 2, whatever the entry is.
			holder.tv_title.setText(configBean.list.get(position).getTitle());
			holder.tv_keyword.setText(configBean.list.get(position).getKeyword());
			//图标资源按位置连续排列
			holder.iv_item_icon.setImageResource(R.drawable.main_list_ic_0 + position);
			return convertView;
		}


	}

	final class Holder{
		ImageView iv_item_icon;
		TextView tv_title;
		TextView tv_keyword;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The banner is stopped first. The receiver is unregistered only if initAd has registered
		// it.
		adView.destory();
		if(receiver != null && CouponActivity.this !=null)
			unregisterReceiver(receiver);
	}



	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode 1 matches the city picker started in onClick, and data is read only when the
		// result is OK.
		if (resultCode == RESULT_OK && requestCode == 1) {
			String cityName = data.getStringExtra("cityName");
			// Picking the same city again changes nothing and starts no reload.
			if(!btn_city.getText().toString().equals(cityName)){
				btn_city.setText(cityName);
				Preferences.getInstance(this).setCityName(cityName);
				// The city name itself becomes the cityid that both loads send as the city
				// parameter.
				GloableData.cityid = cityName;


				// This dialog is cancelled when the config result or its error arrives in the
				// handler.
				pd = new ProgressDialog(CouponActivity.this);
				pd.setMessage(getString(R.string.loading_city));
				pd.show();

				getConfigMessage(true);
				getAdMessage(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if(v == btn_city){
			Intent in = new Intent(this, SelectCityActivity.class);
			in.putExtra("selectCityType", 1);
			startActivityForResult(in, 1);
		}else if(v == btn_retry){
			// Retry reloads only the config, straight from the network; the ad list is not
			// requested again.
			getConfigMessage(true);
		}
	}

	//接收广告点击与切换广播
	private class UpdateBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing position defaults to 0. The same extra serves both the click and the
			// page-change broadcasts.
			int position = intent.getIntExtra("position", 0);
			// Click broadcasts are ignored when no ad list is loaded or the position is out of
			// range.
			if(intent.getAction().equals(CustomAdView.ClickAction)){
				if(adListBean == null || adListBean.adList == null
						|| position < 0 || position >= adListBean.adList.size())
					return;
				String type = adListBean.adList.get(position).getType();
				String target_type = adListBean.adList.get(position).getTargetType();
				String target = adListBean.adList.get(position).getTarget();
				String shopName = adListBean.adList.get(position).getName();
				// type picks the kind of destination and target_type the screen. target is passed
				// as shopid, and combinations not matched here do nothing.
				if("shop".equals(type)){

					if("mall".equals(target_type)){
						Intent mIntent = new Intent(CouponActivity.this, MallActivity.class);
						mIntent.putExtra("shopid", target);
						startActivity(mIntent);
					}else if("online".equals(target_type)){
						Intent mIntent = new Intent(CouponActivity.this, DiscountActivity.class);
						mIntent.putExtra("shopid", target);
						startActivity(mIntent);
					}else if("offline".equals(target_type)){
						Intent mIntent = new Intent(CouponActivity.this, CouponListActivity.class);
						mIntent.putExtra("shopid", target);
						mIntent.putExtra("shopname", shopName);
						startActivity(mIntent);
					}

				}else if("url".equals(type)){
					Intent mIntent = new Intent(CouponActivity.this, DiscountWebView.class);
					// The web view intent is built first but started only when target is
					// non-empty.
					if(target == null || "".equals(target))
						return;
					mIntent.putExtra("linkUrl", target);
					startActivity(mIntent);
				} else if("coupon".equals(type)){
					if("offline".equals(target_type)){
						Intent mIntent = new Intent(CouponActivity.this, CouponListActivity.class);
						mIntent.putExtra("shopid", "43");
						startActivity(mIntent);
					}
				}

			}else if(intent.getAction().equals(CustomAdView.NowViewScreenChange)){
				// Out-of-range positions are ignored. Otherwise every dot is reset and only the
				// dot at position is marked selected.
				if(position < 0 || position >= ll_indicator.getChildCount())
					return;
				for(int i=ll_indicator.getChildCount()-1; i>=0; --i){
					((ImageView)ll_indicator.getChildAt(i)).setImageResource(R.drawable.point);
				}
				((ImageView)ll_indicator.getChildAt(position)).setImageResource(R.drawable.point_sel);
			}
		}

	} 

}
