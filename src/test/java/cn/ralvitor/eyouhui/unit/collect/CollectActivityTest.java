/*
 * Tests CollectActivity, the favourites list, against the server that Screens.server() provides.
 * setUp seeds four favourites in the given order with external storage mounted, and the favourites
 * helper builds a new screen and waits until its list has rows. The tests cover paging through a
 * footer row, removal through a confirm dialog, the cached list an offline screen shows and its
 * replacement by a newer one, a refresh that fails, and the detail screen opened from a row.
 */
package cn.ralvitor.eyouhui.unit.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.config.Preferences;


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
public class CollectActivityTest {

	@Before
	public void setUp() throws Exception {
		Screens.reset();
		Screens.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// favourites as CouponDetailActivity adds them (apiid 3 add, no email); newest listed first
		Screens.favour("431", "452", "433", "111");
	}

	private static ListView favourites() {
		Activity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listView1);
		// waitFor reports whether the condition came true, so a list that never fills fails here
		// instead of failing later at an index lookup.
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		return list;
	}

	private static View row(ListView list, int i) {
		// Each call builds a new row from the adapter, so the row reflects the adapter's current
		// data; it is not the view the list is showing.
		return list.getAdapter().getView(i, null, list);
	}

	private static String name(ListView list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.textView1)).getText().toString();
	}

	private static String label(Activity a) {
		return ((TextView) a.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void favouritesArePagedAndARemovedOneIsGoneForGood() throws Exception {
		ListView list = favourites();
		// ListView's adapter includes footer views, so a count of 4 here means three favourites
		// plus the footer at position 3.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("天猫女装满199减20", name(list, 0));
		assertTrue(Screens.texts(row(list, 0)).contains("有效期："));
		// Clicking the footer loads the next page. Afterwards the count is still 4, but all four
		// rows are favourites and the footer is gone.
		row(list, 3).performClick();
		assertTrue(Screens.waitNotified(list, () -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 4));
		assertEquals("原味鸡立减3元", name(list, 3));

		Activity a = (Activity) list.getContext();
		// The toggle switches rows into the mode where each row's button1 asks, through the dialog
		// checked below, whether to remove that favourite.
		a.findViewById(R.id.toggleButton1).performClick();
		row(list, 1).findViewById(R.id.button1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定取消收藏该优惠券吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitNotified(list, () -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(3, list.getAdapter().getCount());

		// offline, a new favourites screen shows the cached list, which the removal rewrote
		Screens.serverDown();
		ListView again = favourites();
		assertEquals(3, again.getAdapter().getCount());
		assertEquals("3D电影票55元", name(again, 1));
		Screens.server();
		// The adapter shown before the refresh is kept so that the wait can tell when button2
		// installs a new one; the change of reference, not of count, marks the refresh as
		// finished.
		Object shown = list.getAdapter();
		a.findViewById(R.id.button2).performClick();
		assertTrue(Screens.waitFor(() -> list.getAdapter() != shown));
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 is the same favourite in the offline list and in the list refreshed from the
		// server, so the removal shows up in both.
		assertEquals("3D电影票55元", name(list, 1));
	}

	@Test
	public void aCachedListIsReplacedByTheNewerOneFromTheServer() throws Exception {
		favourites();
		// A fifth favourite is added after the first screen has cached the list, so the second
		// screen starts from the older cache. The wait passes only once the newer list from the
		// server puts the added coupon first.
		Screens.favour("112");
		ListView list = favourites();
		assertTrue(Screens.waitNotified(list, () -> name(list, 0).equals("天猫超市满99包邮")));
	}

	@Test
	public void aRefreshTheServerCannotServeEmptiesTheListWithANotice() throws Exception {
		ListView list = favourites();
		// The first list loaded normally; with failing answers, the refresh replaces its rows, and
		// the wait expects exactly one row left.
		Screens.serverFailing();
		((Activity) list.getContext()).findViewById(R.id.button2).performClick();
		assertTrue(Screens.waitNotified(list, () -> list.getAdapter().getCount() == 1));
	}

	@Test
	public void theDetailPagesThroughFavouritesSharesAndMailsTheShownOne() throws Exception {
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setEmail("me@example.com");
		ListView list = favourites();
		list.performItemClick(row(list, 1), 1, 1);
		// Screens.follow returns the detail activity that the item click started for the second
		// favourite.
		Activity d = Screens.follow((Activity) list.getContext());
		assertEquals("可直接使用", label(d));
		assertEquals(R.drawable.s_btn_delfav,
				shadowOf(d.findViewById(R.id.button_detail_collect).getBackground()).getCreatedFromResId());
		// Collect index 0 acts as add, which this favourite already is, as the toast shows; index
		// 1 mails the coupon, as the last toast of this test shows.
		Screens.collect(d, 0);
		Screens.waitForToast("您已经收藏了该优惠券");

		// The swipe moves the detail to the next entry of the list it was opened with, and its
		// label changes to match that entry.
		Screens.swipe(d);
		assertTrue(Screens.waitFor(() -> "需要打印使用".equals(label(d))));

		d.findViewById(R.id.button_detail_share).performClick();
		String text = ((Intent) shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("我在易优惠发现了优惠券<3D电影票55元>，查看地址：http://youhui.example/c?id=452"));
		Screens.collect(d, 1);
		Screens.waitForToast("成功发送优惠券到邮箱");
	}
}
