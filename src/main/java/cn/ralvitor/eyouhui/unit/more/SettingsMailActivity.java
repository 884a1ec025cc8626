/*
 * Shows the saved email and lets the user edit it. save checks the input and, if it passes, stores
 * it in Preferences, reports RESULT_OK to the caller and closes. One listener serves both buttons
 * and tells them apart by comparing the clicked view.
 */
package cn.ralvitor.eyouhui.unit.more;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.unit.returns.ApplyPayPalActivity;

/**
 * @category 设置中的邮箱订阅
 * 
 */
public class SettingsMailActivity extends EActivity {
	private TextView tv_email;
	private EditText edt_email;
	private Button btn_save, btn_back;
	private Preferences pre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_mail);
		pre = Preferences.getInstance(this);
		tv_email = (TextView) findViewById(R.id.textView_email);
		edt_email = (EditText) findViewById(R.id.editText1);
		btn_save = (Button) findViewById(R.id.button1);
		btn_back = (Button) findViewById(R.id.button_back);

		// 显示已保存的邮箱
		String email = pre.getEmail();
		tv_email.setText(email);
		edt_email.setText(email);
		// Puts the cursor at the end of the prefilled address, so typing adds to it.
		edt_email.setSelection(email.length());

		btn_save.setOnClickListener(onClick());
		btn_back.setOnClickListener(onClick());
	}

	private View.OnClickListener onClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == btn_back) {
					// Back closes without setting a result, so the caller sees the default
					// RESULT_CANCELED.
					finish();
				} else if (v == btn_save) {
					save();
				}
			}
		};
	}

	// 保存邮箱，成功后返回RESULT_OK
	private void save() {
		// Trimming first means input of only spaces counts as empty and gets the empty-address
		// message, not the format one.
		String email = edt_email.getText().toString().trim();
		if (email.equals("")) {
			UtilsManager.Toast(this, R.string.email_null);
		} else if (!ApplyPayPalActivity.emailFormat(email)) {
			UtilsManager.Toast(this, R.string.email_error);
		} else {
			pre.setEmail(email);
			setResult(RESULT_OK);
			finish();
		}
	}
}
