/*
 * Checks that the messages list shows the test user's messages newest first, each row prefixed by
 * its time and coloured by its type. Messages reach Logs.messageMap only through Home, so the test
 * builds Home inside the main tabs and ticks until the map holds the expected count. Only then is
 * the Messages screen built or refreshed.
 */
package com.rensatra.eclear.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Messages tab lists the broker's messages that Home's ping-pong fetched from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RealTabActivityShadow.class, qualifiers = "h2000dp")
public class MessageWindowActivityTest extends StandInTestBase {

	/** The row shows " time - text" (text matching the pattern) in the colours of its type. */
	private static void assertRow(ListView list, int position, String type, String textPattern) {
		// Rows are read as list children, which exist only for rows that are laid out; the h2000dp
		// qualifier gives the list room for every row.
		TextView cell = (TextView) list.getChildAt(position);
		// The pattern must match the whole text: a leading space, an HH:MM:SS time, " - ", then
		// the message.
		assertTrue(cell.getText().toString(), cell.getText().toString().matches(" \\d\\d:\\d\\d:\\d\\d - " + textPattern));
		// Colours are looked up in the app's resources by name, the type plus _background or
		// _foreground, so a type without such a pair fails the lookup.
		assertEquals(list.getResources().getColor(list.getResources().getIdentifier(type + "_background", "color", "com.rensatra.eclear")),
				((ColorDrawable) cell.getBackground()).getColor());
		assertEquals(list.getResources().getColor(list.getResources().getIdentifier(type + "_foreground", "color", "com.rensatra.eclear")),
				cell.getCurrentTextColor());
	}

	@Test
	public void listsTheUsersMessagesNewestFirstInTheirTypesColours() {
		loginAs("ahmed", "Summer2468");
		server.message("ahmed", "REJ", "Order rejected: Invalid PIN");
		TabHost tabs = openMainTabs();
		buildHome(tabs);
		// Home's ping-pong brings the login's welcome and the rejection.
		tick(() -> Logs.messageMap.size() == 2);

		MessageWindowActivity messages = Robolectric.buildActivity(MessageWindowActivity.class, tabIntent(tabs, "Messages")).setup().get();
		ListView list = messages.findViewById(R.id.listView);
		// Idling the main looper lets the list lay out its rows before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getChildCount());
		assertRow(list, 0, "REJ", Pattern.quote("Order rejected: Invalid PIN"));
		assertRow(list, 1, "WELCOME", "Welcome ahmed, you logged in at .*");

		server.message("ahmed", "BUYQ", "Buy order 100001 100 HBL (REG) @ 110.00 queued");
		tick(() -> Logs.messageMap.size() == 3);
		// The refresh click reloads the list, and the new BUYQ message must then be row 0.
		messages.findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getChildCount());
		assertRow(list, 0, "BUYQ", Pattern.quote("Buy order 100001 100 HBL (REG) @ 110.00 queued"));
	}
}
