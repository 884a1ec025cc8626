/*
 * Checks DiscountListActivity, the coupon list for one online shop. Coupons load a page at a time,
 * with a footer row for the next page. A subscribe button moves from not subscribed to subscribed,
 * and it sets GloableData.isDiscountRefresh and isSubscribeRefresh for other screens. A coupon tap
 * opens DiscountDetailActivity, which pages through coupons and can mail, share or open them.
 * coupons() builds the screen from the same extras the online-shop list sends.
 */
package cn.ralvitor.eyouhui.unit.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscountListActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
		GloableData.cityid = "南京";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens shop 14's coupons as the online shops screen does, and waits for the first page. */
	private static ListView coupons(Activity[] a, String subscribed) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), DiscountListActivity.class).putExtra("shopid", "14")
				.putExtra("shopname", "凡客诚品").putExtra("iscanuse", "1").putExtra("issubscribe", subscribed);
		a[0] = Robolectric.buildActivity(DiscountListActivity.class, open).setup().get();
		ListView list = a[0].findViewById(R.id.listView1);
		// A count of 4 means 3 coupons plus the footer row.
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
		return list;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void couponsLoadByPageAndASecondSubscribeSaysItIsAlreadyDone() {
		Activity[] a = new Activity[1];
		ListView list = coupons(a, "false");
		Button subscribe = a[0].findViewById(R.id.button2);
		assertEquals("凡客诚品", ((TextView) a[0].findViewById(R.id.textView1)).getText());
		assertEquals("+订阅", subscribe.getText());
		// The pattern accepts any expiry date in the 2000s, so the check does not depend on the
		// date the server returns.
		assertTrue(Screens.texts(row(list, 0)).matches("凡客T恤29元起\n有效期：20\\d\\d-\\d\\d-\\d\\d\n返利：\n12%\n"));
		row(list, 3).performClick();
		// Page two adds one coupon and removes the footer: 4 rows, none of them a footer.
		assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == 4 && list.getFooterViewsCount() == 0));
		assertEquals("配饰清仓", ((TextView) row(list, 3).findViewById(R.id.textView1)).getText());

		subscribe.performClick();
		Screens.waitForToast("订阅成功");
		assertEquals("已订阅", subscribe.getText());
		// Both flags are left set, so the online-shop list and the subscription screen reload when
		// next shown.
		assertTrue(GloableData.isDiscountRefresh && GloableData.isSubscribeRefresh);
		subscribe.performClick();
		// A second tap does not subscribe again. It reports the subscription as already done.
		Screens.waitForToast("您已经订阅");

		ListView again = coupons(a, "true");
		// When the screen opens with issubscribe "true", the subscribe button starts out disabled.
		assertFalse(a[0].findViewById(R.id.button2).isEnabled());
		again.performItemClick(row(again, 1), 1, 1);
		Intent detail = shadowOf(a[0]).getNextStartedActivity();
		assertEquals(DiscountDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the index of the tapped coupon as its position extra.
		assertEquals(1, detail.getIntExtra("position", -1));
	}

	@Test
	public void aBusyServerClosesTheLoadingDialog() throws Exception {
		Screens.serverFailing();
		Robolectric.buildActivity(DiscountListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				DiscountListActivity.class).putExtra("shopid", "14").putExtra("shopname", "凡客诚品")
				.putExtra("issubscribe", "false")).setup();
		// The test passes only when a dialog exists and is no longer showing, so a failed load
		// must dismiss the loading dialog.
		assertTrue("loading dialog still up", Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void aBusyServerOnTheNextPageLeavesMoreToTapAndTheNextTapAddsIt() throws Exception {
		ListView list = coupons(new Activity[1], "false");
		View more = row(list, 3);
		Screens.serverFailing();
		more.performClick();
		Screens.idleFor(1000);
		// After a failed page fetch, the footer's spinner is hidden and the footer stays for
		// another try.
		assertEquals(View.GONE, more.findViewById(R.id.ProgressBar01).getVisibility());
		Screens.server();
		more.performClick();
		assertTrue(Screens.waitNotified(list, () -> list.getAdapter().getCount() == 4 && list.getFooterViewsCount() == 0));
	}

	@Test
	public void withTheServerDownSubscribingSaysTheNetworkFailed() throws Exception {
		Activity[] a = new Activity[1];
		coupons(a, "false");
		Screens.serverDown();
		a[0].findViewById(R.id.button2).performClick();
		Screens.waitForToast("网络异常，请检查网络或者重试");
		// A failed subscribe leaves the button showing that the shop is not subscribed.
		assertEquals("+订阅", ((Button) a[0].findViewById(R.id.button2)).getText());
	}

	@Test
	public void theDetailPagesOnAndMailsSharesAndOpensTheCouponShown() {
		GloableData.uid = "7";
		Activity[] a = new Activity[1];
		ListView list = coupons(a, "false");
		list.performItemClick(row(list, 0), 0, 0);
		Activity d = Screens.follow(a[0]);
		View pager = d.findViewById(R.id.CustomAdView01);
		// The pager shows one coupon at a time, and a swipe moves it to the next.
		assertEquals("纯棉T恤29元起\n", Screens.texts(pager));
		Screens.swipe(d);
		assertTrue(Screens.waitFor(() -> Screens.texts(pager).equals("帆布鞋任选两件8折\n")));

		d.findViewById(R.id.button_detail_collect).performClick();
		// The first collect tap needs an email. After one is entered, the second tap mails the
		// coupon.
		Screens.enterEmail(d);
		d.findViewById(R.id.button_detail_collect).performClick();
		Screens.waitForToast("成功发送优惠券到邮箱");

		d.findViewById(R.id.button_detail_share).performClick();
		// Share starts a chooser, and the chooser's wrapped intent holds the text being shared.
		Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("<帆布鞋两件8折>"));
		d.findViewById(R.id.button_detail_go).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(DiscountWebView.class.getName(), web.getComponent().getClassName());
		// The go button opens DiscountWebView on the shown coupon's link, with uid appended and
		// its rebate text.
		assertEquals("http://shop.example/go/coupon142?u=7", web.getStringExtra("linkUrl"));
		assertEquals("此商品返利:10%", web.getStringExtra("fanli"));
	}
}
