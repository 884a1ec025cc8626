/*
 * Tests CouponListActivity for shop 43 against the server from Screens.server(), with the city set
 * and external storage mounted. The coupons helper builds the screen and waits until the message
 * area is gone, that is, until the first page shows; row and change always build rows fresh from
 * the adapter. The tests cover page loading through a footer row, opening a detail, select mode
 * with per-row counts and sending by email, the prompt for a missing email, a failing send, and a
 * retry after a failed next page.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.unit.more.SettingsMailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponListActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
		GloableData.cityid = "南京";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static Activity coupons() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CouponListActivity.class)
				.putExtra("shopid", "43").putExtra("shopname", "肯德基(新街口店)");
		Activity a = Robolectric.buildActivity(CouponListActivity.class, open).setup().get();
		View msg = a.findViewById(R.id.frameLayout_msg);
		// Until frameLayout_msg is gone the list can still be empty, so tests read rows only after
		// this wait.
		assertTrue(Screens.waitFor(() -> msg.getVisibility() == View.GONE));
		return a;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static int iconWidth(View row) {
		// The cast expects the icon to hold a loaded bitmap; a width of 64 is what the tests wait
		// for to know the picture arrived.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable())
				.getBitmap().getWidth();
	}

	/** Taps a row's minus (false) or plus (true) in select mode and returns the count shown. */
	private static String change(ListView list, int i, boolean plus) {
		// The count is read from a newly built row, so it reflects the adapter's data after the
		// click and not just the clicked view.
		row(list, i).findViewById(plus ? R.id.textView_group_right : R.id.textView_group_left).performClick();
		return ((TextView) row(list, i).findViewById(R.id.textView_group_num)).getText().toString();
	}

	private static void send(Activity a) {
		a.findViewById(R.id.button_group_print).performClick();
	}

	@Test
	public void couponsLoadPageByPageAndTheChosenOnesAreSentToTheSavedEmail() {
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setEmail("me@example.com");
		Activity a = coupons();
		ListView list = a.findViewById(R.id.listView_coupon);
		assertEquals("肯德基(新街口店)", ((TextView) a.findViewById(R.id.textView_shop_title)).getText().toString());
		assertEquals(4, list.getAdapter().getCount());
		// Screens.texts joins the row's texts with newlines, so this prefix checks the name line
		// and the start of the date lines.
		assertTrue(Screens.texts(row(list, 0)).startsWith("原味鸡立减3元\n即日起\n至\n20"));
		assertTrue(Screens.waitFor(() -> iconWidth(row(list, 2)) == 64));

		// Position 3 is the footer: three coupons plus the footer make the count of 4 checked
		// above. Two quick clicks must load only one next page. Afterwards the count is 4 coupons
		// with no footer, and the 300 ms idle makes sure no second page is appended later.
		View more = row(list, 3);
		more.performClick();
		more.performClick();
		assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == 4 && list.getFooterViewsCount() == 0));
		assertTrue(Screens.waitFor(() -> iconWidth(row(list, 3)) == 64));
		Screens.idleFor(300);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("早餐粥品立减2元", ((TextView) row(list, 3).findViewById(R.id.textView_coupon_name)).getText());

		list.performItemClick(row(list, 1), 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("432", detail.getStringExtra("couponid"));
		assertEquals(1, detail.getIntExtra("position", -1));
		assertTrue(detail.getStringExtra("list").contains("早餐粥品立减2元"));

		// The group button turns on select mode; the print bar that holds the send button must now
		// be visible.
		a.findViewById(R.id.button_group).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout_group_print).getVisibility());
		change(list, 0, true);
		// Two plus taps on row 0 show 1 and then 2; row 3 starts at 0, so one tap shows 1.
		assertEquals("2", change(list, 0, true));
		assertEquals("1", change(list, 3, true));
		send(a);
		Screens.waitForToast("优惠券已发送到您的邮箱");
	}

	@Test
	public void sendingAsksForAnEmailFirstAndThenForAChosenCoupon() throws Exception {
		Activity a = coupons();
		ListView list = a.findViewById(R.id.listView_coupon);
		a.findViewById(R.id.button_group).performClick();

		send(a);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有设置接收优惠券的邮箱，现在去设置吗？", ((TextView) ask.findViewById(R.id.text)).getText().toString());
		ask.findViewById(R.id.button_yes).performClick();
		Activity mail = Screens.follow(a);
		assertTrue(mail instanceof SettingsMailActivity);
		((EditText) mail.findViewById(R.id.editText1)).setText("me@example.com");
		mail.findViewById(R.id.button1).performClick();

		// An email is saved now but no coupon is chosen, so sending only shows the hint. Minus at
		// 0 stays at 0, so the second send fails the same way; one plus on row 1 then lets the
		// send go through.
		send(a);
		assertEquals("请至少选择一张优惠券", ShadowToast.getTextOfLatestToast());
		assertEquals("0", change(list, 1, false));
		send(a);
		assertEquals("请至少选择一张优惠券", ShadowToast.getTextOfLatestToast());
		assertEquals("1", change(list, 1, true));
		send(a);
		Screens.waitForToast("优惠券已发送到您的邮箱");

		Screens.serverFailing();
		int toasts = ShadowToast.shownToastCount();
		send(a);
		View error = a.findViewById(R.id.linear_error);
		// The wait ends at whichever comes first, a new toast or the error view; the two asserts
		// after it show that it was the error view and that no toast appeared.
		assertTrue(Screens.waitFor(() -> ShadowToast.shownToastCount() > toasts || error.getVisibility() == View.VISIBLE));
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(View.VISIBLE, error.getVisibility());
	}

	@Test
	public void aRetryAfterAFailedNextPageLoadsPageOneAfresh() throws Exception {
		Activity a = coupons();
		ListView list = a.findViewById(R.id.listView_coupon);
		Screens.serverDown();
		// With the server down, clicking the footer fails and shows the error view.
		row(list, 3).performClick();
		View error = a.findViewById(R.id.linear_error);
		assertTrue(Screens.waitFor(() -> error.getVisibility() == View.VISIBLE));

		Screens.server();
		a.findViewById(R.id.button_retry).performClick();
		View msg = a.findViewById(R.id.frameLayout_msg);
		// A retry that reloads page one leaves three coupons and a footer, that is, a count of 4
		// with one footer; a page appended after the failed one would give more than 4.
		assertTrue(Screens.waitFor(() -> msg.getVisibility() == View.GONE || list.getAdapter().getCount() > 4));
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(1, list.getFooterViewsCount());
	}
}
