/*
 * Tests city selection through the hot-city list, through a province then its cities, through the
 * located city, and in the mode that returns a city to its caller. setUp unpacks the
 * eyouhuicity.zip asset into the app's files directory before any activity is built, so the city
 * data is in place. tap finds a row by the text of its textView1 and clicks that position, or
 * throws an AssertionError naming the missing city. assertSavedAndTabsOpen checks the usual
 * outcome: the name is in both Preferences and GloableData.cityid, MyTabActivity has been started
 * and the selection screen is finishing.
 */
package cn.ralvitor.eyouhui.unit.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.MyTabActivity;
import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.common.ZipManager;
import cn.ralvitor.eyouhui.config.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectCityActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Screens.reset();
		app = RuntimeEnvironment.getApplication();
		ZipManager.extnativeZipFileList(app.getAssets().open("eyouhuicity.zip"), app.getFilesDir() + "/");
	}

	private static String rowText(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView1)).getText().toString();
	}

	private static void tap(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (rowText(list, i).equals(name)) {
				// The click passes a null view, so the screen's listener works from the position
				// alone.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private void assertSavedAndTabsOpen(Activity select, String city) {
		assertEquals(city, Preferences.getInstance(app).getCityName());
		assertEquals(city, GloableData.cityid);
		assertTrue(Screens.follow(select) instanceof MyTabActivity);
		assertTrue(select.isFinishing());
	}

	@Test
	public void aHotCityIsSavedAndOpensTheTabs() {
		Activity select = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
		ListView hot = select.findViewById(R.id.listView1);
		// The hot list holds eight cities.
		assertEquals(8, hot.getAdapter().getCount());

		tap(hot, "杭州");

		assertSavedAndTabsOpen(select, "杭州");
	}

	@Test
	public void aCityPickedThroughItsProvinceIsSaved() {
		Activity select = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
		select.findViewById(R.id.button1).performClick();
		// Its condition is always true and the result is not checked; the province list is read
		// only after this call.
		Screens.waitFor(() -> true);
		tap((ListView) select.findViewById(R.id.listView2), "江苏");
		Screens.waitFor(() -> true);
		ListView cities = select.findViewById(R.id.listView3);
		// The first city listed under the province is asserted before a different one is picked.
		assertEquals("南京", rowText(cities, 0));

		tap(cities, "苏州");

		assertSavedAndTabsOpen(select, "苏州");
	}

	@Test
	public void theLocatedCityShowsAndCanBePicked() {
		// Permissions are granted and the network provider is enabled before the screen is built,
		// so it starts locating and shows its locating text.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Activity select = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
		TextView located = select.findViewById(R.id.textView_gpsCity);
		assertEquals("正在定位...", located.getText().toString());

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(114.06);
		Bundle extras = new Bundle();
		// The address extra holds country, province, city and district; the screen shows the city
		// part without its last character, so "深圳市" is shown as "深圳".
		extras.putStringArray("address", new String[] { "中国", "广东省", "深圳市", "福田区" });
		here.setExtras(extras);
		shadowOf(lm).simulateLocation(here);
		Screens.waitFor(() -> located.getText().toString().equals("深圳"));
		// The value is asserted after the wait, so a timeout reports the text actually shown.
		assertEquals("深圳", located.getText().toString());

		located.performClick();

		assertSavedAndTabsOpen(select, "深圳");
	}

	@Test
	public void aCityAskedForByTheHomeTabIsReturnedNotSaved() {
		// With selectCityType set to 1, picking a city sets a result instead of saving it and
		// opening the tabs.
		Intent ask = new Intent(app, SelectCityActivity.class).putExtra("selectCityType", 1);
		Activity select = Robolectric.buildActivity(SelectCityActivity.class, ask).setup().get();

		tap((ListView) select.findViewById(R.id.listView1), "成都");

		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals("成都", shadowOf(select).getResultIntent().getStringExtra("cityName"));
		// Nothing was saved to Preferences in this mode.
		assertEquals("", Preferences.getInstance(app).getCityName());
	}
}
