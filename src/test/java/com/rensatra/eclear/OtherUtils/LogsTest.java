/*
 * Checks two static lists in Logs. The subscription list's text joins each key with a trailing
 * semicolon, and reads "ABC:REG" while the list is empty. The queued list matches a ScripBean by
 * scrip and market in any case. tearDown empties both lists so the next test starts from empty
 * lists.
 */
package com.rensatra.eclear.OtherUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rensatra.eclear.Beans.ScripBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

	@After
	public void tearDown() {
		Logs.userSubscribeList.clear();
		Logs.tempUserList.clear();
	}

	@Test
	public void subscriptionTextListsEachScripOrFallsBackWhenEmpty() {
		// The list is empty here, so its text is the "ABC:REG" fallback rather than "".
		assertEquals("ABC:REG", Logs.userSubscribeList.toString());
		Logs.userSubscribeList.add(new ScripBean("A", "REG").getKey());
		Logs.userSubscribeList.add(new ScripBean("B", "REG").getKey());
		assertEquals("A:REG;B:REG;", Logs.userSubscribeList.toString());
	}

	@Test
	public void queuedScripIsFoundWhateverTheCase() {
		Logs.tempUserList.add(new ScripBean("OGDC", "REG"));
		assertTrue(Logs.tempUserList.contains(new ScripBean("ogdc", "reg")));
		assertFalse(Logs.tempUserList.contains(new ScripBean("OGDC", "FUT")));
	}
}
