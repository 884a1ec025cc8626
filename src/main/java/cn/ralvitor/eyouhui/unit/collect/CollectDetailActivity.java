/*
 * Shows one coupon out of a list passed in as a serialized string and lets the user page through
 * all of them in a CustomAdView, collect the current one, email it or share a link to it. onCreate
 * rebuilds CouponListBean from the "list" extra and starts on the "position" extra. Page changes
 * arrive as a broadcast that UpdateReceiver turns into message 6, and collect requests run on a
 * worker thread that posts result codes. A Handler made on the main thread handles both kinds of
 * message there, and isActivityRun mutes it once onDestroy has run.
 */
package cn.ralvitor.eyouhui.unit.collect;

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
import cn.ralvitor.eyouhui.unit.more.SettingsMailActivity;
import me.ljg.AdView.CustomAdView;
import cn.ralvitor.eyouhui.xmlparser.GetAddCollectParser;

import java.util.Hashtable;

/**
 * 优惠券详情页面
 * */
public class CollectDetailActivity extends EActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_detail_activity);
		init();
		Bundle bundle = getIntent().getExtras();
		// The receiver is registered even when there are no extras, so onDestroy always has it to
		// unregister.
		updateReceiver = new UpdateReceiver();  
		 //实例化过滤器并设置要过滤的广播  
        IntentFilter intentFilter = new IntentFilter(CustomAdView.NowViewScreenChange);
        //注册广播  
        registerReceiver(updateReceiver, intentFilter);//注册 
        
		if (bundle != null) 
		{
			list = bundle.getString("list");
			position = bundle.getInt("position");
			// Ad view screen i shows coupon i (see InitAd), so the view is pointed at the opening
			// coupon before its content is set.
			cav_customAdView.mCurrentScreen = position;
			// An empty "list" extra leaves the bean unparsed, the ad view without content and the
			// button and label at their layout defaults.
			if(!list.equals("")){
				couponListBean.stringToBean(list);
				
				// "1" gets the delete-favourite image; any other value gets the add image.
				if(couponListBean.list.get(position).getIsCollected().equals("1")){
					btn_collect.setBackgroundResource(R.drawable.s_btn_delfav);
				}else{
					btn_collect.setBackgroundResource(R.drawable.s_btn_addfav);
				}
				
				if (couponListBean.list.get(position).getIsCanUse()
						.equals("1")) {
					tv_isCanUse.setText("可直接使用");
				} else if(couponListBean.list.get(position).getIsCanUse()
						.equals("0")){
					tv_isCanUse.setText("需要打印使用");
				}
				InitAd();
			}
		}
	}

	private void init() 
	{
		btn_back = (Button)findViewById(R.id.button_detail_back);
		btn_share = (Button)findViewById(R.id.button_detail_share);
		btn_collect = (Button)findViewById(R.id.button_detail_collect);
		
		// Each call builds a new listener, but all of them pick the action by comparing the
		// clicked view against the three button fields.
		btn_back.setOnClickListener(onClick());
		btn_share.setOnClickListener(onClick());
		btn_collect.setOnClickListener(onClick());
		cav_customAdView = (CustomAdView)findViewById(R.id.CustomAdView01);
		tv_isCanUse = (TextView)findViewById(R.id.textView1);

		// Row 0 of this array is collecting to the account and row 1 is sending by email, going by
		// how onItemClick branches on the index.
		collectList = getResources().getStringArray(R.array.collect_list);
		pre= Preferences.getInstance(this);
	}

	private View.OnClickListener onClick()
	{
		return new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (v == btn_back) 
				{
					finish();
				}else if(v == btn_collect){
					listDialog = new ListDialog(CollectDetailActivity.this);
					listDialog.setTitle("请选择收藏方式");
					// The last chosen row is kept in listCurrentIndex and handed back to setList
					// the next time the dialog opens.
					listDialog.setList(collectList, listCurrentIndex, new AdapterView.OnItemClickListener() {			
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
							listCurrentIndex = index;

							// An isCollected of "" or "0" counts as not collected; for row 0 a
							// value other than "", "0" or "1" does nothing.
							if(index == 0 && (couponListBean.list.get(position).getIsCollected().equals("") || couponListBean.list.get(position).getIsCollected().equals("0"))){
								getDataFromNet(CollectDetailActivity.this, couponListBean.list.get(position).getId(), "add", "");
							}else if(index == 1){
								// With no stored address the mail settings screen opens and
								// nothing is sent; with one, the same "add" request goes out
								// carrying that address.
								if(pre.getEmail().equals("")){
									Intent intent = new Intent(CollectDetailActivity.this, SettingsMailActivity.class);
									startActivityForResult(intent, 1);
								}else{
									getDataFromNet(CollectDetailActivity.this, couponListBean.list.get(position).getId(), "add", pre.getEmail());
								}	
							}else if(index==0 && couponListBean.list.get(position).getIsCollected().equals("1")){
								UtilsManager.Toast(CollectDetailActivity.this, "您已经收藏了该优惠券");
							}
							listDialog.cancel();
						}
					});
					listDialog.show();
				}else if(v == btn_share){
					
					// The text is the print label, the coupon name in angle brackets, a coupon URL
					// made from str_youhui plus the coupon id and GloableData.uid, then the app
					// download URL.
					Intent intent=new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.str_print)
							+ "<"+ couponListBean.list.get(position).getName()+">"
							+ getString(R.string.str_access_address)
                            +UtilsManager.buildUrl(getString(R.string.str_youhui) + couponListBean.list.get(position).getId(),GloableData.uid)
							+" .免费下载<易优惠>客户端，"
							+ getString(R.string.str_soft_address)
							+UtilsManager.getShareSoftwareUrl(GloableData.uid));
					
					startActivity(Intent.createChooser(intent, "发送短信"));
				}
			}
		};
	}
	
	/**
	 * Only defers to the base class; request code 1 from the mail settings screen gets no handling
	 * here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The three arrays are the length of the coupon list and share its indexes, which is what lets
	 * the ad view's mCurrentScreen serve as the list position.
	 */
	private void InitAd()
	{
		String[] images = new String[couponListBean.list.size()];
		String[] descList = new String[couponListBean.list.size()];
		String[] linkUrls = new String[couponListBean.list.size()];
		for(int i = 0;i < couponListBean.list.size();i++)
		{
			images[i] = couponListBean.list.get(i).getImage();
			descList[i] = couponListBean.list.get(i).getDesc();
			linkUrls[i] = couponListBean.list.get(i).getLinkUrl();
		}
		cav_customAdView.setADContent(GloableData.pictureBasePath, images, descList, linkUrls);
	}
	
	/**
	 * Runs the request on a new thread and reports back only through handler messages: 1
	 * collected, 3 collected with an error text from the server, 7 emailed, 4 on any exception.
	 */
	private void getDataFromNet(final Context ctx, final String id, final String actionValue, final String email){
		new Thread() {
			public void run() {
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "3");
				table.put("action", actionValue);
				table.put("imei", GloableData.imei);
				table.put("couponid", id);
				table.put("email", email);
				
				GetAddCollectParser parser = new GetAddCollectParser(ctx);
				try {
					 // statusBean is a field written from this worker thread; the handler cases
					 // never read it.
					 statusBean = parser.getMsgFromNetwork(handler, "", FormatParameters.getParametersToString(table));
					 // With no email, status "1000" sends 3 when the error text is non-empty and 1
					 // when it is empty; a status other than "1000" posts no message at all.
					 if(email.equals("") && statusBean.getStatus().equals("1000") && actionValue.equals("add")){
						 if(!statusBean.getError().equals("")){
							 handler.sendEmptyMessage(3);
						 }else{				 
							 handler.sendEmptyMessage(1);
						 }
					 }else if(!email.equals("") && statusBean.getStatus().equals("1000") && actionValue.equals("add")){
						 handler.sendEmptyMessage(7); 
					 }
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}
	
	class UpdateReceiver  extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            //判断接收到的Action  
            if (intent.getAction().equals(CustomAdView.NowViewScreenChange)) {  
                Message msg = new Message();
                msg.what = 6;
                // The page is read from this screen's own ad view, since the broadcast may come from
                // another ad view or app with an index outside this coupon list.
                msg.arg2 = cav_customAdView.mCurrentScreen;
                handler.sendMessage(msg);
            }  
        }       
    }  
  
	/**
	 * Built during construction on the main thread, so every handleMessage runs on the UI thread
	 * even when the worker thread posts.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// Messages that land after onDestroy are dropped, so no toast or view change reaches a
			// destroyed activity.
			if(isActivityRun)
			{
				switch (msg.what) {
				case 1:
					// Marking the bean's copy keeps the page in step when the user swipes away and
					// back, since case 6 reads this flag.
					couponListBean.list.get(position).setIsCollected("1");
					UtilsManager.Toast(CollectDetailActivity.this, "成功添加收藏");
					GloableData.isRefresh = true;
					btn_collect.setBackgroundResource(R.drawable.s_btn_delfav);
					
					break;
				case 3:
					// Case 3 updates the bean and button like case 1 but leaves
					// GloableData.isRefresh untouched.
					couponListBean.list.get(position).setIsCollected("1");
					UtilsManager.Toast(CollectDetailActivity.this, "您已经收藏该优惠券");
					btn_collect.setBackgroundResource(R.drawable.s_btn_delfav);
					break;			
				case 4:
					UtilsManager.Toast(CollectDetailActivity.this, "网络异常，请检查网络或者重试");
					break;
				case 6:
					// From here on, sharing and collecting act on the coupon now on screen, since
					// every branch reads position.
					position = msg.arg2;
					if(couponListBean.list.get(position).getIsCanUse().equals("1")){
						tv_isCanUse.setText("可直接使用");
					}else if(couponListBean.list.get(position).getIsCanUse().equals("0")){
						tv_isCanUse.setText("需要打印使用");
					}	
					// The same "" or "0" versus "1" test as the dialog, so the button image always
					// agrees with what row 0 will do.
					if(couponListBean.list.get(position).getIsCollected().equals("") || couponListBean.list.get(position).getIsCollected().equals("0")){
			    		btn_collect.setBackgroundResource(R.drawable.s_btn_addfav);
			    	}else if(couponListBean.list.get(position).getIsCollected().equals("1")){
			    		btn_collect.setBackgroundResource(R.drawable.s_btn_delfav);
			    	}
					break;
				case 7:
					UtilsManager.Toast(CollectDetailActivity.this, "成功发送优惠券到邮箱");
					break;
				default:
					break;
				}				
			}
		}
	};
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(updateReceiver != null)
		{
			//注销广播  		
			unregisterReceiver(updateReceiver); 
		}
		cav_customAdView.destory();
		
		// Cleared last so that messages still queued for the handler are ignored.
		isActivityRun = false;
	}
	
	private CustomAdView cav_customAdView;
	private Button btn_back;
	private Button btn_share;
	private Button btn_collect;
	UpdateReceiver updateReceiver;
	
	/**
	 * Filled once in onCreate; its list order matches the ad view's screens.
	 */
	private CouponListBean couponListBean = new CouponListBean();
	private String list = "";
	private CollectStatusBean statusBean = new CollectStatusBean();
	/**
	 * Stays -1 until the extras supply a position.
	 */
	private int position = -1;
	private ListDialog listDialog;
	private String[] collectList;
	private int listCurrentIndex = 0;
	private Preferences pre;
	private TextView tv_isCanUse;
	/**
	 * Read only by the handler and set false in onDestroy.
	 */
	private boolean isActivityRun = true;
}
