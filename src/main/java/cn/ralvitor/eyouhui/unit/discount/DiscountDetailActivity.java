/*
 * Shows a swipeable detail view of a coupon list, opened at one coupon, and lets the user open its
 * link, share it or collect it by email. onCreate reads the serialized list and a starting index
 * from the intent extras, fills the ad view with every coupon's image, description and link, and
 * registers a receiver for page-change broadcasts. The receiver posts message 6 so the handler
 * keeps position in step with the visible page, and the collect, go and share buttons all act on
 * the coupon at position. Collecting runs a request on a worker thread that reports back through
 * the same handler: 4 on failure, 7 on success.
 */
package cn.ralvitor.eyouhui.unit.discount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.CollectStatusBean;
import cn.ralvitor.eyouhui.bean.CouponListBean;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.unit.more.SettingsMailActivity;
import me.ljg.AdView.CustomAdView;
import cn.ralvitor.eyouhui.xmlparser.GetAddCollectParser;

import java.util.Hashtable;

/**
 * 优惠券详情页<br>
 */
public class DiscountDetailActivity extends EActivity {
	private Preferences pre;
	private Button btn_back, btn_share, btn_collect, btn_go;
	private CustomAdView cav_customAdView;
	private CouponListBean couponListBean = new CouponListBean();
	private String list = "";
	private CollectStatusBean statusBean = new CollectStatusBean();
	/**
	 * Index into couponListBean.list of the coupon on screen, set from the intent extra and then
	 * updated by page-change messages.
	 */
	private int position = -1;
	UpdateReceiver updateReceiver;
	/**
	 * Cleared in onDestroy so the handler drops messages from the worker thread or receiver that
	 * arrive after the screen is gone.
	 */
	private boolean isActivityRun = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_detail);
		init();
		Bundle bundle = this.getIntent().getExtras();
		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter(
				CustomAdView.NowViewScreenChange);
		// Registered here and unregistered in onDestroy, so the two must stay paired.
		registerReceiver(updateReceiver, filter);
		if (bundle != null) {
			list = bundle.getString("list");
			position = bundle.getInt("position");
			// The ad view starts on the same index the buttons use, so the first page shown
			// matches position.
			cav_customAdView.mCurrentScreen = position;
			// An empty list string means no coupons, and the ad view is then left unfilled.
			if (!list.equals("")) {
				couponListBean.stringToBean(list);
				InitAd();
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
		pre = Preferences.getInstance(this);
	}

	/**
	 * Builds a listener that dispatches by comparing the tapped view with the button fields; init
	 * calls it once per button, so each button gets its own instance with identical logic.
	 */
	private View.OnClickListener onClick() {
		View.OnClickListener onClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == btn_back) {
					finish();
				} else if (v == btn_collect) {
					// With no stored email the mail settings screen opens first (request code 1);
					// onActivityResult only forwards to super, so the collect is not retried on
					// return.
					if (pre.getEmail().equals("")) {
						Intent intent = new Intent(DiscountDetailActivity.this,
								SettingsMailActivity.class);
						startActivityForResult(intent, 1);
					} else {
						getDataFromNet(DiscountDetailActivity.this,
								couponListBean.list.get(position).getId(),
								"add", pre.getEmail());
					}
				} else if (v == btn_go) {
					Intent intent = new Intent(DiscountDetailActivity.this,
							DiscountWebView.class);
					// A coupon with an empty link makes this button do nothing.
					if (!couponListBean.list.get(position).getLinkUrl()
							.equals("")) {
						String linkUrl = UtilsManager.buildUrl(
								couponListBean.list.get(position).getLinkUrl(),
								GloableData.uid);
						intent.putExtra("linkUrl", linkUrl);
						intent.putExtra("title", "");
						intent.putExtra(
								"fanli",
								"此商品返利:"
										+ couponListBean.list.get(position)
												.getFanli());
						startActivity(intent);
					}
				} else if (v == btn_share) {
					// Plain-text share through a chooser: the coupon name, its page URL built with
					// the user id, and the app download URL.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(
							Intent.EXTRA_TEXT,getString(R.string.str_print) + "<"
									+ couponListBean.list.get(position).getName() + ">"
                                    + getString(R.string.str_access_address)+""
                                    + UtilsManager.buildUrl((getString(R.string.str_youhui)+couponListBean.list.get(position).getId()),GloableData.uid) 
											+ " .免费下载<易优惠>客户端，"
											+ getString(R.string.str_soft_address)+""
                                                    + UtilsManager.getShareSoftwareUrl(GloableData.uid));
					startActivity(Intent.createChooser(intent, "发送短信"));
				}
			}
		};
		return onClick;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void InitAd() {
		// The three arrays are parallel to the coupon list, so ad page i is coupon i and page
		// indexes can be used directly as list indexes.
		String[] images = new String[couponListBean.list.size()];
		String[] descList = new String[couponListBean.list.size()];
		String[] linkUrls = new String[couponListBean.list.size()];
		for (int i = 0; i < couponListBean.list.size(); i++) {
			images[i] = couponListBean.list.get(i).getImage();
			descList[i] = couponListBean.list.get(i).getDesc();
			linkUrls[i] = couponListBean.list.get(i).getLinkUrl();
		}
		cav_customAdView.setADContent(GloableData.pictureBasePath, images,
				descList, linkUrls);
	}

	private void getDataFromNet(final Context ctx, final String id,
			final String actionValue, final String email) {
		// The request runs off the main thread; results reach the UI only through handler
		// messages.
		Thread thread = new Thread() {
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "3");
				table.put("action", actionValue);
				table.put("imei", GloableData.imei);
				table.put("couponid", id);
				table.put("email", email);
				GetAddCollectParser xml = new GetAddCollectParser(ctx);
				try {
					statusBean = xml.getMsgFromNetwork(handler, "",
							FormatParameters.getParametersToString(table));
					// Message 7 is sent only for an "add" with a non-empty email and status
					// "1000"; any other status sends nothing.
					if (!email.equals("")
							&& statusBean.getStatus().equals("1000")
							&& actionValue.equals("add")) {
						handler.sendEmptyMessage(7);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
				}
			}
		};
		thread.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so toasts and position updates
	 * happen there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (!isActivityRun) {
				return;
			}
			switch (msg.what) {
			case 4:
				UtilsManager.Toast(DiscountDetailActivity.this,
						"网络异常，请检查网络或者重试");
				break;
			case 6:
				// arg2 carries the page index set by the receiver.
				position = msg.arg2;
				break;
			case 7:
				UtilsManager.Toast(DiscountDetailActivity.this, "成功发送优惠券到邮箱");
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateReceiver != null)
			unregisterReceiver(updateReceiver);
		cav_customAdView.destory();
		// Set last, after the receiver is unregistered, so any message still queued is ignored.
		isActivityRun = false;
	}

	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals(CustomAdView.NowViewScreenChange)) {
				Message msg = new Message();
				// Must match case 6 in the handler.
				msg.what = 6;
				// The page is read from this screen's own ad view, since the broadcast may come from
				// another ad view or app with an index outside this coupon list.
				msg.arg2 = cav_customAdView.mCurrentScreen;
				handler.sendMessage(msg);
			}
		}
	}
}
