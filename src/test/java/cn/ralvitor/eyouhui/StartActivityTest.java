/*
 * Drives StartActivity under Robolectric through its two launch paths and checks where each one
 * lands. setUp clears shared screen state with Screens.reset, then grants the phone-state
 * permission and sets a device id before any activity is built, because the first test expects
 * StartActivity to copy that id into GloableData.imei. With no city database file, the first
 * launch must write a non-empty one and open the city choice. With the file and a saved city
 * already present, the second launch must go straight to the tab screen.
 */
package cn.ralvitor.eyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.unit.coupon.CouponActivity;
import cn.ralvitor.eyouhui.unit.more.SelectCityActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private Application app;

	@Before
	public void setUp() {
		Screens.reset();
		app = RuntimeEnvironment.getApplication();
		// This is granted before the device id is set and before any activity starts, so
		// StartActivity can read the id when it is created.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	@Test
	public void firstLaunchUnpacksTheCityDatabaseAndOpensTheCityChoice() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Activity next = Screens.follow(start);

		assertTrue(next instanceof SelectCityActivity);
		assertTrue(new File(app.getFilesDir(), "eyouhuicity.db").length() > 0);
		assertEquals("860000000000001", GloableData.imei);
		assertTrue(start.isFinishing());
	}

	@Test
	public void laterLaunchGoesStraightToTheTabsWithFourLabelledTabs() throws Exception {
		// An empty file is enough here; together with the saved city name it makes this launch
		// take the tab path instead of the city-choice path of the first test.
		new File(app.getFilesDir(), "eyouhuicity.db").createNewFile();
		Preferences.getInstance(app).setCityName("杭州");

		Activity next = Screens.follow(Robolectric.buildActivity(StartActivity.class).setup().get());

		assertTrue(next instanceof MyTabActivity);
		assertEquals("杭州", GloableData.cityid);
		TabHost host = next.findViewById(android.R.id.tabhost);
		String[] labels = { "优惠", "订阅", "返利", "更多" };
		for (int i = 0; i < 4; i++) {
			// Tabs are found by the tags "tab1" to "tab4". Each indicator is a ViewGroup whose
			// child 1 holds the label, so i = 0 reads child 1 of "tab1" and compares it with
			// labels[0].
			ViewGroup indicator = (ViewGroup) shadowOf(shadowOf(host).getSpecByTag("tab" + (i + 1))).getIndicatorAsView();
			assertEquals(labels[i], ((TextView) indicator.getChildAt(1)).getText().toString());
		}
		assertTrue(Screens.currentTab((MyTabActivity) next) instanceof CouponActivity);
	}
}
