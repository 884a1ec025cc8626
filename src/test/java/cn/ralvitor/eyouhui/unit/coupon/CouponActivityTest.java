/*
 * Tests CouponActivity, the home screen that lists categories and shows an ad banner, against the
 * server from Screens.server(). setUp fixes the city to 南京 in both Preferences and
 * GloableData.cityid before any activity is built, and loaded waits until the category list has
 * rows. The tests cover the category rows and the screen each one opens, a tap on the ad, a city
 * change through SelectCityActivity, an error view with retry, a config cached from an earlier
 * visit, and a failed city change followed by a good one.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.unit.discount.DiscountActivity;
import cn.ralvitor.eyouhui.unit.mall.MallActivity;
import cn.ralvitor.eyouhui.unit.more.SelectCityActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setCityName("南京");
		// Both places are set so the screen starts for the same city whichever one it reads; the
		// title checks below expect 易优惠·南京.
		GloableData.cityid = "南京";
	}

	private static Activity home() {
		return Robolectric.buildActivity(CouponActivity.class).setup().get();
	}

	private static String title(Activity home) {
		return ((TextView) home.findViewById(R.id.textview_title)).getText().toString();
	}

	private static ListView loaded(Activity home) {
		ListView list = home.findViewById(R.id.listView_index_item);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		return list;
	}

	@Test
	public void homeListsTheCityConfigAndEachCategoryOpensItsScreen() {
		Activity home = home();
		ListView list = loaded(home);

		assertEquals("易优惠·南京", title(home));
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The icons are expected to be consecutive drawable ids starting at main_list_ic_0, so
			// row 2 must show main_list_ic_0 + 2. This depends on the generated R ids for those
			// drawables being sequential.
			assertEquals(R.drawable.main_list_ic_0 + i, shadowOf(((ImageView) row.findViewById(R.id.imageView_item_icon))
					.getDrawable()).getCreatedFromResId());
			list.performItemClick(row, i, i);
			// Each click starts its activity at once, so getNextStartedActivity takes it right
			// away; the four class names must come back in row order.
			opened.add(shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(Arrays.asList(ShopListActivity.class.getName(), DiscountActivity.class.getName(),
				MallActivity.class.getName(), IntegrateActivity.class.getName()), opened);
	}

	@Test
	public void aTapOnTheAdOpensItsTarget() {
		Activity home = home();
		View ad = home.findViewById(R.id.adview_index);
		View dots = home.findViewById(R.id.indicator);
		// The five indicator dots show that the ad content has loaded, so the tap below lands on a
		// filled banner.
		assertTrue(Screens.waitFor(() -> ((ViewGroup) dots).getChildCount() == 5));

		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point, 50 ms apart, make a tap. The started activity is
		// looked up inside waitFor, and the one-element array lets the lambda keep the intent it
		// found.
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		Intent[] next = new Intent[1];
		assertTrue(Screens.waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null));

		assertEquals(CouponListActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("43", next[0].getStringExtra("shopid"));
		assertEquals("肯德基(新街口店)", next[0].getStringExtra("shopname"));
	}

	@Test
	public void changingTheCityReloadsTheList() {
		Activity home = home();
		loaded(home);

		home.findViewById(R.id.button_city).performClick();
		// The city button starts SelectCityActivity for a result with selectCityType 1.
		// receiveResult returns a city name as if the user had picked it, and that answer triggers
		// the reload checked below.
		Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SelectCityActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(1, ask.getIntExtra("selectCityType", 0));
		shadowOf(home).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("cityName", "上海"));

		assertTrue(Screens.waitFor(() -> title(home).equals("易优惠·上海")));
		assertEquals("上海", ((TextView) home.findViewById(R.id.button_city)).getText().toString());
		assertEquals("上海", Preferences.getInstance(home).getCityName());
	}

	@Test
	public void withTheServerDownTheErrorShowsAndRetryRecovers() throws Exception {
		Screens.serverDown();
		Activity home = home();
		View error = home.findViewById(R.id.linear_error);
		// The error view appears only after the first request fails; the retry then runs with the
		// server back up.
		assertTrue(Screens.waitFor(() -> error.getVisibility() == View.VISIBLE));

		Screens.server();
		home.findViewById(R.id.button_retry).performClick();

		loaded(home);
		// After a successful load the message area is gone, so the error view no longer covers the
		// list.
		assertEquals(View.GONE, home.findViewById(R.id.frameLayout_msg).getVisibility());
	}

	@Test
	public void aSecondVisitShowsTheCachedConfigFirst() throws Exception {
		loaded(home());
		Screens.serverDown();

		// This second screen starts with the server down, so its rows and its 南京 title can only
		// come from what the first visit stored.
		Activity again = home();

		loaded(again);
		assertEquals("易优惠·南京", title(again));
	}

	@Test
	public void aCityChangeThatFailsClosesItsDialogAndAdsFirstLoadedByOneOpenTheirTarget() throws Exception {
		Screens.serverDown();
		Activity home = home();
		assertTrue(Screens.waitFor(() -> home.findViewById(R.id.linear_error).getVisibility() == View.VISIBLE));
		home.findViewById(R.id.button_city).performClick();
		Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("cityName", "上海"));
		// The latest dialog right after the result is taken to be the one opened for the city
		// change; the test fails if the failed request leaves it showing.
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue("city dialog left open", Screens.waitFor(() -> !pd.isShowing()));

		Screens.server();
		home.findViewById(R.id.button_city).performClick();
		ask = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("cityName", "南京"));
		assertTrue(Screens.waitFor(() -> ((ViewGroup) home.findViewById(R.id.indicator)).getChildCount() == 5));
		View ad = home.findViewById(R.id.adview_index);
		long t = SystemClock.uptimeMillis();
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		Intent[] next = new Intent[1];
		// The condition skips any started activity that is not CouponListActivity and keeps
		// waiting until the ad tap opens one, so earlier starts do not make the test pass.
		assertTrue("the ad tap opened nothing", Screens.waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(CouponListActivity.class.getName())));
		assertEquals("43", next[0].getStringExtra("shopid"));
	}
}
