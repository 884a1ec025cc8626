/*
 * Gives the app's Robolectric tests a shared toolkit. It routes the app's HTTP through the JVM
 * proxy properties to a local server, a failing server or a closed port. It clears static state
 * between tests and drives the main looper until a condition holds. It also performs user actions
 * such as swipes, taps and form input on Activities.
 */
package cn.ralvitor.eyouhui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;
import cn.ralvitor.eyouhui.manager.CityManager;
import cn.ralvitor.eyouhui.manager.DBManager;
import cn.ralvitor.eyouhui.manager.NetManager;
import cn.ralvitor.eyouhui.manager.UtilsManager;
import cn.ralvitor.eyouhui.storage.Store;
import cn.ralvitor.eyouhui.unit.more.SettingsMailActivity;
import cn.ralvitor.eyouhui.xmlparser.GetAddCollectParser;

import etouch.update.UpdatePreferences;
import etouch.update.UpdateUtils;

import apiserver.ApiServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: drives the app as Android would, under Robolectric.
 */
public final class Screens {

	/**
	 * Each server is created on first use and kept for the rest of the run; switching between them
	 * only rewrites the proxy port.
	 */
	private static ApiServer server;
	private static HttpServer failing;
	/**
	 * Counts reset calls, so the imei built in reset differs between tests even if the time part
	 * repeats.
	 */
	private static int devices;

	private Screens() {
	}

	/**
	 * Starts the API server stand-in once, and points the app's HTTP at it through the JVM's
	 * proxy settings, as the start does.
	 */
	public static ApiServer server() {
		if (server == null) {
			server = ApiServer.start(0);
		}
		// The proxy properties are set on every call, not only the first, so a test can switch
		// back after serverDown or serverFailing.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Points the app's HTTP at a port where nothing answers. */
	public static void serverDown() throws IOException {
		// The socket closes when the block ends, so the port is free and a connection to it is
		// refused rather than answered.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/**
	 * Forgets the app's singletons and globals: Robolectric keeps static state from one test to
	 * the next, while each test gets a new application with empty files and preferences. A load
	 * that the last test started may still be running: it is waited for first, since one that
	 * ended after the reset would open the singletons again on that test's files.
	 */
	public static void reset() {
		// Joins every other thread whose stack shows frames from the app's or etouch packages,
		// each for up to 10 s; a thread still running after that is left as it is.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() != Thread.currentThread() && Arrays.stream(t.getValue())
					.anyMatch(e -> e.getClassName().startsWith("cn.ralvitor.eyouhui.") || e.getClassName().startsWith("etouch."))) {
				try {
					t.getKey().join(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		Class<?>[] singletons = { Preferences.class, DBManager.class, CityManager.class, UpdatePreferences.class,
				UpdateUtils.class, UtilsManager.class, Store.class, NetManager.class };
		try {
			for (Class<?> c : singletons) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					// Only static, non-final reference fields are cleared: finals cannot be set,
					// and primitives would need a zero rather than null, so counters keep their
					// values.
					if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
						f.setAccessible(true);
						// With the instance field back to null, Store.getInstance, for example,
						// builds a new Store on the new application context.
						f.set(null, null);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		// The imei joins a fixed prefix, the low part of nanoTime and the reset count, so two
		// tests never share one.
		GloableData.imei = "86" + (System.nanoTime() % 1000000000L) + (++devices);
		GloableData.pictureBasePath = new File("target/test-pictures").getAbsolutePath() + "/";
		GloableData.uid = "";
		GloableData.cityid = "";
		GloableData.jifen = 0;
		GloableData.isRefresh = false;
		GloableData.isSubscribeRefresh = false;
		GloableData.isDiscountRefresh = false;
	}

	/**
	 * Points the app's HTTP at a server that answers every request with status 1006 and an error
	 * text, as the API server does when it can't serve one.
	 */
	public static void serverFailing() throws IOException {
		if (failing == null) {
			failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			failing.createContext("/", ex -> {
				byte[] xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><status>1006</status><error>服务器繁忙</error></result>\n"
						.getBytes(StandardCharsets.UTF_8);
				// The request body is read fully before answering, so the client's POST write
				// completes cleanly.
				ex.getRequestBody().readAllBytes();
				// Status 200 with an exact length: the HTTP layer succeeds, and the failure lies
				// only in the XML, which the app's parsers have to report.
				ex.sendResponseHeaders(200, xml.length);
				ex.getResponseBody().write(xml);
				ex.close();
			});
			failing.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
	}

	/**
	 * Runs the main looper one message at a time until cond holds, for at most 15 s, and checks
	 * before each message and each look at cond that the list's rows changed only with a notice
	 * to the list: ListView throws at its next layout otherwise.
	 */
	public static boolean waitNotified(ListView list, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Compares the count ListView last saw with the adapter's current count; a difference
			// means the data changed without notifyDataSetChanged.
			assertEquals("rows changed without a notice", list.getCount(), list.getAdapter().getCount());
			// Runs one task per pass, so the row check above runs between every two main-thread
			// messages.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else if (cond.getAsBoolean()) {
				return true;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		return false;
	}

	/** Runs the main looper until cond holds, for at most 15 s; background threads go on meanwhile. */
	public static boolean waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// idle runs every task that is due, unlike waitNotified's one at a time, so nothing is
			// checked between messages.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/** Runs the main looper for ms milliseconds while background threads go on. */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Example: idleFor(500) keeps idling the looper in 20 ms steps until half a second has
		// passed; beyond 15 s the wait ends early.
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** Waits for the next Activity that a starts, and creates it with its Intent. */
	public static Activity follow(Activity a) {
		Intent[] next = new Intent[1];
		// The array lets the lambda hand back the Intent it took; getNextStartedActivity removes
		// it from the queue, so each Intent is followed once.
		if (!waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null)) {
			throw new AssertionError(a.getClass().getSimpleName() + " started no activity");
		}
		return start(next[0]);
	}

	/** Creates, starts and resumes the Activity that the Intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			// setup runs the Activity through create, start, resume and visible, so the returned
			// Activity is on screen.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the current tab's Intent as the tab host would: Robolectric does not run a
	 * TabActivity's Intent contents itself.
	 */
	public static Activity currentTab(TabActivity tabs) {
		TabHost host = tabs.findViewById(android.R.id.tabhost);
		// Reads the Intent the current tab spec was built with and starts it as a separate
		// Activity, not inside the tab host.
		return start(shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent());
	}

	/** Waits for the toast that says text. */
	public static void waitForToast(String text) {
		// Only the latest toast counts, so an earlier toast with the same text that was then
		// replaced does not match.
		if (!waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()))) {
			throw new AssertionError("no toast " + text + ", last: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** A fling to the left on the ad pager: the next page. */
	public static void swipe(Activity a) {
		View v = a.findViewById(R.id.CustomAdView01);
		long t = SystemClock.uptimeMillis();
		// All three events keep y at 50 while x moves from 250 to 100 within 20 ms, which reads as
		// a fast fling to the left.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 50, 0));
	}

	/** Taps a detail screen's favourite button and picks an entry of its list (0 favourite, 1 mail). */
	public static void collect(Activity a, int item) {
		a.findViewById(R.id.button_detail_collect).performClick();
		// The tap opens an item dialog, and its ListView is found by walking the dialog's view
		// tree.
		ListView list = listIn(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
	}

	/**
	 * Answers the mail-address screen that a has just opened for a result: saves me@mail.example
	 * there and returns the Intent that opened it.
	 */
	public static Intent enterEmail(Activity a) {
		// Takes the next for-result Intent from a's queue and fails if it opens some other screen.
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SettingsMailActivity.class.getName(), ask.getComponent().getClassName());
		Activity mail = start(ask);
		((EditText) mail.findViewById(R.id.editText1)).setText("me@mail.example");
		mail.findViewById(R.id.button1).performClick();
		// A valid address makes save finish the screen, so isFinishing shows that the save went
		// through.
		assertTrue(mail.isFinishing());
		return ask;
	}

	/** Waits for the network-error dialog with its retry button, checks its text and returns it. */
	public static AlertDialog retryDialog() {
		// The wait ends only once the latest dialog has the R.id.button_yes view, so any other
		// dialog shown first is passed over.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_yes) != null));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络连接失败，请检查网络后重试", ((TextView) retry.findViewById(R.id.text)).getText().toString());
		return retry;
	}

	/** Adds favourites as CouponDetailActivity does (apiid 3 add, no email). */
	public static void favour(String... couponids) throws Exception {
		for (String id : couponids) {
			Hashtable<String, String> t = new Hashtable<String, String>();
			t.put("apiid", "3");
			t.put("action", "add");
			t.put("imei", GloableData.imei);
			t.put("couponid", id);
			t.put("email", "");
			// The table is rebuilt for each id and turned into the request string by
			// FormatParameters.
			new GetAddCollectParser(RuntimeEnvironment.getApplication()).getMsgFromNetwork(null, "",
					FormatParameters.getParametersToString(t));
		}
	}

	private static ListView listIn(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		// Depth-first: the first ListView found in child order wins, and a view that is not a
		// group ends the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = listIn(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/** The texts of the shown TextViews (buttons included) under root, one a line. */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		appendTexts(root, sb);
		return sb.toString();
	}

	private static void appendTexts(View v, StringBuilder sb) {
		// A hidden view skips its whole subtree, so text inside a gone layout never appears.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				appendTexts(g.getChildAt(i), sb);
			}
		}
	}
}
