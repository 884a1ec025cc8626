/*
 * Builds a four-tab home screen, where each tab hosts its own activity, and offers an update when
 * a newer version is on record. onCreate reads the installed package info into pi and builds the
 * tabs in Init. It then starts CheckUpdate on a worker thread and at once posts message 1. The
 * handler compares the result held in UpdatePreferences with pi, so it may see a result stored by
 * an earlier run rather than by the check just started. onDestroy empties the cache directory on
 * another thread.
 */
package cn.ralvitor.eyouhui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.ralvitor.eyouhui.unit.coupon.CouponActivity;
import cn.ralvitor.eyouhui.unit.discount.SubscribeActivity;
import cn.ralvitor.eyouhui.unit.more.MoreActivity;
import cn.ralvitor.eyouhui.unit.returns.ReturnActivity;

import etouch.update.UpdateBean;
import etouch.update.UpdatePreferences;
import etouch.update.UpdateSax;

import java.io.File;
import java.util.Date;

public class MyTabActivity extends TabActivity {
	TabHost myTabHost;
	TabSpec tab1;
	TabSpec tab2;
	TabSpec tab3;
	TabSpec tab4;
	private TextView tv_test;
	public String Tag_1 = "coupon";// 标签名称
	public String Tag_2 = "discount";// 标签名称
	public String Tag_3 = "collect";// 标签名称
	public String Tag_4 = "more";// 标签名称
	String Name_1 = "";
	String Name_2 = "";
	String Name_3 = "";
	String Name_4 = "";
	Drawable d1, d2, d3, d4;
	/**
	 * Installed version, read once in onCreate and compared in the handler against the stored
	 * server version.
	 */
	PackageInfo pi;
	/**
	 * Shared by the UI thread and the CheckUpdate thread: it holds the time of the last check, the
	 * need-check flag and the serialized last result.
	 */
	UpdatePreferences updatePreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// --layout
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_content);
		updatePreference = UpdatePreferences.getInstance(this);
		try {
			PackageManager pm = getPackageManager();
			pi = pm.getPackageInfo(this.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		Init();
		CheckUpdate(this);
		// Posted without waiting for the check thread, so the dialog is based on whatever result
		// is already stored.
		handler.sendEmptyMessage(1);
	}

	private void Init() {
		Name_1 = this.getResources().getString(R.string.unit_1);
		Name_2 = this.getResources().getString(R.string.unit_2);
		Name_3 = this.getResources().getString(R.string.unit_3);
		Name_4 = this.getResources().getString(R.string.unit_4);
		d1 = this.getResources().getDrawable(R.drawable.s_tab_1);
		d2 = this.getResources().getDrawable(R.drawable.s_tab_2);
		d3 = this.getResources().getDrawable(R.drawable.s_tab_3);
		d4 = this.getResources().getDrawable(R.drawable.s_tab_4);

		myTabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		// Relies on tab_content putting a LinearLayout first inside the TabHost with the TabWidget
		// as its second child; any other structure makes these casts fail.
		LinearLayout ll = (LinearLayout) myTabHost.getChildAt(0);
		TabWidget tw = (TabWidget) ll.getChildAt(1);
		// TAB 1
		RelativeLayout tabIndicator1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				tw, false);
		// Assumes tab_indicator holds the ImageView as child 0 and the TextView as child 1. The
		// indicator is inflated with tw only for layout params and not attached, because addTab
		// attaches it.
		ImageView iv1 = (ImageView) tabIndicator1.getChildAt(0);
		TextView tvTab1 = (TextView) tabIndicator1.getChildAt(1);
		tvTab1.setText(Name_1);
		iv1.setBackgroundDrawable(d1);
		// TAB 2
		RelativeLayout tabIndicator2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				tw, false);
		ImageView iv2 = (ImageView) tabIndicator2.getChildAt(0);
		TextView tvTab2 = (TextView) tabIndicator2.getChildAt(1);
		tvTab2.setText(Name_2);
		iv2.setBackgroundDrawable(d2);
		// TAB 3
		RelativeLayout tabIndicator3 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				tw, false);
		ImageView iv3 = (ImageView) tabIndicator3.getChildAt(0);
		TextView tvTab3 = (TextView) tabIndicator3.getChildAt(1);
		tvTab3.setText(Name_3);
		iv3.setBackgroundDrawable(d3);
		// TAB 4
		RelativeLayout tabIndicator4 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				tw, false);
		ImageView iv4 = (ImageView) tabIndicator4.getChildAt(0);
		TextView tvTab4 = (TextView) tabIndicator4.getChildAt(1);
		tvTab4.setText(Name_4);
		iv4.setBackgroundDrawable(d4);
		// TAB SPEC
		Intent couponIntent = new Intent(this, CouponActivity.class);
		Intent subscribeIntent = new Intent(this, SubscribeActivity.class);
		Intent returnIntent = new Intent(this, ReturnActivity.class);
		Intent moreIntent = new Intent(this, MoreActivity.class);
		// The tags "tab1" to "tab4" are the ids the TabHost uses for these tabs; each tab's
		// content is a separate activity started from its intent.
		tab1 = myTabHost.newTabSpec("tab1").setIndicator(tabIndicator1).setContent(couponIntent);
		tab2 = myTabHost.newTabSpec("tab2").setIndicator(tabIndicator2).setContent(subscribeIntent);
		tab3 = myTabHost.newTabSpec("tab3").setIndicator(tabIndicator3).setContent(returnIntent);
		tab4 = myTabHost.newTabSpec("tab4").setIndicator(tabIndicator4).setContent(moreIntent);
		// TAB ADD
		myTabHost.addTab(tab1);
		myTabHost.addTab(tab2);
		myTabHost.addTab(tab3);
		myTabHost.addTab(tab4);

	}

	/**
	 * Created while the activity is built on the main thread, so messages are handled there and
	 * the dialog can be shown.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Refills the shared lastUpbean from the string that CheckUpdate saved.
				lastUpbean.stringToBean(updatePreference.getLastUpdateResult());
				// For example, a stored vesioncode of 12 against an installed versionCode of 10
				// shows the dialog, while equal codes show nothing.
				if (lastUpbean.vesioncode > pi.versionCode) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(MyTabActivity.this);
					builder.setTitle("有可用更新").setMessage(
							"本地版本:" + pi.versionName + "\n服务器版本:" + lastUpbean.versionname + "\n更新描述:"
									+ lastUpbean.versiondescription);
					builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens resoucreurl with ACTION_VIEW, leaving the download to whatever
							// app handles that URI.
							Uri uri = Uri.parse(lastUpbean.resoucreurl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
					// A null listener just dismisses the dialog.
					builder.setNegativeButton("下次再说", null);
					builder.show();
				}
				break;
			}
		}
	};

	/**
	 * Initialised during construction, before any message can arrive, so the handler never sees it
	 * unset; each message overwrites its fields.
	 */
	private UpdateBean lastUpbean = new UpdateBean();

	@Override
	protected void onDestroy() {
		// Deletion runs on its own thread so onDestroy does not wait for it; it may still be
		// running after the activity is gone.
		new Thread() {
			@Override
			public void run() {
				deleteFile(getCacheDir());
			}
		}.start();

		super.onDestroy();
	}

	/**
	 * Files are deleted directly; a directory is emptied depth first and then deleted, so the
	 * cache directory itself is removed too. If listFiles returns null, the children are skipped
	 * and only the final delete is tried. Return values of delete are ignored.
	 */
	public void deleteFile(File file) {
		if (file.isFile()) {
			file.delete();
		} else {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile()) {
						f.delete();
					} else {
						deleteFile(f);
					}
				}
			}
			file.delete();
		}

	}

	public void CheckUpdate(final Context ctx) {
		new Thread() {
			@Override
			public void run() {
				long nowTime = new Date().getTime();
				// Checks when more than an hour (3,600,000 ms) has passed, or whenever the last
				// check found an update. So a last check at 10:00 with the flag false skips a
				// launch at 10:30, but a true flag checks on every launch.
				if (nowTime - updatePreference.getUpdateTime() > 60 * 60 * 1000L
						|| updatePreference.getIsNeedCheckUpdate()) {
					// Stored before the work, so a check that fails still waits an hour before the
					// next one.
					updatePreference.setUpdateTime(nowTime);
					try {
						ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
								PackageManager.GET_META_DATA);
						// The manifest meta-data value UpdateKey is what UpdateSax.parserXml
						// receives.
						String updateKey = (String) ai.metaData.get("UpdateKey");
						PackageManager pm = ctx.getPackageManager();
						// This local pi hides the field of the same name.
						PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);// 获取当前应用的版本信息
						UpdateSax us = new UpdateSax();
						us.parserXml(updateKey);
						UpdateBean ub = us.getResult();
						if (ub.vesioncode > pi.versionCode) {
							// A result is saved only when it is newer. When it is not, the flag is
							// cleared and the old saved string stays, so the handler compares it
							// again with the installed version.
							updatePreference.setLastUpdateResult(ub.beanToString());
							updatePreference.setIsNeedCheckUpdate(true);
						} else {
							updatePreference.setIsNeedCheckUpdate(false);
						}
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
