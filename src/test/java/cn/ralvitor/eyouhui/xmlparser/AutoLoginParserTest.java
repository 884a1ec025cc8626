/*
 * Sends login queries through AutoLoginParser.getMsgFromNetwork and checks the AutoLoginBean it
 * returns. login builds the query in the order rtp, usr, psw, imei, ending with "&" and with no
 * escaping, so a user name containing angle brackets goes out as typed.
 */
package cn.ralvitor.eyouhui.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.ralvitor.eyouhui.Screens;
import cn.ralvitor.eyouhui.bean.AutoLoginBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginParserTest {

	private AutoLoginBean login(String user, String password) throws Exception {
		return new AutoLoginParser(RuntimeEnvironment.getApplication()).getMsgFromNetwork(null, null,
				"rtp=Login&usr=" + user + "&psw=" + password + "&imei=860000000000009&");
	}

	@Before
	public void setUp() {
		Screens.reset();
		Screens.server();
	}

	@Test
	public void aLoginReplyFillsTheBean() throws Exception {
		AutoLoginBean bean = login("demo", "123456");

		// "1000" is the status that comes with uid 100000 and non-empty authKey and nickName; a
		// wrong password gets "1005" instead.
		assertEquals("1000", bean.resultStatus);
		assertEquals("100000", bean.uid);
		assertFalse(bean.authKey.isEmpty());
		assertFalse(bean.nickName.isEmpty());
	}

	@Test
	public void aNickNameThatTheParserHandsOverInPartsArrivesWhole() throws Exception {
		// The nickname that comes back equals the user name sent, so the angle brackets must
		// survive parsing in one piece.
		assertEquals("Tom<Jerry>", login("Tom<Jerry>", "pw").nickName);
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		assertEquals("1005", login("demo", "wrong").resultStatus);
	}
}
