package com.rensatra.eclear.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.Profile.HomeActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Messages tab lists the broker's messages that Home's ping-pong fetched from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RealTabActivityShadow.class, qualifiers = "h2000dp")
public class MessageWindowActivityTest extends StandInTestBase {

	private HomeActivity home;

	/** Home's message timer runs until a logout; end it so it does not outlive the test. */
	@After
	public void closeHome() {
		if (home != null && !home.isFinishing()) {
			home.logout();
		}
	}

	/** Like waitFor, but moves the clock on so Home's timed ping-pong runs. */
	private static void tick(BooleanSupplier condition) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	private static Intent tabIntent(TabHost host, String tag) {
		return shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
	}

	/** The row shows " time - text" (text matching the pattern) in the colours of its type. */
	private static void assertRow(ListView list, int position, String type, String textPattern) {
		TextView cell = (TextView) list.getChildAt(position);
		assertTrue(cell.getText().toString(), cell.getText().toString().matches(" \\d\\d:\\d\\d:\\d\\d - " + textPattern));
		assertEquals(list.getResources().getColor(list.getResources().getIdentifier(type + "_background", "color", "com.rensatra.eclear")),
				((ColorDrawable) cell.getBackground()).getColor());
		assertEquals(list.getResources().getColor(list.getResources().getIdentifier(type + "_foreground", "color", "com.rensatra.eclear")),
				cell.getCurrentTextColor());
	}

	@Test
	public void listsTheUsersMessagesNewestFirstInTheirTypesColours() {
		loginAs("ahmed", "Summer2468");
		server.message("ahmed", "REJ", "Order rejected: Invalid PIN");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		waitFor(() -> MainTabActivity.mTabHost == main.getTabHost() && shadowOf(main.getTabHost()).getSpecByTag("Messages") != null);
		home = Robolectric.buildActivity(HomeActivity.class, tabIntent(main.getTabHost(), "Home")).setup().get();
		// Home's ping-pong brings the login's welcome and the rejection.
		tick(() -> Logs.messageMap.size() == 2);

		MessageWindowActivity messages = Robolectric.buildActivity(MessageWindowActivity.class, tabIntent(main.getTabHost(), "Messages")).setup().get();
		ListView list = messages.findViewById(R.id.listView);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getChildCount());
		assertRow(list, 0, "REJ", Pattern.quote("Order rejected: Invalid PIN"));
		assertRow(list, 1, "WELCOME", "Welcome ahmed, you logged in at .*");

		server.message("ahmed", "BUYQ", "Buy order 100001 100 HBL (REG) @ 110.00 queued");
		tick(() -> Logs.messageMap.size() == 3);
		messages.findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getChildCount());
		assertRow(list, 0, "BUYQ", Pattern.quote("Buy order 100001 100 HBL (REG) @ 110.00 queued"));
	}
}
