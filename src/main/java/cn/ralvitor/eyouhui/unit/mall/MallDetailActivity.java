/*
 * Shows a coupon list passed in as a string extra, as pages of a custom ad view, with the coupon
 * at position shown first. A broadcast from the ad view updates position and the "can use" text
 * through the handler. Share and mail buttons act on the coupon at position: share builds a text
 * message, and mail sends a collect request on a worker thread that reports back through handler
 * messages 4 and 7. onDestroy unregisters the receiver and stops the ad view.
 */
package cn.ralvitor.eyouhui.unit.mall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
 * 优惠券的详情页
 */
public class MallDetailActivity extends EActivity{
	private Button btn_back, btn_share;// 返回、分享
	private CustomAdView cav_customAdView;// 商品详情广告view
	private TextView tv_isCanUse;// 文本－－是否在店内使用
	private Button btn_mail;// 按钮－－收藏优惠券
	private Preferences pre;// 配置文件类
	UpdateReceiver updateReceiver;// 用于接收自定义广播
	private CouponListBean couponListBean = new CouponListBean();// 保存外部传递过来的Bean对象
	private String list = "";// 保存外部传递过来的bean对象转换成string字符创信息
	private CollectStatusBean statusBean = new CollectStatusBean();// 优惠券收藏后,返回的是否收藏成功的bean对象
	/**
	 * Indexes couponListBean.list; set from the extras, updated by message 6 and read by the share
	 * and mail buttons.
	 */
	private int position = -1;// 选中的第几个广告
	private boolean isActivityRun = true;// activity是否运行

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_detail_activity);
		init();
		Bundle bundle = getIntent().getExtras();
		updateReceiver = new UpdateReceiver();
		// Registered for the ad view's page-change action before the extras are read, and
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(CustomAdView.NowViewScreenChange);
		registerReceiver(updateReceiver, filter);
		if(bundle != null) {
			list = bundle.getString("list");
			position = bundle.getInt("position");
			// Opens the ad view on the coupon that was chosen in the previous screen.
			cav_customAdView.mCurrentScreen = position;
			// An empty string leaves the bean empty, so no ad content is set and the "can use"
			// text stays as laid out.
			if(!list.equals("")) {
				couponListBean.stringToBean(list);
				if(couponListBean.list.get(position).getIsCanUse().equals("1")) {
					tv_isCanUse.setText(getString(R.string.can_use));
				} else if(couponListBean.list.get(position).getIsCanUse().equals("0")) {
					tv_isCanUse.setText(getString(R.string.print_use));
				}
				
				InitAd();
			}
		}
	}
	
	private void init() {		
		btn_back = (Button)findViewById(R.id.button_detail_back);
		btn_share = (Button)findViewById(R.id.button_detail_share);
		btn_back.setOnClickListener(onClick());
		btn_share.setOnClickListener(onClick());
		cav_customAdView = (CustomAdView)findViewById(R.id.CustomAdView01);
		tv_isCanUse = (TextView)findViewById(R.id.textView1);
		btn_mail = (Button)findViewById(R.id.button_detail_mail);
		btn_mail.setOnClickListener(onClick());
		pre = Preferences.getInstance(this);
	}
	
	private View.OnClickListener onClick() {
    	return new View.OnClickListener() {
			
			public void onClick(View v) {
				if (v == btn_back) {
					finish();
				}
				else if (v == btn_mail) {
					// With no stored email the settings screen opens; onActivityResult only calls
					// super, so the coupon is not collected on return and the button must be
					// pressed again.
					if (pre.getEmail().equals("")) {
						Intent intent = new Intent(MallDetailActivity.this, SettingsMailActivity.class);
						startActivityForResult(intent, 1);
					} else {
						getDataFromNet(MallDetailActivity.this, couponListBean.list.get(position).getId(), "add", pre.getEmail());
					}
				} else if (v == btn_share) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The share text joins the coupon name, a coupon link from
					// UtilsManager.buildUrl with the coupon id and uid, and a link to the app.
					intent.putExtra(Intent.EXTRA_TEXT,getString(R.string.str_print) + "<" + couponListBean.list.get(position).getName() + ">" + 
								getString(R.string.str_access_address) + 
								UtilsManager.buildUrl(getString(R.string.str_youhui) + couponListBean.list.get(position).getId(), GloableData.uid) + 
								" .免费下载<易优惠>客户端，" + 
								getString(R.string.str_soft_address) + UtilsManager.getShareSoftwareUrl(GloableData.uid));
					startActivity(Intent.createChooser(intent, "发送短信"));
				}
			}
		};
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	class UpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(CustomAdView.NowViewScreenChange)) {
				Message msg = new Message();
				msg.what = 6;
				// The page is read from this screen's own ad view, since the broadcast may come from
				// another ad view or app with an index outside this coupon list.
				msg.arg2 = cav_customAdView.mCurrentScreen;
				handler.sendMessage(msg);
			}
		}
	}
	
	private void InitAd() {
		// The three arrays run parallel by index; linkUrls is passed with every entry left null.
		String[] images = new String[couponListBean.list.size()];
		String[] descList = new String[couponListBean.list.size()];
		String[] linkUrls = new String[couponListBean.list.size()];
		for(int i=0; i<couponListBean.list.size(); i++) {
			images[i] = couponListBean.list.get(i).getImage();
			descList[i] = couponListBean.list.get(i).getDesc();
			
		}
		
		cav_customAdView.setADContent(GloableData.pictureBasePath,
				images, 
				descList, 
				linkUrls);
	}
	
	
	/**
	 * Sends an apiid 3 request with the action, coupon id and email. The success toast needs a
	 * non-empty email, status "1000" and action "add"; other statuses post nothing, and any
	 * exception posts message 4.
	 */
	private void getDataFromNet(final Context ctx, 
			final String id,
			final String actionValue, 
			final String email) {
    	new Thread() {
    		public void run() {
    			Hashtable<String, String> table = new Hashtable<String, String>();
    			table.put("apiid", "3");
    			table.put("action", actionValue);
    			table.put("imei", GloableData.imei);
    			table.put("couponid", id);
    			table.put("email", email);
    			
    			//这里会返回一个优惠内容列表bean
    			GetAddCollectParser xml = new GetAddCollectParser(ctx);
    			
    			try {
					statusBean = xml.getMsgFromNetwork(handler, "", FormatParameters.getParametersToString(table));
					if (!email.equals("")) {
						if(statusBean.getStatus().equals("1000")){
							if(actionValue.equals("add")){
								handler.sendEmptyMessage(7);
							}
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
				}
    		};
    	}.start();
    }
	
	
	
	private Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// isActivityRun is cleared only in onDestroy here, so results that arrive after the
    		// activity is destroyed are dropped.
    		if(isActivityRun) {
    			switch(msg.what) {
        		case 4:
        			UtilsManager.Toast(MallDetailActivity.this, getString(R.string.toast_network_exception));
        			break;
        		case 6:
        			// Later share and mail presses then act on the coupon now on screen.
        			position = msg.arg2;
        			if(couponListBean.list.get(position).getIsCanUse().equals("1")) {
        				tv_isCanUse.setText(getString(R.string.can_use));
        			} else if(couponListBean.list.get(position).getIsCanUse().equals("0")) {
        				tv_isCanUse.setText(getString(R.string.print_use));
        			}
        			break;
        		case 7:
        			UtilsManager.Toast(MallDetailActivity.this, getString(R.string.send_mail_success));
					break;
        		}
    		}
    	}
    };

	
    
    
    
    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateReceiver != null)	unregisterReceiver(updateReceiver);	
		// Called after unregistering so no page-change broadcast reaches a destroyed ad view
		// through this receiver.
		cav_customAdView.destory();// 销毁自定义view广告中的背景加载
		isActivityRun = false;
	}
	
	
	
	
	
	
	

}
