/*
 * Checks SubscribeActivity and its two tabs: favourite coupons in listView2 and subscribed shops
 * in listView1. Both are loaded a page at a time. A toggle turns on edit mode, where each row's
 * remove button asks for confirmation. Refresh reloads the shown tab. GloableData.isRefresh and
 * isSubscribeRefresh make the screen reload when it resumes or changes tab, and are then cleared.
 * The subscribe helper records subscriptions on the server before the screen opens.
 */
package cn.ralvitor.eyouhui.unit.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.unit.collect.CollectDetailActivity;
import cn.ralvitor.eyouhui.xmlparser.GetSubscribeStatusParser;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Subscribes to shops as DiscountListActivity does (apiid 7 add). */
	private static void subscribe(String... shopids) throws Exception {
		// Each shop id becomes its own add request, sent in the order given. That order decides
		// the list order checked below.
		for (String id : shopids) {
			Hashtable<String, String> t = new Hashtable<String, String>();
			t.put("apiid", "7");
			t.put("type", "add");
			t.put("shopid", id);
			t.put("imei", GloableData.imei);
			new GetSubscribeStatusParser(RuntimeEnvironment.getApplication()).getMsgFromNetwork(null, "",
					FormatParameters.getParametersToString(t));
		}
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String name(ListView list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.textView1)).getText().toString();
	}

	/** Waits for n rows, footer included (footers: 1 while pages remain). */
	private static void rows(ListView list, int n, int footers) {
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n
				&& list.getFooterViewsCount() == footers));
	}

	/** In edit mode, taps row i's remove button and confirms the dialog; waits for the toast. */
	private static void remove(ListView list, int i, String notice, String toast) {
		row(list, i).findViewById(R.id.button1).performClick();
		// The dialog's message is checked, so a remove tapped on the wrong tab fails here.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(notice, shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait ends on the result toast, whether the removal succeeded or failed.
		assertTrue(Screens.waitNotified(list, () -> toast.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Taps refresh and waits for the list the server now sends. */
	private static void refresh(Activity a, ListView list) {
		// A different adapter object is how the test tells that the reload finished.
		Object shown = list.getAdapter();
		a.findViewById(R.id.button1).performClick();
		assertTrue(Screens.waitFor(() -> list.getAdapter() != shown));
	}

	@Test
	public void subscribedShopsAndFavouritesArePagedOpenedAndRemoved() throws Exception {
		subscribe("11", "12", "13", "14");
		Screens.favour("431", "432", "433", "111");
		Activity a = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
		ListView favs = a.findViewById(R.id.listView2);
		rows(favs, 4, 1);
		assertEquals("天猫女装满199减20", name(favs, 0));
		// Row 3 is the footer. Fetching the last page replaces it with the fourth favourite.
		row(favs, 3).performClick();
		assertTrue(Screens.waitNotified(favs, () -> favs.getAdapter().getCount() == 4 && favs.getFooterViewsCount() == 0));
		assertEquals("原味鸡立减3元", name(favs, 3));
		assertTrue(Screens.texts(row(favs, 3)).contains("有效期："));

		favs.performItemClick(row(favs, 1), 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(CollectDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("position", -1));
		// The detail screen gets the whole list as a string, with the tapped row's index as
		// position.
		assertTrue(detail.getStringExtra("list").contains("新奥尔良烤翅买一送一"));

		a.findViewById(R.id.toggleButton1).performClick();
		remove(favs, 1, "确定取消收藏该优惠券吗？", "取消收藏成功");
		assertEquals(3, favs.getAdapter().getCount());

		a.findViewById(R.id.button_subcribe).performClick();
		assertEquals(View.GONE, favs.getVisibility());
		ListView shops = a.findViewById(R.id.listView1);
		rows(shops, 4, 1);
		row(shops, 3).performClick();
		assertTrue(Screens.waitNotified(shops, () -> shops.getAdapter().getCount() == 4 && shops.getFooterViewsCount() == 0));
		// Shops appear newest subscription first. Shop 14, subscribed last, is row 0, and row 1
		// links to shop 13.
		assertEquals("凡客诚品\n最高返利：\n15%\n4\n张优惠券\n", Screens.texts(row(shops, 0)));
		shops.performItemClick(row(shops, 0), 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(DiscountListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("14", open.getStringExtra("shopid"));
		assertEquals("true", open.getStringExtra("issubscribe"));
		row(shops, 1).findViewById(R.id.imageView2).performClick();
		Intent site = shadowOf(a).getNextStartedActivity();
		assertEquals(DiscountWebView.class.getName(), site.getComponent().getClassName());
		assertTrue(site.getStringExtra("linkUrl"), site.getStringExtra("linkUrl").startsWith("http://shop.example/go/shop13"));

		a.findViewById(R.id.toggleButton1).performClick();
		remove(shops, 0, "确定取消订阅该商家吗？", "取消订阅成功");
		// Once shop 14 is removed and the list refreshed, 3 shops remain and shop 11 is the last
		// of them.
		refresh(a, shops);
		assertEquals(3, shops.getAdapter().getCount());
		assertEquals("天猫", name(shops, 2));
		a.findViewById(R.id.button_favourite).performClick();
		refresh(a, favs);
		// The favourite that was row 3 before the removal is now row 2.
		assertEquals(3, favs.getAdapter().getCount());
		assertEquals("原味鸡立减3元", name(favs, 2));
	}

	@Test
	public void listsChangedOnOtherScreensAreReloadedAndCanBeEdited() throws Exception {
		ActivityController<SubscribeActivity> c = Robolectric.buildActivity(SubscribeActivity.class).setup();
		Activity a = c.get();
		TextView empty = a.findViewById(R.id.errortext);
		View edit = a.findViewById(R.id.toggleButton1);
		// With no favourites, the empty text shows and edit mode cannot be turned on.
		assertTrue(Screens.waitFor(() -> empty.isShown() && "您还没有收藏".equals(empty.getText().toString())));
		assertFalse(edit.isEnabled());
		Screens.favour("111");
		// The flag stands in for another screen reporting a change. The resume reloads the list
		// and clears the flag.
		GloableData.isRefresh = true;
		c.pause().resume();
		rows(a.findViewById(R.id.listView2), 1, 0);
		assertFalse(GloableData.isRefresh);
		assertFalse(empty.isShown());
		assertTrue(edit.isEnabled());

		a.findViewById(R.id.button_subcribe).performClick();
		assertTrue(Screens.waitFor(() -> empty.isShown() && "暂时没有订阅商铺".equals(empty.getText().toString())));
		subscribe("12");
		GloableData.isSubscribeRefresh = true;
		// Switching away and back makes the shops tab see isSubscribeRefresh and reload its one
		// shop.
		a.findViewById(R.id.button_favourite).performClick();
		a.findViewById(R.id.button_subcribe).performClick();
		rows(a.findViewById(R.id.listView1), 1, 0);
		assertFalse(GloableData.isSubscribeRefresh);
		assertTrue(edit.isEnabled());
	}

	@Test
	public void aFailedLoadOffersARetryAndAFailedRemovalSaysSo() throws Exception {
		Screens.favour("431");
		Screens.serverDown();
		Activity a = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
		// With the server down, the first load ends in the retry dialog, and its yes button
		// reloads once the server is back.
		AlertDialog retry = Screens.retryDialog();
		Screens.server();
		retry.findViewById(R.id.button_yes).performClick();
		ListView favs = a.findViewById(R.id.listView2);
		rows(favs, 1, 0);

		Screens.serverDown();
		a.findViewById(R.id.toggleButton1).performClick();
		remove(favs, 0, "确定取消收藏该优惠券吗？", "网络异常，请检查网络或者重试");
		// A failed removal shows the network-error toast and keeps the favourite in the list.
		assertEquals(1, favs.getAdapter().getCount());
	}
}
