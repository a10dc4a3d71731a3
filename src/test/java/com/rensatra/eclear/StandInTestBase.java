package com.rensatra.eclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.Order.OrderActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.Profile.HomeActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import broker.Handshake;
import broker.Server;

/**
 * Starts the stand-in server on a loopback port for each test and points the app at it; helpers
 * drive the app's own screens against it.
 */
public abstract class StandInTestBase {

	/** Lets the real TabActivity.getTabHost() run, so MainTabActivity builds its own tabs. */
	@Implements(TabActivity.class)
	public static class RealTabActivityShadow extends ShadowActivity {
	}

	protected Server server;
	/** This test's background thread: the app's AsyncTasks run on it one at a time. */
	private ExecutorService background;
	/** Home as openHome or buildHome opened it; logged out after the test. */
	protected HomeActivity home;

	// ---- Each test: the stand-in, a fresh process for Home ----

	@Before
	public void setUp() throws Exception {
		server = Server.start(0, Paths.get("stubs/data"));
		System.setProperty("eclear.baseURL", server.url());
		// The app's calls reach the stand-in in the order the app makes them (Home sends its
		// subscriptions side by side, and the last to arrive wins), and a call left over from an
		// earlier test cannot hold this one's up.
		background = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "AsyncTask");
			t.setDaemon(true);
			return t;
		});
		ShadowPausedAsyncTask.overrideExecutor(background);
		// A new process: Home has not loaded a list yet, and no scrip is listed or queued.
		ReflectionHelpers.setStaticField(HomeActivity.class, "isLoadFormDB", false);
		Logs.userSubscribeList.clear();
		Logs.tempUserList.clear();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Home's message timer runs until a logout; end it so it does not outlive the test.
		if (home != null && !home.isFinishing()) {
			home.logout();
		}
		server.stop();
		// A call still on its way fails at once with the stand-in stopped; its result is posted
		// to this test's main looper, not to the next test's.
		background.shutdownNow();
		background.awaitTermination(20, TimeUnit.SECONDS);
		System.clearProperty("eclear.baseURL");
	}

	// ---- Waiting ----

	/** Runs the main looper while background calls answer, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Like waitFor, but moves the clock on 100 ms a round so timed polls (feed, indices, ping) run. */
	protected static void tick(BooleanSupplier condition) {
		waitFor(() -> {
			idleFor(100);
			return condition.getAsBoolean();
		});
	}

	/** Moves the main looper's clock on, running what falls due. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// ---- What the screens show ----

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of the view with that id name, e.g. text(mbo, "txtBP0"). */
	protected static String text(Activity a, String idName) {
		return text(a, a.getResources().getIdentifier(idName, "id", a.getPackageName()));
	}

	protected static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** Selects the spinner's item with that label. */
	protected static void select(Spinner s, String label) {
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).equals(label)) {
				s.setSelection(i);
			}
		}
	}

	/** The text of the app's own toast view (R.id.toastText) shown last, "" if none. */
	protected static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? "" : text(toast.getView(), R.id.toastText);
	}

	/** The message of the alert showing last, "" while none or a progress dialog shows. */
	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
				? String.valueOf(shadowOf(dialog).getMessage()) : "";
	}

	/** Whether a progress spinner still shows. */
	protected static boolean spinning() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Runs the held background calls, all answered together, then those they start. */
	protected static void runHeld(List<Runnable> held) {
		while (!held.isEmpty()) {
			List<Runnable> now = new ArrayList<Runnable>(held);
			held.clear();
			for (Runnable r : now) {
				r.run();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What each shown row of the list says in the view with that id. */
	protected static List<String> column(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), id));
		}
		return texts;
	}

	/**
	 * Taps the first shown row whose view with that id says the text. Returns the text of the toast
	 * the tap itself showed ("" if none), read before the looper runs, so a broker message that Home's
	 * timer posts meanwhile does not stand in its place.
	 */
	protected static String tap(ListView list, int id, String value) {
		int i = column(list, id).indexOf(value);
		assertTrue(value + " not listed", i >= 0);
		int toasts = ShadowToast.shownToastCount();
		list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
		String shown = ShadowToast.shownToastCount() > toasts ? toastText() : "";
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/** The items of the screen's R.id.listView, behind its header and footer. */
	protected static <T> List<T> listRows(Activity a, Class<T> type) {
		ListAdapter adapter = ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
		List<T> rows = new ArrayList<T>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(type.cast(adapter.getItem(i)));
		}
		return rows;
	}

	// ---- Login and moving between screens ----

	/** Opens the login screen and waits until it has asked for four password characters. */
	protected LoginActivity openLogin() {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
		return login;
	}

	/** Types the user name and the asked characters of the password, then logs in. */
	protected void enterLogin(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		for (String position : Logs.PasswordPositionArray) {
			int index = Integer.parseInt(position);
			EditText box = (EditText) login.findViewById(login.getResources().getIdentifier("txtPassword" + index, "id", login.getPackageName()));
			box.setText(String.valueOf(password.charAt(index - 1)));
		}
		login.findViewById(R.id.btnLogin).performClick();
	}

	/**
	 * Logs in through the login screen and waits until it opens the main tabs, so Logs holds the
	 * session, accounts and scrips as the app leaves them.
	 */
	protected void loginAs(String user, String password) {
		LoginActivity login = openLogin();
		enterLogin(login, user, password);
		assertTrue(nextStarted(login).getComponent().getClassName().endsWith("MainTabActivity"));
	}

	/** Waits for the activity to start another one and returns its intent. */
	protected static Intent nextStarted(Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the activity to start the screen, checks it is that one and opens it. */
	protected static <T extends Activity> T openStarted(Activity from, Class<T> screen) {
		Intent next = nextStarted(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	// ---- Main tabs and Home (tests with RealTabActivityShadow) ----

	/** Builds MainTabActivity, waits until it has added all its tab specs and returns its TabHost. */
	protected static TabHost openMainTabs() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		waitFor(() -> MainTabActivity.mTabHost == main.getTabHost() && shadowOf(main.getTabHost()).getSpecByTag("Logout") != null);
		return main.getTabHost();
	}

	/** The intent of the tab with that tag. */
	protected static Intent tabIntent(TabHost tabs, String tag) {
		return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
	}

	/** Opens Home from its tab's intent, keeps it in home and returns its controller. */
	protected ActivityController<HomeActivity> buildHome(TabHost tabs) {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, tabIntent(tabs, "Home")).setup();
		home = controller.get();
		return controller;
	}

	/** Builds the main tabs and opens Home from its tab (the user is logged in). */
	protected HomeActivity openHome() {
		return buildHome(openMainTabs()).get();
	}

	// ---- MBO and MBP ----

	private static boolean filtered(AutoCompleteTextView box, String prefix) {
		ListAdapter a = box.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (!a.getItem(i).toString().startsWith(prefix))
				return false;
		return a.getCount() > 0;
	}

	/** Types the scrip into the search box and picks "SCRIP:MARKET" from the suggestions it drops down. */
	protected static void pick(Activity screen, String scripAndMarket) {
		final AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.autoCompleteScrip);
		final String scrip = scripAndMarket.substring(0, scripAndMarket.indexOf(':'));
		box.requestFocus();
		box.setText(scrip);
		waitFor(() -> filtered(box, scrip));
		box.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < box.getAdapter().getCount(); i++)
			if (box.getAdapter().getItem(i).equals(scripAndMarket))
				box.setListSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		box.performCompletion();
	}

	/** One column of the grid, rows 0 to 9, e.g. column(mbo, "txtBP"): txtBF/SF flag or count, txtBV/SV volume, txtBP/SP price. */
	protected static List<String> column(Activity screen, String prefix) {
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < 10; i++)
			cells.add(text(screen, prefix + i));
		return cells;
	}

	/** Logs in as ahmed, opens the MBO or MBP screen and picks the scrip, waiting for its book and caps. */
	protected <T extends Activity> T openAndPick(Class<T> screen, String scripAndMarket) {
		loginAs("ahmed", "Summer2468");
		final T book = Robolectric.buildActivity(screen).setup().get();
		pick(book, scripAndMarket);
		waitFor(() -> text(book, "txtBP0").length() > 0 && text(book, "txtUpperCap").length() > 0);
		return book;
	}

	// ---- Orders ----

	/** The order screen for the scrip in REG, as a watch row opens it. */
	protected static OrderActivity openOrder(String scrip) {
		return Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("Scrip", scrip).putExtra("Market", "REG")).setup().get();
	}

	/** The order screen for the scrip in REG, with its quote and caps loaded. */
	protected static OrderActivity orderScreen(String scrip) {
		OrderActivity order = openOrder(scrip);
		idleFor(AppConfig.marketFeedMinimumTimer);
		waitFor(() -> !text(order, R.id.txtUpperLock).equals("0"));
		return order;
	}

	/** Presses the trade button with the PIN and confirms, then waits for the answer's toast and returns it. */
	protected static String submit(OrderActivity order, String pin) {
		type(order, R.id.txtPIN, pin);
		int toasts = ShadowToast.shownToastCount();
		order.findViewById(R.id.btnTrade).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts && order.findViewById(R.id.btnTrade).isEnabled());
		return toastText();
	}

	/** Places one order of 100 through the screen ("" price keeps the screen's) and returns its number in the book. */
	protected String place(OrderActivity order, String side, String type, String price) {
		select(order.findViewById(R.id.spinnerTrade), side);
		waitFor(() -> text(order, R.id.btnTrade).equalsIgnoreCase(side));
		select(order.findViewById(R.id.spinnerMarket), type);
		if (!price.isEmpty()) {
			type(order, R.id.txtPriceInput, price);
		}
		assertEquals("Order has been sent to Trade Server.", submit(order, "1234"));
		List<String> log = server.log();
		Matcher m = Pattern.compile("order (\\d+) .*").matcher(log.get(log.size() - 1));
		assertTrue(m.matches());
		return m.group(1);
	}

	/**
	 * Sends an order of ahmed's account 1001 in REG straight to the stand-in, encrypted with the
	 * session's key, as another terminal of the same session would.
	 */
	protected void sendOrder(String scrip, String side, String type, long volume, String price) throws Exception {
		Handshake h = server.session(Logs.SessionID).handshake;
		String[][] params = { { "userid", h.encrypt("ahmed") }, { "orderno", h.encrypt("1") }, { "account", "1001" },
				{ "buysell", h.encrypt(side) }, { "market", h.encrypt("REG") }, { "order", h.encrypt(type) },
				{ "volume", h.encrypt("" + volume) }, { "scrip", h.encrypt(scrip) }, { "price", h.encrypt(price) },
				{ "pin", h.encrypt("1234") }, { "limitprice", h.encrypt("0") }, { "exchange", h.encrypt("KSE") },
				{ "SESSION_ID", Logs.SessionID }, { "GUID", h.encrypt(h.guid) } };
		StringBuilder query = new StringBuilder();
		for (String[] p : params)
			query.append(query.length() == 0 ? "" : "&").append(p[0]).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "OrderPlain?" + query).openConnection();
		c.setRequestMethod("POST");
		try (InputStream in = c.getInputStream()) {
			assertEquals("Order has been sent to Trade Server.", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
