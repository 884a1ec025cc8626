/*
 * Stand-in for the outside library class com.mobclick.android.MobclickAgent (analytics and
 * feedback service), written for this project. It has only the member the app calls
 * (unit/more/MoreActivity). The service is not rebuilt: no data leaves the device.
 */
package com.mobclick.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.ralvitor.eyouhui.R;

public class MobclickAgent {

	private static final String[] AGES = {"年龄", "18岁以下", "18-24岁", "25-30岁", "31-35岁",
			"36-40岁", "41-50岁", "51-59岁", "60岁及以上"};
	private static final String[] GENDERS = {"性别", "男", "女"};

	private MobclickAgent() {
	}

	/**
	 * Shows the feedback form (layout umeng_feedback) in a dialog over context, which must be an
	 * Activity. Submitting with text closes the dialog and thanks the user; nothing is sent.
	 */
	public static void openFeedbackActivity(final Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.umeng_feedback);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}

		Spinner age = (Spinner) dialog.findViewById(R.id.feedback_age_spinner);
		Spinner gender = (Spinner) dialog.findViewById(R.id.feedback_gender_spinner);
		age.setAdapter(spinnerAdapter(context, AGES));
		gender.setAdapter(spinnerAdapter(context, GENDERS));

		final EditText content = (EditText) dialog.findViewById(R.id.feedback_content);
		Button submit = (Button) dialog.findViewById(R.id.feedback_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (content.getText().toString().trim().length() == 0) {
					Toast.makeText(context, "请输入反馈内容", Toast.LENGTH_SHORT).show();
					return;
				}
				// The feedback text and the chosen age and gender are dropped here when the dialog
				// closes, unlike the Umeng library, which submits feedback to its service.
				dialog.dismiss();
				Toast.makeText(context, "感谢您的反馈", Toast.LENGTH_SHORT).show();
			}
		});
		dialog.show();
	}

	private static ArrayAdapter<String> spinnerAdapter(Context context, String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
}
