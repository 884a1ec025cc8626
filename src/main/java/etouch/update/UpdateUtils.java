/*
 * Runs a background update check at most once an hour while automatic checking is on. It posts a
 * status-bar notification when the server's vesioncode is higher than the installed versionCode.
 * The fetched bean is kept in the static ub, so UpdateAppActivity, opened from the notification,
 * can show it without fetching again. The worker thread stamps the time before the request, then
 * hands off to the Handler, which builds the notification on the thread that created this object.
 */
package etouch.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.eyouhui.R;

import java.util.Date;

public class UpdateUtils {
	/* 最新版本 */
	public static UpdateBean ub = null;
	private Context ctx;

	public void CheckUpdate(final Context ctx) {
		this.ctx = ctx;
		new Thread() {
			public void run() {
				long nowTime = new Date().getTime();
				// With the last stamp at t, a call at t+3,599,999 ms is skipped and one at
				// t+3,600,000 ms runs.
				if (UpdatePreferences.getInstance(ctx).getIsAutoCheckUpdate()
						&& (nowTime
								- UpdatePreferences.getInstance(ctx)
										.getUpdateTime() >= 60 * 60 * 1000)) {
					// The time is saved before the request, so a failed fetch still waits a full
					// hour before the next attempt.
					UpdatePreferences.getInstance(ctx).setUpdateTime(nowTime);
					try {
						ApplicationInfo ai = ctx.getPackageManager()
								.getApplicationInfo(ctx.getPackageName(),
										PackageManager.GET_META_DATA);
						String updateKey = (String) ai.metaData.get("UpdateKey");
						PackageManager pm = ctx.getPackageManager();
						PackageInfo pi = pm.getPackageInfo(
								ctx.getPackageName(), 0);

						UpdateSax us = new UpdateSax();
						us.parserXml(updateKey);
						ub = us.getResult();
						// A failed fetch leaves -1, which is below any normal installed code, so
						// no notification is posted.
						if (ub.vesioncode > pi.versionCode) {

							handler.sendEmptyMessage(1);

						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

				}

			}
		}.start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:

				// 实例化Notification
				String appn = ctx.getResources().getString(R.string.app_name);
				Notification notification = new Notification(R.drawable.icon,
						appn, System.currentTimeMillis());
				notification.icon = R.drawable.icon;
				// FLAG_AUTO_CANCEL removes the notification once it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// 确定单击通知后启动的Activity
				Intent notificationIntent = new Intent(ctx,
						UpdateAppActivity.class);
				// Only the code goes in the Intent; the activity reads the rest of the record from
				// the static ub.
				notificationIntent.putExtra("versionCode", ub.vesioncode);
				// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with
				// request code 0, so the newest code is the one delivered.
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// 点击状态栏的图标出现的提示信息设置
				notification.setLatestEventInfo(ctx, appn + "升级提示", ub.versiondescription,
						contentIntent);
				// 把Notification传递给NotificationManager，显示新版本信息
				NotificationManager manager = (NotificationManager) ctx
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 0 makes a newer update notification replace the earlier one instead
				// of stacking.
				manager.notify(0, notification);
				break;
			}

		}
	};
}
