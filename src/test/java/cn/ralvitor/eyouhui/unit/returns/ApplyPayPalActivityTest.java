/*
 * Tests the payout request screen, both alone and opened from the rebate tab ReturnActivity. apply
 * taps the tab's button1, takes the intent the tab started for a result and builds
 * ApplyPayPalActivity from it, so the amount the tab passes shows in textView3. submit taps
 * button2, waits for the screen to finish and hands the result back through receiveResult, after
 * which the tab reloads. fill writes values into FIELDS by position, and ReturnActivityTest.loaded
 * and row are reused to read the tab.
 */
package cn.ralvitor.eyouhui.unit.returns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplyPayPalActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
	}

	private static EditText field(Activity a, int id) {
		return a.findViewById(id);
	}

	/** The fields: name, amount, email, email again. */
	private static final int[] FIELDS = { R.id.editText4, R.id.editText1, R.id.editText2, R.id.editText3 };

	/** Types into the fields in that order (null leaves a field as it is). */
	private static void fill(Activity a, String... v) {
		// Fewer values than fields leave the remaining fields untouched.
		for (int i = 0; i < v.length; i++)
			if (v[i] != null)
				field(a, FIELDS[i]).setText(v[i]);
	}

	/** Taps 申请提现 on the rebate tab and opens the payout screen it asks for. */
	private static Activity apply(Activity tab) {
		tab.findViewById(R.id.button1).performClick();
		Intent ask = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(ApplyPayPalActivity.class.getName(), ask.getComponent().getClassName());
		return Robolectric.buildActivity(ApplyPayPalActivity.class, ask).setup().get();
	}

	/** Submits, waits for the screen to close, and hands its result back to the rebate tab. */
	private static void submit(Activity tab, Activity apply) {
		apply.findViewById(R.id.button2).performClick();
		// The screen finishes only after the request completes, so this waits for it rather than
		// checking at once.
		assertTrue(Screens.waitFor(apply::isFinishing));
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
		// The payout screen's own intent stands as the request intent for the result.
		shadowOf(tab).receiveResult(apply.getIntent(), Activity.RESULT_OK, shadowOf(apply).getResultIntent());
	}

	@Test
	public void aPayoutLowersTheBalanceIsListedAndItsAccountIsOfferedAgain() {
		Activity tab = Robolectric.buildActivity(ReturnActivity.class).setup().get();
		ReturnActivityTest.loaded(tab, "￥36.3", 2);

		Activity apply = apply(tab);
		assertEquals("￥36.3", ((TextView) apply.findViewById(R.id.textView3)).getText().toString());
		assertEquals(View.GONE, apply.findViewById(R.id.layout_address).getVisibility());
		// Taking 10 out of 36.3 should leave ￥26.3 on the tab once the result is returned.
		fill(apply, "张三", "10", "zs@mail.example", "zs@mail.example");
		submit(tab, apply);
		ReturnActivityTest.loaded(tab, "￥26.3", 2);
		assertTrue(tab.findViewById(R.id.listView2).isShown());
		assertTrue(ReturnActivityTest.row(tab, R.id.listView2, 0).startsWith("提现金额：\n￥10.00\n处理中\n账户：\nzs@mail.example\n"));

		apply = apply(tab);
		// button3 opens a dialog listing accounts used before; after one payout it holds exactly
		// that account.
		apply.findViewById(R.id.button3).performClick();
		AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
		ListView accounts = history.getListView();
		assertEquals(1, accounts.getAdapter().getCount());
		assertEquals("张三\nzs@mail.example\n", Screens.texts(accounts.getAdapter().getView(0, null, accounts)));
		shadowOf(history).clickOnItem(0);
		assertEquals("张三", field(apply, R.id.editText4).getText().toString());
		assertEquals("zs@mail.example", field(apply, R.id.editText3).getText().toString());
		// null keeps the name filled in from history, and 26.3 withdraws the whole remaining
		// balance, leaving ￥0.0.
		fill(apply, null, "26.3");
		submit(tab, apply);
		ReturnActivityTest.loaded(tab, "￥0.0", 2);
		// Two payouts give two rows.
		assertEquals(2, ((ListView) tab.findViewById(R.id.listView2)).getAdapter().getCount());

		tab.findViewById(R.id.button1).performClick();
		assertEquals("余额不足，暂不能提现", ShadowToast.getTextOfLatestToast());
		// With a zero balance the tap shows only a toast and starts no activity.
		assertNull(shadowOf(tab).getNextStartedActivityForResult());
	}

	@Test
	public void aPayoutTheServerRefusesEndsItsDialogWithAFailureToast() throws Exception {
		// The amount extra is given directly, the way the tab would pass it.
		Activity a = Robolectric.buildActivity(ApplyPayPalActivity.class,
				new Intent().putExtra("amount", 36.3)).setup().get();
		fill(a, "张三", "10", "zs@mail.example", "zs@mail.example");
		Screens.serverFailing();
		a.findViewById(R.id.button2).performClick();
		Screens.waitForToast("提交失败，请重试");
		// The loading dialog must be dismissed after the failure, while the screen stays open for
		// another try.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void eachFieldIsCheckedAndNothingIsSentUntilAllPass() {
		Activity a = Robolectric.buildActivity(ApplyPayPalActivity.class,
				new Intent().putExtra("amount", 36.3)).setup().get();
		// Each step adds to what is already typed, so checks run in order: once the name is set,
		// the amount is checked; with the amount 36.31 the empty email is reported; matching
		// emails then expose 36.31 as above 36.3; finally 36.3 passes and an address without a dot
		// after the @ is refused.
		String[][] steps = { // the field (FIELDS index) that refuses, why, then what is typed before the tap
				{ "0", "姓名不能为空" },
				{ "1", "提现金额不能为空", "张三" },
				{ "2", "邮箱不能为空", null, "36.31" },
				{ "3", "邮箱不能为空", null, null, "zs@mail.example" },
				{ "3", "两次输入的邮箱不一致", null, null, null, "zs@mail.exampel" },
				{ "1", "提现金额超出可提现范围", null, null, null, "zs@mail.example" },
				{ "2", "邮箱格式不正确", null, "36.3", "zs@mail", "zs@mail" } };
		for (String[] s : steps) {
			fill(a, Arrays.copyOfRange(s, 2, s.length));
			a.findViewById(R.id.button2).performClick();
			// String.valueOf turns a missing error into the text "null", so the assertion reports
			// a mismatch instead of a NullPointerException.
			assertEquals(s[1], String.valueOf(field(a, FIELDS[Integer.parseInt(s[0])]).getError()));
		}
		// No AlertDialog was ever created, so no submit went out.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(a.isFinishing());
	}
}
