/*
 * Collects a recipient's name, phone, email and, for type 1, a postal address to redeem a gift,
 * checks the fields, and sends an exchange request on a worker thread. The worker reports back
 * through the handler: first START_GET_EXCHANGE, then either GET_EXCHANGE_SUCCESS carrying an
 * ExchangeBean or ERROR. The handler opens and closes the progress dialog and re-enables the
 * exchange button. On status 1000 with "success", it stores new contact details in the database
 * and lowers GloableData.jifen by cost. The type extra picks one of two history tables and hides
 * the address field when it is 2. The inner adapter lists past entries in a dialog so one can be
 * copied into the form.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.AddressBean;
import cn.ralvitor.eyouhui.bean.ExchangeBean;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.xmlparser.GetGiftExchangeParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserMsgActivity extends EActivity implements View.OnClickListener{
	private RelativeLayout rl_addr;
	private TextView tv_title,tv_desc,tv_addr;
	private EditText et_name,et_phone,et_address,et_email;
	private Button btn_back,btn_history,btn_exchange;
	private ImageButton ib_1,ib_2,ib_3,ib_4;
	private String title = "",id = "",desc =  "";
	/**
	 * type picks the history table and the validation rules, and only 1 and 2 ever submit; cost is
	 * the number of points taken from the local total after a successful exchange.
	 */
	private int type,cost;
	private DBManager db;
	private ArrayList<AddressBean> addrList;
	private LayoutInflater inflater;
	private AddrListAdapter addrAdapter;
	private AddrHolder addrHolder;
	private ProgressDialog pd;
	
	/**
	 * Built in onClick just after the worker starts; the handler reads it only after onClick has
	 * returned, since both run on the main thread.
	 */
	private AddressBean addrBean;
	
	public static final int START_GET_EXCHANGE = 1;
	public static final int GET_EXCHANGE_SUCCESS = 2;
	public static final int ERROR = 100;
	
	/**
	 * Created during field initialisation on the main thread, so every case below runs on the UI
	 * thread and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case START_GET_EXCHANGE:
				// A new dialog for each submission; the later cases cancel it, which works because
				// messages from one thread arrive in order, so START always comes before the
				// result.
				pd = new ProgressDialog(UserMsgActivity.this);
				pd.setMessage(getString(R.string.submit));
				pd.show();
				break;
			case GET_EXCHANGE_SUCCESS:
				ExchangeBean exchangeBean = (ExchangeBean)msg.obj;
				switch(exchangeBean.getStatus()){
				// Only status 1000 checks the exchange status; any other status shows the generic
				// submit error.
				case 1000:
					if("success".equals(exchangeBean.getExchangeStatus())){
						// Saves the entered details only when no identical history entry exists,
						// so repeat exchanges add no duplicate rows; type 2 goes to its own table.
						if(!hasAddr(addrBean)){
							if(type == 2){
								db.insertThreeAddr(addrBean);
							}else{
								db.insertAddr(addrBean);
							}
						}
						// For example, 500 points with a cost of 200 leaves 300.
						GloableData.jifen -= cost;
						Toast.makeText(UserMsgActivity.this, exchangeBean.getDesc(), Toast.LENGTH_SHORT).show();
						finish();
					}else{
						if("error".equals(exchangeBean.getExchangeStatus())){
							Toast.makeText(UserMsgActivity.this, exchangeBean.getDesc(), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					Toast.makeText(UserMsgActivity.this, getString(R.string.submit_error), Toast.LENGTH_SHORT).show();
					break;
				}
				// Reached for every status, so the user can retry after a refused or failed
				// exchange.
				pd.cancel();
				btn_exchange.setEnabled(true);
				break;
			case ERROR:
				Toast.makeText(UserMsgActivity.this, getString(R.string.submit_error), Toast.LENGTH_SHORT).show();
				pd.cancel();
				btn_exchange.setEnabled(true);
				break;
			}
			
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usermsg_activity);
		title = getIntent().getStringExtra("giftname");
		id = getIntent().getStringExtra("id");
		desc = getIntent().getStringExtra("desc");
		// Without extras, type falls back to 1 (address required) and cost to 0, so no points are
		// deducted.
		type = getIntent().getIntExtra("type", 1);
		cost= getIntent().getIntExtra("cost", 0);
		init();
	}

	private void init(){
		inflater = LayoutInflater.from(this);
		rl_addr = (RelativeLayout)this.findViewById(R.id.layout_user_addr);
		tv_title = (TextView)this.findViewById(R.id.textView_gift_title);
		tv_desc = (TextView)this.findViewById(R.id.textView_gift_desc);
		tv_addr = (TextView)this.findViewById(R.id.s_textView5);
		et_name = (EditText)this.findViewById(R.id.EditText_name);
		et_phone = (EditText)this.findViewById(R.id.EditText_phone);
		et_address = (EditText)this.findViewById(R.id.EditText_address);
		et_email = (EditText)this.findViewById(R.id.EditText_email);
		btn_back = (Button)this.findViewById(R.id.button_back);
		btn_history = (Button)this.findViewById(R.id.button_history);
		btn_exchange = (Button)this.findViewById(R.id.button_exchange);
		ib_1 = (ImageButton)this.findViewById(R.id.ImageButton1);
		ib_2 = (ImageButton)this.findViewById(R.id.ImageButton2);
		ib_3 = (ImageButton)this.findViewById(R.id.ImageButton3);
		ib_4 = (ImageButton)this.findViewById(R.id.ImageButton4);
		
		btn_back.setOnClickListener(this);
		btn_exchange.setOnClickListener(this);
		btn_history.setOnClickListener(this);
		ib_1.setOnClickListener(this);
		ib_2.setOnClickListener(this);
		ib_3.setOnClickListener(this);
		ib_4.setOnClickListener(this);
		
		et_name.addTextChangedListener(watcher(ib_1));
		et_phone.addTextChangedListener(watcher(ib_2));
		et_address.addTextChangedListener(watcher(ib_3));
		et_email.addTextChangedListener(watcher(ib_4));
		
		tv_title.setText(title);
		tv_desc.setText(desc);
		et_phone.setText(getPhoneNumber(this));
		// The history list is read once here and not reloaded after an insert, because a
		// successful exchange finishes the activity.
		db = DBManager.open(this);
		if(type == 2){
			addrList = db.getThreeHistoryAddr();
		}else{
			addrList = db.getHistoryAddr();
		}
		// The history button only makes sense when there is at least one saved entry.
		if(addrList.size() > 0){
			btn_history.setVisibility(View.VISIBLE);
		}else{
			btn_history.setVisibility(View.GONE);
		}
		if(type == 2){
			rl_addr.setVisibility(View.GONE);
			tv_addr.setVisibility(View.GONE);
		}
	}
	/**
	 * 提交礼品订单
	 * */	
	private void submitGiftOrder(final String name,final String phone ,final String address,final String email) {
		// Runs the request off the UI thread. Results come back only through the handler, and any
		// exception becomes ERROR. The exchange button stays disabled until then, so one order is
		// submitted at a time.
		btn_exchange.setEnabled(false);
		new Thread() {
			public void run() {
				// Sent from the worker, so the progress dialog appears only after the thread has
				// started.
				handler.sendEmptyMessage(START_GET_EXCHANGE);
				Hashtable<String, String> table = new Hashtable<String, String>();
				// Name, address and city are URL-encoded with the platform default charset; phone
				// and email are sent as typed, after the checks in onClick.
				table.put("apiid", "6");
				table.put("type", "duihuan");
				table.put("imei", GloableData.imei);
				table.put("lipin_id", id);
				table.put("c_name", URLEncoder.encode(name));
				table.put("c_phone", phone);
				table.put("c_address", URLEncoder.encode(address));
				table.put("c_email", email);
				table.put("city", URLEncoder.encode(GloableData.cityid));
				GetGiftExchangeParser getGift = new GetGiftExchangeParser(UserMsgActivity.this);
				try{
					// The parsed bean goes to the handler as msg.obj, where its status decides the
					// outcome.
					ExchangeBean bean = getGift.getMsgFromNetwork(handler, null, FormatParameters.getParametersToString(table));
					Message msg = new Message();
					msg.obj = bean;
					msg.what = GET_EXCHANGE_SUCCESS;
					handler.sendMessage(msg);
				}catch(Exception e){
					handler.sendEmptyMessage(ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/*
	 * 用于验证手机是否合法
	 */
	private boolean checkMobilePhoneNumber(String mobilePhone) {
		// 排除手机号前缀中可能带的+86
		mobilePhone = mobilePhone.replace("+86", "");
		// 用正则表达式验证手机号
		Pattern p = Pattern.compile("^(13|15|18)[0-9]{9}$");
		// Every "+86" has already been removed, so "+8613812345678" becomes "13812345678" and
		// passes: 11 digits starting 13, 15 or 18. "14712345678", spaces and dashes all fail.
		Matcher m = p.matcher(mobilePhone);
		return m.matches();
	}
	/*
	 * 判断是否为电子邮件地址
	 */
	private boolean checkIsEmail(String strEmail) {
		Pattern p = Pattern.compile("^[a-z0-9A-Z]([-\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
		Matcher m = p.matcher(strEmail);

		return m.matches();
	}
	
	/**
	 * Each field gets its own watcher tied to its clear button; INVISIBLE keeps the button's space
	 * in the layout, so the row does not shift.
	 */
	private TextWatcher watcher(final ImageButton clearButton){
		return new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s) {
				if(!"".equals(s.toString())){
					clearButton.setVisibility(View.VISIBLE);
				}else{
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		};
	}
	
	/**
	 * Scans from the newest entry; type 2 matches on name, phone and email only, while other types
	 * also require the same address.
	 */
	private boolean hasAddr(AddressBean bean){
		boolean isok = false;
		int addrsize = addrList.size();
		if(addrsize > 0){
			for(int i = addrsize -1;i>=0;i--){
				if(type == 2){
					if(addrList.get(i).getName().equals(bean.getName()) 
							&& addrList.get(i).getPhone().equals(bean.getPhone())
							&& addrList.get(i).getEmail().equals(bean.getEmail())){
						isok = true;
						break;
					}
				}else{
					if(addrList.get(i).getName().equals(bean.getName()) 
							&& addrList.get(i).getPhone().equals(bean.getPhone()) 
							&& addrList.get(i).getEmail().equals(bean.getEmail()) && addrList.get(i).getAddr().equals(bean.getAddr())){
						isok = true;
						break;
					}
				}
			}
		}
		return isok;
	}
	
	/**
	 * Returns "" when the lookup throws, for example when permission is missing; the line number
	 * itself may also be empty on many devices.
	 */
	private String getPhoneNumber(Context c) {
		String phone = "";
		try {
			TelephonyManager tm; 
			tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			phone=tm.getLine1Number();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phone;
	}
	@Override
	public void onClick(View v) {
		if(v == btn_back){
			finish();
		}else if(v == btn_history){
			// Choosing row which copies all four fields, including the address, even when the
			// address field is hidden for type 2.
			addrAdapter = new AddrListAdapter();
			new AlertDialog.Builder(this)
			.setAdapter(addrAdapter, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					et_name.setText(addrList.get(which).getName());
					et_phone.setText(addrList.get(which).getPhone());
					et_address.setText(addrList.get(which).getAddr());
					et_email.setText(addrList.get(which).getEmail());
				}
				
			}).show();
		}else if(v == ib_1){
			et_name.setText("");
			ib_1.setVisibility(View.INVISIBLE);
		}else if(v == ib_2){
			et_phone.setText("");
			ib_2.setVisibility(View.INVISIBLE);
		}else if(v == ib_3){
			et_address.setText("");
			ib_3.setVisibility(View.INVISIBLE);
		}else if(v == ib_4){
			et_email.setText("");
			ib_4.setVisibility(View.INVISIBLE);
		}else if(v == btn_exchange){
			// Checks run in the order name, phone, phone format, email, email format, then address
			// for type 1 only; the first failure sets hasShow and stops, so only one error shows
			// at a time.
			boolean hasShow = false;
			String name,phone,address,email;
			name = et_name.getText().toString();
			phone = et_phone.getText().toString();
			address = et_address.getText().toString();
			email = et_email.getText().toString();
			if("".equals(name)){
				hasShow = true;
				et_name.setError(getString(R.string.name_null));
				et_name.requestFocus();
			}else{
				if("".equals(phone)){
					hasShow = true;
					et_phone.setError(getString(R.string.phone_null));
					et_phone.requestFocus();
				}else{
					if(!checkMobilePhoneNumber(phone)){
						hasShow = true;
						et_phone.setError(getString(R.string.phone_error));
						et_phone.requestFocus();
					}else{
						if("".equals(email)){
							hasShow = true;
							et_email.setError(getString(R.string.email_null));
							et_email.requestFocus();
						}else{
							if(!checkIsEmail(email)){
								hasShow = true;
								et_email.setError(getString(R.string.email_error));
								et_email.requestFocus();
							}else{
								if(type == 1){
									if("".equals(address)){
										hasShow = true;
										et_address.setError(getString(R.string.address_null_));
										et_address.requestFocus();
									}
								}
							}
						}
					}
				}
			}
			// Any type other than 1 or 2 sends nothing, even when every check passes.
			if(type == 1){
				if(!hasShow){
					submitGiftOrder(name, phone, address, email);
					// Assigned after the thread has started, but before the handler can run,
					// because the result is handled on this same main thread.
					addrBean = new AddressBean();
					addrBean.setName(name);
					addrBean.setPhone(phone);
					addrBean.setAddr(address);
					addrBean.setEmail(email);
				}
			}else if(type == 2){
				if(!hasShow){
					submitGiftOrder(name, phone, address, email);
					addrBean = new AddressBean();
					addrBean.setName(name);
					addrBean.setPhone(phone);
					addrBean.setAddr(address);
					addrBean.setEmail(email);
				}
			}
		}
	}
	
	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	final class AddrHolder{
		LinearLayout ll_addr;
		TextView tv_name,tv_phone,tv_addr,tv_email;
	}
	final class AddrListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return addrList.size();
		}

		@Override
		public Object getItem(int position) {
			return addrList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions in addrList.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Replaces the activity's shared inflater field on every call.
			inflater = LayoutInflater.from(UserMsgActivity.this);
			if(convertView == null){
				// Inflated without a parent; a recycled convertView instead reuses the holder
				// stored in its tag.
				convertView = inflater.inflate(R.layout.usermsg_activity_item, null);
				addrHolder = new AddrHolder();
				addrHolder.tv_name = (TextView)convertView.findViewById(R.id.TextView1);
				addrHolder.tv_phone = (TextView)convertView.findViewById(R.id.TextView2);
				addrHolder.tv_addr = (TextView)convertView.findViewById(R.id.TextView3);
				addrHolder.tv_email = (TextView)convertView.findViewById(R.id.textView_email);
				addrHolder.ll_addr = (LinearLayout)convertView.findViewById(R.id.linearLayout_addr);
				
				convertView.setTag(addrHolder);
			}else{
				addrHolder = (AddrHolder)convertView.getTag();
			}
			addrHolder.tv_name.setText(addrList.get(position).getName());
			addrHolder.tv_phone.setText(addrList.get(position).getPhone());
			addrHolder.tv_addr.setText(addrList.get(position).getAddr().toString());
			addrHolder.tv_email.setText(addrList.get(position).getEmail());
			// Type 2 entries are compared without an address, so the address row is hidden for
			// them.
			if(type == 2){
				addrHolder.ll_addr.setVisibility(View.GONE);
			}else{
				addrHolder.ll_addr.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
	}
}
