/*
 * Checks DiscountActivity, the online-shop list. It loads shops a page at a time, with a footer
 * row that fetches the next page. A row tap starts DiscountListActivity with shopid, shopname and
 * issubscribe. A row icon opens DiscountWebView on a link that carries GloableData.uid. The list
 * reloads when the user returns from a shop where they subscribed, and a failed first load offers
 * a retry dialog.
 */
package cn.ralvitor.eyouhui.unit.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscountActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
		GloableData.cityid = "南京";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The shops list once it has rows; shown counts the rows without the footer. */
	private static ListView list(Activity a, int shown) {
		ListView list = a.findViewById(R.id.listView1);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getFooterViewsCount() == shown));
		return list;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static Intent tap(Activity a, ListView list, int i) {
		list.performItemClick(row(list, i), i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void shopsShowTheirRebatePageOnAndOpenTheirCouponsOrTheirSite() {
		// The uid set here comes back as u=7 in the web link below.
		GloableData.uid = "7";
		Activity a = Robolectric.buildActivity(DiscountActivity.class).setup().get();
		ListView list = list(a, 3);
		assertEquals("天猫\n3\n张优惠券\n最高返利：\n8%\n", Screens.texts(row(list, 0)));
		assertTrue(Screens.waitFor(() -> ((BitmapDrawable) ((ImageView) row(list, 2).findViewById(R.id.imageView1))
				.getDrawable()).getBitmap().getWidth() == 64));

		// Row 3 is the footer. Tapping it loads the next page, which adds one shop and removes the
		// footer, since no pages remain.
		row(list, 3).performClick();
		list(a, 4);
		assertEquals(0, list.getFooterViewsCount());
		Intent coupons = tap(a, list, 3);
		assertEquals(DiscountListActivity.class.getName(), coupons.getComponent().getClassName());
		// The footer's row was replaced by shop 14, which is not yet subscribed.
		assertEquals("14", coupons.getStringExtra("shopid"));
		assertEquals("凡客诚品", coupons.getStringExtra("shopname"));
		assertEquals("false", coupons.getStringExtra("issubscribe"));

		row(list, 0).findViewById(R.id.imageView2).performClick();
		Activity web = Screens.follow(a);
		WebView page = web.findViewById(R.id.view1);
		assertEquals("http://shop.example/go/shop11?u=7", shadowOf(page).getLastLoadedUrl());
		// The title bar stays hidden until the page finishes loading.
		assertEquals(View.GONE, web.findViewById(R.id.linear_title).getVisibility());
		// Reporting 100% progress by hand stands in for the page finishing.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		// The condition is always true, so this call is made only for any main-thread work waitFor
		// runs before it checks.
		Screens.waitFor(() -> true);
		assertEquals("天猫\n(最高返利:8%)\n", Screens.texts(web.findViewById(R.id.linear_title)));
		assertEquals(View.GONE, web.findViewById(R.id.progressBar1).getVisibility());
		// Once a link has been followed inside the page, the first back tap stays on the screen
		// and only the second one closes it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://shop.example/next");
		web.findViewById(R.id.button1).performClick();
		assertFalse(web.isFinishing());
		web.findViewById(R.id.button1).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void aBusyServerOnTheNextPageLeavesMoreToTapAndTheNextTapAddsIt() throws Exception {
		Activity a = Robolectric.buildActivity(DiscountActivity.class).setup().get();
		ListView list = list(a, 3);
		View more = row(list, 3);
		Screens.serverFailing();
		more.performClick();
		// After a second of idling, the footer's spinner is hidden again. The footer stays, so the
		// page can still be fetched.
		Screens.idleFor(1000);
		assertEquals(View.GONE, more.findViewById(R.id.ProgressBar01).getVisibility());
		Screens.server();
		more.performClick();
		// The second tap, with the server back, adds the fourth shop and drops the footer.
		assertTrue(Screens.waitNotified(list, () -> list.getAdapter().getCount() == 4 && list.getFooterViewsCount() == 0));
	}

	@Test
	public void aSubscriptionMadeInAShopReloadsTheShopsOnReturn() {
		ActivityController<DiscountActivity> c = Robolectric.buildActivity(DiscountActivity.class).setup();
		Activity a = c.get();
		ListView list = list(a, 3);
		list.performItemClick(row(list, 1), 1, 1);
		Activity shop = Screens.follow(a);
		// Subscribing from the shop's coupon screen is what should make the shop list reload.
		shop.findViewById(R.id.button2).performClick();
		Screens.waitForToast("订阅成功");
		shop.findViewById(R.id.button1).performClick();

		ListAdapter before = list.getAdapter();
		// The resume must swap in a new adapter. Afterwards shop row 1 is reported as subscribed.
		c.pause().resume();
		assertTrue(Screens.waitFor(() -> list.getAdapter() != before));
		assertEquals("true", tap(a, list, 1).getStringExtra("issubscribe"));
	}

	@Test
	public void withTheServerDownRetryLoadsTheShopsOnceItIsBack() throws Exception {
		Screens.serverDown();
		Activity a = Robolectric.buildActivity(DiscountActivity.class).setup().get();
		// With the server down, the first load ends in the retry dialog.
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		Screens.server();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_yes).performClick();
		assertEquals("天猫", Screens.texts(row(list(a, 3), 0)).split("\n")[0]);
	}
}
