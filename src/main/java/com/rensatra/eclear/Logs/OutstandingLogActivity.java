/*
 * Shows a paged list of outstanding orders for one trading account, fetched page by page from the
 * server and narrowed on the device by order type and scrip. onResume picks the stored default
 * account and calls refreshData, which cancels any page request in flight, clears allData,
 * scripSet and the row count, and asks getLog for page one. Each reply goes through
 * OutstandingLogResultProcess, which reads the total row count, appends parsed rows to allData and
 * scripSet, redraws the list and reapplies any active filter. Scrolling to the bottom asks getLog
 * for the next page, but only once a total count has arrived.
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

import com.rensatra.eclear.Adapter.OutstandingLogCustomBaseAdapter;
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

/**
 * Implements OnScrollListener itself so that onScroll can request the next page when the end of
 * the list comes into view.
 */
public class OutstandingLogActivity extends Activity implements AbsListView.OnScrollListener {
    /**
     * Shared instance used for Encrypt when building request URLs.
     */
    private static Utilities utilities = new Utilities();
    private ProgressDialog progressDialog;
    /**
     * Every row received since the last refreshData, in arrival order; doFilter only reads it, so
     * the full set survives any filter.
     */
    private ArrayList<LogsBean> allData = new ArrayList<LogsBean>();
    /**
     * Item count at which onScroll last asked for a page, so the same end position does not send a
     * second request.
     */
    private int preLast;
    /**
     * Total rows reported by the server; 999999 means not yet known, which makes getLog see many
     * pages left and keeps onScroll from paging.
     */
    private double allRowsCount = 999999;
    private RecordCountView holderRecordCount = new RecordCountView();
    private Spinner spinnerAccount;
    private AutoCompleteTextView scripAutoComplete;
    private Spinner spinnerType;
    private ArrayAdapter<String> dataAdapterAccount;
    private OutstandingLogCustomBaseAdapter baseAdapter;
    private DatabaseHandler databaseHandler;
    private AlertDialog dialog;
    /**
     * Distinct scrips seen in allData, kept sorted by the TreeSet and used as the auto-complete
     * suggestions.
     */
    private TreeSet<String> scripSet = new TreeSet<String>();
    /** The page request on its way, cancelled by refreshData so its rows never join a new list. */
    private HttpCall logCall;
    private Toast toast;
    private TextView toastText;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outstanding_log);
        spinnerAccount = (Spinner) findViewById(R.id.spinnerAccount);
        scripAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
        spinnerType = (Spinner) findViewById(R.id.spinnerType);
        listView = (ListView) findViewById(R.id.listView);
        // Suggestions appear after a single typed character.
        scripAutoComplete.setThreshold(1);
        scripAutoComplete.setFocusable(true);
        databaseHandler = new DatabaseHandler(getApplicationContext());
        List<String> listAccount = new ArrayList<String>();
        // Account numbers keep the order of Logs.accountList, so spinner positions follow that
        // list.
        for (AccountBean b : Logs.accountList) {
            listAccount.add(b.getAccountNo());
        }
        List<String> listType = new ArrayList<String>();
        listType.add("All");
        listType.add("Buy");
        listType.add("Sell");
        dataAdapterAccount = new ArrayAdapter<String>(this, R.layout.my_spinner_default, listAccount);
        dataAdapterAccount.setDropDownViewResource(R.layout.my_spinner_dropdown);
        spinnerAccount.setAdapter(dataAdapterAccount);
        ArrayAdapter<String> dataAdapterType = new ArrayAdapter<String>(this, R.layout.my_spinner_default, listType);
        dataAdapterType.setDropDownViewResource(R.layout.my_spinner_dropdown);
        spinnerType.setAdapter(dataAdapterType);
        // The footer row shows the record count below the last item; older Android versions
        // require a footer to be added before setAdapter, which is the order used here.
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflator.inflate(R.layout.record_count, null, false);
        holderRecordCount.textView = (TextView) footerView.findViewById(R.id.txtRecordCount);
        holderRecordCount.textView.setText("");
        footerView.setTag(holderRecordCount);
        listView.addFooterView(footerView);
        setEvents();
        // Starts empty; rows arrive through refill once a page reply is parsed.
        baseAdapter = new OutstandingLogCustomBaseAdapter(this);
        listView.setAdapter(baseAdapter);
        initProgressDialog();
        listView.setOnScrollListener(this);
        // The custom toast is built once and its text is replaced when it is shown by logout.
        LayoutInflater inflaterToast = getLayoutInflater();
        View layout = inflaterToast.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        // One dialog with an empty message is built here and reused; showDialog sets its message
        // before each show.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the static PingPongCallResultProcess context at this activity on every resume.
        PingPongCallResultProcess.context = this;
        String defaultAccountFromDB = databaseHandler.getAccount(Logs.UserNameNormal).getAccountNo();
        // If the stored account is not in the spinner, getPosition returns -1 and the first
        // account is used.
        int pos = dataAdapterAccount.getPosition(defaultAccountFromDB);
        if (pos == -1) {
            spinnerAccount.setSelection(0);
        } else {
            spinnerAccount.setSelection(pos);
        }
        // Reloads from page one on every resume, so rows from before the pause are dropped.
        refreshData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press calls onBackPressed, not key repeats.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty body, so the back key leaves this screen open; onClickBack closes it with finish.
     */
    @Override
    public void onBackPressed() {

    }

    private void initProgressDialog() {
        // Not cancelable, so the user cannot dismiss the spinner while a page loads.
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field means a later show needs initProgressDialog first, which getLog
            // does.
            progressDialog = null;
        }
    }

    public void onClickRefresh(View v) {
        refreshData();
    }

    private void refreshData() {
        // The cancelled call's rows must not be added to the list being rebuilt below.
        if (logCall != null) {
            logCall.cancel(true);
        }
        allData.clear();
        scripSet.clear();
        // Back to the unknown count, so getLog requests page one and onScroll waits for a new
        // count.
        allRowsCount = 999999;
        // Empties the visible list; with allData empty the footer reads 0 Record.
        setDataToAdapter(allData);
        getLog();
    }

    public void onClickBack(View v) {
        finish();
    }

    private void setEvents() {
        // Both spinner listeners are attached through post, so they are set only after the spinner
        // runs its queued work, not during onCreate itself.
        spinnerAccount.post(new Runnable() {
            @Override
            public void run() {
                spinnerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A new account means different server data, so the whole list is
                        // reloaded.
                        onClickRefresh(null);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });
        spinnerType.post(new Runnable() {
            @Override
            public void run() {
                spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Order type is filtered on the device from allData, with no request.
                        doFilter();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });
        // Filters on each key event; returning false lets the field still receive the key.
        scripAutoComplete.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                doFilter();
                return false;
            }
        });
        // Picking a suggestion replaces the field text, so the filter runs again.
        scripAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doFilter();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.outstanding_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Works out the next page from allData and allRowsCount and, if that page exists, sends one
     * request whose reply is handled by OutstandingLogResultProcess.
     */
    private void getLog() {
        int pageNo;
        try {
            // Example with RecordSize 20 and 45 rows reported: totalPage is 3; with 40 rows loaded
            // pagesLoaded is 2.0, so pageNo is 3 and a request is sent.
            int totalPage = (int) Math.ceil(allRowsCount / new Double(AppConfig.RecordSize));
            double pagesLoaded = allData.size() / new Double(AppConfig.RecordSize);
            pageNo = ((int) Math.ceil(pagesLoaded)) + 1;
            // With all 45 rows loaded, pagesLoaded is 2.25, pageNo becomes 4 and no request is
            // made.
            if (totalPage >= pageNo) {
                // A fresh dialog is made each time because closeProgressDialog leaves the field
                // null.
                closeProgressDialog();
                initProgressDialog();
                progressDialog.show();
                // Account and encrypted GUID are URL-encoded because they go into the query
                // string.
                String acc = URLEncoder.encode(spinnerAccount.getSelectedItem().toString(), "UTF-8");
                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
                logCall = new HttpCall(getApplicationContext(), new OutstandingLogResultProcess());
                String call = AppConfig.serverURL + "LogsServletAndroidPlain?" +
                        "userid=" + Logs.UserNameEncrypt +
                        "&acc=" + acc +
                        "&logname=outstanding" +
                        "&pageNo=" + pageNo +
                        "&recordSize=" + AppConfig.RecordSize +
                        "&brokerCode=" + Logs.BrokerCode +
                        "&SESSION_ID=" + Logs.SessionID +
                        "&GUID=" + guidEnc;

                logCall.execute(call);
            }
        } catch (Exception e) {
            // On any failure the dialog is closed so the screen does not stay blocked.
            closeProgressDialog();
            Utilities.handleException(e);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer, so equality means the footer row is in view.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            if (preLast != lastItem)
            {
                preLast = lastItem;
                // No paging until a reply has set the real count; the first page comes from
                // refreshData.
                if(allRowsCount != 999999)
                {
                    getLog();
                }
            }
        }
    }

    private void setScripAutoFill()
    {
        // Copies the TreeSet so suggestions are sorted and have no duplicates.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.my_auto_search_list_item, new ArrayList<String>(scripSet));
        scripAutoComplete.setAdapter(dataAdapter);
    }

    /**
     * Rebuilds the shown list from allData by order type, then scrip; does nothing while allData
     * is empty.
     */
    private void doFilter() {
        if(allData.size() > 0)
        {
            // Clears the list before the filtered adapter replaces it.
            setDataToAdapter(new ArrayList<LogsBean>());
            ArrayList<LogsBean> filterData = new ArrayList<LogsBean>();
            String scrip = scripAutoComplete.getText().toString();
            String type = spinnerType.getSelectedItem().toString();
            ArrayList<LogsBean> typeFilterData = new ArrayList<LogsBean>();
            if(type.equalsIgnoreCase("all"))
            {
                typeFilterData.addAll(allData);
            }
            else
            {
                for (int i = 0; i < allData.size(); i++) {
                    LogsBean b = allData.get(i);
                    // Keeps a row when the selected type contains the row's type, ignoring case,
                    // so a row type of B or BUY matches Buy.
                    if (type.toUpperCase().indexOf(b.type.toUpperCase()) >= 0) {
                        typeFilterData.add(b);
                    }
                }
            }
            // Blank scrip text keeps all type-matched rows.
            if(scrip.trim().length() <= 0)
            {
                filterData.addAll(typeFilterData);
            }
            else
            {
                for (int i=0;i<typeFilterData.size();i++) {
                    LogsBean b = typeFilterData.get(i);
                    // Case-insensitive substring match, so typing tc keeps a scrip such as ABTC.
                    if (b.scrip.toUpperCase().indexOf(scrip.toUpperCase()) >= 0) {
                        filterData.add(b);
                    }
                }
            }
            setDataToNewAdapter(filterData);
        }
    }

    /**
     * Refills the existing adapter and updates the footer count.
     */
    private void setDataToAdapter(ArrayList<LogsBean> data)
    {
        listView.invalidateViews();
        baseAdapter.refill(data);
        // The test is on allData, not data, so a filter that matches nothing still shows 0 of the
        // total rather than 0 Record.
        if(allData.size() > 0)
        {
            // For example, 20 shown rows with 45 reported gives 20 of 45 Records.
            holderRecordCount.textView.setText(Logs.volumeFormat.format(data.size()) + " of " + Logs.volumeFormat.format(allRowsCount) + " Records.");
        }
        else{
            holderRecordCount.textView.setText("0 Record.");
        }
    }

    private void setDataToNewAdapter(final ArrayList<LogsBean> data)
    {
        // Posted to the UI thread because it changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This swaps in a new adapter rather than refilling the existing one. It is built
                // with this activity, since its cancel button starts CancelActivity from it.
                baseAdapter = new OutstandingLogCustomBaseAdapter(OutstandingLogActivity.this);
                listView.setAdapter(baseAdapter);
                baseAdapter.refill(data);
                if(allData.size() > 0)
                {
                    holderRecordCount.textView.setText(Logs.volumeFormat.format(data.size()) + " of " + Logs.volumeFormat.format(allRowsCount) + " Records.");
                }
                else
                {
                    holderRecordCount.textView.setText("0 Record.");
                }
            }
        });
    }

    private void logout() {
        // Shows the session-expired toast, sends the logout request, then opens LoginActivity and
        // closes this screen.
        toastText.setText("Your Session has been expired.");
        toast.show();
        logoutFromServer();
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private class OutstandingLogResultProcess implements CallReturn {

        @Override
        public String onCallCompleted(String call_result) {
            // These strings are error markers, so they go to the dialog and nothing is parsed.
            if (call_result
                    .equalsIgnoreCase("NoInterNet")
                    || call_result
                    .equalsIgnoreCase("ClientProtocolException")
                    || call_result
                    .equalsIgnoreCase("IOException")
                    || call_result
                    .equalsIgnoreCase("Exception")
                    || call_result
                    .equalsIgnoreCase("ENDUP")) {
                closeProgressDialog();
                showDialog(call_result);
            } else {
                if (call_result.contains("^")) {
                    try {
                        // The count is the text after the first ^ with quotes removed; a parse
                        // failure leaves the previous count.
                        String[] rowCounts = call_result.split("\\^");
                        String countText = rowCounts[1].replaceAll("\"", "").trim();
                        allRowsCount = Double.parseDouble(countText);
                    } catch (Exception e) {
                        Utilities.handleException(e);
                    }
                }
                if (call_result.contains("|")) {
                    // The -1 limit keeps empty trailing pieces.
                    String[] allrows = call_result.split("\\|",-1);
                    for (int i = 0; i < allrows.length; i++) {
                        String row = allrows[i];
                        // Pieces with no ; carry no row data and are skipped.
                        if (row.contains(";")) {
                            try
                            {
                                LogsBean b = new LogsBean();
                                // Fields are read by position: scrip, market, order number, time,
                                // type, price, remaining, client order number; a short row or a
                                // non-numeric price throws and only that row is skipped.
                                String[] data = row.split(";",-1);
                                int index = 0;
                                b.scrip = data[index++];
                                b.market = data[index++];
                                b.orderNo = data[index++];
                                b.time = data[index++];
                                b.type = data[index++];
                                b.price = Logs.priceFormat.format(Double.parseDouble(data[index++]));
                                b.remaining = Logs.volumeFormat.format(Double.parseDouble(data[index++]));
                                b.client_order_no = data[index++];
                                scripSet.add(b.scrip);
                                allData.add(b);
                            }
                            catch (Exception ex)
                            {
                                Utilities.handleException(ex);
                            }
                        }
                    }
                }
                // Suggestions and list are rebuilt from everything received so far, not just this
                // page.
                setScripAutoFill();
                setDataToAdapter(allData);
                // A filter that is set stays on as more pages load.
                if (scripAutoComplete.getText().toString().trim().length() > 0 || !spinnerType.getSelectedItem().toString().equalsIgnoreCase("all")) {
                    doFilter();
                }
                // Closed only after parsing, so the dialog covers the whole update.
                closeProgressDialog();
            }
            return null;
        }
    }

    /**
     * Ignores the reply and stores the user's subscribed scrips, as the list's toString, under the
     * user name; an empty list stores an empty string.
     */
    private class LogoutCallResultProcess implements CallReturn {
        @Override
        public String onCallCompleted(String call_result) {
            try {
                DatabaseHandler databaseHandler = new DatabaseHandler(
                        getApplicationContext());
                if (Logs.userSubscribeList.size() > 0) {
                    databaseHandler.scripHandler(Logs.UserNameNormal,
                            Logs.userSubscribeList.toString());
                } else {
                    databaseHandler.scripHandler(Logs.UserNameNormal, "");
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return null;
        }
    }

    private void logoutFromServer() {
        // Sends the logout request with the current date, user id, session id and encrypted GUID;
        // the reply goes to LogoutCallResultProcess.
        HttpCall client = new HttpCall(this,
                new LogoutCallResultProcess());
        try {
            Date date = Calendar.getInstance().getTime();
            String strDate = URLEncoder.encode(date.toString(), "UTF-8");
            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
            String call = AppConfig.serverURL
                    + "LogOut?" +
                    "date=" + strDate +
                    "&userid=" + (Logs.UserNameEncrypt) +
                    "&SESSION_ID=" + (Logs.SessionID) +
                    "&GUID=" + guidEnc;
            client.execute(call);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void showDialog(String msg) {
        // Dismissed first so the same dialog can be shown again with a new message.
        if (dialog != null) {
            dialog.dismiss();
        }
        // The two exact exception names are checked before the contains test, or they would get
        // the generic exception message.
        if (msg.equalsIgnoreCase("NoInterNet")) {
            dialog.setMessage("You are not connected to Internet !");
        } else if (msg.equalsIgnoreCase("ClientProtocolException")) {
            dialog.setMessage("Some error occurred. Please re-login the App !");
        } else if (msg.equalsIgnoreCase("IOException")) {
            dialog.setMessage("Server is not responding. Please refresh or try again later !");
        } else if (msg.contains("Exception")) {
            dialog.setMessage("Some exception occurred. Please refresh or try again later !");
        } else if (msg.equalsIgnoreCase("ENDUP")) {
            dialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else {
            dialog.setMessage(msg);
        }
        dialog.show();
    }
}
