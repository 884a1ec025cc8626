/*
 * Robolectric tests of the app's update check, run against the local server that Screens starts
 * for each test. Each test clears shared state in setUp, triggers a check from the tab screen, the
 * update screen or UpdateUtils, and then checks what the user would see: a dialog, a preference
 * change, a notification or a started intent. The check runs in the background, so each test polls
 * with Screens.waitFor and asserts the boolean it returns.
 */
package etouch.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import cn.ralvitor.eyouhui.MyTabActivity;
import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private Application app;

	@Before
	public void setUp() {
		// Reset comes first so that preferences and dialogs left by an earlier test cannot satisfy
		// this test's waits.
		Screens.reset();
		Screens.server();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The shadow holds the dialog's message as a CharSequence, and toString lets the tests match
	 * substrings in it.
	 */
	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void theTabScreenOffersTheNewerServerVersionFoundByItsCheck() {
		Robolectric.buildActivity(MyTabActivity.class).setup();
		// The check stores its result and then sets the flag, both in the background.
		assertTrue(Screens.waitFor(() -> UpdatePreferences.getInstance(app).getLastUpdateResult() != null
				&& UpdatePreferences.getInstance(app).getIsNeedCheckUpdate()));

		// The first launch only runs the check. The dialog is expected from this second launch,
		// once the stored result and the flag are both present.
		Activity tabs = Robolectric.buildActivity(MyTabActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(dialog).contains("服务器版本:1.1"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A lambda can capture only effectively final locals, so the array carries the intent out
		// of the condition. getNextStartedActivity removes the intent from the shadow's queue, so
		// it must be kept on the first hit.
		Intent[] started = new Intent[1];
		assertTrue(Screens.waitFor(() -> (started[0] = shadowOf(tabs).getNextStartedActivity()) != null));
		Intent view = started[0];
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://update.example:8080/download/eyouhui-1.1.apk", view.getDataString());
	}

	@Test
	public void checkNowShowsTheServerVersionAndTheSwitchTurnsAutoCheckOff() {
		Activity update = Robolectric.buildActivity(UpdateAppActivity.class).setup().get();

		update.findViewById(R.id.Button01).performClick();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("有可用更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		CheckBox auto = update.findViewById(R.id.CheckBox01);
		// Auto-check starts out on after the reset, so the click below must turn both the box and
		// the stored preference off.
		assertTrue(auto.isChecked());
		update.findViewById(R.id.LinearLayout02).performClick();
		assertFalse(auto.isChecked());
		assertFalse(UpdatePreferences.getInstance(app).getIsAutoCheckUpdate());
	}

	@Test
	public void theLibraryCheckPostsANotificationThatOpensTheUpdateScreen() {
		new UpdateUtils().CheckUpdate(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Screens.waitFor(() -> shadowOf(nm).size() == 1));

		Notification posted = shadowOf(nm).getNotification(0);
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(UpdateAppActivity.class.getName(), open.getComponent().getClassName());
		// The default of 0 makes a missing extra fail here, since the server reports versionCode
		// 2.
		assertEquals(2, open.getIntExtra("versionCode", 0));

		Robolectric.buildActivity(UpdateAppActivity.class, open).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(message(dialog).contains("新增商场优惠"));
	}
}
