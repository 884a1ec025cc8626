/*
 * Shows one coupon from a list handed over in the launching intent, with a swipeable ad view
 * across every coupon in that list. The "list" extra is parsed into couponListBean, and "position"
 * picks the coupon that the buttons and labels reflect. When the ad view broadcasts a screen
 * change, the receiver forwards the new page to the handler, which moves position and refreshes
 * the labels. Collecting runs a network request on a worker thread whose outcome comes back to the
 * same handler as a message code. The isActivityRun flag stops those late messages from touching
 * views once the activity is destroyed.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.CollectStatusBean;
import cn.ralvitor.eyouhui.bean.CouponListBean;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.common.ListDialog;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.unit.discount.DiscountWebView;
import cn.ralvitor.eyouhui.unit.more.SettingsMailActivity;
import me.ljg.AdView.CustomAdView;
import cn.ralvitor.eyouhui.xmlparser.GetAddCollectParser;

import java.util.Hashtable;

public class CouponDetailActivity extends EActivity {
	private Button btn_back, btn_share, btn_collect, btn_go;
	private CustomAdView cav_customAdView;
	private TextView tv_isCanUse;
	/**
	 * Holds every coupon parsed from the "list" extra; all buttons and handler cases read the
	 * entry at position.
	 */
	private CouponListBean couponListBean = new CouponListBean();
	private String list = "";
	private ListDialog listDialog;
	private String[] collectList;
	private Preferences pre;
	private CollectStatusBean statusBean = new CollectStatusBean();
	/**
	 * Stays -1 until the "position" extra is read; afterwards only handler case 6 changes it.
	 */
	private int position = -1;
	/**
	 * Remembers the last row picked in the collect dialog so the next dialog opens with that row
	 * preselected.
	 */
	private int listCurrentIndex = 0;
	/**
	 * Cleared in onDestroy so messages still arriving from the network thread or the receiver are
	 * ignored instead of updating views.
	 */
	private boolean isActivityRun = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_detail_activity);
		init();
		Bundle bundle = getIntent().getExtras();
		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter(CustomAdView.NowViewScreenChange);
		// The receiver is registered before the extras are read, whether or not a bundle exists;
		// onDestroy unregisters it.
		registerReceiver(updateReceiver, filter);

		if (bundle != null) {
			list = bundle.getString("list");
			position = bundle.getInt("position");
			// The ad view's current screen is set to the same index that the receiver later reads
			// back, so position and the shown page start in step.
			cav_customAdView.mCurrentScreen=position;
			// With an empty list string nothing is parsed, the buttons keep their layout
			// backgrounds and InitAd is not called.
			if (!list.equals("")) {
				couponListBean.stringToBean(list);
				// Only "1" shows the remove-favourite drawable; any other value shows the add one.
				if (couponListBean.list.get(position).getIsCollected().equals("1")) {
					btn_collect.setBackgroundResource(R.drawable.s_btn_delfav);
				} else {
					btn_collect.setBackgroundResource(R.drawable.s_btn_addfav);
				}
				// Values other than "1" or "0" leave the layout's text unchanged; the shop type
				// check below likewise ignores values other than "offline" or "online".
				if (couponListBean.list.get(position).getIsCanUse().equals("1")) {
					tv_isCanUse.setText("可直接使用");
				} else if (couponListBean.list.get(position).getIsCanUse().equals("0")) {
					tv_isCanUse.setText("需要打印使用");
				}
				if (couponListBean.list.get(position).getShopType().equals("offline")) {
					btn_go.setVisibility(View.GONE);
				} else if (couponListBean.list.get(position).getShopType().equals("online")) {
					btn_go.setVisibility(View.VISIBLE);
				}
				InitAd() ;
			}
			
			
		}
	}

	private void init() {
		btn_back = (Button) findViewById(R.id.button_detail_back);
		btn_share = (Button) findViewById(R.id.button_detail_share);
		btn_collect = (Button) findViewById(R.id.button_detail_collect);
		btn_go = (Button) findViewById(R.id.button_detail_go);
		btn_back.setOnClickListener(onClick());
		btn_share.setOnClickListener(onClick());
		btn_collect.setOnClickListener(onClick());
		btn_go.setOnClickListener(onClick());
		cav_customAdView = (CustomAdView) findViewById(R.id.CustomAdView01);
		tv_isCanUse = (TextView) findViewById(R.id.textView1);

		collectList = getResources().getStringArray(R.array.collect_list);

		pre = Preferences.getInstance(this);

	}

	/**
	 * Each call builds a new listener, so each button gets its own instance; the click is
	 * dispatched by comparing the view against the button fields.
	 */
	private View.OnClickListener onClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == btn_back) {
					finish();
				} else if (v == btn_collect) {
					
					listDialog = new ListDialog(CouponDetailActivity.this);
					listDialog.setTitle("请选择收藏方式");
					// Row 0 sends an add request with an empty email if the coupon is not yet
					// collected, or only toasts if it is "1". Row 1 sends an add request with the
					// saved email.
					listDialog.setList(collectList, listCurrentIndex, new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
							listCurrentIndex = which;
							if (which == 0 && (couponListBean.list.get(position).getIsCollected().equals("") || couponListBean.list.get(position).getIsCollected().equals("0"))) {

								getDataFromNet(CouponDetailActivity.this, couponListBean.list.get(position).getId(), "add", "");

							} else if (which == 1) {

								// Without a saved email the settings screen is opened and no
								// request is sent; onActivityResult does nothing with the result.
								if (pre.getEmail().equals("")) {
									Intent intent = new Intent(CouponDetailActivity.this, SettingsMailActivity.class);
									startActivityForResult(intent, 1);

								} else {

									getDataFromNet(CouponDetailActivity.this, couponListBean.list.get(position).getId(), "add", pre.getEmail());
								}

							} else if (which == 0 && couponListBean.list.get(position).getIsCollected().equals("1")) {
								UtilsManager.Toast(CouponDetailActivity.this, "您已经收藏了该优惠券");
							}

							// The dialog is closed after any row, including a choice that triggers
							// nothing.
							listDialog.cancel();
						}

					});
					listDialog.show();
				
				} else if (v == btn_go) {
					Intent intent = new Intent(CouponDetailActivity.this, DiscountWebView.class);
					// An empty link makes the button do nothing.
					if(!couponListBean.list.get(position).getLinkUrl().equals("")){
						intent.putExtra("linkUrl", couponListBean.list.get(position).getLinkUrl());
						startActivity(intent);
					}					

				}
				else if (v == btn_share) {

					Intent send = new Intent(Intent.ACTION_SEND);
					send.setType("text/plain");
					// The text joins the coupon name, a URL built from the coupon id and
					// GloableData.uid, and a software URL; the chooser lets the user pick the
					// sending app.
					send.putExtra(Intent.EXTRA_TEXT, getString(R.string.str_print) + "<" + couponListBean.list.get(position).getName() + ">" + getString(R.string.str_access_address)
							+ UtilsManager.buildUrl(getString(R.string.str_youhui) + couponListBean.list.get(position).getId(), GloableData.uid) + " .免费下载<易优惠>客户端，"
							+ getString(R.string.str_soft_address) + UtilsManager.getShareSoftwareUrl(GloableData.uid));
					startActivity(Intent.createChooser(send, "发送短信"));

				} 
				

			}

		};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	/**
	 * The three arrays are parallel: index i of each belongs to coupon i. For example, with 3
	 * coupons page 2 of the ad view is coupon 2, which position relies on.
	 */
	private void InitAd() {
		String[] images = new String[couponListBean.list.size()];
		String[] descList = new String[couponListBean.list.size()];
		String[] linkUrls = new String[couponListBean.list.size()];
		for (int i = 0; i < couponListBean.list.size(); i++) {
			images[i] = couponListBean.list.get(i).getImage();
			descList[i] = couponListBean.list.get(i).getDesc();
			linkUrls[i] = couponListBean.list.get(i).getLinkUrl();
		}

		cav_customAdView.setADContent(GloableData.pictureBasePath, images, descList, linkUrls);

	}
	
	/**
	 * The request runs on a new thread and reports only through handler codes. With an empty email
	 * and status "1000", it sends 3 if an error text is present and 1 otherwise. With an email and
	 * "1000", it sends 7. Any exception sends 4. Any other status sends nothing, so the user sees
	 * no message.
	 */
	private void getDataFromNet(final Context ctx, final String id, final String actionValue, final String email) {
		new Thread() {
			@Override
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "3");
				table.put("action", actionValue);
				table.put("imei", GloableData.imei);
				table.put("couponid", id);
				table.put("email", email);
				GetAddCollectParser parser = new GetAddCollectParser(ctx);
				try {
					// statusBean is overwritten from the worker thread, and the handler is also
					// passed to the parser.
					statusBean = parser.getMsgFromNetwork(handler, "", FormatParameters.getParametersToString(table));
					if (email.equals("") && statusBean.getStatus().equals("1000") && actionValue.equals("add")) {
						if (!statusBean.getError().equals("")) {
							// 错误信息
							handler.sendEmptyMessage(3);

						} else {
							// 收藏后
							handler.sendEmptyMessage(1);
						}
					} else if (!email.equals("") && statusBean.getStatus().equals("1000") && actionValue.equals("add")) {
						handler.sendEmptyMessage(7);
					}

				} catch (Exception e) {
					handler.sendEmptyMessage(4);
				}

			}
		}.start();

	}
	
	@Override
protected void onDestroy() {
	super.onDestroy();
	if (updateReceiver != null) {
		unregisterReceiver(updateReceiver);
	}
	// After this the flag is cleared, so messages already queued are dropped by the check in
	// handleMessage.
	cav_customAdView.destory();
	isActivityRun=false;
}
	UpdateReceiver updateReceiver;

	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(CustomAdView.NowViewScreenChange)) {
				Message msg = new Message();
				msg.what=6;
				// The page is read from this screen's own ad view, since the broadcast may come from
				// another ad view or app with an index outside this coupon list.
				msg.arg2 = cav_customAdView.mCurrentScreen;
				handler.sendMessage(msg);
			}
		}

	}
	
	/**
	 * Created with no Looper argument during construction on the main thread, so handleMessage
	 * runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isActivityRun)
			{
				switch (msg.what) {
				case 1:
					// Updating the local bean lets case 6 show the remove drawable again after
					// swiping away and back. Only this success case sets GloableData.isRefresh.
					couponListBean.list.get(position).setIsCollected("1");
					UtilsManager.Toast(CouponDetailActivity.this, "成功添加收藏");
					GloableData.isRefresh=true;
					btn_collect.setBackgroundResource(R.drawable.s_btn_delfav);
					break;
				case 3:
					// Any non-empty server error after an add is treated as already collected and
					// recorded locally.
					couponListBean.list.get(position).setIsCollected("1");
					UtilsManager.Toast(CouponDetailActivity.this, "您已经收藏该优惠券");
					btn_collect.setBackgroundResource(R.drawable.s_btn_delfav);
					break;
				case 4:
					UtilsManager.Toast(CouponDetailActivity.this, "网络异常，请检查网络或者重试");
					break;
				case 6:
					// Every later click acts on this coupon. An isCollected of "" is shown the
					// same as "0".
					position = msg.arg2;
					if (couponListBean.list.get(position).getIsCanUse().equals("1")) {
						tv_isCanUse.setText("可直接使用");
					} else if (couponListBean.list.get(position).getIsCanUse().equals("0")) {
						tv_isCanUse.setText("需要打印使用");
					}
					if (couponListBean.list.get(position).getShopType().equals("offline")) {
						btn_go.setVisibility(View.GONE);
					} else if (couponListBean.list.get(position).getShopType().equals("online")) {
						btn_go.setVisibility(View.VISIBLE);
					}
					if (couponListBean.list.get(position).getIsCollected().equals("") || couponListBean.list.get(position).getIsCollected().equals("0")) {

						btn_collect.setBackgroundResource(R.drawable.s_btn_addfav);
					} else if (couponListBean.list.get(position).getIsCollected().equals("1")) {
						btn_collect.setBackgroundResource(R.drawable.s_btn_delfav);
					}
					break;
				case 7:
					// 邮件
					UtilsManager.Toast(CouponDetailActivity.this, "成功发送优惠券到邮箱");
					break;
				}
			}
			

		}
	};
}
