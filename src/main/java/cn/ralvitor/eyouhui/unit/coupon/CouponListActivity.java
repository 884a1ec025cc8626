/*
 * Shows one shop's coupons as a paged list. Network requests run on background threads and report
 * back to the main thread through handler, using the message codes below. onCreate asks for page
 * 1, and each reply either replaces couponListBean or is appended to it; the handler then builds
 * or refreshes MyAdapter and starts icon downloads for the new rows. A footer row asks for the
 * next page while one remains. A toggle switches the rows into a group mode with +/- counters, and
 * the group print button sends the chosen coupons and counts to the print request.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.CouponBean;
import cn.ralvitor.eyouhui.bean.CouponListBean;
import cn.ralvitor.eyouhui.bean.PrintResultBean;
import cn.ralvitor.eyouhui.common.AlertDialogUtils;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.manager.SdcardManager;
import cn.ralvitor.eyouhui.unit.more.SettingsMailActivity;
import cn.ralvitor.eyouhui.xmlparser.GetCouponListParser;
import cn.ralvitor.eyouhui.xmlparser.SendPrintListParser;

import java.io.File;
import java.net.URLEncoder;
import java.util.Hashtable;

public class CouponListActivity extends EActivity implements OnClickListener{
	
	/**
	 * Message codes: getCouponList posts START_GET_COUPON, GET_COUPON_SUCCESS or ERROR;
	 * PrintByGroup posts START_PRINT, PRINT_SUCCESS or ERROR; DownloadImage posts FRUSH_ADAPTER.
	 */
	public static final int START_GET_COUPON = 1;
	public static final int GET_COUPON_SUCCESS = 2;
	public static final int FRUSH_ADAPTER = 3;
	public static final int START_PRINT = 4;
	public static final int PRINT_SUCCESS = 5;
	public static final int ERROR = 100;
	
	private TextView tv_title;
	private Button btn_group_print,btn_back,btn_refresh;
	private ListView listView;
	private FrameLayout fl_msg;
	private LinearLayout ll_loading,ll_error,ll_group_print;
	private TextView tv_error,tv_empty,tv_more;
	private ProgressBar pb;
	private ToggleButton tb_group;
	
	private String shopid = "";
	private String shopname = "";
	
	/**
	 * One shared field that getView reassigns for each row, so it is only meaningful during a
	 * single getView call.
	 */
	private Holder holder;
	private LayoutInflater inflater;
	/**
	 * Set by the first successful reply; later pages are merged into its list, which the adapter
	 * reads directly.
	 */
	private CouponListBean couponListBean;
	private MyAdapter adapter = null;
	private Bitmap defaultBitMap;
	private boolean isNetView = false;
	/**
	 * Guards footer taps against a second request; cleared by a page reply, a non-success status
	 * or ERROR.
	 */
	private boolean isloading = false;
	/**
	 * Chooses between appending a reply and replacing the list. Once a footer tap sets it, only
	 * the retry button clears it again.
	 */
	private boolean isReadNextPage = false;
	/**
	 * Read by getView to show either the group counters or the normal row fields.
	 */
	private boolean isGroupMode = false;
	private View footView;
	private AlertDialog ad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_list_activity);
		shopid = getIntent().getStringExtra("shopid");
		shopname = getIntent().getStringExtra("shopname");
		init();
		getCouponList(1);
	}
	
	/**
	 * Binds views and listeners. The footer is inflated here but only attached by the handler when
	 * another page exists.
	 */
	private void init(){
		inflater = LayoutInflater.from(this);
		footView = inflater.inflate(R.layout.shop_list_footview, null);
		pb = (ProgressBar)footView.findViewById(R.id.ProgressBar01);
		tv_more = (TextView)footView.findViewById(R.id.TextView01);
		// Shown in rows whose icon has not been loaded yet.
		defaultBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_null);
		fl_msg = (FrameLayout)findViewById(R.id.frameLayout_msg);
		ll_loading = (LinearLayout)findViewById(R.id.linear_loading);
		ll_error = (LinearLayout)findViewById(R.id.linear_error);
		ll_group_print = (LinearLayout)findViewById(R.id.linearLayout_group_print);
		tv_error = (TextView)findViewById(R.id.textView_error);
		tv_title = (TextView)findViewById(R.id.textView_shop_title);
		tv_empty = (TextView)findViewById(R.id.textView_empty);
		tb_group = (ToggleButton)findViewById(R.id.button_group);
		listView = (ListView)findViewById(R.id.listView_coupon);
		btn_group_print = (Button)findViewById(R.id.button_group_print);
		btn_back = (Button)findViewById(R.id.button_back);
		btn_refresh = (Button)findViewById(R.id.button_retry);
		
		btn_refresh.setOnClickListener(this);
		btn_group_print.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		
		tb_group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Group mode can only be turned on while rows are shown; otherwise the toggle is
				// set back to unchecked, which re-enters this listener with false.
				if(listView.getChildCount() > 0){
					if (isChecked) {
						isGroupMode = true;
			            ll_group_print.setVisibility(View.VISIBLE);
			            // Row taps do nothing in group mode, so the counters can be used without
			            // opening the detail screen.
			            listView.setOnItemClickListener(onItemNoCanClick);
			            final float scale = getResources().getDisplayMetrics().density;   
			            // Converts 50 dp to pixels, e.g. density 2.0 gives 100.5, truncated to
			            // 100. The bottom padding keeps the last rows above the group print bar.
			            int padding_in_px = (int) (50 * scale + 0.5f);
			            listView.setPadding(0, 0, 0, padding_in_px);
			        } else {
			            ll_group_print.setVisibility(View.GONE);
			            isGroupMode = false;
			            listView.setOnItemClickListener(onItemCanClick);
			            listView.setPadding(0, 0, 0, 0);
			        }
					// Redraws the rows so that getView swaps their controls for the new mode.
					adapter.notifyDataSetChanged();
				}else{
					tb_group.setChecked(false);
				}
			}
		});
		listView.setOnItemClickListener(onItemCanClick);
		footView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while a page is loading is ignored; the reply sets isloading back.
				if(isloading)
					return;
				isloading = true;
				isReadNextPage = true;
				// Requests the page after the last one merged, e.g. current 2 asks for page 3.
				getCouponList(couponListBean.getCurrent()+1);
			}
		});
		tv_title.setText(shopname);
	}
	
	/**
	 * Runs the request off the main thread: it posts START_GET_COUPON first, then either the
	 * parsed bean or ERROR.
	 */
	private void getCouponList(final int page){
		new Thread(){
			public void run() {
				handler.sendEmptyMessage(START_GET_COUPON);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "2");
				table.put("shopid",shopid);
				table.put("page", page+"");
				// The one-argument URLEncoder.encode uses the platform default charset.
				table.put("city", URLEncoder.encode(GloableData.cityid));
				GetCouponListParser getCouponList = new GetCouponListParser(CouponListActivity.this);
				try {
					CouponListBean couponBeanList = getCouponList.getMsgFromNetwork(null, null, FormatParameters.getParametersToString(table));
					Message msg = new Message();
					msg.obj = couponBeanList;
					msg.what = GET_COUPON_SUCCESS;
					handler.sendMessage(msg);
				} catch (Exception e) {
					handler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Sends the print request with the email from Preferences, the device imei and the coupon list
	 * built in onClick; any exception is reported as ERROR.
	 */
	private void PrintByGroup(final String printList){
		new Thread(){
			public void run() {
				handler.sendEmptyMessage(START_PRINT);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "3");
				table.put("action", "print");
				table.put("email", Preferences.getInstance(CouponListActivity.this).getEmail());
				table.put("imei", GloableData.imei);
				table.put("couponid",printList);
				SendPrintListParser sendList = new SendPrintListParser(CouponListActivity.this);
				try {
					PrintResultBean printResult = sendList.getMsgFromNetwork(null, null, FormatParameters.getParametersToString(table));
					Message msg = new Message();
					msg.obj = printResult;
					// A reply with a status other than 1000 is a failed print, shown as ERROR.
					msg.what = printResult.getStatus() == 1000 ? PRINT_SUCCESS : ERROR;
					handler.sendMessage(msg);
				} catch (Exception e) {
					handler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Reads couponListBean.list live, so rows appended by the handler appear after
	 * notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return couponListBean.list.size();
		}

		@Override
		public Object getItem(int position) {
			return couponListBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows through the Holder stored in the view's tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.coupon_list_item, null);
				holder = new Holder();
				holder.ll_listitem_bg = (LinearLayout)convertView.findViewById(R.id.list_item_bg);
				holder.iv_logo = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.tv_name = (TextView)convertView.findViewById(R.id.textView_coupon_name);
				holder.tv_stime = (TextView)convertView.findViewById(R.id.textView_coupon_stime);
				holder.tv_etime = (TextView)convertView.findViewById(R.id.textView_coupon_etime);
				holder.tv_left = (Button)convertView.findViewById(R.id.textView_group_left);
				holder.tv_num = (TextView)convertView.findViewById(R.id.textView_group_num);
				holder.tv_right = (Button)convertView.findViewById(R.id.textView_group_right);
				holder.ll_normal = (LinearLayout)convertView.findViewById(R.id.linear_normal);
				holder.ll_group = (LinearLayout)convertView.findViewById(R.id.linear_group);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			// smllMap is filled in by DownloadImage; until then the default picture is shown.
			if(couponListBean.list.get(position).smllMap == null){
				holder.iv_logo.setImageBitmap(defaultBitMap);
			}else{
				holder.iv_logo.setImageBitmap(couponListBean.list.get(position).smllMap);
			}
			holder.tv_name.setText(couponListBean.list.get(position).getName());
			// The start column always shows the now_time string, not a value from the bean.
			holder.tv_stime.setText(getString(R.string.now_time));
			holder.tv_etime.setText(couponListBean.list.get(position).getEnd());
			holder.tv_num.setText(couponListBean.list.get(position).getSelectNum()+"");
			
			// Listeners are attached again on each call because a recycled row may now show a
			// different position.
			holder.tv_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The count never drops below zero, and the selection follows it: 3 becomes 2
					// and stays selected, while 1 or 0 becomes 0 and is deselected.
					int num = couponListBean.list.get(position).getSelectNum();
					if(num > 0){
						num -- ;
					}
					if(num > 0){
						couponListBean.list.get(position).setSelect(true);
					}else{
						couponListBean.list.get(position).setSelect(false);
					}
					couponListBean.list.get(position).setSelectNum(num);
					adapter.notifyDataSetChanged();
				}
			});
			
			holder.tv_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int num = couponListBean.list.get(position).getSelectNum();
					// Any increment selects the coupon, e.g. 0 becomes 1 and is selected.
					num++;
					couponListBean.list.get(position).setSelect(true);
					couponListBean.list.get(position).setSelectNum(num);
					adapter.notifyDataSetChanged();
				}
			});
			
			if(isGroupMode){
				holder.tv_left.setFocusable(true);
				holder.tv_right.setFocusable(true);
				holder.ll_group.setVisibility(View.VISIBLE);
				holder.ll_normal.setVisibility(View.GONE);
			}else{
				// Buttons inside a row that can take focus stop the ListView's item clicks, so
				// they are unfocusable in normal mode.
				holder.tv_left.setFocusable(false);
				holder.tv_right.setFocusable(false);
				holder.ll_group.setVisibility(View.GONE);
				holder.ll_normal.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	class Holder{
		LinearLayout ll_listitem_bg,ll_normal,ll_group;
		ImageView iv_logo;
		TextView tv_name,tv_stime,tv_etime;
		Button tv_left,tv_right;
		TextView tv_num;
	}

	/**
	 * True while current < total, e.g. page 2 of 3 gives true and page 3 of 3 gives false.
	 */
	private boolean hasNextPage(){
		boolean isok = false;
		if(couponListBean.getCurrent() < couponListBean.getTotal()){
			isok = true;
		}
		return isok;
	}
	
	/**
	 * Created on the main thread, so every view change and list update in handleMessage runs
	 * there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_GET_COUPON:
				// Loading a further page only swaps the footer to its progress bar; a first load
				// shows the loading panel over the list.
				if(isReadNextPage){
					pb.setVisibility(View.VISIBLE);
					tv_more.setVisibility(View.GONE);
				}else{
					tv_empty.setVisibility(View.GONE);
					ll_error.setVisibility(View.GONE);
					ll_loading.setVisibility(View.VISIBLE);
					fl_msg.setVisibility(View.VISIBLE);
				}
				break;
			case GET_COUPON_SUCCESS:
				CouponListBean couponListBeanMore = (CouponListBean)msg.obj;
				if(isReadNextPage){
					// Status, current and total come from the new reply, so hasNextPage and the
					// next footer request use the new page number.
					couponListBean.setStatus(couponListBeanMore.getStatus());
					couponListBean.setCurrent(couponListBeanMore.getCurrent());
					couponListBean.setTotal(couponListBeanMore.getTotal());
					if(couponListBeanMore.list != null && couponListBeanMore.list.size() > 0){
						couponListBean.list.addAll(couponListBeanMore.list);
					}
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
				}else{
					couponListBean = couponListBeanMore;
				}
				// Only status 1000 counts as success; any other status shows the error panel.
				switch (couponListBean.getStatus()) {
				case 1000:
					if(isReadNextPage){
						adapter.notifyDataSetChanged();
						if(!hasNextPage()){
							listView.removeFooterView(footView);
						}
						// The download range that follows starts at the list size minus the new
						// page's count, e.g. 20 rows after appending 10 gives 10 to 20.
						isloading = false;
						// Icons are fetched in the background for the items of the new page.
						DownloadImage(CouponListActivity.this, couponListBean.list.size() - couponListBeanMore.list.size(), couponListBean.list.size());
					}else{
						// The footer is added before setAdapter, only when another page exists and
						// it is not there yet.
						// An empty first page shows the empty text instead of the list.
						if(couponListBean.list.size() > 0){
							adapter = new MyAdapter();
							if(hasNextPage()){
								if(listView.getFooterViewsCount() < 1)
									listView.addFooterView(footView);
							}else{
								// With no further page the footer is removed so that no more
								// requests can be made.
								listView.removeFooterView(footView);
							}
							listView.setAdapter(adapter);
							fl_msg.setVisibility(View.GONE);
							DownloadImage(CouponListActivity.this, 0, couponListBean.list.size());
						}else{
							// fl_msg stays visible here because it holds the empty text.
							tv_empty.setText(R.string.coupon_empty);
							tv_empty.setVisibility(View.VISIBLE);
							ll_loading.setVisibility(View.GONE);
						}
					}
					break;

				default:
					tv_error.setText(getString(R.string.net_error));
					ll_error.setVisibility(View.VISIBLE);
					fl_msg.setVisibility(View.VISIBLE);
					isloading = false;
					break;
				}
				break;
			// Posted by the icon thread so that rows redraw as pictures arrive.
			case FRUSH_ADAPTER:
				adapter.notifyDataSetChanged();
				break;
			case START_PRINT:
				
				break;
			case PRINT_SUCCESS:
				if(CouponListActivity.this != null)
					UtilsManager.Toast(CouponListActivity.this, R.string.print_ok);
				break;
			case ERROR:
				// Used for both list and print failures; either way the error panel is shown over
				// the list.
				isloading = false;
				tv_error.setText(getString(R.string.net_error));
				ll_error.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
				fl_msg.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * For rows in [start, end), also bounded by the list size, it skips rows that already have a
	 * bitmap or have an empty icon URL. The file is named after the URL's last path segment and is
	 * downloaded only if absent. Download errors are printed and decoding still runs; decodeFile
	 * returns null when the file is missing or unreadable, so the row keeps the default picture.
	 */
	private synchronized void DownloadImage(final Context ctx,final int start , final int end) {
		new Thread() {
			public synchronized void run() {
				for (int i = start; i < couponListBean.list.size() && i < end; i++) {
					if(couponListBean.list.get(i).smllMap == null && !couponListBean.list.get(i).getIcon_small().equals("")){
						String name = couponListBean.list.get(i).getIcon_small().substring(couponListBean.list.get(i).getIcon_small().lastIndexOf("/") + 1);
						File file = new File(GloableData.pictureBasePath + name);
						if (!file.exists()) {
							try {
								SdcardManager.Download(ctx, couponListBean.list.get(i).getIcon_small(), file.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						couponListBean.list.get(i).smllMap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
					// Refreshes at each index divisible by 3, at the last list row and at the end
					// of the range, e.g. range 10 to 20 posts at 12, 15, 18 and 19.
					if (i % 3 == 0 || i == couponListBean.list.size() - 1 || i == end -1) {
						handler.sendEmptyMessage(FRUSH_ADAPTER);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Frees the coupon bitmaps, but only if a list was ever loaded.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(couponListBean != null){
			couponListBean.recycleBitMap();
		}
	}
	
	/**
	 * Dispatches on which view was tapped.
	 */
	@Override
	public void onClick(View v) {
		if(v == btn_back){
			finish();
		}else if(v == btn_refresh){
			// A retry loads page one afresh, never as a further page.
			isReadNextPage = false;
			getCouponList(1);
		}else if(v == btn_group_print){
			// Printing needs a saved email; a blank one (after trimming) opens a dialog that leads
			// to SettingsMailActivity.
			if(!Preferences.getInstance(this).getEmail().trim().equals("")){
				StringBuffer printList = new StringBuffer(50);
				for(CouponBean bean:couponListBean.list){
					if(bean.isSelect()){
						// Entries are id, "x", count and "#", e.g. coupon 12 twice and coupon 7
						// once give "12x2#7x1#".
						printList.append(bean.getId()).append("x").append(bean.getSelectNum()).append("#");
					}
				}
				// If nothing is selected, a toast is shown and no request is sent.
				if(printList.length() > 0){
					PrintByGroup(printList.toString());
				}else{
					UtilsManager.Toast(this, R.string.notice_print_null);
				}
			}else{
		    	// The confirm listener opens the mail settings and dismisses the dialog; no
		    	// listener is passed for cancel.
		    	ad = AlertDialogUtils.createAlertDialog(this, 0, R.string.notice, R.string.notice_print, R.string.ok, R.string.cancel, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(CouponListActivity.this,SettingsMailActivity.class));
						ad.dismiss();
					}
				}, null);
			}
		}
	}
	
	/**
	 * In normal mode a tap opens CouponDetailActivity with the coupon id, the serialized list and
	 * the tapped position.
	 */
	private AdapterView.OnItemClickListener onItemCanClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        	Intent intent = new Intent(CouponListActivity.this,CouponDetailActivity.class);
        	intent.putExtra("couponid", couponListBean.list.get(position).getId());
        	intent.putExtra("list", couponListBean.beanToString());
        	intent.putExtra("position", position);
        	startActivity(intent);
        }
    };
	
	/**
	 * Used in group mode so that row taps have no effect.
	 */
	private AdapterView.OnItemClickListener onItemNoCanClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        	
        }
    };
}
