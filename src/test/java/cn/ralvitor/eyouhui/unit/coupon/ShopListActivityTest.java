/*
 * Checks ShopListActivity against the test server. Shops for the current city are split into a
 * usable group and a not-usable group. Each group appears either as grids with three cells per row
 * or as one list with a header row per group. Icons are stored under GloableData.pictureBasePath.
 * A tap on a shop starts CouponListActivity with its id and name. shops() waits for the loading
 * overlay to clear, and the helpers below read cells by flat index.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.common.GloableData;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopListActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
		GloableData.cityid = "南京";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The loading overlay going away is how the tests tell that the first load finished.
	 */
	private static Activity shops() {
		Activity a = Robolectric.buildActivity(ShopListActivity.class).setup().get();
		View msg = a.findViewById(R.id.frameLayout_msg);
		assertTrue(Screens.waitFor(() -> msg.getVisibility() == View.GONE));
		return a;
	}

	/** The grid cells of one group (rows of three), in order. */
	private static View cell(Activity a, int group, int i) {
		ViewGroup rows = a.findViewById(group);
		// Index i is split into row i / 3 and column i % 3. For example, i = 4 gives row 1, column
		// 1.
		return ((ViewGroup) rows.getChildAt(i / 3)).getChildAt(i % 3);
	}

	/**
	 * Every row is counted, because the last row can hold fewer than three cells.
	 */
	private static int cells(Activity a, int group) {
		ViewGroup rows = a.findViewById(group);
		int n = 0;
		for (int r = 0; r < rows.getChildCount(); r++)
			n += ((ViewGroup) rows.getChildAt(r)).getChildCount();
		return n;
	}

	private static int iconWidth(View cell) {
		return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth();
	}

	private static Intent tapped(Activity a, View v) {
		v.performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void shopsAreSplitByUseShownWithTheirIconsInGridAndListAndOpenTheirCoupons() {
		// Deleting the cached icons makes the screen download them again. The exists check below
		// then proves the download was written to disk.
		for (String n : new String[] { "shop43.png", "shop44.png", "shop45.png", "shop46.png" })
			new File(GloableData.pictureBasePath + n).delete();
		Activity a = shops();

		assertEquals(2, cells(a, R.id.linearLayout_canuse_content));
		assertEquals(2, cells(a, R.id.linearLayout_notcanuse_content));
		assertTrue(Screens.waitFor(() -> iconWidth(cell(a, R.id.linearLayout_notcanuse_content, 1)) == 64));
		assertTrue(new File(GloableData.pictureBasePath + "shop43.png").exists());
		// Cell 1 of the not-usable group is shop 46.
		Intent open = tapped(a, cell(a, R.id.linearLayout_notcanuse_content, 1));
		assertEquals(CouponListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("46", open.getStringExtra("shopid"));
		assertEquals("南京大排档(1912店)", open.getStringExtra("shopname"));

		// The mode toggle hides the grid's scroll view and shows the list.
		a.findViewById(R.id.toggleButton_mode).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.scrollView_shoplist).getVisibility());
		ListView list = a.findViewById(R.id.listView_shoplist);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(Screens.texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ')).append('|');
		// The list holds a header, the two usable shops, a header and the two not-usable shops, so
		// row 4 is shop 45.
		assertEquals("可使用 |肯德基(新街口店) 4 张优惠券 |大娘水饺(湖南路店) 2 张优惠券 |不可使用 |"
				+ "金鹰影城(新街口店) 3 张优惠券 |南京大排档(1912店) 2 张优惠券 |", rows.toString());
		View row = list.getAdapter().getView(4, null, list);
		assertEquals(64, iconWidth(row));
		assertEquals("45", tapped(a, row).getStringExtra("shopid"));

		a.findViewById(R.id.button_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void withTheServerDownTheErrorShowsAndRefreshLoadsTheShops() throws Exception {
		Screens.serverDown();
		Activity a = Robolectric.buildActivity(ShopListActivity.class).setup().get();
		View error = a.findViewById(R.id.linear_error);
		assertTrue(Screens.waitFor(() -> error.getVisibility() == View.VISIBLE));
		assertEquals("网络异常，请稍后再试", ((TextView) a.findViewById(R.id.textView_error)).getText().toString());

		Screens.server();
		a.findViewById(R.id.button_retry).performClick();

		View msg = a.findViewById(R.id.frameLayout_msg);
		assertTrue(Screens.waitFor(() -> msg.getVisibility() == View.GONE));
		// After the retry, the usable grid holds the same two shops as a load with the server up.
		assertEquals(2, cells(a, R.id.linearLayout_canuse_content));
	}

	@Test
	public void theShopsCachedForAnotherCityGiveWayToThisCitys() {
		// The first load stores this city's shops before the city changes.
		shops().finish();
		GloableData.cityid = "上海";

		Activity a = shops();

		ListView list = a.findViewById(R.id.listView_shoplist);
		// The wait allows for the list to show the old city's cached rows before the new city's
		// rows replace them.
		assertTrue(Screens.waitFor(() -> Screens.texts(list.getAdapter().getView(1, null, list)).startsWith("必胜客")));
		assertEquals("54", tapped(a, cell(a, R.id.linearLayout_notcanuse_content, 1)).getStringExtra("shopid"));
	}
}
