/*
 * Shows the user's rebate balance with two tab-like lists, order history and payout records, and
 * loads them on a background thread. The thread posts codes to the main-thread handler: 2 opens
 * the progress dialog, 1 ends the first load, 4 ends a later refresh, 3 reports failure. Code 50
 * merges newer lists into the shown bean. Both adapters read the shared listBean each time they
 * are called, so replacing or patching it and then notifying them redraws the lists. The payout
 * button opens ApplyPayPalActivity for a result, and a successful return switches to the records
 * tab and reloads from the network.
 */
package cn.ralvitor.eyouhui.unit.returns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.OrderBean;
import cn.ralvitor.eyouhui.bean.RecordBean;
import cn.ralvitor.eyouhui.bean.RecordListBean;
import cn.ralvitor.eyouhui.common.AlertDialogUtils;
import cn.ralvitor.eyouhui.common.EFirstActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.xmlparser.GetRecordListParser;

import it.sauronsoftware.base64.Base64;

import java.util.Hashtable;

/**
 * 返点主界面
 */
public class ReturnActivity extends EFirstActivity {

	/**
	 * Starts as an empty bean so the field is not null before the first load finishes; message 1
	 * or 4 later replaces it and message 50 patches its lists.
	 */
	private RecordListBean listBean = new RecordListBean();

	private TextView tv_money;
	private TextView tv_error;
	private Button btn_paypal;
	private ToggleButton togbtn_history;
	private ToggleButton togbtn_record;
	private ListView lv_history;
	private ListView lv_record;
	private Button btn_refresh;
	
	private OrderAdapter orderAdpter;
	private PaypalAdapter paypalAdapter;
	private LayoutInflater inflater;
	private ProgressDialog progressDialog;
	private AlertDialog networkDialog;
	
	/**
	 * Cleared in onDestroy so the handler drops messages that the worker thread posts after the
	 * screen is gone.
	 */
	private boolean isActivityRun = true;
	/**
	 * Last balance received; the payout button refuses to open the payout screen while this is
	 * zero or negative.
	 */
	private double amount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.return_activity);
		init();
		getDataFromNet(this, true);
	}

	private void init() {
		tv_money = (TextView) findViewById(R.id.textView2);
		btn_paypal = (Button) findViewById(R.id.button1);
		togbtn_history = (ToggleButton) findViewById(R.id.toggleButton1);
		togbtn_record = (ToggleButton) findViewById(R.id.toggleButton2);
		lv_history = (ListView) findViewById(R.id.listView1);
		lv_record = (ListView) findViewById(R.id.listView2);
		tv_error = (TextView) findViewById(R.id.errortext);
		btn_refresh = (Button) findViewById(R.id.button2);
		// One listener serves all four buttons and tells them apart by comparing the clicked view
		// by reference.
		btn_refresh.setOnClickListener(onClick());
		btn_paypal.setOnClickListener(onClick());
		
		togbtn_history.setOnClickListener(onClick());
		togbtn_record.setOnClickListener(onClick());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any child result of RESULT_OK triggers this path.
		if(resultCode==Activity.RESULT_OK){
			// After a payout, the records tab is brought forward so the new record shows once the
			// network reload finishes.
			if(togbtn_history.isChecked()){
				togbtn_history.setChecked(false);
				togbtn_record.setChecked(true);
				lv_history.setVisibility(View.GONE);
				lv_record.setVisibility(View.VISIBLE);
			}
			getDataFromNet(this, false);
		}
	}

	private OnClickListener onClick(){
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the current balance as the "amount" extra and waits for the result
				// handled in onActivityResult.
				if(v==btn_paypal){
					if(amount<=0){
						UtilsManager.Toast(ReturnActivity.this, getString(R.string.money_not_enough));
						return;
					}
					Intent intent = new Intent(ReturnActivity.this, ApplyPayPalActivity.class);
					intent.putExtra("amount", amount);
					startActivityForResult(intent, 1);
				}else if(v==togbtn_history){
					// A ToggleButton flips its own state before this listener runs, so forcing it
					// back to checked makes a second tap on the active tab keep it selected, like
					// a tab.
					togbtn_history.setChecked(true);
					tv_error.setVisibility(View.GONE);
					// Shows the empty-list text instead of a blank list when the loaded bean has
					// no orders.
					if(listBean.orderList.size()==0){
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText(getString(R.string.order_history_null));
					}
					togbtn_record.setChecked(false);
					lv_history.setVisibility(View.VISIBLE);
					lv_record.setVisibility(View.GONE);
					
				}else if(v==togbtn_record){
					togbtn_history.setChecked(false);
					togbtn_record.setChecked(true);
					tv_error.setVisibility(View.GONE);
					if(listBean.recordList.size()==0){
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText(getString(R.string.paypal_history_null));
					}
					lv_history.setVisibility(View.GONE);
					lv_record.setVisibility(View.VISIBLE);
				}else if(v==btn_refresh){
					// A manual refresh skips the cached path and goes to the network only,
					// answering with message 4 or 3.
					getDataFromNet(ReturnActivity.this, false);
				}
			}
		};
	}
	/**
	 * isFromDB picks the cached-then-network parser call (first load) or the network-only call
	 * (refresh, retry, payout return).
	 */
	private void getDataFromNet(final Context ctx,final boolean isFromDB) {
		tv_error.setVisibility(View.GONE);
		// Stays disabled until message 1, 3 or 4 re-enables it, so a payout cannot start from a
		// half-loaded balance.
		btn_paypal.setEnabled(false);
		new Thread() {
			public void run() {
				// show loading dialog
				handler.sendEmptyMessage(2);
				// Each draw is two digits, so with draws 07 and 42 the text imei#uid#0742 is
				// Base64-encoded, wrapped as 07 + encoded + 42, and encoded again.
				String random1 = getRandom(100);
				String random2 = getRandom(100);
				String radom = random1 + random2;
				String value = GloableData.imei+"#"+GloableData.uid+"#"+radom;
				value = Base64.encode(value, "utf-8");
				value = random1+value+random2;
				value = Base64.encode(value, "utf-8");
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("type", "get");
				table.put("value", value);
				GetRecordListParser xml = new GetRecordListParser(ctx);
				try {
					// The first load uses the cached-then-network path and always reports 1. Later
					// loads use the network only and report 4 with the new bean when the status is
					// "1000", else 3.
					if (isFromDB) {
						listBean = xml.getMsgDBandNetwork(handler, 
								"", FormatParameters.getParametersToString(table));
						handler.sendEmptyMessage(1);
					} else {
						RecordListBean tempBean = xml.getMsgFromNetwork(handler, 
								"", FormatParameters.getParametersToString(table));
						// Only status "1000" counts as success here; any other status is handled
						// like an exception and brings up the retry dialog.
						if (tempBean.getStatus().equals("1000"))
							handler.obtainMessage(4, tempBean).sendToTarget();
						else
							handler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					// Any failure, including a parser exception, ends in message 3 so the progress
					// dialog closes and the button comes back.
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * The retry button reloads from the network only and then dismisses this dialog.
	 */
	private void getAlertDialog(){
		networkDialog = AlertDialogUtils.createAlertDialog(this, 0, R.string.notice,
				R.string.error_net, R.string.retry, R.string.cancel,
				new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getDataFromNet(ReturnActivity.this, false);
				networkDialog.dismiss();
			}
		}, null);
	}
	
	/**
	 * Runs on the main thread; code 2 is queued from the worker before any result code, so
	 * progressDialog already exists when codes 1, 3 and 4 cancel it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Skips every message after onDestroy, so no dialog or view update is attempted on a
			// destroyed activity.
			if(!isActivityRun)
				return;
			switch (msg.what) {
			case 2: // show loading
				// A new dialog is made for each load; the cases below cancel the most recent one.
				progressDialog = new ProgressDialog(ReturnActivity.this);
				progressDialog.setMessage(getString(R.string.loading_data));
				progressDialog.show();
				break;
			case 1: // first load complete
				progressDialog.cancel();
				if(listBean!=null){
					tv_money.setText("￥"+listBean.getAmount());
					amount = listBean.getAmount();
				}
				if(togbtn_history.isChecked()&&listBean.orderList.size()==0){
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText(getString(R.string.order_history_null));
				}
				else if(togbtn_record.isChecked()&&listBean.recordList.size()==0){
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText(getString(R.string.paypal_history_null));
					
				}
				// Adapters are only created here or in case 4, so the lists stay empty until one
				// successful load.
				orderAdpter = new OrderAdapter();
				lv_history.setAdapter(orderAdpter);
				paypalAdapter = new PaypalAdapter();
				lv_record.setAdapter(paypalAdapter);
				btn_paypal.setEnabled(true);
				// The notice check runs only after the first load, not after refreshes.
				checkIsNeedNotice();
				break;
			case 3: // network error
				// On failure the last loaded data stays on screen; only the dialog and the button
				// change.
				progressDialog.cancel();
				getAlertDialog();
				btn_paypal.setEnabled(true);
				break;
			case 4: // refreshed from network
				// Replacing the whole bean is enough for existing adapters, because they look up
				// listBean on every call rather than holding the old lists.
				listBean = (RecordListBean) msg.obj;
				progressDialog.cancel();
				if(listBean!=null){
					tv_money.setText("￥"+listBean.getAmount());
					amount = listBean.getAmount();
				}
				if(togbtn_history.isChecked()&&listBean.orderList.size()==0){
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText(getString(R.string.order_history_null));
				}
				else if(togbtn_record.isChecked()&&listBean.recordList.size()==0){
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText(getString(R.string.paypal_history_null));
					
				}
				// If the first load failed, no adapter exists yet, so it is created here instead
				// of notified.
				if(orderAdpter!=null){
					orderAdpter.notifyDataSetChanged();
				}else{
					orderAdpter = new OrderAdapter();
					lv_history.setAdapter(orderAdpter);
				}
				if(paypalAdapter!=null){
					paypalAdapter.notifyDataSetChanged();
				}else{
					paypalAdapter = new PaypalAdapter();
					lv_record.setAdapter(paypalAdapter);
				}
				btn_paypal.setEnabled(true);
				break;
			case 50: // newer data arrived after cached data was shown
				// Handles code 50, which nothing in this class sends; the handler is passed to the
				// parser, so it arrives through that path.
				RecordListBean tempListBean = (RecordListBean) msg.obj;
				if(!tempListBean.getStatus().equals("1000"))
					break;
				tv_money.setText("￥"+tempListBean.getAmount());
				amount = tempListBean.getAmount();
				tv_error.setVisibility(View.GONE);
				if(togbtn_history.isChecked()&&tempListBean.orderList.size()==0){
					tv_error.setVisibility(View.VISIBLE);
					tv_error.setText(getString(R.string.order_history_null));
				}
				else if(togbtn_record.isChecked()&&tempListBean.recordList.size()==0){
						tv_error.setVisibility(View.VISIBLE);
						tv_error.setText(getString(R.string.paypal_history_null));
					
				}
				// Lists are copied into the existing bean only when they differ, so an unchanged
				// list does not redraw.
				if(!isSameBean(tempListBean, listBean)){
					listBean.orderList = tempListBean.orderList;
					if(orderAdpter!=null)
						orderAdpter.notifyDataSetChanged();
				}
				// Payout records are compared and copied independently of orders, so one list can
				// update while the other stays.
				if(!isSameBeanForRecord(tempListBean, listBean)){
					listBean.recordList = tempListBean.recordList;
					if(paypalAdapter!=null)
						paypalAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Returns a two-digit string from 00 to n-1; for n = 100 a draw of 0.073 gives 7, padded to
	 * "07".
	 */
	private String getRandom(int n) {
		int radom = (int) (Math.random() * n);
		return String.format("%1$02d", radom);
	}

	/**
	 * Reads listBean.orderList at call time, so both replacing the bean and assigning a new
	 * orderList are picked up after notifyDataSetChanged.
	 */
	class OrderAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return listBean.orderList.size();
		}

		@Override
		public Object getItem(int position) {
			return listBean.orderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		OrderHodler holder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated and its holder stored as the view's tag; reused rows take
			// the holder back from the tag instead of looking up views again.
			if(convertView==null){
				holder = new OrderHodler();
				inflater = LayoutInflater.from(ReturnActivity.this);
				convertView = inflater.inflate(
						R.layout.return_activity_history_item, null);
				holder.discountName = (TextView) convertView.findViewById(R.id.textView1);
				holder.orderId = (TextView) convertView.findViewById(R.id.textView3);
				holder.orderDate = (TextView) convertView.findViewById(R.id.textView4);
				holder.mallName = (TextView) convertView.findViewById(R.id.textView5);
				holder.price = (TextView) convertView.findViewById(R.id.textView7);
				holder.fanli = (TextView) convertView.findViewById(R.id.textView9);
				holder.orderState = (TextView) convertView.findViewById(R.id.textView10);
				convertView.setTag(holder);
			}else{
				holder = (OrderHodler) convertView.getTag();
			}
			OrderBean orderBean = listBean.orderList.get(position);
			if(orderBean!=null){
				// An empty order name hides its text view, so rows without a discount name
				// collapse that line.
				if(!orderBean.getOrderName().equals("")){
					holder.discountName.setText(orderBean.getOrderName());
					holder.discountName.setVisibility(View.VISIBLE);
				}else{
					holder.discountName.setVisibility(View.GONE);
				}
				holder.orderId.setText(orderBean.getOrderId());
				holder.orderDate.setText(orderBean.getOdate());
				holder.mallName.setText(orderBean.getMall());
				holder.price.setText("￥"+orderBean.getPrice());
				holder.fanli.setText("￥"+orderBean.getFanxian());
				holder.orderState.setText(orderBean.getOrderState());
			}
			return convertView;
		}
		
		class OrderHodler{
			TextView discountName;
			TextView orderId;
			TextView orderDate;
			TextView mallName;
			TextView price;
			TextView fanli;
			TextView orderState;
		}
	}
	
	/**
	 * Same pattern as OrderAdapter but over listBean.recordList, showing amount, state, account
	 * and date per payout record.
	 */
	class PaypalAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return listBean.recordList.size();
		}

		@Override
		public Object getItem(int position) {
			return listBean.recordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		PaypalHolder holder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Unlike OrderAdapter, the inflater is fetched on every call, even when the row is
			// reused.
			inflater = LayoutInflater.from(ReturnActivity.this);
			if(convertView==null){
				holder = new PaypalHolder();
				convertView = inflater.inflate(
						R.layout.return_activity_record_item, null);
				holder.tv_money = (TextView) convertView.findViewById(R.id.textView2);
				holder.tv_state = (TextView) convertView.findViewById(R.id.textView3);
				holder.tv_mail = (TextView) convertView.findViewById(R.id.textView5);
				holder.tv_date = (TextView) convertView.findViewById(R.id.textView6);
				convertView.setTag(holder);
			}else{
				holder = (PaypalHolder) convertView.getTag();
			}
			RecordBean bean = listBean.recordList.get(position);
			if(bean!=null){
				holder.tv_money.setText("￥"+bean.getAmount());
				holder.tv_state.setText(bean.getState());
				holder.tv_mail.setText(bean.getAlipay());
				holder.tv_date.setText(bean.getTdate());
			}
			return convertView;
		}
		
		class PaypalHolder{
			TextView tv_money;
			TextView tv_state;
			TextView tv_mail;
			TextView tv_date;
		}
		
	}

	/**
	 * Shows the notice dialog each time the first load finishes while the stored preference is
	 * true; nothing here clears that preference.
	 */
	public void checkIsNeedNotice() {
		if (Preferences.getInstance(this).getMyReturnIsNeedNotice()) {
			new AlertDialog.Builder(this).setMessage(R.string.return_notice).show();
		}
	}
	
	/**
     * 判断两个bean是否相同
     * @param bean1
     * @param bean2
     * @return true表示相同，false表示不相同
     */
    public static boolean isSameBean(RecordListBean bean1,RecordListBean bean2){
    	// Both beans must exist and have orderLists of equal size before items are compared index
    	// by index.
    	boolean isok = false;
    	if(bean1==null||bean2==null){
    		return isok;
    	}else if(bean1.orderList.size()!=bean2.orderList.size()){
    		return isok;
    	}
    	else{
    		int size = bean1.orderList.size();
    		int okNum = 0;
    		// Comparison is order-sensitive: the same orders in another order count as different.
    		// Two empty lists give size 0 and okNum 0, so they count as the same.
    		for (int i = size-1; i >=0; i--) {
    			if(bean1.orderList.get(i).getOrderId().equals(bean2.orderList.get(i).getOrderId())
    					&&bean1.orderList.get(i).getOrderName().equals(bean2.orderList.get(i).getOrderName())
    					&&bean1.orderList.get(i).getPrice().equals(bean2.orderList.get(i).getPrice())
    					&&bean1.orderList.get(i).getFanxian().equals(bean2.orderList.get(i).getFanxian())
    					&&bean1.orderList.get(i).getMall().equals(bean2.orderList.get(i).getMall())
    					&&bean1.orderList.get(i).getOrderState().equals(bean2.orderList.get(i).getOrderState())
    					&&bean1.orderList.get(i).getOdate().equals(bean2.orderList.get(i).getOdate())){
    				okNum++;
    			}
			}
    		// True only when all seven compared fields match at every index.
    		if(okNum==size)
    			isok = true;
    	}
    	return isok;
    }
    
    /**
     * Compares payout records as isSameBean compares orders: null beans or different sizes give
     * false, otherwise account, amount, state and date must match at every index in the same
     * order.
     */
    public static boolean isSameBeanForRecord(RecordListBean bean1,RecordListBean bean2){
    	boolean isok = false;
    	if(bean1==null||bean2==null){
    		return isok;
    	}else if(bean1.recordList.size()!=bean2.recordList.size()){
    		return isok;
    	}
    	else{
    		int size = bean1.recordList.size();
    		int okNum = 0;
    		for (int i = size-1; i >=0; i--) {
    			if(bean1.recordList.get(i).getAlipay().equals(bean2.recordList.get(i).getAlipay())
    					&&bean1.recordList.get(i).getAmount().equals(bean2.recordList.get(i).getAmount())
    					&&bean1.recordList.get(i).getState().equals(bean2.recordList.get(i).getState())
    					&&bean1.recordList.get(i).getTdate().equals(bean2.recordList.get(i).getTdate())){
    				okNum++;
    			}
			}
    		if(okNum==size)
    			isok = true;
    	}
    	return isok;
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The worker thread is not stopped; this flag only makes the handler ignore whatever it
    	// posts later.
    	isActivityRun = false;
    }
}
