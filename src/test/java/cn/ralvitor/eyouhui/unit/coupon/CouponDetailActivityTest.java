/*
 * Tests CouponDetailActivity, opened the way CouponListActivity opens it, against the server from
 * Screens.server(). The detail helper fetches a shop's first coupon page through
 * GetCouponListParser and passes the list, the chosen position and that coupon's id in the intent.
 * favButton reads which drawable the favourite button was created from, which is how the tests see
 * whether the shown coupon counts as a favourite. The tests cover swiping between coupons, a
 * second ad view that must not move the detail, repeated adds, mailing without an email, a server
 * failure, sharing and online coupons.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.bean.CouponListBean;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.unit.discount.DiscountWebView;
import cn.ralvitor.eyouhui.xmlparser.GetCouponListParser;

import java.util.Hashtable;

import me.ljg.AdView.CustomAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CouponDetailActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
	}

	/** Opens the detail as CouponListActivity does: a shop's first coupon page and the tapped row. */
	private static Activity detail(String shopid, int position) throws Exception {
		// These are the request parameters of a list page: apiid 2, the shop and page 1. The page
		// is fetched directly so the detail gets a real serialised list.
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("apiid", "2");
		table.put("shopid", shopid);
		table.put("page", "1");
		CouponListBean coupons = new GetCouponListParser(RuntimeEnvironment.getApplication()).getMsgFromNetwork(null,
				null, FormatParameters.getParametersToString(table));
		// The detail gets the coupon id, the whole page as a string, and the index of the tapped
		// coupon within that page; swipes move through that list starting at the index.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponDetailActivity.class)
				.putExtra("couponid", coupons.list.get(position).getId()).putExtra("list", coupons.beanToString())
				.putExtra("position", position);
		return Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
	}

	private static int favButton(Activity a) {
		return shadowOf(a.findViewById(R.id.button_detail_collect).getBackground()).getCreatedFromResId();
	}

	@Test
	public void swipingShowsTheNextCouponAndTheButtonsActOnIt() throws Exception {
		Activity a = detail("43", 0);
		assertEquals("可直接使用", ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.button_detail_go).getVisibility());
		Screens.collect(a, 0);
		Screens.waitForToast("成功添加收藏");
		// After a successful add the button shows the remove image; the next coupon after a swipe
		// is not a favourite, so it shows the add image again.
		assertEquals(R.drawable.s_btn_delfav, favButton(a));

		Screens.swipe(a);

		assertTrue(Screens.waitFor(() -> favButton(a) == R.drawable.s_btn_addfav));
		Screens.collect(a, 0);
		assertTrue(Screens.waitFor(() -> favButton(a) == R.drawable.s_btn_delfav));
		Screens.swipe(a);
		assertTrue(Screens.waitFor(() -> favButton(a) == R.drawable.s_btn_addfav));
		a.findViewById(R.id.button_detail_share).performClick();
		String text = ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("<新奥尔良烤翅买一送一>"));
	}

	@Test
	public void anotherAdViewsPageChangeLeavesTheShownCoupon() throws Exception {
		Activity a = detail("43", 0);
		// another ad view of the app, such as the coupon tab's banner, turns to its fifth page
		CustomAdView banner = new CustomAdView(a, null);
		// Turning this separate banner to its fifth page and idling lets any posted page change
		// run. The share text must still name the coupon at position 0, so the detail did not
		// follow the banner.
		banner.mCurrentScreen = 4;
		banner.setADContent(GloableData.pictureBasePath, new String[5]);
		Screens.idleFor(100);

		a.findViewById(R.id.button_detail_share).performClick();
		String text = ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("<原味鸡立减3元>"));
	}

	@Test
	public void aSecondAddSaysTheCouponIsAlreadyAFavourite() throws Exception {
		Activity a = detail("43", 1);
		Screens.collect(a, 0);
		Screens.waitForToast("成功添加收藏");
		assertTrue(GloableData.isRefresh);
		Screens.collect(a, 0);
		Screens.waitForToast("您已经收藏了该优惠券");

		// A new detail for the same coupon starts with the add image, so tapping add goes to the
		// server; the toast then differs from the first screen's and the button turns to remove.
		Activity again = detail("43", 1);
		assertEquals(R.drawable.s_btn_addfav, favButton(again));
		Screens.collect(again, 0);

		Screens.waitForToast("您已经收藏该优惠券");
		assertEquals(R.drawable.s_btn_delfav, favButton(again));
	}

	@Test
	public void mailingWithoutAnEmailAsksForOneThenSends() throws Exception {
		Activity a = detail("43", 0);
		Screens.collect(a, 1);
		Intent ask = Screens.enterEmail(a);
		// Answering the email request with RESULT_OK and no data lets the second mail attempt go
		// through and send.
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
		Screens.collect(a, 1);

		Screens.waitForToast("成功发送优惠券到邮箱");
	}

	@Test
	public void withTheServerDownAddingSaysTheNetworkFailed() throws Exception {
		Activity a = detail("43", 0);
		// The server goes down only after the detail has opened from a fetched list, so only the
		// add request meets the failure and the button keeps the add image.
		Screens.serverDown();
		Screens.collect(a, 0);

		Screens.waitForToast("网络异常，请检查网络或者重试");
		assertEquals(R.drawable.s_btn_addfav, favButton(a));
	}

	@Test
	public void shareSendsTheCouponAndItsLinkAsText() throws Exception {
		// The uid is set before the detail is built so that both links in the share text carry
		// u=7.
		GloableData.uid = "7";
		Activity a = detail("43", 0);
		a.findViewById(R.id.button_detail_share).performClick();

		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("我在易优惠发现了优惠券<原味鸡立减3元>，查看地址：http://youhui.example/c?id=431&u=7 ."));
		assertTrue(text, text.endsWith("http://youhui.example/d?u=7"));
	}

	@Test
	public void anOnlineCouponOpensItsLink() throws Exception {
		// Shop 11's first coupon is the one checked to show the go button and to open
		// DiscountWebView with its link.
		Activity a = detail("11", 0);
		View go = a.findViewById(R.id.button_detail_go);
		assertEquals(View.VISIBLE, go.getVisibility());
		go.performClick();

		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(DiscountWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://shop.example/go/coupon111", web.getStringExtra("linkUrl"));
	}
}
