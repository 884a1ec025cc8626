/*
 * Shows a shop's coupons as a list loaded page by page from the network. Requests run on
 * background threads, and their results are applied on the UI thread through one Handler keyed by
 * message numbers. onCreate reads the shop extras and asks for page 1, and clicking the footer
 * asks for the next page while current is below total. Message 2 replaces the whole list and
 * message 5 appends a page; each then starts an image thread that decodes small icons into the
 * shared beans and posts message 3 to redraw rows. Tapping a row opens MallDetailActivity with the
 * row position and the serialized list.
 */
package cn.ralvitor.eyouhui.unit.mall;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.CouponBean;
import cn.ralvitor.eyouhui.bean.CouponListBean;
import cn.ralvitor.eyouhui.common.AlertDialogUtils;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.SdcardManager;
import cn.ralvitor.eyouhui.xmlparser.GetDiscountListParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

public class MallListActivity extends EActivity {
	private LayoutInflater inflater;
	private View footView;// 商场优惠券listView的footView
	private ProgressBar pb;//ListView底部菜单进度条
	private TextView tv_more,tv_shop_name,tv_error,tv_isCanUse;
	private ListView listView;
	private Button btn_back,btn_refresh;
	private MyAdapter adapter = null;
	private CouponListBean couponListBean = new CouponListBean();
	private ProgressDialog progressDialog = null;
	/**
	 * isActivityRun is cleared in onDestroy so the handler ignores results from threads that
	 * finish later; isFootViewClick gates footer paging.
	 */
	private boolean isActivityRun = true, isFootViewClick = true;
	/**
	 * Empty defaults make the shopId check in onCreate skip the request when the intent carries no
	 * extras.
	 */
	private String shopId = "", shopName="", isCanUse="", isCoupon="";
	private AlertDialog networkDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_list_activity);
		init();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			shopId = bundle.getString("shopid");
			shopName = bundle.getString("shopname").toString();
			if(tv_shop_name != null && !shopName.equals("")){
				tv_shop_name.setText(shopName);
			}
			isCanUse = bundle.getString("iscanuse");
			isCoupon = bundle.getString("iscoupon");
		}
		// The first load uses isFirst true, so it shows the blocking progress dialog instead of
		// the footer spinner.
		if (!shopId.equals("")) {
			// 根据店铺id加载商场优惠券
			getDataFromNet(this, shopId, 1, true);
		}
	}

	// 初始化
	private void init() {
		listView = (ListView) findViewById(R.id.listView1);
		tv_shop_name = (TextView) findViewById(R.id.textView1);
		btn_back = (Button)findViewById(R.id.button1);
		btn_refresh = (Button)findViewById(R.id.button2);
		inflater = LayoutInflater.from(this);
		// The footer is inflated once and reused: message 2 adds it when the list has none, and
		// messages 2 and 5 remove it once current reaches total.
		footView = inflater.inflate(R.layout.shop_list_footview, null);
		pb = (ProgressBar)footView.findViewById(R.id.ProgressBar01);
		tv_more = (TextView)footView.findViewById(R.id.TextView01);
		tv_error = (TextView)findViewById(R.id.errortext);
		tv_isCanUse = (TextView)findViewById(R.id.textView2);
		
		btn_back.setOnClickListener(onClick());
		btn_refresh.setOnClickListener(onClick());
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0,
					View arg1, int position, long arg3) {
				Intent intent = new Intent(MallListActivity.this,MallDetailActivity.class);
				intent.putExtra("position", position);
				// The detail screen gets the full list as a string plus the tapped index, so it
				// can show any coupon without refetching.
				intent.putExtra("list", couponListBean.beanToString());
				startActivity(intent);
			}
			
		});
		// 底部mallListFootView的点击监听器
		footView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks repeated page requests while one is in flight; only messages 5, 7 and 8
				// set it back to true.
				if (isFootViewClick) {
					isFootViewClick = false;
					// Example: current 2, total 3 requests page 3, which comes back through
					// message 5, 7 or 8.
					if (couponListBean != null && couponListBean.getCurrent() < couponListBean.getTotal()) {
						getDataFromNet(MallListActivity.this, shopId, couponListBean.getCurrent() + 1, false);// 根据店铺id加载商场优惠券
					}
				}
			}
		});
	}
    
	/**
	 * One listener serves both buttons and tells them apart by the clicked view. Refresh reloads
	 * page 1 with isFirst true, so message 2 replaces the list and drops any pages that were
	 * appended.
	 */
	private OnClickListener onClick(){
		return new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(v==btn_back){
					finish();
					return;
				}
				if(v==btn_refresh){
					if (!shopId.equals("")) {
						getDataFromNet(MallListActivity.this, shopId, 1, true);
					}
					return;
				}
			}
		};
	}
	
	// 根据店铺id从网络上加载相应的店铺优惠券
	private void getDataFromNet(final Context ctx, final String id, final int page, final boolean isFirst) {
		// Hides an earlier "no coupons" text before each request so it does not linger over new
		// results.
		tv_error.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				// isFirst picks both the progress UI (1 is the dialog, 4 is the footer spinner)
				// and the result messages (2/8/6 for a first load, 5/8/7 for paging).
				if (isFirst) {
					handler.sendEmptyMessage(1);// 打开进度条对话框
				} else {
					handler.sendEmptyMessage(4);// 设置底部菜单进度条可见,按钮不见
				}
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "2");
				table.put("shopid", id);
				table.put("imei", GloableData.imei);
				try {
					// If encoding throws, the city entry is left out of the request parameters.
					table.put("city", URLEncoder.encode(GloableData.cityid, "utf-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				table.put("page", String.valueOf(page));

				GetDiscountListParser xml = new GetDiscountListParser(ctx);
				if (isFirst) {
					try {
						CouponListBean tempBean = xml.getMsgFromNetwork(handler, "",
								FormatParameters.getParametersToString(table));
						// Only status 1000 counts as success. Any other status sends 8. A null
						// result throws on getStatus and lands in the catch, which sends 6.
						if (tempBean.getStatus() == 1000) {
							handler.obtainMessage(2, tempBean).sendToTarget();// 初始化Adapter，设置数据到listView。
						}else{
							handler.sendEmptyMessage(8);// 该商场无优惠券
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(6);// alertDialog提示网络异常
					}
				} else {
					try {
						CouponListBean tempBean = xml.getMsgFromNetwork(handler, "", 
								FormatParameters.getParametersToString(table));
						if (tempBean != null) {
							// Paging state and the list follow the page only when its status is
							// 1000, on the UI thread in message 5.
							if (tempBean.getStatus() == 1000) {
								handler.obtainMessage(5, tempBean).sendToTarget();// 隐藏底部进度条，显示事件按钮
							}else{
								handler.sendEmptyMessage(8);// 该商场无优惠券
							}
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(7);
					}
				}
			}
		}.start();
	}
	
	// 下载商品的图片
	private synchronized void DownloadImage(final Context ctx, final int start, final int end) {
		new Thread() {
			public synchronized void run() {
				for (int i = start; i < couponListBean.list.size() && i < end; i++) {
					if (couponListBean.list.get(i).smllMap == null && !couponListBean.list.get(i).getIcon_small().equals("")) {
						// The cache file name is the URL's last path segment, e.g. ".../img/a.png"
						// becomes "a.png" under pictureBasePath. An existing file is reused
						// without downloading.
						String name = couponListBean.list.get(i).getIcon_small()
								.substring(couponListBean.list.get(i).getIcon_small().lastIndexOf("/") + 1);
						File file = new File(GloableData.pictureBasePath + name);
						if (!file.exists()) {
							try {
								SdcardManager.Download(ctx, couponListBean.list.get(i).getIcon_small(), file.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// This runs even when the download failed; decodeFile then yields null and
						// the row keeps its placeholder image.
						couponListBean.list.get(i).smllMap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
					// Throttles redraws: for start 0 and end 10, message 3 is posted at i = 0, 3,
					// 6 and 9, including for rows that were skipped.
					if (i % 3 == 0 || i == couponListBean.list.size() - 1 || i == end - 1) {
						handler.sendEmptyMessage(3);// 向主线程发消息，负责更新
					}
				}
			};
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityRun = false;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isActivityRun) {
				switch (msg.what) {
				case 1:// 打开进度条对话框
					progressDialog = new ProgressDialog(MallListActivity.this);
					progressDialog.setMessage("正在加载中，请稍后...");
					progressDialog.show();
					break;
				case 2:// 初始化商场adapter，更新底部菜单
					// The whole bean is replaced, so paging state and rows restart from this page
					// 1 result.
					couponListBean = (CouponListBean) msg.obj;
					progressDialog.cancel();
					// The count check stops refreshes from stacking extra footers; the footer is
					// added before setAdapter.
					if (listView.getFooterViewsCount() < 1) {
						listView.addFooterView(footView);
					}
					adapter = new MyAdapter();
					listView.setAdapter(adapter);
					// 更新数据后底部菜单
					if(couponListBean.list.size() == 0){
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText("该商场无优惠券");
					}else{
						// The notice appears only when iscoupon is "coupon" and iscanuse is "1" or
						// "0"; other values leave it unchanged.
						if (isCoupon.equals("coupon")) {
							if (isCanUse.equals("1")) {
								tv_isCanUse.setText(getString(R.string.coupon_notice));
								tv_isCanUse.setVisibility(View.VISIBLE);
							} else if (isCanUse.equals("0")) {
								tv_isCanUse.setText(getString(R.string.coupon_notice_print));
								tv_isCanUse.setVisibility(View.VISIBLE);
							}
						}
					}
					// 已加载全部数据时移除底部footView
					if (couponListBean.getCurrent() >= couponListBean.getTotal()) {
						listView.removeFooterView(footView);
					}
					DownloadImage(MallListActivity.this, 0, couponListBean.list.size());//为优惠劵图片设置数据
					break;
				case 3:// 更新listView的界面
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				case 4:
					pb.setVisibility(View.VISIBLE);
					tv_more.setVisibility(View.GONE);
					break;
				case 5:// 隐藏底部进度条，显示事件按钮
					CouponListBean pageBean = (CouponListBean) msg.obj;
					// Paging counters are copied and the rows appended. length is taken before the
					// append, so only new rows get icons: with 10 rows and a 10-row page, this
					// calls DownloadImage(10, 20).
					couponListBean.setCurrent(pageBean.getCurrent());
					couponListBean.setTotal(pageBean.getTotal());
					int length = couponListBean.list.size();
					couponListBean.list.addAll(pageBean.list);
					// 控制底部footView
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					// 已加载全部数据时移除底部footView
					if (couponListBean.getCurrent() >= couponListBean.getTotal()) {
						listView.removeFooterView(footView);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					isFootViewClick = true;
					DownloadImage(MallListActivity.this, length, couponListBean.list.size());//为优惠劵图片设置数据
					break;
				case 6:// 第一次请求数据，网络出问题。
					// Closes the page-1 dialog, then offers a retry of page 1.
					progressDialog.cancel();
					getAlertDialog(true);
					break;
				case 7:// 第N次请求数据，网络出问题。
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					isFootViewClick = true;
					// Restores the footer and reopens paging; the retry dialog requests current +
					// 1.
					getAlertDialog(false);
					break;
				case 8:// 该商场无优惠券
					// Both request kinds send this message, so it cancels the dialog and also
					// resets the footer.
					progressDialog.cancel();
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					tv_more.setText("该商场无优惠券");
					isFootViewClick = true;
					break;
				}
			}
		}
	};
	
	class Holder {
		ImageView iv_logo;
		TextView tv_name, tv_date, tv_fanli;
		LinearLayout ll_fanli;
	}

	class MyAdapter extends BaseAdapter {
		/**
		 * Each row keeps its own holder in its view tag; this field only carries the holder for
		 * the row being bound.
		 */
		Holder holder;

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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				inflater = LayoutInflater.from(MallListActivity.this);
				convertView = inflater.inflate(R.layout.discount_list_item, null);
				holder.iv_logo = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.tv_name = (TextView) convertView.findViewById(R.id.textView1);
				holder.tv_date = (TextView) convertView.findViewById(R.id.textView2);
				holder.tv_fanli = (TextView) convertView.findViewById(R.id.textView3);
				holder.ll_fanli = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The rebate layout is hidden on every row, including recycled ones.
			holder.ll_fanli.setVisibility(View.GONE);
			CouponBean bean = couponListBean.list.get(position);
			if (bean != null) {
				if (bean.smllMap != null) {
					holder.iv_logo.setImageBitmap(bean.smllMap);
				} else {
					// The placeholder must be set here, or a recycled row would keep another
					// coupon's bitmap.
					holder.iv_logo.setImageResource(R.drawable.pic_null);
				}
				holder.tv_name.setText(bean.getName());
				if (!bean.getEnd().equals("")) {
					holder.tv_date.setText(getString(R.string.deadline) + bean.getEnd());
				}
			}
			return convertView;
		}
	}
	
	// 提示alertDialog
	private void getAlertDialog(final boolean isFirst) {
		// The positive button repeats the failed request: page 1 with the dialog for a first load,
		// or current + 1 for paging. It then dismisses the dialog. The negative button passes no
		// listener.
		networkDialog = AlertDialogUtils.createAlertDialog(
						this,
						0,
						R.string.notice, 
						R.string.error_net,
						R.string.retry,
						R.string.cancel,
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (isFirst) {
											if (!shopId.equals("")) {
												getDataFromNet(MallListActivity.this, shopId, 1, true);
											}
										} else {
											if (couponListBean != null && !shopId.equals("")) {
												getDataFromNet(MallListActivity.this, shopId, couponListBean.getCurrent() + 1, false);
											}
										}
										networkDialog.dismiss();
									}
								}, null);
	}
	
	
}
