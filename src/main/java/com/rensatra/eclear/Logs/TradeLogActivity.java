/*
 * Shows a paged trade log for the chosen account, fetched from the server and filtered on the
 * device by order type and scrip text. onResume picks the saved account and calls refreshData,
 * which cancels any request in flight, clears the loaded rows and asks getLog for page one.
 * Scrolling to the end fetches further pages once the server has sent a total count.
 * TradeLogResultProcess parses each response into LogsBean rows appended to allData, rebuilds the
 * scrip suggestions and reapplies any active filter. doFilter reads allData and scripSet but never
 * changes them; it only changes what the list shows.
 */
package com.rensatra.eclear.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Adapter.TradeLogCustomBaseAdapter;
import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Beans.LogsBean;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.RecordCountView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class TradeLogActivity extends Activity implements AbsListView.OnScrollListener {
	// Global Variables
	// ~~~~~~~~~~~~~~~~
	private DatabaseHandler databaseHandler;
	/**
	 * Static, so every instance of this activity shares it; it is used here only to encrypt the
	 * GUID sent with each request.
	 */
	private static Utilities utilities = new Utilities();
	/**
	 * One alert dialog, built in onCreate and reused by showDialog, which replaces its message
	 * each time.
	 */
	private AlertDialog dialog;
	private Toast toast;
	private TextView toastText;
	/**
	 * Null after closeProgressDialog, so getLog calls initProgressDialog again before each show.
	 */
	private ProgressDialog progressDialog;
	private ArrayAdapter<String> dataAdapterAccount;
	private Spinner spinnerAccount;
	private Spinner spinnerType;
	private AutoCompleteTextView scripAutoComplete;
	/**
	 * Every row loaded so far for the current account, across pages and in arrival order; its size
	 * also decides which page getLog asks for next.
	 */
	private ArrayList<LogsBean> allData = new ArrayList<LogsBean>();
	/**
	 * 999999 marks that no total has arrived yet: getLog treats it as a large total so page one is
	 * always requested, and onScroll pages only once it differs.
	 */
	private double allRowsCount = 999999;
	/**
	 * A TreeSet, so the scrip suggestions are sorted and each scrip appears once however many rows
	 * carry it.
	 */
	private TreeSet<String> scripSet = new TreeSet<String>();
	/** The page request on its way, cancelled by refreshData so its rows never join a new list. */
	private HttpCall logCall;
	/**
	 * setDataToDoFilterAdapter replaces this with a new instance on every filter.
	 */
	private TradeLogCustomBaseAdapter baseAdapter;
	private ListView listView;
	private RecordCountView holderRecordCount = new RecordCountView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_log);
		spinnerAccount = (Spinner) findViewById(R.id.spinnerAccount);
		scripAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
		spinnerType = (Spinner) findViewById(R.id.spinnerType);
		listView = (ListView) findViewById(R.id.listView);
		// A threshold of 1 shows suggestions after the first typed character.
		scripAutoComplete.setThreshold(1);
		scripAutoComplete.setFocusable(true);
		databaseHandler = new DatabaseHandler(getApplicationContext());
		// Account List...
		List<String> listAccount = new ArrayList<String>();
		for (AccountBean accountBean : Logs.accountList) {
			listAccount.add(accountBean.getAccountNo());
		}
		// Type List
		List<String> listType = new ArrayList<String>();
		listType.add("All");
		listType.add("Buy");
		listType.add("Sell");
		dataAdapterAccount = new ArrayAdapter<String>(this,
				R.layout.my_spinner_default, listAccount);
		dataAdapterAccount.setDropDownViewResource(R.layout.my_spinner_dropdown);
		spinnerAccount.setAdapter(dataAdapterAccount);
		ArrayAdapter<String> dataAdapterType = new ArrayAdapter<String>(this,
				R.layout.my_spinner_default, listType);
		dataAdapterType.setDropDownViewResource(R.layout.my_spinner_dropdown);
		spinnerType.setAdapter(dataAdapterType);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added before setAdapter at the end of onCreate, which older platform
		// versions require for addFooterView.
		View footerView = inflater.inflate(R.layout.record_count, null, false);
		holderRecordCount.textView = (TextView) footerView
				.findViewById(R.id.txtRecordCount);
		holderRecordCount.textView.setText("");
		footerView.setTag(holderRecordCount);
		listView.addFooterView(footerView);
		// Set Listener
		setEvents();
		baseAdapter = new TradeLogCustomBaseAdapter(this);
		listView.setAdapter(baseAdapter);
		// Progress Dialog
		initProgressDialog();
		listView.setOnScrollListener(this);
		// Toast
		LayoutInflater inflaterToast = getLayoutInflater();
		View layout = inflaterToast.inflate(R.layout.toast_warning,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);

		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog = builder.create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back has no effect because onBackPressed is empty; the screen is left only through
		// onClickBack.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled; use the back button in the layout instead.
	}

	/**
	 * Builds a new, non-cancellable dialog each time, because closeProgressDialog drops the
	 * previous one.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this,
				ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	private void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Also called with a null view by the account spinner listener, so it must not use the view.
	 */
	public void onClickRefresh(View view) {
		refreshData();
	}

	public void onClickBack(View view) {
		this.finish();
	}

	/**
	 * An account change reloads data from the server, while type changes and scrip keys or picks
	 * only refilter rows already loaded.
	 */
	private void setEvents() {
		spinnerAccount.post(new Runnable() {
			public void run() {
				spinnerAccount
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								onClickRefresh(null);
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}
		});

		spinnerType.post(new Runnable() {
			public void run() {
				spinnerType
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								doFilter();
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}
		});

		scripAutoComplete.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				doFilter();
				// Returning false lets the text view still handle the key as usual.
				return false;
			}
		});
		scripAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				doFilter();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trade_log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private int preLast;

	/**
	 * Works out the next page from what is loaded. With a record size of 20, a server total of 45
	 * and 40 rows loaded, totalPage is 3 and currentPage is 2+1=3, so page 3 is requested. With 45
	 * loaded, currentPage becomes 4, which exceeds 3, so nothing happens and no dialog is shown.
	 */
	private void getLog() {
		try {
			int totalPage = (int) Math.ceil(allRowsCount
					/ new Double(AppConfig.RecordSize));
			int currentPage = (int) Math.ceil(allData.size()
					/ new Double(AppConfig.RecordSize));
			currentPage = currentPage + 1;
			if (totalPage >= currentPage) {
				closeProgressDialog();
				initProgressDialog();
				progressDialog.show();
				// With no accounts, getSelectedItem returns null and toString throws; the catch
				// below closes the dialog and reports it.
				String account = URLEncoder.encode(spinnerAccount
						.getSelectedItem().toString(), "UTF-8");
				String guid = URLEncoder.encode(utilities.Encrypt(Logs.GUID),
						"UTF-8");
				logCall = new HttpCall(getApplicationContext(),
						new TradeLogResultProcess());
				String url = AppConfig.serverURL + "LogsServletAndroidPlain"
						+ "?" + "userid=" + Logs.UserNameEncrypt + "&" + "acc="
						+ account + "&" + "logname=trade" + "&"
						+ "pageNo=" + currentPage + "&" + "recordSize="
						+ AppConfig.RecordSize + "&" + "brokerCode="
						+ Logs.BrokerCode + "&" + "SESSION_ID="
						+ Logs.SessionID + "&" + "GUID=" + guid;
				// logCall is stored so refreshData can cancel it.
				logCall.execute(url);
			}
		} catch (Exception ex) {
			closeProgressDialog();
			Utilities.handleException(ex);
		}
	}

	private class TradeLogResultProcess implements CallReturn {
		public String onCallCompleted(String result) {
			// Only these exact error words, in any case, go to showDialog; any other text is
			// parsed as data.
			if (!(result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception") || result
						.equalsIgnoreCase(("ENDUP")))) {
				// All Rows and Current Rows
				if (result.contains("^")) {
					try {
						// The total is the piece between the first and second '^', with quotes
						// removed. If it fails to parse, the previous total, possibly still the
						// marker, stays.
						String[] arrCount = result.split("\\^");
						String countText = arrCount[1].replaceAll("\"", "")
								.trim();
						allRowsCount = Double.parseDouble(countText);
					} catch (Exception ex) {
						Utilities.handleException(ex);
					}
				}
				// Trade Data
				if (result.contains("|")) {
					// The -1 limit keeps trailing empty pieces; pieces without ';' are skipped. A
					// row needs ten fields with numeric price, value, fill, total volume and
					// remaining. A shorter row or a bad number throws and drops only that row.
					String[] allrows = result.split("\\|", -1);
					for (int i = 0; i < allrows.length; i++) {
						String row = allrows[i];
						if (row.contains(";")) {
							try {
								String[] data = row.split(";", -1);
								LogsBean b = new LogsBean();
								int index = 0;
								b.scrip = data[index++];
								b.market = data[index++];
								b.orderNo = data[index++];
								b.time = data[index++];
								b.type = data[index++];
								b.price = Logs.priceFormat.format(Double
										.parseDouble(data[index++]));
								b.value = Logs.priceFormat.format(Double
										.parseDouble(data[index++]));
								b.fill = Logs.volumeFormat.format(Double
										.parseDouble(data[index++]));
								b.totalVolume = Logs.volumeFormat
										.format(Double
												.parseDouble(data[index++]));
								b.remaining = Logs.volumeFormat.format(Double
										.parseDouble(data[index++]));
								// The scrip is recorded only after every field has parsed, so
								// dropped rows add no suggestion.
								scripSet.add(b.scrip);
								allData.add(b);
							} catch (Exception ex) {
								Utilities.handleException(ex);
							}
						}
					}
				}
				setScripAutoFill();
				// The unfiltered list is shown first; doFilter then replaces it only when a scrip
				// text or a type other than All is set.
				setDataToAdapter(allData);
				// A filter that is set stays on as more pages load.
				if (scripAutoComplete.getText().toString().trim().length() > 0
						|| !spinnerType.getSelectedItem().toString().equalsIgnoreCase("all"))
					doFilter();
				closeProgressDialog();
			} else {
				closeProgressDialog();
				showDialog(result);
			}
			return null;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume points this shared static context at this activity.
		PingPongCallResultProcess.context = this;
		String acc = databaseHandler.getAccount(Logs.UserNameNormal)
				.getAccountNo();
		int position = dataAdapterAccount.getPosition(acc);
		// An account no longer in the spinner list falls back to the first entry.
		if (position == -1) {
			spinnerAccount.setSelection(0);
		} else {
			spinnerAccount.setSelection(position);
		}
		// If the selection changed, the account listener also calls refreshData; the cancel at the
		// top of refreshData drops the earlier request.
		refreshData();
	}

	/**
	 * The cancel comes before the clear so a late response from the old account cannot append rows
	 * to the new list.
	 */
	private void refreshData() {
		if (logCall != null)
			logCall.cancel(true);
		allData.clear();
		scripSet.clear();
		// Resetting to the marker stops onScroll from paging until the first response reports a
		// real total.
		allRowsCount = 999999.0;
		setDataToAdapter(allData);
		getLog();
	}

	/**
	 * The last visible index equals totalItemCount when the footer is on screen. With 20 rows and
	 * the footer, totalItemCount is 21; showing items 9 to 20 gives lastItem 21, so getLog runs
	 * once. preLast stops repeats until new rows raise the count.
	 */
	@Override
	public void onScroll(AbsListView lw, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
		final int lastItem = firstVisibleItem + visibleItemCount;
		if (lastItem == totalItemCount) {
			if (preLast != lastItem) {
				preLast = lastItem;
				if (allRowsCount != 999999.0) {
					getLog();
				}
			}
		}
	}

	private void setScripAutoFill() {
		// A new adapter is built from a copy of the sorted set after every page.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.my_auto_search_list_item, new ArrayList<String>(
						scripSet));
		scripAutoComplete.setAdapter(dataAdapter);
	}

	/**
	 * Does nothing while no rows are loaded. The type test asks whether the spinner label contains
	 * the row type, ignoring case, so a row with an empty type matches any label. The scrip test
	 * is an untrimmed substring match ignoring case: "ab" matches "XABC".
	 */
	private void doFilter() {
		if (allData.size() > 0) {
			// The view is emptied before the new adapter is filled in setDataToDoFilterAdapter.
			setDataToAdapter(new ArrayList<LogsBean>());
			ArrayList<LogsBean> filterData = new ArrayList<LogsBean>();
			String scrip = scripAutoComplete.getText().toString();
			String type = spinnerType.getSelectedItem().toString();
			ArrayList<LogsBean> typeFilterData = new ArrayList<LogsBean>();
			if (type.equalsIgnoreCase("all")) {
				typeFilterData.addAll(allData);
			} else {
				for (int i = 0; i < allData.size(); i++) {
					LogsBean b = allData.get(i);
					if (type.toUpperCase().indexOf(b.type.toUpperCase()) >= 0)
						typeFilterData.add(b);
				}
			}
			if (scrip.trim().length() <= 0) {
				filterData.addAll(typeFilterData);
			} else {
				for (int i = 0; i < typeFilterData.size(); i++) {
					LogsBean b = typeFilterData.get(i);
					if (b.scrip.toUpperCase().indexOf(scrip.toUpperCase()) >= 0)
						filterData.add(b);
				}
			}
			setDataToDoFilterAdapter(filterData);
		}
	}

	/**
	 * Shows the count as shown rows of the server total, for example "20 of 45 Records." While the
	 * total is still the marker, the marker is shown as the total.
	 */
	private void setDataToAdapter(ArrayList<LogsBean> data) {
		baseAdapter.refill(data);
		if (allData.size() > 0) {
			holderRecordCount.textView.setText(Logs.volumeFormat.format(data
					.size())
					+ " of "
					+ Logs.volumeFormat.format(allRowsCount)
					+ " Records.");
		} else {
			holderRecordCount.textView.setText("0 Record.");
		}
	}

	private void setDataToDoFilterAdapter(ArrayList<LogsBean> data) {
		// Unlike setDataToAdapter, this sets a new adapter built on the application context
		// instead of refilling the current one.
		baseAdapter = new TradeLogCustomBaseAdapter(getApplication());
		listView.setAdapter(baseAdapter);
		baseAdapter.refill(data);
		if (allData.size() > 0) {
			holderRecordCount.textView.setText(Logs.volumeFormat.format(data
					.size())
					+ " of "
					+ Logs.volumeFormat.format(allRowsCount)
					+ " Records.");
		} else {
			holderRecordCount.textView.setText("0 Record.");
		}
	}

	/**
	 * Shows the session toast, sends the server logout, opens the login screen and closes this one
	 * without waiting for the logout result.
	 */
	private void logout() {
		toastText.setText("Your Session has been expired.");
		toast.show();
		logoutFromServer();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private class LogoutCallResultProcess implements CallReturn {
		/**
		 * The subscribed scrip list is saved for the user, or an empty string if there is none,
		 * whatever the server returned.
		 */
		public String onCallCompleted(String result) {
			try {
				DatabaseHandler databaseHandler = new DatabaseHandler(
						getApplicationContext());
				if (Logs.userSubscribeList.size() > 0) {
					databaseHandler.scripHandler(Logs.UserNameNormal,
							Logs.userSubscribeList.toString());
				} else {
					databaseHandler.scripHandler(Logs.UserNameNormal, "");
				}
			} catch (Exception ex) {
				Utilities.handleException(ex);
			}
			return null;
		}
	}

	private void logoutFromServer() {
		HttpCall httpCall = new HttpCall(this, new LogoutCallResultProcess());
		try {
			Date date = Calendar.getInstance().getTime();
			// The current date text is URL-encoded because it contains spaces and colons.
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			String guid = URLEncoder.encode(utilities.Encrypt(Logs.GUID),
					"UTF-8");
			String url = AppConfig.serverURL + "LogOut" + "?" + "date="
					+ strDate + "&userid=" + Logs.UserNameEncrypt + "&"
					+ "SESSION_ID=" + Logs.SessionID + "&" + "GUID=" + guid;
			httpCall.execute(url);
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}
	}

	/**
	 * The order of tests matters: "ClientProtocolException" and "IOException" also contain
	 * "Exception", so they must be matched before the contains test. Any other text containing
	 * "Exception" gets the generic message, and anything unmatched is shown as it is.
	 */
	private void showDialog(String result) {
		// Dismissed first so an open dialog is shown again with the new message.
		if (dialog != null)
			dialog.dismiss();
		if (result.equalsIgnoreCase("NoInterNet")) {
			dialog.setMessage("You are not connected to Internet !");
		} else if (result.equalsIgnoreCase("ClientProtocolException")) {
			dialog.setMessage("Some error occurred. Please re-login the App !");
		} else if (result.equalsIgnoreCase("IOException")) {
			dialog.setMessage("Server is not responding. Please refresh or try again later !");
		} else if (result.contains("Exception")) {
			dialog.setMessage("Some exception occurred. Please refresh or try again later !");
		} else if (result.equalsIgnoreCase("ENDUP")) {
			dialog.setMessage("You are disconnected from server. Please re-login the App !");
		} else {
			dialog.setMessage(result);
		}
		dialog.show();
	}
}
