/*
 * Tests the email settings screen, which shows the stored address and saves a new one only if it
 * passes validation. save builds a fresh screen, types into editText1 and taps button1, then
 * returns the screen so callers can check the toast, whether it is finishing and its result. setUp
 * keeps the Preferences instance, so tests seed and read the stored email directly.
 */
package cn.ralvitor.eyouhui.unit.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralvitor.eyouhui.R;
import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.config.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsMailActivityTest {

	private Preferences pre;

	@Before
	public void setUp() {
		Screens.reset();
		pre = Preferences.getInstance(RuntimeEnvironment.getApplication());
	}

	private static Activity save(String email) {
		Activity mail = Robolectric.buildActivity(SettingsMailActivity.class).setup().get();
		((EditText) mail.findViewById(R.id.editText1)).setText(email);
		mail.findViewById(R.id.button1).performClick();
		return mail;
	}

	@Test
	public void theSavedEmailIsShownAndANewOneSaved() {
		pre.setEmail("old@example.com");

		// The surrounding spaces are trimmed before the address is stored.
		Activity mail = save(" new.me@mail.example.cn ");

		// The label was filled when the screen was built, before saving, so it still shows the old
		// address; a newly built screen shows the new one.
		assertEquals("old@example.com", ((TextView) mail.findViewById(R.id.textView_email)).getText().toString());
		assertEquals("new.me@mail.example.cn", pre.getEmail());
		assertTrue(mail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mail).getResultCode());
		assertEquals("new.me@mail.example.cn",
				((TextView) Robolectric.buildActivity(SettingsMailActivity.class).setup().get()
						.findViewById(R.id.textView_email)).getText().toString());
	}

	@Test
	public void anEmptyOrMalformedAddressIsRefused() {
		pre.setEmail("old@example.com");
		// A blank entry gives the empty message; an address with no dot after the @, or with no @,
		// gives the format message.
		String[][] cases = { { "  ", "邮箱不能为空" }, { "me@example", "邮箱格式不正确" }, { "me.example.com", "邮箱格式不正确" } };
		for (String[] c : cases) {
			Activity mail = save(c[0]);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertFalse(mail.isFinishing());
		}
		// No refused save changed the stored address.
		assertEquals("old@example.com", pre.getEmail());
	}
}
