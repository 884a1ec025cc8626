/*
 * Robolectric tests that drive the mall list into a mall's coupon list and then a coupon's detail
 * screen, checking row texts, icon loading, mailing and sharing, plus the failure paths. Every
 * test starts from setUp, so the screens load the same two malls for the same city. The helpers
 * chain together: loaded waits for a list to fill, row builds one row view from the adapter, and
 * tap clicks a row and returns the activity that Screens.follow gives back. refreshEnds compares
 * the newest dialog before and after a tap, so only a dialog opened by that tap can end the wait.
 */
package cn.ralvitor.eyouhui.unit.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.common.GloableData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MallActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
		GloableData.cityid = "南京";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The list of a screen once its rows are there. */
	private static ListView loaded(Activity a) {
		ListView list = a.findViewById(R.id.listView1);
		// The result of waitFor is asserted, so a list that never fills fails here rather than at
		// a later index lookup.
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		return list;
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh row each call, so rows can be read
		// without laying out the ListView.
		return list.getAdapter().getView(i, null, list);
	}

	private static Activity tap(Activity a, ListView list, int i) {
		// The row's index serves as both the position and the id.
		list.performItemClick(row(list, i), i, i);
		return Screens.follow(a);
	}

	private static int iconWidth(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth();
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	@Test
	public void mallsOpenTheirCouponsWhichArePagedThroughMailedAndShared() {
		Activity malls = Robolectric.buildActivity(MallActivity.class).setup().get();
		ListView list = loaded(malls);
		assertEquals(2, list.getAdapter().getCount());
		// Screens.texts ends every text with a newline, as the trailing "\n" shows; the first row
		// carries the name, its usage line, the count 2 and a label.
		assertEquals("德基广场\n可直接使用\n2\n张优惠券\n", Screens.texts(row(list, 0)));
		assertTrue(Screens.texts(row(list, 1)).startsWith("金鹰国际购物中心\n需要打印使用\n"));
		assertTrue(Screens.waitFor(() -> iconWidth(row(list, 1)) == 64));

		Activity coupons = tap(malls, list, 0);
		assertEquals("德基广场", text(coupons, R.id.textView1));
		ListView items = loaded(coupons);
		assertEquals(2, items.getAdapter().getCount());
		assertTrue(Screens.texts(row(items, 1)).startsWith("美食广场9折\n有效期：20"));

		Activity detail = tap(coupons, items, 1);
		assertEquals("可直接使用", text(detail, R.id.textView1));
		Screens.swipe(detail);
		Screens.idleFor(100);

		// The first tap on mail is followed by Screens.enterEmail and a second tap, and the
		// success toast is awaited only after the second tap.
		detail.findViewById(R.id.button_detail_mail).performClick();
		Screens.enterEmail(detail);
		detail.findViewById(R.id.button_detail_mail).performClick();
		Screens.waitForToast("成功发送优惠券到邮箱");

		detail.findViewById(R.id.button_detail_share).performClick();
		// Share goes out wrapped in a chooser, so the real send intent is read from its
		// EXTRA_INTENT.
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String share = send.getStringExtra(Intent.EXTRA_TEXT);
		// The share text is passed as the assertion message, so a failure shows what was actually
		// sent.
		assertTrue(share, share.startsWith("我在易优惠发现了优惠券<满500减50>，查看地址：http://youhui.example/c?id=711"));
	}

	@Test
	public void withTheServerDownRetryInTheDialogLoadsTheMalls() throws Exception {
		// The server goes down before the activity is built, so the very first load fails and
		// raises the error dialog.
		Screens.serverDown();
		Activity malls = Robolectric.buildActivity(MallActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络连接失败，请检查网络后重试", text(dialog.findViewById(R.id.text)));

		// The server is restored before tapping the dialog's yes button, so the retry succeeds and
		// fills the list.
		Screens.server();
		dialog.findViewById(R.id.button_yes).performClick();
		assertEquals("德基广场", text(row(loaded(malls), 0).findViewById(R.id.textView1)));
	}

	@Test
	public void withABusyServerRefreshEndsItsDialogAndKeepsTheRowsAlsoAfterAShopWasLeft() throws Exception {
		ActivityController<MallActivity> c = Robolectric.buildActivity(MallActivity.class).setup();
		ListView list = loaded(c.get());
		Activity coupons = tap(c.get(), list, 0);
		ListView items = loaded(coupons);
		// Failure starts only after both lists are loaded, so each refresh below runs against a
		// failing server while rows are already shown.
		Screens.serverFailing();
		refreshEnds(coupons.findViewById(R.id.button2), items);
		// Taking the mall screen through pause, stop, restart, start and resume stands for coming
		// back from the coupon screen before its refresh is tapped.
		c.pause().stop().restart().start().resume();
		refreshEnds(c.get().findViewById(R.id.button1), list);

		ListView again = loaded(Robolectric.buildActivity(MallActivity.class).setup().get());
		// A fresh screen is still loaded after 2000 ms with the server failing, and it must keep
		// its two rows.
		Screens.idleFor(2000);
		assertEquals(2, again.getAdapter().getCount());
	}

	/** Taps refresh: a new loading dialog must come and go, the rows changing only with a notice. */
	private static void refreshEnds(View refresh, ListView list) {
		// Read before the click, so the dialog of an earlier load cannot satisfy the wait.
		Dialog before = ShadowDialog.getLatestDialog();
		refresh.performClick();
		assertTrue(Screens.waitNotified(list,
				() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing()));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
