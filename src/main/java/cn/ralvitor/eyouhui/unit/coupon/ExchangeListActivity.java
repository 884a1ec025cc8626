/*
 * Shows the current user's exchange records in a list. onCreate binds the views and starts a
 * background thread. That thread posts START_GET_EXCHANGE_LIST, requests the records through
 * GetExchangeListParser, and then posts either GET_EXCHANGE_LIST_SUCCESS carrying the parsed bean
 * or ERROR. The handler switches between the loading, empty, error and list states on its own
 * thread. An accepted bean is stored in exchangeListBean, which the inner adapter reads for every
 * row. The retry button repeats the fetch and the back button closes the activity.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.ExchangeListBean;
import cn.ralvitor.eyouhui.bean.ExchangedBean;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.xmlparser.GetExchangeListParser;

import java.util.Hashtable;

public class ExchangeListActivity extends EActivity implements OnClickListener{

	/**
	 * Codes the handler dispatches on; each fetch thread sends START first and then either
	 * GET_EXCHANGE_LIST_SUCCESS or ERROR.
	 */
	public static final int START_GET_EXCHANGE_LIST = 0x001;
	public static final int GET_EXCHANGE_LIST_SUCCESS = 0x002;//获取兑换记录成功
	public static final int ERROR  = 100;
	private ListView listView;
	private LayoutInflater inflater;
	/**
	 * Shared by every getView call and pointed at the holder of the row currently being bound, so
	 * it only means something during that call.
	 */
	private ExchangeHolder exHolder;
	private Button btn_back;
	private Button btn_refresh;
	private FrameLayout fl_msg;
	private TextView tv_empty;
	private TextView tv_error;
	private LinearLayout ll_loading;
	private LinearLayout ll_error;
	
	private ExchangeListAdapter exchangeAdapter;
	private ExchangeListBean exchangeListBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.exchange_activity);
		init();
		// Starts the first load; later loads come only from the retry button.
		getExchangeList();
	}
	
	private void init(){
		
		fl_msg = (FrameLayout) findViewById(R.id.frameLayout_msg);
		ll_loading = (LinearLayout) findViewById(R.id.linear_loading);
		ll_error = (LinearLayout) findViewById(R.id.linear_error);
		tv_error = (TextView) findViewById(R.id.textView_error);
		tv_empty = (TextView) findViewById(R.id.textView_empty);
		
		listView = (ListView) findViewById(R.id.listView_exchange_list);
		btn_back = (Button) findViewById(R.id.button_back);
		btn_refresh = (Button) findViewById(R.id.button_retry);
		
		btn_refresh.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}
	
	private void getExchangeList(){
		new Thread(){
			public void run() {
				// Posted rather than applied directly, so that only the handler's thread changes
				// the views to the loading state.
				handler.sendEmptyMessage(START_GET_EXCHANGE_LIST);
				
				// Request parameters are apiid 6, the uid held in GloableData and type myorder,
				// which FormatParameters joins into one string.
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("apiid", "6");
				table.put("uid", GloableData.uid);
				table.put("type", "myorder");
				
				GetExchangeListParser getExchangeList = new GetExchangeListParser(ExchangeListActivity.this);
				
				try {
					ExchangeListBean bean = 
							getExchangeList.getMsgFromNetwork(handler, null, FormatParameters.getParametersToString(table));
					Message msg = new Message();
					msg.obj = bean;
					msg.what = GET_EXCHANGE_LIST_SUCCESS;
					handler.sendMessage(msg);
				} catch (Exception e) {
					handler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views even though messages come from the worker thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				
				case START_GET_EXCHANGE_LIST:
					tv_empty.setVisibility(View.GONE);
					ll_error.setVisibility(View.GONE);
					ll_loading.setVisibility(View.VISIBLE);
					fl_msg.setVisibility(View.VISIBLE);
					break;
					
				case GET_EXCHANGE_LIST_SUCCESS:
					// Kept in a field because the adapter reads exchangeListBean on every call
					// instead of holding its own reference, so it is replaced only together with
					// the adapter.
					ExchangeListBean bean = (ExchangeListBean) msg.obj;
					switch (bean.getStatus()) {
						// Only status 1000 is accepted; any other status takes the default branch
						// and shows net_error.
						case 1000:
							// An empty list leaves exchangeListBean and the adapter as they were,
							// and keeps fl_msg visible with the rule_empty text.
							if(bean.list.size() > 0){
								exchangeListBean = bean;
								exchangeAdapter = new ExchangeListAdapter();
								listView.setAdapter(exchangeAdapter);
								ll_loading.setVisibility(View.GONE);
								// Only this branch hides fl_msg; every other outcome leaves it
								// shown.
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
					
				case ERROR :
					tv_error.setText(getString(R.string.net_error));
					ll_error.setVisibility(View.VISIBLE);
					ll_loading.setVisibility(View.GONE);
					fl_msg.setVisibility(View.VISIBLE);
					break;
			}
		};
	};
	
	final class ExchangeListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return exchangeListBean.list.size();
		}

		@Override
		public Object getItem(int position) {
			return exchangeListBean.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no ids of their own, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its holder as a tag, so findViewById runs only when a
			// row is inflated for the first time.
			if(convertView == null){
				inflater  = LayoutInflater.from(ExchangeListActivity.this);
				exHolder = new ExchangeHolder();
				
				// Inflated with a null parent, so layout parameters are not resolved against the
				// ListView at inflation time.
				convertView = inflater.inflate(R.layout.exchange_list_item, null);
				
				exHolder.tv_exchange_id = (TextView) convertView.findViewById(R.id.TextView_exchange_id);
				exHolder.tv_exchange_name = (TextView) convertView.findViewById(R.id.TextView_exchange_name);
				exHolder.tv_exchange_cost = (TextView) convertView.findViewById(R.id.textView_exchange_cost);
				exHolder.tv_exchange_status = (TextView) convertView.findViewById(R.id.TextView_exchange_status);
				exHolder.tv_exchange_username = (TextView) convertView.findViewById(R.id.textView_exchange_username);
				exHolder.tv_exchange_data = (TextView) convertView.findViewById(R.id.textView_exchange_data);
				
				convertView.setTag(exHolder);
			}else{
				exHolder = (ExchangeHolder) convertView.getTag() ;
			}
			
			// Every text is set on each call, because a recycled row still shows the record it
			// held before.
			ExchangedBean exchnage = exchangeListBean.list.get(position);
			exHolder.tv_exchange_id.setText(exchnage.getOrderid());
			exHolder.tv_exchange_name.setText(exchnage.getProductname());
			exHolder.tv_exchange_cost.setText(exchnage.getCostjifen());
			exHolder.tv_exchange_status.setText(exchnage.getState());
			exHolder.tv_exchange_username.setText(exchnage.getUsername());
			exHolder.tv_exchange_data.setText(exchnage.getDate());
			
			return convertView;
		}
	}
	
	final class ExchangeHolder{
		TextView tv_exchange_id;
		TextView tv_exchange_name;
		TextView tv_exchange_cost;
		TextView tv_exchange_status;
		TextView tv_exchange_username;
		TextView tv_exchange_data;
	}
	
	@Override
	public void onClick(View v) {
		// Views are matched by reference against the buttons found in init.
		if(v == btn_back){
			this.finish();
		}else if(v == btn_refresh){
			getExchangeList();
		}
	}


}
