/*
 * Shows one shop's coupons as a paged list, loading data on background threads and applying every
 * UI change through one Handler keyed by message codes. onCreate reads the shop id, name and
 * subscription flag from the intent and requests page 1. The footer view asks for the next page
 * while current is below total. After a successful first load or appended page, a thread downloads
 * missing small icons into the beans and prompts adapter refreshes. The subscribe button sends an
 * add request on its own thread, and isActivityRun stops message handling after onDestroy.
 */
package cn.ralvitor.eyouhui.unit.discount;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import cn.ralvitor.eyouhui.bean.SubscribeStatusBean;
import cn.ralvitor.eyouhui.common.AlertDialogUtils;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.manager.SdcardManager;
import cn.ralvitor.eyouhui.xmlparser.GetDiscountListParser;
import cn.ralvitor.eyouhui.xmlparser.GetSubscribeStatusParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

public class DiscountListActivity extends EActivity {
	private LayoutInflater inflater;
	private ListView listView;
	private TextView tv_shop_name;
	private Button btn_back;
	private Button btn_subscribe;
	private MyAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	private CouponListBean couponListBean = new CouponListBean();
	/**
	 * Set false in onDestroy so messages that worker threads post later are ignored by the
	 * handler.
	 */
	private boolean isActivityRun = true;
	private View footView;
	private boolean isFootViewClick = true;
	private ProgressBar pb;
	private TextView tv_more;
	private String shopId = "";
	private String shopName = "";
	private String isSubscribe = "";
	private SubscribeStatusBean subscribeStatus = new SubscribeStatusBean();
	private AlertDialog networkDialog;
	private TextView tv_error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_list_activity);
		init();
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			shopId = extras.getString("shopid");
			shopName = extras.getString("shopname").toString();
			isSubscribe = extras.getString("issubscribe");
			// The button shows the current subscription state and is disabled when the shop is
			// already subscribed.
			if (isSubscribe.equals("true")) {
				btn_subscribe.setText("已订阅");
				btn_subscribe.setEnabled(false);
			} else {
				btn_subscribe.setText("+订阅");
				btn_subscribe.setEnabled(true);
			}
			if (tv_shop_name != null && !shopName.equals(""))
				tv_shop_name.setText(shopName);
		}
		// Loading starts only with a non-empty shop id; the first load shows a progress dialog
		// instead of the footer spinner.
		if (!shopId.equals(""))
			getDataFromNet(this, shopId, 1, true);
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		listView = (ListView) findViewById(R.id.listView1);
		tv_shop_name = (TextView) findViewById(R.id.textView1);
		btn_back = (Button) findViewById(R.id.button1);
		btn_subscribe = (Button) findViewById(R.id.button2);
		inflater = LayoutInflater.from(this);
		footView = inflater.inflate(R.layout.shop_list_footview, null);
		pb = (ProgressBar) footView.findViewById(R.id.ProgressBar01);
		tv_more = (TextView) footView.findViewById(R.id.TextView01);
		tv_error = (TextView) findViewById(R.id.errortext);
		btn_subscribe.setOnClickListener(onClick());
		btn_back.setOnClickListener(onClick());
		// The detail screen receives the whole list serialized by beanToString together with the
		// tapped index.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(DiscountListActivity.this,
						DiscountDetailActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("list", couponListBean.beanToString());
				startActivity(intent);
			}
		});
		footView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Blocks a second page request while one is in flight. Cases 5, 7 and 8 re-enable
				// it.
				if (isFootViewClick) {
					isFootViewClick = false;
					if (couponListBean != null) {
						if (couponListBean.getCurrent() < couponListBean
								.getTotal()) {
							getDataFromNet(DiscountListActivity.this, shopId,
									couponListBean.getCurrent() + 1, false);
						}
					}
				}
			}
		});

	}

	/**
	 * One listener is shared by the back and subscribe buttons, which are told apart by identity.
	 */
	private View.OnClickListener onClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == btn_back) {
					finish();
				} else if (v == btn_subscribe) {
					if (isSubscribe.equals("true")) {
						UtilsManager.Toast(DiscountListActivity.this, "您已经订阅");
					} else {
						addSubscribe(DiscountListActivity.this, shopId);
					}
				}

			}
		};
	}

	/**
	 * 添加到订阅
	 * 
	 * @param ctx
	 */
	private void addSubscribe(final Context ctx, final String shopId) {
		// Message 11 is sent only for status "1000", and any other status sends nothing. An
		// exception sends 10, which shows a network toast.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "7");
				table.put("type", "add");
				table.put("shopid", shopId);
				table.put("imei", GloableData.imei);

				GetSubscribeStatusParser xml = new GetSubscribeStatusParser(ctx);
				try {
					subscribeStatus = xml.getMsgFromNetwork(handler, "",
							FormatParameters.getParametersToString(table));
					if (subscribeStatus.getStatus().equals("1000")) {
						handler.sendEmptyMessage(11);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(10);
				}
			};
		};
		thread.start();
	}

	/**
	 * xml解析
	 * 
	 * @param ctx
	 *            上下文
	 * @param isFirst
	 *            是否是第一次加载，false加载更多，true第一次加载
	 */
	private void getDataFromNet(final Context ctx, final String shopid,
			final int page, final boolean isFirst) {
		// Clears any earlier empty-list message before each request.
		tv_error.setVisibility(View.GONE);
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Message 1 opens the progress dialog for a first load; message 4 swaps the footer
				// text for its spinner.
				if (isFirst) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(4);

				}
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "2");
				table.put("shopid", shopid);
				table.put("imei", GloableData.imei);
				try {
					// The city id is URL-encoded as UTF-8; if encoding fails, the city parameter
					// is left out of the request.
					table.put("city",
							URLEncoder.encode(GloableData.cityid, "utf-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				table.put("page", String.valueOf(page));
				GetDiscountListParser xml = new GetDiscountListParser(ctx);
				if (isFirst) {
					try {
						// The first load replaces couponListBean from this worker thread. Message
						// 2 then builds a fresh adapter, and icons are fetched for rows 0 to size.
						// A non-1000 status sends 8, and an exception sends 6, which opens the
						// retry dialog.
						couponListBean = xml.getMsgFromNetwork(handler, "",
								FormatParameters.getParametersToString(table));
						if (couponListBean.getStatus() == 1000) {
							handler.sendEmptyMessage(2);
							DownloadImage(ctx, 0, couponListBean.list.size());
						} else {
							handler.sendEmptyMessage(8);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(6);
					}
				} else {
					try {
						CouponListBean tempBean = xml.getMsgFromNetwork(
								handler, "",
								FormatParameters.getParametersToString(table));
						// Only a status of 1000 is merged, by message 5 on the main thread where
						// the adapter reads the list; it then fetches the new rows' images.
						if (tempBean != null) {
							if (tempBean.getStatus() == 1000) {
								handler.obtainMessage(5, tempBean).sendToTarget();
							} else {
								handler.sendEmptyMessage(8);
							}
						}
					} catch (Exception e) {
						// A failed next page sends 7, which re-enables the footer and offers a
						// retry for the same page.
						handler.sendEmptyMessage(7);
					}
				}
			};
		};
		thread.start();
	}

	/**
	 * 获取网络对话框
	 */
	private void getAlertDialog(final boolean isFirst) {
		// Retry repeats the failed request. A first load asks for page 1 again, and a later page
		// asks for current + 1. The dialog is then dismissed.
		networkDialog = AlertDialogUtils.createAlertDialog(this, 0,
				R.string.notice, R.string.error_net, R.string.retry,
				R.string.cancel, new View.OnClickListener() {
					public void onClick(View v) {
						if (isFirst) {
							if (!shopId.equals(""))
								getDataFromNet(DiscountListActivity.this,
										shopId, 1, true);
						} else {
							if (couponListBean != null) {
								if (!shopId.equals(""))
									getDataFromNet(DiscountListActivity.this,
											shopId,
											couponListBean.getCurrent() + 1,
											false);
							}
						}
						networkDialog.dismiss();
					}
				}, null);
	}

	/**
	 * listAdapter
	 * 
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * One holder field is reused and reassigned on every getView call.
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
			// Each recycled row is inflated once, and its child views are cached in a Holder kept
			// as the view's tag.
			if (convertView == null) {
				holder = new Holder();
				inflater = LayoutInflater.from(DiscountListActivity.this);
				convertView = inflater
						.inflate(R.layout.discount_list_item, null);
				holder.iv_logo = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.tv_fanli = (TextView) convertView
						.findViewById(R.id.textView3);
				holder.ll_fanli = (LinearLayout) convertView
						.findViewById(R.id.linearLayout1);
				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();
			CouponBean discountBean = couponListBean.list.get(position);
			if (discountBean != null) {
				// The placeholder stays until DownloadImage sets smllMap; message 3 then redraws
				// the row with the icon.
				if (discountBean.smllMap != null)
					holder.iv_logo.setImageBitmap(discountBean.smllMap);
				else
					holder.iv_logo.setImageResource(R.drawable.pic_null);
				holder.tv_name.setText(discountBean.getName());
				if (!discountBean.getEnd().equals("")) {
					holder.tv_date.setText(getString(R.string.deadline)
							+ discountBean.getEnd());
				}
				// INVISIBLE rather than GONE keeps the rebate area's space, so rows stay aligned
				// when fanli is empty.
				if (!discountBean.getFanli().equals("")) {
					holder.ll_fanli.setVisibility(View.VISIBLE);
					holder.tv_fanli.setText(discountBean.getFanli() + "");
				} else {
					holder.ll_fanli.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}

	class Holder {
		ImageView iv_logo;
		TextView tv_name;
		TextView tv_date;
		TextView tv_fanli;
		LinearLayout ll_fanli;
	}

	/**
	 * Created as a field on the main thread, so every case below runs on the UI thread, where the
	 * adapter reads the list.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isActivityRun) {
				switch (msg.what) {
				// Cases 2, 6 and 8 cancel this dialog.
				case 1:
					progressDialog = new ProgressDialog(
							DiscountListActivity.this);
					progressDialog.setMessage("正在加载，请稍后...");
					progressDialog.show();
					break;
				// The footer is added only once. It is removed when every page is loaded; for
				// example, current 1 and total 1 leaves no footer. An empty list shows the error
				// text instead.
				case 2:
					progressDialog.cancel();
					// 判断是否已加载底部
					if (listView.getFooterViewsCount() < 1) {
						listView.addFooterView(footView);
					}
					adapter = new MyAdapter();
					listView.setAdapter(adapter);
					if (couponListBean.list.size() == 0) {
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText("该网购折扣店无优惠券");
					}
					if (couponListBean.getCurrent() >= couponListBean
							.getTotal()) {
						listView.removeFooterView(footView);
					}
					break;
				// Sent by DownloadImage so decoded icons appear as they arrive.
				case 3:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				case 4:
					pb.setVisibility(View.VISIBLE);
					tv_more.setVisibility(View.GONE);
					break;
				// Copies the page counters and appends the new rows. length keeps the old size so
				// only the new rows get icons. For example, 10 existing rows plus 10 new ones
				// gives DownloadImage(10, 20).
				case 5:
					CouponListBean pageBean = (CouponListBean) msg.obj;
					couponListBean.setCurrent(pageBean.getCurrent());
					couponListBean.setTotal(pageBean.getTotal());
					int length = couponListBean.list.size();
					couponListBean.list.addAll(pageBean.list);
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					if (couponListBean.getCurrent() >= couponListBean
							.getTotal()) {
						listView.removeFooterView(footView);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					DownloadImage(DiscountListActivity.this, length,
							couponListBean.list.size());
					isFootViewClick = true;
					break;
				// The first load failed, so the retry dialog reloads page 1.
				case 6:
					progressDialog.cancel();
					getAlertDialog(true);
					break;
				case 7:
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					isFootViewClick = true;
					getAlertDialog(false);
					break;
				// A status other than 1000 replaces the footer text with the no-coupons message.
				case 8:
					progressDialog.cancel();
					pb.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					isFootViewClick = true;
					tv_more.setText("该网购折扣店无优惠券");
					break;
				case 9:
					UtilsManager.Toast(DiscountListActivity.this, "成功发送优惠券到邮箱");
					break;
				case 10:
					UtilsManager.Toast(DiscountListActivity.this,
							"网络异常，请检查网络或者重试");
					break;
				// Global refresh flags are set so other screens reload their subscription and
				// discount data. The button stays enabled, but further clicks only toast because
				// isSubscribe is now "true".
				case 11:
					GloableData.isSubscribeRefresh = true;
					GloableData.isDiscountRefresh = true;
					isSubscribe = "true";
					btn_subscribe.setText("已订阅");
					UtilsManager.Toast(DiscountListActivity.this, "订阅成功");
					break;
				}
			}
		}
	};

	/**
	 * 下载图片
	 */
	private synchronized void DownloadImage(final Context ctx, final int start,
			final int end) {
		// The loop is bounded by both end and the current list size. A file is named after the
		// last path segment of the icon URL and saved under pictureBasePath. It is downloaded only
		// if missing and then decoded, even when the download threw. Refreshes are posted at
		// indices divisible by 3 and at the last index. For example, start 10 and end 20 posts at
		// 12, 15, 18 and 19.
		new Thread() {
			public synchronized void run() {
				for (int i = start; i < couponListBean.list.size() && i < end; i++) {
					if (couponListBean.list.get(i).smllMap == null) {
						if (!couponListBean.list.get(i).getIcon_small()
								.equals("")) {
							String filename = couponListBean.list.get(i)
									.getIcon_small()
									.substring(
											couponListBean.list
													.get(i)
													.getIcon_small()
													.lastIndexOf("/") + 1);
							File f = new File(GloableData.pictureBasePath
									+ filename);
							if (!f.exists()) {
								try {
									SdcardManager.Download(ctx, couponListBean.list
											.get(i).getIcon_small(), f
											.getAbsolutePath());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							couponListBean.list.get(i).smllMap = BitmapFactory
									.decodeFile(f.getAbsolutePath());
						}
					}
					if (i % 3 == 0
							|| i == couponListBean.list.size() - 1
							|| i == end - 1) {
						handler.sendEmptyMessage(3);
					}
				}
			};
		}.start();
	}

	/**
	 * Flips the flag first so pending handler messages no longer touch views, then closes any open
	 * progress dialog.
	 */
	protected void onDestroy() {
		super.onDestroy();
		isActivityRun = false;
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
