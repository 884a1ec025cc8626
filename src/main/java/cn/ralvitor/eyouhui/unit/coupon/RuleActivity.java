/*
 * Shows a list of rules fetched from the network, with the value of GloableData.jifen in a header.
 * getRuleList runs the request on a worker thread and reports progress through the main-thread
 * Handler using the message codes below. The handler switches between the loading, error and empty
 * panels and stores the parsed bean in ruleListBean. RuleListAdapter reads each row from that
 * field, so it is attached only after the field is set.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.RuleListBean;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.xmlparser.GetRuleListParser;

import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * 活动规则页面
 */
public class RuleActivity extends EActivity implements View.OnClickListener {
	
	private TextView tv_error;
	private TextView tv_integrate_num;
	private TextView tv_empty;
	private Button btn_back;
	private Button btn_refresh;
	private LinearLayout ll_loading;
	private LinearLayout ll_error;
	private FrameLayout fl_msg;
	private ListView listView;
	
	private LayoutInflater inflater;
	private RuleListAdapter ruleAdapter;
	private RuleListBean ruleListBean;
	private Holder holder;
	
	/**
	 * START_GET_RULE is sent before the request, GET_RULE_SUCCESS carries the parsed bean in obj,
	 * and ERROR is sent when the fetch throws.
	 */
	public static final int START_GET_RULE = 1;
	public static final int GET_RULE_SUCCESS = 2;
	public static final int ERROR = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rule_activity);
		// init must come first, because the handler's first START_GET_RULE message changes views
		// that init looks up.
		init();
		getRuleList();
	}
	private void init(){
		fl_msg = (FrameLayout) findViewById(R.id.frameLayout_msg);
		ll_loading = (LinearLayout) findViewById(R.id.linear_loading);
		ll_error = (LinearLayout) findViewById(R.id.linear_error);
		tv_error = (TextView) findViewById(R.id.textView_error);
		tv_integrate_num = (TextView) findViewById(R.id.textView_integrate_num);
		tv_empty = (TextView) findViewById(R.id.textView_empty);
		listView = (ListView) findViewById(R.id.listView_rule);
		btn_back = (Button) findViewById(R.id.button_back);
		btn_refresh = (Button) findViewById(R.id.button_retry);
		
		// Concatenating with "" turns the value into a String, so setText shows it as text.
		tv_integrate_num.setText(""+GloableData.jifen);
		
		btn_refresh.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v == btn_back){
			finish();
		}else if(v == btn_refresh){
			// Retry reruns the whole fetch, which first resets the panels to the loading state.
			getRuleList();
		}
	}
	/**
	 * 获得规则列表
	 */
	private void getRuleList(){
		new Thread(){
			public void run(){
				// Sent before the blocking call so the loading panel appears while the request
				// runs.
				handler.sendEmptyMessage(START_GET_RULE);
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				hashtable.put("apiid", "6");
				hashtable.put("imei", GloableData.imei);
				hashtable.put("type", "jifen");
				// Only the city id is URL-encoded; FormatParameters turns the whole table into the
				// request parameter string.
				hashtable.put("city", URLEncoder.encode(GloableData.cityid));
				GetRuleListParser getRule = new GetRuleListParser(RuleActivity.this);
				try {
					// The field is set only on the main thread, in the handler.
					RuleListBean bean = getRule.getMsgFromNetwork(null, null, FormatParameters.getParametersToString(hashtable));
					Message msg = new Message();
					msg.obj = bean;
					msg.what = GET_RULE_SUCCESS;
					handler.sendMessage(msg);
				} catch (Exception e) {
					handler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_GET_RULE:
				tv_empty.setVisibility(View.GONE);
				ll_error.setVisibility(View.GONE);
				ll_loading.setVisibility(View.VISIBLE);
				fl_msg.setVisibility(View.VISIBLE);
				break;
			case GET_RULE_SUCCESS:
				ruleListBean = (RuleListBean) msg.obj;
				// Status 1000 counts as success; for example, a status of 1001 falls to default
				// and shows net_error.
				switch (ruleListBean.getStatus()) {
				case 1000:
					// With items, a new adapter is attached and both the loading and message
					// panels are hidden. With zero items, only the loading panel is hidden and the
					// empty text is shown; fl_msg is not hidden.
					if(ruleListBean.list.size()>0){
						ruleAdapter = new RuleListAdapter();
						listView.setAdapter(ruleAdapter);
						ll_loading.setVisibility(View.GONE);
						fl_msg.setVisibility(View.GONE);
					}else{
						tv_empty.setText(R.string.rule_empty);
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
			case ERROR:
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
	 * 规则列表项
	 * */
	final class Holder {
		TextView tv_name; // 名字
		TextView tv_jifen; // 积分兑换所需积分
		TextView tv_xianzhi; // 领取数量限制
	}
	/**
	 * Reads the activity's ruleListBean on each call, so it shows whatever bean the handler stored
	 * last.
	 */
	private final class RuleListAdapter extends BaseAdapter {

		public int getCount() {
			return ruleListBean.list.size();
		}
		@Override
		public Object getItem(int position) {
			return ruleListBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView means a new row: inflate it and cache its views in a Holder;
			// otherwise reuse the tagged Holder.
			if(convertView == null){
				holder = new Holder();
				inflater = LayoutInflater.from(RuleActivity.this);
				convertView = inflater.inflate(R.layout.rule_activity_item, null);
				holder.tv_name = (TextView) convertView.findViewById(R.id.textView_rule_name);
				holder.tv_jifen = (TextView) convertView.findViewById(R.id.textView_rule_jifen);
				holder.tv_xianzhi = (TextView) convertView.findViewById(R.id.textView_rule_limit);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.tv_name.setText(ruleListBean.list.get(position).getName());
			// Appending "" makes setText receive a String rather than a number.
			holder.tv_jifen.setText(ruleListBean.list.get(position).getJifen()+"");
			holder.tv_xianzhi.setText(ruleListBean.list.get(position).getXianzhi()+"");
			return convertView;
		}
	}
}
