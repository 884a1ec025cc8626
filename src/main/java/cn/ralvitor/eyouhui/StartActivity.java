/*
 * Splash screen that copies saved settings into GloableData, makes sure the city database is
 * unpacked into the app's files directory, then moves on. Loading does the file work on a worker
 * thread and reports through handler messages. Message 21 shows a progress dialog before
 * unpacking, 22 closes it, and 1 opens city selection when no city is stored, or the tab screen
 * otherwise.
 */
package cn.ralvitor.eyouhui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.ralvitor.eyouhui.common.EActivity;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.common.ZipManager;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.unit.more.SelectCityActivity;

import java.io.File;
import java.io.InputStream;

public class StartActivity extends EActivity {
	private ProgressDialog pdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity);
		// --取得已经存在的参数
		GloableData.cityid = Preferences.getInstance(this).getCityName();
		GloableData.uid = Preferences.getInstance(this).getUID();
		GloableData.jifen = Preferences.getInstance(this).getJifen();
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		// getDeviceId requires the READ_PHONE_STATE permission.
		GloableData.imei = telephonyManager.getDeviceId();
		Loading(this);
	}

	public void Loading(final Context ctx) {
		new Thread() {
			@Override
			public void run() {
				try {
					String dir = ctx.getFilesDir().getAbsolutePath() + "/";
					File file = new File(dir + "eyouhuicity.db");
					if (file.exists()) {
						// With the database already present, the splash still stays up for 500 ms.
						Thread.sleep(500);
					} else {
						handler.sendEmptyMessage(21);
						InputStream in = ctx.getAssets().open("eyouhuicity.zip");
						ZipManager.extnativeZipFileList(in, dir);
						handler.sendEmptyMessage(22);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A partly unpacked file would make later runs skip the unpacking.
					new File(ctx.getFilesDir(), "eyouhuicity.db").delete();
				}
				// Sent on success and on failure alike, so the app always leaves the splash
				// screen.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (GloableData.cityid.equals("")) {
					startActivity(new Intent(StartActivity.this, SelectCityActivity.class));
				} else {
					startActivity(new Intent(StartActivity.this, MyTabActivity.class));
				}
				// Finishing removes the splash from the back stack.
				finish();
				break;
			case 21:
				pdialog = new ProgressDialog(StartActivity.this);
				pdialog.setMessage("软件初始化中，请稍后...");
				pdialog.show();
				break;
			case 22:
				// pdialog was created in case 21; messages from one thread arrive in order, so 21
				// is handled before 22.
				pdialog.cancel();
				break;
			}

		}
	};
}
