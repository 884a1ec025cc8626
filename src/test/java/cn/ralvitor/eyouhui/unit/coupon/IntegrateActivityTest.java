/*
 * Drives the points-gift flow under Robolectric, against the server that Screens controls. The
 * home screen's points category opens IntegrateActivity, a gift row opens the exchange form, and
 * the rule button opens the exchange history. setUp gives every test the same start of 500 points.
 * Each test switches the server between up, down and failing partway through. It then checks both
 * the screens' text and GloableData.jifen, to show whether points were spent.
 */
package cn.ralvitor.eyouhui.unit.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.common.GloableData;
import cn.ralvitor.eyouhui.config.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntegrateActivityTest {

	@Before
	public void setUp() {
		// Screens is reset before the server is started again, so nothing a previous test left
		// behind leaks into this one.
		Screens.reset();
		Screens.server();
		// External storage is reported as mounted, so any code that checks for it takes the
		// storage-available path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The city goes into both the stored preferences and GloableData.cityid, so a screen gets
		// the same city whichever of the two it reads.
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setCityName("南京");
		GloableData.cityid = "南京";
	}

	/** The home tab loads the user's points, and its points category opens the gifts. */
	private static ActivityController<IntegrateActivity> gifts() {
		// Row 3 of the home list is the points category. Robolectric only records the activity a
		// tap starts, so the recorded intent is used to build IntegrateActivity by hand.
		Activity home = Robolectric.buildActivity(CouponActivity.class).setup().get();
		tap(loaded(home, R.id.listView_index_item), 3);
		return Robolectric.buildActivity(IntegrateActivity.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	private static ListView loaded(Activity a, int id) {
		ListView list = a.findViewById(id);
		// The result of waitFor is asserted, so a load that never produces rows fails here instead
		// of giving an empty list to the caller.
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		return list;
	}

	private static View tap(ListView list, int i) {
		// Passing null as the convert view builds a fresh row, whose text can then be read.
		View row = list.getAdapter().getView(i, null, list);
		// Position and id are both i, so a listener reading either one sees the same index.
		list.performItemClick(row, i, i);
		return row;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fill(Activity form, String name, String phone, String address, String email) {
		((EditText) form.findViewById(R.id.EditText_name)).setText(name);
		((EditText) form.findViewById(R.id.EditText_phone)).setText(phone);
		((EditText) form.findViewById(R.id.EditText_address)).setText(address);
		((EditText) form.findViewById(R.id.EditText_email)).setText(email);
	}

	@Test
	public void exchangingAGiftLowersThePointsAndShowsInMyExchanges() {
		// The controller is kept so the test can cycle the screen's lifecycle after the exchange.
		ActivityController<IntegrateActivity> screen = gifts();
		IntegrateActivity gifts = screen.get();
		assertEquals("500", text(gifts, R.id.textView_integrate_num));
		gifts.findViewById(R.id.button_rule).performClick();
		// Before any exchange, the history page shows its empty text instead of a list.
		Activity none = Screens.follow(gifts);
		View empty = none.findViewById(R.id.textView_empty);
		assertTrue(Screens.waitFor(() -> empty.getVisibility() == View.VISIBLE));
		assertEquals("暂无记录", ((TextView) empty).getText().toString());

		// Row 1 costs 450 points, which the user's 500 can cover.
		View row = tap(loaded(gifts, R.id.listView_gift), 1);
		assertTrue(Screens.texts(row).startsWith("不锈钢保温杯\n所需积分：\n450\n数量：\n"));
		Activity form = Screens.follow(gifts);
		assertEquals("不锈钢保温杯", text(form, R.id.textView_gift_title));
		fill(form, "张三", "13812345678", "南京市中山路1号", "zs@example.com");
		form.findViewById(R.id.button_exchange).performClick();
		// The form closes itself only after the server accepts the exchange, so waiting for
		// isFinishing waits for that reply.
		assertTrue(Screens.waitFor(form::isFinishing));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("兑换成功"));

		// Restarting and resuming the screen makes it show the new balance: 500 − 450 = 50.
		screen.pause().stop().restart().start().resume();
		assertEquals("50", text(gifts, R.id.textView_integrate_num));
		gifts.findViewById(R.id.button_rule).performClick();
		// The history now holds the new order, with the gift, its cost, a pending-shipment status
		// and the contact typed in.
		ListView orders = loaded(Screens.follow(gifts), R.id.listView_exchange_list);
		String order = Screens.texts(orders.getAdapter().getView(0, null, orders));
		assertTrue(order, order.contains("不锈钢保温杯\n消耗积分：\n450\n状态：\n待发货\n收货人：\n张三\n"));
	}

	@Test
	public void aGiftBeyondThePointsOffersThePointRules() {
		IntegrateActivity gifts = gifts().get();
		// Row 2 costs more than 500 points, so tapping it opens the insufficient-points dialog
		// instead of the form.
		tap(loaded(gifts, R.id.listView_gift), 2);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的积分不足，暂不能兑换该礼品", ((TextView) notice.findViewById(R.id.text)).getText().toString());
		// The dialog's no button is what leads to the point-rules screen.
		notice.findViewById(R.id.button_no).performClick();

		Activity rules = Screens.follow(gifts);
		assertFalse(notice.isShowing());
		assertEquals("500", text(rules, R.id.textView_integrate_num));
		ListView list = loaded(rules, R.id.listView_rule);
		// The first rule row lists the daily login rule, with its points and how often it applies.
		assertEquals("每日登录客户端\n5\n每天1次\n", Screens.texts(list.getAdapter().getView(0, null, list)));
	}

	@Test
	public void theFormRefusesEachMissingOrMalformedFieldInTurn() {
		IntegrateActivity gifts = gifts().get();
		tap(loaded(gifts, R.id.listView_gift), 1);
		Activity form = Screens.follow(gifts);
		EditText name = form.findViewById(R.id.EditText_name), phone = form.findViewById(R.id.EditText_phone),
				address = form.findViewById(R.id.EditText_address), email = form.findViewById(R.id.EditText_email);
		View go = form.findViewById(R.id.button_exchange);

		// Each tap stops at the first bad field. The checks run in order: name, phone empty, phone
		// format, email empty, email format, and finally address.
		go.performClick();
		assertEquals("姓名不能为空", String.valueOf(name.getError()));
		name.setText("王五");
		go.performClick();
		assertEquals("电话不能为空", String.valueOf(phone.getError()));
		// A number starting 128 fails the format check, while the 138 number below passes.
		phone.setText("12812345678");
		go.performClick();
		assertEquals("电话号码格式不正确", String.valueOf(phone.getError()));
		phone.setText("13812345678");
		go.performClick();
		assertEquals("邮箱不能为空", String.valueOf(email.getError()));
		email.setText("ww@example");
		go.performClick();
		assertEquals("邮箱格式不正确", String.valueOf(email.getError()));
		email.setText("ww@example.com");
		go.performClick();
		assertEquals("地址不能为空", String.valueOf(address.getError()));

		// Idling for 300 ms gives any stray submission time to finish. With no toast, an open form
		// and 500 points still held, nothing was sent.
		Screens.idleFor(300);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(500, GloableData.jifen);
	}

	@Test
	public void aFailedExchangeCostsNothingAndALaterOneOffersTheContactAgain() throws Exception {
		IntegrateActivity gifts = gifts().get();
		tap(loaded(gifts, R.id.listView_gift), 0);
		Activity form = Screens.follow(gifts);
		// On a first exchange there is no saved contact yet, so the history button is hidden. This
		// gift also hides the address section, which is why an empty address passes below.
		assertEquals(View.GONE, form.findViewById(R.id.button_history).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.layout_user_addr).getVisibility());
		// A phone with a +86 prefix is accepted by the format check.
		fill(form, "李四", "+8615912345678", "", "ls@example.com");
		Screens.serverDown();
		form.findViewById(R.id.button_exchange).performClick();
		assertFalse("a second tap would submit again", form.findViewById(R.id.button_exchange).isEnabled());
		Screens.waitForToast("提交失败，请重试");
		assertTrue(form.findViewById(R.id.button_exchange).isEnabled());
		assertFalse(form.isFinishing());
		// The failed submission left the balance at 500.
		assertEquals(500, GloableData.jifen);

		Screens.server();
		form.findViewById(R.id.button_exchange).performClick();
		assertTrue(Screens.waitFor(form::isFinishing));
		// Once the server is back, the same form succeeds: 500 − 300 = 200 points are left, so
		// gift row 0 costs 300.
		assertEquals(300, GloableData.jifen);

		tap(loaded(gifts, R.id.listView_gift), 0);
		Activity again = Screens.follow(gifts);
		// The successful exchange saved its contact, so the form now shows the history button.
		again.findViewById(R.id.button_history).performClick();
		AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
		ListView contacts = history.getListView();
		assertEquals(1, contacts.getAdapter().getCount());
		assertEquals("李四\n+8615912345678\nls@example.com\n", Screens.texts(contacts.getAdapter().getView(0, null, contacts)));
		// Picking the saved contact fills name, phone and email back into the form.
		shadowOf(history).clickOnItem(0);
		assertEquals("李四", text(again, R.id.EditText_name));
		assertEquals("+8615912345678", text(again, R.id.EditText_phone));
		assertEquals("ls@example.com", text(again, R.id.EditText_email));
	}

	@Test
	public void withTheServerDownTheGiftsShowAnErrorAndRetryLoadsThem() throws Exception {
		Screens.serverDown();
		// The activity is built without an intent, because only its own gift load is under test.
		IntegrateActivity gifts = Robolectric.buildActivity(IntegrateActivity.class).setup().get();
		View error = gifts.findViewById(R.id.linear_error);
		assertTrue(Screens.waitFor(() -> error.getVisibility() == View.VISIBLE));

		Screens.server();
		gifts.findViewById(R.id.button_retry).performClick();
		loaded(gifts, R.id.listView_gift);
		// The list has rows and the message overlay is gone, so the retry replaced the error view
		// with the gifts.
		assertEquals(View.GONE, gifts.findViewById(R.id.frameLayout_msg).getVisibility());
	}

	@Test
	public void aRetryThatFailsAfterOneThatLoadedKeepsTheExchangesShown() throws Exception {
		// One successful exchange gives the history page a single order to show.
		IntegrateActivity gifts = gifts().get();
		tap(loaded(gifts, R.id.listView_gift), 0);
		Activity form = Screens.follow(gifts);
		fill(form, "李四", "13812345678", "", "ls@example.com");
		form.findViewById(R.id.button_exchange).performClick();
		assertTrue(Screens.waitFor(form::isFinishing));
		Screens.serverDown();
		gifts.findViewById(R.id.button_rule).performClick();
		Activity orders = Screens.follow(gifts);
		View error = orders.findViewById(R.id.linear_error), retry = orders.findViewById(R.id.button_retry);
		assertTrue(Screens.waitFor(() -> error.getVisibility() == View.VISIBLE));

		// Two retry taps: the first one's reply is in but not yet shown when the second, failing, one goes.
		Screens.server();
		// This is the queue size before the first retry. The loop then waits up to 1500 × 10 ms =
		// 15 s for two more messages to be posted. They stay unrun because only the test thread
		// runs the main looper.
		int queued = queued();
		retry.performClick();
		for (int i = 0; i < 1500 && queued() < queued + 2; i++)
			Thread.sleep(10);
		Screens.serverFailing();
		retry.performClick();
		ListView list = orders.findViewById(R.id.listView_exchange_list);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null));
		// The adapter must be notified and the error must show. Yet the count stays 1, so the
		// failing second retry did not wipe the order the first one loaded.
		assertTrue(Screens.waitNotified(list, () -> error.getVisibility() == View.VISIBLE));
		assertEquals(1, list.getAdapter().getCount());
	}

	/** The number of messages waiting on the main looper, which the test thread runs only when it asks. */
	private static int queued() {
		// The cast works because Robolectric runs the main looper in paused mode. internalGetSize
		// counts the messages posted but not yet run.
		return ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
	}
}
