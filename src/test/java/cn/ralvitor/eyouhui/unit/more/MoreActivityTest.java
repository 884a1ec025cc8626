/*
 * Checks that each row of the "more" screen either starts its activity, sends a share intent built
 * from GloableData.uid, or opens a dialog showing the expected texts. setUp fixes uid to "u42",
 * which then appears in the share text. open clicks a row and returns the activity from
 * Screens.follow. dialogTexts clicks a row, asserts that the newest dialog is showing, runs the
 * main looper's queued work and then joins the texts of the dialog's decor view.
 */
package cn.ralvitor.eyouhui.unit.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.unit.coupon.RuleActivity;

import etouch.update.UpdateAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	private static Activity open(Activity more, int row) {
		more.findViewById(row).performClick();
		return Screens.follow(more);
	}

	private static String dialogTexts(Activity more, int row) {
		more.findViewById(row).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Queued main-looper work runs before the dialog's views are read.
		shadowOf(Looper.getMainLooper()).idle();
		return Screens.texts(d.getWindow().getDecorView());
	}

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
		GloableData.uid = "u42";
	}

	@Test
	public void eachRowOpensItsScreenOrAction() {
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();

		assertTrue(open(more, R.id.linearLayout6) instanceof UpdateAppActivity);
		assertTrue(open(more, R.id.tv_mail) instanceof SettingsMailActivity);
		assertTrue(open(more, R.id.tv_jifen) instanceof RuleActivity);
		Activity disclaimer = open(more, R.id.settings_mianze);
		// The disclaimer screen must contain the disclaimer_value string resource somewhere in its
		// view tree.
		assertTrue(Screens.texts(disclaimer.getWindow().getDecorView()).contains(more.getString(R.string.disclaimer_value)));

		more.findViewById(R.id.settings_share).performClick();
		Intent share = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text ends in the uid set in setUp.
		assertEquals("我正在用易优惠领优惠券、拿返利，推荐给你：http://youhui.example/d?u=u42",
				share.getStringExtra(Intent.EXTRA_TEXT));

		String about = dialogTexts(more, R.id.settings_about);
		for (int s : new int[] { R.string.aboutUs_about, R.string.aboutUs_webSite, R.string.aboutUs_QQ,
				R.string.aboutUs_etouch_email, R.string.aboutUs_weibo }) {
			assertTrue(about.contains(more.getString(s)));
		}
		assertTrue(about.startsWith("易优惠\nV1.0\n"));

		// The more-apps dialog must hold exactly these three texts, in this order.
		assertEquals("更多应用\n易优惠\n确定\n", dialogTexts(more, R.id.settings_more));
		assertTrue(dialogTexts(more, R.id.settings_feedback).contains("意见反馈"));
	}
}
