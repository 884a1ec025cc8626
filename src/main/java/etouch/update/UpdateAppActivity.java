/*
 * Screen that shows an update-check result and lets the user toggle automatic checks or check
 * right away. When it is started with a positive versionCode extra, it reuses the bean that
 * UpdateUtils stored statically and shows the result dialog at once. Otherwise the button runs
 * UpdateSax on a worker thread. That thread posts message 1 to open a progress dialog and message
 * 2 to close it and show the result. The UpdateKey meta-data read in onCreate is sent with every
 * manual check, and the auto-check switch is stored through UpdatePreferences.
 */
package etouch.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.ralvitor.eyouhui.R;

public class UpdateAppActivity extends Activity {
	/* 最新版本 */
	private UpdateBean ub = new UpdateBean();
	/* 是否自动检查更新 */
	private CheckBox cb_isAutoCheckUpdate;
	 /**
	  * Stays empty until onCreate reads the UpdateKey meta-data; a manual check sends whatever
	  * value this holds.
	  */
	 private String updateKey="";
	/* 进度条状态对话框 */
	private ProgressDialog pdialog;
	/* 一键检查更新 */
	private Button btn_checkUpdateNow;
	/* 自动检查更新，可单击 */
	private LinearLayout ll_checkUpdate;
	/* SharePerferences */
	private UpdatePreferences uPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_app_activity);

		uPreferences = UpdatePreferences.getInstance(this);

		
		try {
			ApplicationInfo ai = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			  // The entry is read as a String and passed unchanged to UpdateSax as the query key.
			  updateKey =(String) ai.metaData.get("UpdateKey");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A positive extra marks a launch from the update notification; only the code travels in
		// the Intent, so the full bean is taken from UpdateUtils.ub, which the background check
		// filled before posting.
		ub.vesioncode = getIntent().getIntExtra("versionCode", 0);
		if (ub.vesioncode > 0) {
			ub = UpdateUtils.ub;
			UpdateResultDialog();
		}

		// Init runs after any result dialog, so the views are bound on both launch paths.
		Init();
	}
	public void Init() {

		ll_checkUpdate = (LinearLayout) findViewById(R.id.LinearLayout02);

		cb_isAutoCheckUpdate = (CheckBox) findViewById(R.id.CheckBox01);

		btn_checkUpdateNow = (Button) findViewById(R.id.Button01);

		cb_isAutoCheckUpdate.setChecked(uPreferences.getIsAutoCheckUpdate());

		ll_checkUpdate.setOnClickListener(onClick());

		btn_checkUpdateNow.setOnClickListener(onClick());
	}

	/**
	 * Each call builds a new listener; both views share one switch on the view id.
	 */
	public View.OnClickListener onClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.LinearLayout02:

					// Tapping the whole row flips the checkbox and persists the new value at once,
					// so the box always mirrors the stored flag.
					if (cb_isAutoCheckUpdate.isChecked()) {
						cb_isAutoCheckUpdate.setChecked(false);
						uPreferences.setIsAutoCheckUpdate(false);
					}

					else {
						cb_isAutoCheckUpdate.setChecked(true);
						uPreferences.setIsAutoCheckUpdate(true);
					}
					break;

				case R.id.Button01:

					CheckUpdate(updateKey);

					break;
				}
			}
		};
	}

	public void CheckUpdate(final String key) {
		new Thread() {
			@Override
			public void run() {
				// The Handler was created on the main thread, so both messages run the dialog code
				// there; message 1 is queued before the blocking network call.
				handler.sendEmptyMessage(1);
				UpdateSax us = new UpdateSax();
				us.parserXml(key);
				// The parser's bean replaces ub; a failed request leaves vesioncode at -1, which
				// the result dialog reports as a network or server error.
				ub = us.getResult();
				handler.sendEmptyMessage(2);
			}
		}.start();
	}
	
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pdialog = new ProgressDialog(UpdateAppActivity.this);
				pdialog.setMessage("检查更新...");
				pdialog.show();
				break;
			case 2:
				// pdialog exists here because message 1, which creates it, was queued earlier by
				// the same worker thread.
				pdialog.cancel();
				if (ub != null) {
					UpdateResultDialog();
				}
				break;

			}

		}
	};
	
	
	
	
	public void UpdateResultDialog() {

		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

			// A negative code means the fetch or parse never set it, since -1 is the default; for
			// example, server 12 against installed 10 shows the update dialog, while 10 against 10
			// shows the up-to-date dialog.
			if (ub.vesioncode <0) {
				Toast.makeText(UpdateAppActivity.this,
						"网络或服务器异常", Toast.LENGTH_SHORT)
						.show();
			} else if (ub.vesioncode > pi.versionCode) {

				new AlertDialog.Builder(UpdateAppActivity.this)
				.setTitle("有可用更新")
				.setMessage("本地版本:"
						+ pi.versionName + "\n服务器版本:"+ub.versionname+"\n更新描述:"+ub.versiondescription)
				 .setPositiveButton("更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// The update button opens resoucreurl in whichever app handles
								// ACTION_VIEW for that URI.
								Uri uri = Uri.parse(ub.resoucreurl);  
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
								startActivity(intent);
							}
						}).setNegativeButton("取消", null).show();
				
				
				
			} else {
				new AlertDialog.Builder(UpdateAppActivity.this)
				.setTitle("无可用更新")
				.setMessage("本地版本:"
						+ pi.versionName + "\n服务器版本:"
						+ ub.versionname + "\n软件已经是最新版本，没有可用更新").setPositiveButton("确定", null)
						.show();
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
}
