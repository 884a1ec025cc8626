/*
 * Runs the whole app start under Robolectric, with native graphics on a fixed 360 by 640 dp mdpi
 * screen, and prints results for a person to read instead of asserting. start follows at most
 * three screens from StartActivity and picks a hot city by name when the city screen appears. It
 * stops once a TabActivity is reached, then prints the texts of the outer screen and of its
 * current tab. picture draws the outer window first and then the tab's window over the tab content
 * area, after showTabBar has moved the indicators into the bar so they appear in the image.
 */
package cn.ralvitor.eyouhui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import cn.ralvitor.eyouhui.common.GloableData;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the API server stand-in, then the app as a new user would: StartActivity, then each
 * screen it opens; on the city screen it taps the hot city named by -Dcity (default 南京). It
 * prints the texts of the screen it reaches and saves a picture of it as target/screen.png.
 * Run: mvn -B test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("== API server stand-in on port " + Screens.server().port());
		// This is set before any screen starts so every picture path built from it lands under
		// target/pictures; the slash is appended here so the value ends with a separator.
		GloableData.pictureBasePath = new File("target/pictures").getAbsolutePath() + "/";
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");

		Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
		Activity tab = null;
		// The loop makes at most three hops. For example, StartActivity leads to
		// SelectCityActivity and the city tap then leads to the tab screen. The loop ends early
		// once a TabActivity is showing, so a launch that opens the tabs directly takes one hop.
		for (int i = 0; i < 3 && !(screen instanceof TabActivity); i++) {
			screen = Screens.follow(screen);
			if (screen.getClass().getSimpleName().equals("SelectCityActivity")) {
				// The city is tapped right after the city screen is reached, so the next follow
				// picks up the screen that the tap opens.
				pickCity(screen, System.getProperty("city", "南京"));
			}
		}
		if (screen instanceof TabActivity) {
			tab = Screens.currentTab((TabActivity) screen);
			// This gives the tab's own loading two seconds of scheduler time before its texts are
			// printed and its picture is drawn.
			Screens.idleFor(2000);
		}
		System.out.println("== screen: " + screen.getClass().getName()
				+ (tab == null ? "" : " / tab: " + tab.getClass().getName()));
		System.out.print(Screens.texts(screen.getWindow().getDecorView()));
		if (tab != null) {
			System.out.print(Screens.texts(tab.getWindow().getDecorView()));
		}
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture(screen, tab).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	private static void pickCity(Activity select, String city) {
		ListView hot = select.findViewById(R.id.listView1);
		// The hot city list fills in later, so rows are read only once the adapter exists and has
		// at least one row; otherwise the loop below would see no rows and report that no hot city
		// matched.
		Screens.waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getCount() > 0);
		for (int i = 0; i < hot.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter instead of being taken from the list's
			// children, so rows that are not laid out can still match. A row matches when all of
			// its texts, trimmed, equal the city name.
			View row = hot.getAdapter().getView(i, null, hot);
			if (Screens.texts(row).trim().equals(city)) {
				hot.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no hot city " + city);
	}

	/**
	 * Robolectric's TabHost keeps the tab indicators as its own children; the real one shows them
	 * in its TabWidget, where they are moved here.
	 */
	private static void showTabBar(Activity screen) {
		TabHost host = screen.findViewById(android.R.id.tabhost);
		TabWidget bar = screen.findViewById(android.R.id.tabs);
		// The loop goes from the last child down to index 1 and leaves child 0 where it is.
		// Inserting each child at index 0 of the bar keeps the order: children 1, 2, 3 end up in
		// the bar as 1, 2, 3. Width 0 with weight 1 gives every indicator an equal share of the
		// bar.
		for (int i = host.getChildCount() - 1; i >= 1; i--) {
			View indicator = host.getChildAt(i);
			host.removeViewAt(i);
			bar.addView(indicator, 0, new LinearLayout.LayoutParams(0, indicator.getLayoutParams().height, 1));
		}
		// The bar is told the host's current tab so that the indicator shown as selected matches
		// the tab being drawn.
		bar.setCurrentTab(host.getCurrentTab());
	}

	/** The screen's window, with the current tab's screen drawn where the tab host shows it. */
	private static Bitmap picture(Activity screen, Activity tab) {
		if (tab != null) {
			showTabBar(screen);
		}
		View root = screen.getWindow().getDecorView();
		// These fall back to 360 by 640 when the decor view was never laid out, which matches the
		// w360dp-h640dp-mdpi qualifiers, where one dp is one pixel.
		int w = root.getWidth() > 0 ? root.getWidth() : 360;
		int h = root.getHeight() > 0 ? root.getHeight() : 640;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		draw(root, canvas, w, h);
		if (tab != null) {
			View content = screen.findViewById(android.R.id.tabcontent);
			int[] at = new int[2];
			content.getLocationInWindow(at);
			// Shifting the canvas to the content view's position in the window places the tab's
			// decor view exactly over the tab content area, drawn at that area's size.
			canvas.translate(at[0], at[1]);
			draw(tab.getWindow().getDecorView(), canvas, content.getWidth(), content.getHeight());
		}
		return bitmap;
	}

	private static void draw(View view, Canvas canvas, int w, int h) {
		// EXACTLY specs followed by a layout at 0,0 force the view to the requested size whether
		// or not it was laid out before, so the drawing fills the whole area.
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		view.draw(canvas);
	}
}
