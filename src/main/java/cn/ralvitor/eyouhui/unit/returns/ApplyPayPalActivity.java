/*
 * Lets the user request a PayPal withdrawal of part of a balance passed in through the launching
 * Intent, checking name, amount and a twice-typed email before sending. On submit a background
 * thread builds a doubly Base64-wrapped payload, posts it through GetPaypalParser, and reports
 * progress and outcome to the UI thread through numbered Handler messages. A successful submit
 * saves the name and email to the local database unless that pair is already stored, then finishes
 * with RESULT_OK. Saved pairs are loaded once in init() and offered in a picker dialog that fills
 * the form.
 */
package cn.ralvitor.eyouhui.unit.returns;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.bean.AddressPaypalBean;
import cn.ralvitor.eyouhui.bean.PaypayBean;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.xmlparser.GetPaypalParser;

import it.sauronsoftware.base64.Base64;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApplyPayPalActivity extends EActivity {
	private DBManager db;
	private LayoutInflater inflater;
	private Button btn_back, btn_paypal, btn_history;
	private TextView tv_money;
	private EditText edt_money, edt_mail, edt_mail_second, edt_name;
	private LinearLayout layout_history;
	private ProgressDialog progressDialog;
	private AddrListAdapter addListAdapter;
	private ArrayList<AddressPaypalBean> addList;
	private AddressPaypalBean addressBean;
	/**
	 * Balance passed in as the "amount" extra; it stays 0 when no extras arrive, and then every
	 * requested amount fails amountCheckedd.
	 */
	private double amount = 0.00;
	private PaypayBean bean = new PaypayBean();
	/**
	 * Runs on the UI thread and is the only place that touches the dialog and views after a
	 * request. The worker sends 2 first, so the progress dialog exists before 1, 3 or 4 cancel it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // 提交成功
				progressDialog.cancel();
				UtilsManager.Toast(ApplyPayPalActivity.this,
						getString(R.string.submit_ok));

				// Compares against addList as loaded in init(), so a name and email pair already
				// saved is not inserted a second time.
				if (!hasAddr(addressBean))
					db.insertPaypalAddress(addressBean);
				Intent intent = new Intent(ApplyPayPalActivity.this,
						ReturnActivity.class);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 2: // 开始请求
				progressDialog = new ProgressDialog(ApplyPayPalActivity.this);
				progressDialog.setMessage(getString(R.string.submit));
				progressDialog.show();
				break;
			case 3: // 提交失败
				progressDialog.cancel();
				UtilsManager.Toast(ApplyPayPalActivity.this,
						getString(R.string.submit_error));
				break;
			case 4: // 网络错误
				progressDialog.cancel();
				UtilsManager.Toast(ApplyPayPalActivity.this,
						getString(R.string.toast_network_exception));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_paypal_activity);
		// init() must run before the extras are read because it binds tv_money, which the balance
		// is written into.
		init();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			amount = bundle.getDouble("amount");
			tv_money.setText("￥" + amount);
		}
	}

	private void init() {
		tv_money = (TextView) findViewById(R.id.textView3);
		edt_money = (EditText) findViewById(R.id.editText1);
		edt_mail = (EditText) findViewById(R.id.editText2);
		edt_mail_second = (EditText) findViewById(R.id.editText3);
		btn_paypal = (Button) findViewById(R.id.button2);
		btn_back = (Button) findViewById(R.id.button1);
		edt_name = (EditText) findViewById(R.id.editText4);
		layout_history = (LinearLayout) findViewById(R.id.layout_address);
		btn_history = (Button) findViewById(R.id.button3);
		btn_history.setOnClickListener(onClick());
		btn_back.setOnClickListener(onClick());
		btn_paypal.setOnClickListener(onClick());

		// 获取数据
		db = DBManager.open(this);
		addList = db.getPaypalAddress();

		// The history area is shown only when at least one saved name and email pair exists.
		if (addList.size() > 0)
			layout_history.setVisibility(View.VISIBLE);
		else
			layout_history.setVisibility(View.GONE);
		
		// 光标移动到文本结尾处
		edt_name.setSelection(edt_name.getText().toString().length());
		edt_money.setSelection(edt_money.getText().toString().length());
		edt_mail.setSelection(edt_mail.getText().toString().length());
		edt_mail_second.setSelection(edt_mail_second.getText().toString().length());
	}

	/**
	 * One shared listener serves all three buttons and tells them apart by comparing the clicked
	 * view.
	 */
	private View.OnClickListener onClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == btn_back) {
					finish();
				} else if (v == btn_paypal) {
					String name = edt_name.getText().toString(); // 姓名;
					String email = edt_mail.getText().toString(); // 邮箱
					String secondEmail = edt_mail_second.getText().toString(); // 确认邮箱
					String paypal = edt_money.getText().toString(); // 申请金额

					// 判断姓名、金额、邮箱格式是否正确
					if ("".equals(name)) {
						edt_name.setError(getString(R.string.name_null));
					} else if ("".equals(paypal)) {
						edt_money.setError(getString(R.string.paypal_money_null));
					} else if ("".equals(email)) {
						edt_mail.setError(getString(R.string.email_null));
					} else if ("".equals(secondEmail)) {
						edt_mail_second.setError(getString(R.string.email_null));
					} else if (!email.equals(secondEmail)) {
						edt_mail_second.setError(getString(R.string.paypal_email_same));
					} else if (!amountCheckedd(amount, paypal)){
						edt_money.setError(getString(R.string.paypal_scope));
					} else if (!emailFormat(email)){
						edt_mail.setError(getString(R.string.email_error));
					} else if (!emailFormat(secondEmail)) {
						edt_mail_second.setError(getString(R.string.email_error));
					} else {
						// The bean is built after the thread starts but before any message can be
						// handled on this UI thread, so addressBean is set by the time message 1
						// reads it.
						getDataFromNet(ApplyPayPalActivity.this, name, paypal, email);
						addressBean = new AddressPaypalBean();
						addressBean.setName(name);
						addressBean.setEmail(email);
					}
				} else if (v == btn_history) {
					// Selecting an entry copies its name and email into the form, fills both email
					// fields so they match, and moves each cursor to the end.
					addListAdapter = new AddrListAdapter();
					new AlertDialog.Builder(ApplyPayPalActivity.this)
							.setAdapter(addListAdapter,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											edt_mail.setText(addList.get(which)
													.getEmail());
											edt_name.setText(addList.get(which)
													.getName());
											edt_mail_second.setText(addList.get(which).getEmail());
											edt_name.setSelection(addList.get(which).getName().length());
											edt_mail.setSelection(addList.get(which).getEmail().length());
											edt_mail_second.setSelection(addList.get(which).getEmail().length());
										}
									}).setPositiveButton("返回", null).show();
				}
			}
		};
	}

	/**
	 * 获取随机数
	 * @param n
	 * @return
	 */
	private String getRandom(int n) {
		// Gives a value from 0 to n-1 padded to two digits; with n = 100, 7 becomes "07", so each
		// call yields exactly two characters.
		int radom = (int) (Math.random() * n);
		return String.format("%1$02d", radom);
	}

	/**
	 * 申请金额应不大于余额,应大于0
	 * @param amount
	 * @param paypalMoney
	 * @return
	 */
	private boolean amountCheckedd(double amount, String paypalMoney){
		// Rejects amounts of zero or above the balance. With a balance of 50.0, "20.5" passes,
		// "60" and "0" fail, and text that does not parse leaves paypal at 0 and also fails.
		boolean ok = true;
		double paypal = 0;
		if(!paypalMoney.equals("")){
			try{
				paypal = Double.valueOf(paypalMoney); 
			}catch(Exception e){
				
			}
		}
		
		if(paypal == 0||paypal>amount){
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * 邮箱格式验证
	 * @param email
	 * @return
	 */
	public static boolean emailFormat(String email) {
		boolean tag = true;
		final String pattern1 = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		final Pattern pattern = Pattern.compile(pattern1);
		final Matcher mat = pattern.matcher(email);
		if (!mat.find()) {
			tag = false;
		}
		return tag;
	}
	
	private void getDataFromNet(final Context ctx, final String name, final String money, final String email) {
		new Thread() {
			@Override
			public void run() {
				// Sent before any network work so the progress dialog is already showing when a
				// result message arrives.
				handler.sendEmptyMessage(2);

				// 生成两个随机数,用于加密
				String random1 = getRandom(100);
				String random2 = getRandom(100);
				// The two two-digit values joined give four characters, for example "07" and "42"
				// give "0742", which goes inside the first encoding.
				String num = random1 + random2;

				// The first layer joins device id, user id, name, email, amount and the random
				// digits with "#". The second layer wraps that text between random1 and random2
				// and encodes it again.
				String encodeFirst = Base64.encode(GloableData.imei + "#"
						+ GloableData.uid + "#" + name + "#" + email + "#"
						+ money + "#" + num, "utf-8");
				String encodeSecond = Base64.encode(random1 + encodeFirst
						+ random2, "utf-8");

				Hashtable<String, String> table = new Hashtable<String, String>();
				// Sent as form parameters with a fixed type and the wrapped payload as the value.
				table.put("type", "tixian");
				table.put("value", encodeSecond);

				GetPaypalParser xml = new GetPaypalParser(ctx);
				try {
					bean = xml.getMsgFromNetwork(handler, "", FormatParameters.getParametersToString(table));

					// Success needs status "1000", an empty error and a non-empty success text.
					// Any other mix reports a submit failure (3), and any exception, including a
					// null field in the reply, reports a network error (4).
					if (bean.getStatus().equals("1000")) { // 1.校验消息
						if (!bean.getError().equals("")) { // 2.错误消息
							handler.sendEmptyMessage(3);
						} else if (!bean.getSuccess().equals("")) { // 3.确认消息
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(3);
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}
	
	final class AddrHolder {
		TextView tv_name, tv_mail;
	}

	/**
	 * Feeds the saved pairs to the history dialog, reading addList directly so it shows whatever
	 * was loaded in init().
	 */
	final class AddrListAdapter extends BaseAdapter {

		AddrHolder addrHolder;

		@Override
		public int getCount() {
			return addList.size();
		}

		@Override
		public Object getItem(int position) {
			return addList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(ApplyPayPalActivity.this);
			// A fresh row is inflated and its two text views stored in an AddrHolder tag. A
			// recycled row reuses that holder, so findViewById runs only once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.paypal_dialog_address,
						null);
				addrHolder = new AddrHolder();
				addrHolder.tv_name = (TextView) convertView
						.findViewById(R.id.TextView1);
				addrHolder.tv_mail = (TextView) convertView
						.findViewById(R.id.textView_email);
				convertView.setTag(addrHolder);
			} else {
				addrHolder = (AddrHolder) convertView.getTag();
			}
			addrHolder.tv_name.setText(addList.get(position).getName());
			addrHolder.tv_mail.setText(addList.get(position).getEmail());
			return convertView;
		}

	}
	
	/**
	 * 是否有该联系人
	 * @param bean
	 * @return
	 */
	private boolean hasAddr(AddressPaypalBean bean) {
		boolean isok = false;
		int addrsize = addList.size();
		if (addrsize > 0) {
			// 比较数据库中的姓名、邮箱和待保存的姓名、邮箱
			for (int i = addrsize - 1; i >= 0; i--) {
				if (addList.get(i).getName().equals(bean.getName())
						&& addList.get(i).getEmail().equals(bean.getEmail())) {
					isok = true;
					break;
				}
			}
		}

		return isok;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
