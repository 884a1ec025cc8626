/*
 * Lists gifts that can be exchanged for points and shows the user's point balance from
 * GloableData.jifen. A worker thread requests the list through GetGiftListParser and posts the
 * result to the handler, which picks the loading, empty, error or list state. Once a list with
 * status 1000 arrives, the adapter is set and DownloadImage fills each gift's bmp on another
 * thread. That thread posts FRUSH_ADAPTER so that rows swap the default picture for the loaded
 * one. Tapping a gift opens UserMsgActivity when the balance covers its cost; otherwise a notice
 * dialog appears.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.GiftListBean;
import cn.ralvitor.eyouhui.common.AlertDialogUtils;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.SdcardManager;
import cn.ralvitor.eyouhui.xmlparser.GetGiftListParser;

import java.io.File;
import java.net.URLEncoder;
import java.util.Hashtable;

public class IntegrateActivity extends EActivity implements OnClickListener{
	
	public static final int START_GET_GIFT = 0x001;
	public static final int GET_GIFT_SUCCESS = 0x002;
	/**
	 * Sent only by the image thread; handling it relies on giftAdapter having been set before that
	 * thread started.
	 */
	public static final int FRUSH_ADAPTER = 0x004;
	
	private Button btn_back;
	private Button btn_refresh;
	private Button btn_rule;
	
	private LinearLayout ll_loading;
	private LinearLayout ll_error;
	private FrameLayout fl_msg;
	
	private TextView tv_error;
	private TextView tv_integrate_num;
	private TextView tv_empty;
	private ListView listView;
	
	private GiftListAdapter giftAdapter;
	private GiftListBean giftListBean;
	/**
	 * Decoded once in init and drawn in every row whose gift has no bmp yet.
	 */
	private Bitmap defaultBitMap;
	
	/**
	 * Held in a field so that the dialog's own button listeners can dismiss it.
	 */
	private AlertDialog ad_exchange;
	
	private LayoutInflater inflater;
	private Holder holder;
	
	public static final int ERROR  = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.integrate_activity);

		init();
		
		getGiftList();
	}
	
	private void init(){
		fl_msg = (FrameLayout) findViewById(R.id.frameLayout_msg);
		
		ll_loading = (LinearLayout) findViewById(R.id.linear_loading);
		ll_error = (LinearLayout) findViewById(R.id.linear_error);
		
		tv_error = (TextView) findViewById(R.id.textView_error);
		tv_integrate_num = (TextView) findViewById(R.id.textView_integrate_num);
		tv_empty = (TextView) findViewById(R.id.textView_empty);
		
		listView = (ListView) findViewById(R.id.listView_gift);
		btn_back = (Button) findViewById(R.id.button_back);
		btn_rule = (Button) findViewById(R.id.button_rule);
		btn_refresh = (Button) findViewById(R.id.button_retry);
		
		// The balance is read here and again in onRestart; it is not updated while the activity
		// stays in front.
		tv_integrate_num.setText("" + GloableData.jifen);
		
		btn_refresh.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_rule.setOnClickListener(this);
		
		defaultBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_null);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Compares the global balance with the tapped gift's cost. With a balance of 500,
				// a cost of 300 opens UserMsgActivity with the gift's name, id, desc, type and
				// cost, while a cost of 800 shows the notice dialog instead.
				if(GloableData.jifen >= giftListBean.list.get(position).getCost()){
					Intent intent = new Intent(IntegrateActivity.this, UserMsgActivity.class);
					intent.putExtra("giftname", giftListBean.list.get(position).getName());
					intent.putExtra("id", giftListBean.list.get(position).getId());
					intent.putExtra("desc", giftListBean.list.get(position).getDesc());
					intent.putExtra("type", giftListBean.list.get(position).getType());
					intent.putExtra("cost", giftListBean.list.get(position).getCost());
					startActivity(intent);
				}else{
					ad_exchange = 
							AlertDialogUtils.createAlertDialog(
									IntegrateActivity.this, 
									R.drawable.more, 
									R.string.notice, 
									R.string.notice_exchange, 
									R.string.ok, 
									R.string.rule, 
									new OnClickListener() {						//确定按钮的点击事件
										@Override
										public void onClick(View arg0) {
											ad_exchange.dismiss();
										}
									}, 
									new OnClickListener() {						//规则按钮的点击事件
										@Override
										public void onClick(View arg0) {
											startActivity(new Intent(IntegrateActivity.this, RuleActivity.class));
											ad_exchange.dismiss();
										}
									});
				}
			}
		});
	}
	
	private void getGiftList(){
		new Thread(){
			public void run() {
				handler.sendEmptyMessage(START_GET_GIFT);
				
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "6");
				table.put("imei", GloableData.imei);
				table.put("type", "lipin");
				// Only the city id is URL-encoded before FormatParameters joins the values; apiid
				// 6, the imei and type lipin are passed unchanged.
				table.put("city", URLEncoder.encode(GloableData.cityid));
				
				GetGiftListParser getGift = new GetGiftListParser(IntegrateActivity.this);
				
				try {
					GiftListBean bean = 
							getGift.getMsgFromNetwork(handler, null, FormatParameters.getParametersToString(table));
					Message msg = new Message();
					msg.obj = bean;
					msg.what = GET_GIFT_SUCCESS;
					handler.sendMessage(msg);
				} catch (Exception e) {
					handler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * 下载图片
	 * @param begin 开始下载位置
	 * @param end 结束下载位置
	 */
	private synchronized void DownloadImage(final Context ctx, final int begin, final int end){
		// The work runs on a new thread, so the method returns at once and downloads and decoding
		// stay off the handler's thread.
		new Thread(){
			public synchronized void run() {
				// Walks indexes from begin up to the smaller of end and the list size; reaching
				// end breaks out of the loop.
				for(int i = begin; i < giftListBean.list.size(); i++){
					if(i < end ){
						// Items that already have a bmp or have an empty icon are skipped, but
						// they still count toward the refresh rule below.
						if(giftListBean.list.get(i).bmp == null && !giftListBean.list.get(i).getIcon().equals("")){
							// The local file name is the icon text after its last '/', so
							// a/b/c.png gives c.png; icons with the same final name share one file
							// under pictureBasePath.
							String imgName = giftListBean.list.get(i).getIcon().substring(giftListBean.list.get(i).getIcon().lastIndexOf("/") + 1);
							File img = new File(GloableData.pictureBasePath + imgName);
							// An existing file is reused without downloading. A failed download is
							// only printed, after which decodeFile yields null for a missing or
							// undecodable file, so that row keeps the default picture.
							if(!img.exists()){
								try {
									SdcardManager.Download(ctx, giftListBean.list.get(i).getIcon(), img.getAbsolutePath());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							giftListBean.list.get(i).bmp = BitmapFactory.decodeFile(img.getAbsolutePath());
						}
						// Refreshes in batches rather than after every image. With 7 items and end
						// 7, notifications go out at i = 0, 3 and 6, where 6 is both the last item
						// and end - 1.
						if(i % 3 == 0 || i == (giftListBean.list.size() -1) || i == end - 1){
							handler.sendEmptyMessage(FRUSH_ADAPTER);
						}
					}else{
						break;
					}
				}
			}
		}.start();
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				
				case START_GET_GIFT:
					tv_empty.setVisibility(View.GONE);
					ll_error.setVisibility(View.GONE);
					ll_loading.setVisibility(View.VISIBLE);
					fl_msg.setVisibility(View.VISIBLE);
					break;
					
				case GET_GIFT_SUCCESS:
					// The adapter reads giftListBean, so the field is replaced only together with it.
					GiftListBean bean = (GiftListBean) msg.obj;
					switch (bean.getStatus()) {
						case 1000:
							// An empty list keeps the previous bean and adapter and shows
							// gift_empty.
							if(bean.list.size() > 0){
								giftListBean = bean;
								// The adapter is created before DownloadImage starts, so
								// FRUSH_ADAPTER messages from that thread find giftAdapter set.
								giftAdapter = new GiftListAdapter();
								listView.setAdapter(giftAdapter);
								ll_loading.setVisibility(View.GONE);
								// Images are requested for every position, from 0 up to the list
								// size.
								DownloadImage(IntegrateActivity.this, 0, giftListBean.list.size());
								fl_msg.setVisibility(View.GONE);
							}else{
								tv_empty.setText(R.string.gift_empty);
								tv_empty.setVisibility(View.VISIBLE);
								ll_loading.setVisibility(View.GONE);
							}
							break;

						default:
							tv_error.setText(getString(R.string.net_error));
							ll_error.setVisibility(View.VISIBLE);
							ll_loading.setVisibility(View.GONE);
							fl_msg.setVisibility(View.VISIBLE);
							break;
					}
					break;
					
				case FRUSH_ADAPTER:
					// Rebinds the rows so that any gift whose bmp has been filled since the last
					// refresh shows its picture.
					giftAdapter.notifyDataSetChanged();
					break;
					
				case ERROR :
					tv_error.setText(getString(R.string.net_error));
					ll_error.setVisibility(View.VISIBLE);
					ll_loading.setVisibility(View.GONE);
					fl_msg.setVisibility(View.VISIBLE);
					break;
			}
		};
	};
	
	final class GiftListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return giftListBean.list.size();
		}

		@Override
		public Object getItem(int position) {
			return giftListBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no ids of their own, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows store their holder as the tag and recycled rows reuse it; the shared holder
			// field points at the current row's holder only during this call.
			if(convertView == null){
				holder = new Holder();
				inflater = LayoutInflater.from(IntegrateActivity.this);

				convertView = inflater.inflate(R.layout.integrate_activity_item, null);
				
				holder.iv_gift = (ImageView) convertView.findViewById(R.id.imageView_gift_icon);
				holder.tv_name = (TextView) convertView.findViewById(R.id.textView_gift_name);
				holder.tv_num = (TextView) convertView.findViewById(R.id.textView_gift_num);
				holder.tv_stime = (TextView) convertView.findViewById(R.id.textView_gift_stime);
				holder.tv_etime = (TextView) convertView.findViewById(R.id.textView_gift_etime);
				holder.tv_cost = (TextView) convertView.findViewById(R.id.textView_gift_cost);
				
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			
			// The picture is set on every call, because a recycled row may still show another
			// gift's picture.
			if(giftListBean.list.get(position).bmp == null){
				holder.iv_gift.setImageBitmap(defaultBitMap);
			}else{
				holder.iv_gift.setImageBitmap(giftListBean.list.get(position).bmp);
			}
			holder.tv_name.setText(giftListBean.list.get(position).getName());
			holder.tv_num.setText(giftListBean.list.get(position).getNum() + "");
			holder.tv_cost.setText(giftListBean.list.get(position).getCost() + "");
			// The start-time view always shows the now_time string; only the end time comes from
			// the gift.
			holder.tv_stime.setText(getString(R.string.now_time));
			holder.tv_etime.setText(giftListBean.list.get(position).getEtime());
			
			return convertView;
		}
	}
	
	final class Holder{
		TextView tv_name;
		TextView tv_num;
		TextView tv_stime;
		TextView tv_etime;
		TextView tv_cost;
		ImageView iv_gift;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// giftListBean stays null until a non-empty list has been accepted, so recycleBitMap is
		// only called on a loaded list.
		if(giftListBean != null){
			giftListBean.recycleBitMap();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Rereads the global balance when the user comes back, so a value changed while this
		// activity was stopped is shown.
		tv_integrate_num.setText("" + GloableData.jifen);
	}
	
	@Override
	public void onClick(View v) {
		// btn_rule opens ExchangeListActivity; RuleActivity is reached only from the
		// insufficient-points dialog.
		if(v == btn_back){
			this.finish();
		}else if(v == btn_rule){
			startActivity(new Intent(this,ExchangeListActivity.class));
		}else if(v == btn_refresh){
			getGiftList();
		}
	}
}
