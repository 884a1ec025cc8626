/*
 * Tests the rebate tab: the balance in textView2, orders in listView1 and payouts in listView2,
 * switched by two toggle buttons, with refresh on button2, a notice dialog that shows only once, a
 * cached balance and retries after failures. loaded and row are package-visible so
 * ApplyPayPalActivityTest can reuse them. payoutElsewhere sends a payout straight through
 * GetPaypalParser, which changes the server's balance without the screen knowing, so refresh and
 * caching can be checked.
 */
package cn.ralvitor.eyouhui.unit.returns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.common.FormatParameters;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.xmlparser.GetPaypalParser;

import it.sauronsoftware.base64.Base64;

import java.time.LocalDate;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReturnActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
	}

	/** Waits until the rebate tab shows the balance and n orders. */
	static void loaded(Activity a, String balance, int n) {
		ListView orders = a.findViewById(R.id.listView1);
		// Both the balance text and the order count must match at the same poll.
		assertTrue(Screens.waitFor(() -> balance.equals(((TextView) a.findViewById(R.id.textView2)).getText().toString())
				&& orders.getAdapter() != null && orders.getAdapter().getCount() == n));
	}

	static String row(Activity a, int list, int i) {
		ListView l = a.findViewById(list);
		return Screens.texts(l.getAdapter().getView(i, null, l));
	}

	private static long notices() {
		String notice = RuntimeEnvironment.getApplication().getString(R.string.return_notice);
		// Every shown AlertDialog whose message equals the return_notice string is counted, across
		// all screens built in the test.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& notice.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	/** A payout made away from this screen, sent as ApplyPayPalActivity sends it. */
	private static void payoutElsewhere(String money) throws Exception {
		Hashtable<String, String> t = new Hashtable<String, String>();
		t.put("type", "tixian");
		// The fields are joined with "#" and Base64-encoded, then the result is placed between
		// "12" and "34" and encoded again.
		t.put("value", Base64.encode("12" + Base64.encode(GloableData.imei + "#" + GloableData.uid
				+ "#张三#zs@mail.example#" + money + "#1234", "utf-8") + "34", "utf-8"));
		new GetPaypalParser(RuntimeEnvironment.getApplication()).getMsgFromNetwork(null, "",
				FormatParameters.getParametersToString(t));
	}

	@Test
	public void balanceOrdersAndPayoutsAreShownSwitchedAndRefreshedAndTheNoticeComesOnce() throws Exception {
		Activity a = Robolectric.buildActivity(ReturnActivity.class).setup().get();
		loaded(a, "￥36.3", 2);
		assertEquals(1, notices());
		// A regex is used because the order number's middle digits vary; the date is five days
		// before today.
		assertTrue(row(a, R.id.listView1, 0).matches("《活着》余华\n订单号：\nJD\\d+02\n" + LocalDate.now().minusDays(5)
				+ "\n京东商城\n金额：\n￥128.00\n返利：\n￥6.40\n已返利\n"));

		TextView empty = a.findViewById(R.id.errortext);
		// Switching to payouts hides the order list, and the empty payout list brings up errortext
		// with its no-records message.
		a.findViewById(R.id.toggleButton2).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.listView1).getVisibility());
		assertTrue(a.findViewById(R.id.listView2).isShown());
		assertTrue(empty.isShown());
		assertEquals("暂无提现记录", empty.getText().toString());
		a.findViewById(R.id.toggleButton1).performClick();
		assertTrue(a.findViewById(R.id.listView1).isShown());
		assertFalse(empty.isShown());

		payoutElsewhere("10");
		// The refresh picks up the payout made elsewhere: 36.3 - 10 = 26.3.
		a.findViewById(R.id.button2).performClick();
		loaded(a, "￥26.3", 2);
		assertTrue(row(a, R.id.listView2, 0).startsWith("提现金额：\n￥10.00\n处理中\n账户：\nzs@mail.example\n"));

		loaded(Robolectric.buildActivity(ReturnActivity.class).setup().get(), "￥26.3", 2);
		// A second screen loads the new balance, but the notice count stays at 1.
		assertEquals(1, notices());
	}

	@Test
	public void aRefreshTheServerRefusesKeepsTheRowsAndOffersARetry() throws Exception {
		Activity a = Robolectric.buildActivity(ReturnActivity.class).setup().get();
		loaded(a, "￥36.3", 2);
		Screens.serverFailing();
		a.findViewById(R.id.button2).performClick();
		// Once button1 is enabled again after the failed refresh, the retry dialog is handled and
		// the same balance and rows are still shown.
		assertTrue(Screens.waitNotified(a.findViewById(R.id.listView1), () -> a.findViewById(R.id.button1).isEnabled()));
		Screens.retryDialog();
		loaded(a, "￥36.3", 2);
	}

	@Test
	public void newerDataUpdatesTheCachedBalanceAndABusyServerLeavesTheCacheShown() throws Exception {
		loaded(Robolectric.buildActivity(ReturnActivity.class).setup().get(), "￥36.3", 2);
		// 36.3 - 6.3 = 30.0, which a newly built screen must show.
		payoutElsewhere("6.3");
		loaded(Robolectric.buildActivity(ReturnActivity.class).setup().get(), "￥30.0", 2);

		Screens.serverFailing();
		Activity a = Robolectric.buildActivity(ReturnActivity.class).setup().get();
		// With the server failing, a new screen still shows ￥30.0 after 2000 ms, which can only
		// come from the cache.
		Screens.idleFor(2000);
		loaded(a, "￥30.0", 2);
	}

	@Test
	public void withTheServerDownAnErrorDialogOffersARetry() throws Exception {
		Screens.serverDown();
		Activity a = Robolectric.buildActivity(ReturnActivity.class).setup().get();
		AlertDialog retry = Screens.retryDialog();

		Screens.server();
		retry.findViewById(R.id.button_yes).performClick();

		// Tapping yes closes the dialog, and the retried load then fills the tab and enables
		// button1.
		assertFalse(retry.isShowing());
		loaded(a, "￥36.3", 2);
		assertTrue(a.findViewById(R.id.button1).isEnabled());
	}
}
