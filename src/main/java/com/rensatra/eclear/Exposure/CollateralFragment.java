/*
 * Shows a paged list of collateral rows for the trading account picked in a spinner. Rows are
 * fetched from the server one page at a time and appended as the user scrolls to the bottom.
 * Entering the screen or changing the account calls refreshData, which empties the shared allData
 * list and asks for page 1; getData works out the next page from how many rows are held and the
 * server's total. CollateralResultProcess reads the reply, appends beans to allData and hands that
 * list to the adapter on the UI thread, while isInProgress blocks a second request until the first
 * is answered.
 */
package com.rensatra.eclear.Exposure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rensatra.eclear.Adapter.CollateralCustomBaseAdapter;
import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Beans.CollateralBean;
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

public class CollateralFragment extends Fragment implements AbsListView.OnScrollListener {

    private static Utilities utilities = new Utilities();
    private Context context;
    /**
     * Rows from every page loaded since the last refresh; its size sets the next page number, and
     * it is the list shown by the adapter.
     */
    private ArrayList<CollateralBean> allData = new ArrayList<CollateralBean>();
    private CollateralCustomBaseAdapter baseAdapter;
    private Spinner spinnerAccount;
    private ListView listView;
    private ProgressDialog progressDialog;
    /**
     * Server-reported row total, used for the page limit and the footer text; refreshData resets
     * it to 1000 until a reply carries the real count.
     */
    private double allRowsCount = 10000;
    private RecordCountView holderRecordCount = new RecordCountView();
    private AlertDialog dialog;
    private TextView toastText;
    private Toast toast;
    private ArrayAdapter<String> dataAdapterAccount;
    private DatabaseHandler databaseHandler;
    /**
     * True from just before a page request is sent until its reply is handled, so scrolling and
     * refreshes cannot start overlapping requests.
     */
    private boolean isInProgress = false;
    /**
     * Last-item position that already triggered a scroll load; refreshData sets it back to 0.
     */
    private int preLast;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Taken from the inflated view, so this needs onCreateView to have returned a view first.
        context = this.getView().getContext();

        spinnerAccount = (Spinner) getView().findViewById(R.id.spinnerAccount);
        listView = (ListView) getView().findViewById(R.id.listView);
        databaseHandler = new DatabaseHandler(getActivity());

        List<String> listAccount = new ArrayList<String>();
        // Spinner entries follow Logs.accountList order; onResume finds the stored default account
        // by its position in this list.
        for (AccountBean b : Logs.accountList) {
            listAccount.add(b.getAccountNo());
        }

        dataAdapterAccount = new ArrayAdapter<String>(context,
                R.layout.my_spinner_default, listAccount);
        dataAdapterAccount
                .setDropDownViewResource(R.layout.my_spinner_dropdown);
        spinnerAccount.setAdapter(dataAdapterAccount);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer shows the record count under the rows and is counted in the totalItemCount
        // that onScroll receives.
        View footerView = li.inflate(R.layout.record_count, null, false);

        // initialize Holder
        holderRecordCount.textView = (TextView) footerView.findViewById(R.id.txtRecordCount);
        holderRecordCount.textView.setText("");

        footerView.setTag(holderRecordCount);
        listView.addFooterView(footerView);

        setEvents();

        baseAdapter = new CollateralCustomBaseAdapter(context);
        listView.setAdapter(baseAdapter);
        listView.setOnScrollListener(this);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Custom warning layout for the session-expired toast; logout sets its text again before
        // showing it.
        View layout = inflater.inflate(R.layout.toast_warning,
                (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");

        toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        // One dialog is built here and reused by showDialog, which replaces its message on each
        // call.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collateral, container, false);
    }

    private void setEvents() {
        // The listener is attached from a posted Runnable, so it is in place only once the queued
        // UI work has run; until then a selection does not start a load through it.
        spinnerAccount.post(new Runnable() {
            public void run() {
                spinnerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Any account selection restarts loading from page 1 for that account.
                        onClickRefresh(null);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });
    }

    public void onClickRefresh(View view) {
        refreshData();
    }

    private void setDataToAdapter(final ArrayList<CollateralBean> data) {
        // The adapter and footer text are touched only on the UI thread, so this may be called
        // from the HTTP result callback. A reply can arrive after the screen is left, when the
        // fragment has no activity.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                baseAdapter.refill(data);
                // For example, 50 rows held and a total of 250 give "50 of 250 Records."; an empty
                // list gives "0 Record.".
                if (allData.size() > 0) {
                    holderRecordCount.textView.setText(Logs.volumeFormat.format(data.size())
                            + " of " + Logs.volumeFormat.format(allRowsCount) + " Records.");
                } else {
                    holderRecordCount.textView.setText("0 Record.");
                }
            }
        });
    }

    public void getData() {
        try {
            // With a page size of 50 and a total of 1000, totalPage is 20; with 100 rows held,
            // pagesLoaded is 2.0 and pageNo is 3, and with 120 rows held ceil(2.4) gives 3 and
            // pageNo 4.
            int totalPage = (int) Math.ceil(allRowsCount / new Double(AppConfig.RecordSize));
            double pagesLoaded = allData.size() / new Double(AppConfig.RecordSize);
            int currentPage = (int) Math.ceil(pagesLoaded);
            int pageNo = currentPage + 1;

            // Past the last page nothing is requested, so scrolling at the end of the list does
            // nothing.
            if (totalPage < pageNo) {
                return;
            }

            if (isInProgress) {
                return;
            }

            // Dismissing any earlier dialog before making a new one keeps only one spinner on
            // screen.
            closeProgressDialog();
            initProgressDialog();
            progressDialog.show();

            // The account and the encrypted GUID are URL-encoded because they go into the query
            // string; the user id, broker code and session id are inserted as stored in Logs.
            String acc = URLEncoder.encode(spinnerAccount.getSelectedItem().toString(), "UTF-8");
            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

            HttpCall client = new HttpCall(context, new CollateralResultProcess());
            String call = AppConfig.serverURL
                    + "LogsServletAndroidPlain?userid="
                    + Logs.UserNameEncrypt
                    + "&acc="
                    + acc
                    + "&logname=Collateral&pageNo="
                    + pageNo
                    + "&recordSize=" + AppConfig.RecordSize
                    + "&brokerCode="
                    + Logs.BrokerCode
                    + "&SESSION_ID="
                    + Logs.SessionID
                    + "&GUID="
                    + guidEnc;
            // Set only once the URL is built, so an exception while building it leaves the flag
            // false and later loads can still run.
            isInProgress = true;
            client.execute(call);
        } catch (Exception e) {
            closeProgressDialog();
            Utilities.handleException(e);
        }
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(context,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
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

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores this screen's context in a static field of PingPongCallResultProcess.
        PingPongCallResultProcess.context = context;

        // The saved default account for the logged-in user picks the spinner position; if it is
        // not in the list, getPosition returns -1 and the first account is used.
        String defaultAccountFromDB = databaseHandler.getAccount(Logs.UserNameNormal).getAccountNo();
        int pos = dataAdapterAccount.getPosition(defaultAccountFromDB);
        if (pos == -1) {
            spinnerAccount.setSelection(0);
        } else {
            spinnerAccount.setSelection(pos);
        }
        // Each return to the screen reloads from page 1.
        refreshData();
    }

    private void refreshData() {
        allData.clear();
        // The list is cleared and shown empty before the first request, so rows from the previous
        // account never stay visible while loading.
        allRowsCount = 1000;
        preLast = 0;
        setDataToAdapter(allData);
        getData();
    }

    @Override
    public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        final int lastItem = firstVisibleItem + visibleItemCount;
        // True when the last visible position reaches the item count, footer included; for example
        // items 40 to 49 visible out of 50 gives lastItem 50.
        if (lastItem == totalItemCount) {
            if (preLast != lastItem) { //to avoid multiple calls for last item
                preLast = lastItem;
                getData();
            }
        }
    }

    /**
     * Shows the session-expired toast, sends the logout request without waiting for its reply,
     * then opens the login screen and finishes the host activity.
     */
    private void logout() {
        toastText.setText("Your Session has been expired.");
        toast.show();

        logoutFromServer();

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    private void logoutFromServer() {
        HttpCall client = new HttpCall(context, new LogoutCallResultProcess());

        try {
            Date date = Calendar.getInstance().getTime();
            // The current time in Date.toString form is URL-encoded and sent as the date
            // parameter.
            String strDate = URLEncoder.encode(date.toString(), "UTF-8");

            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
            String call = AppConfig.serverURL + "LogOut?date=" + strDate + "&userid=" + Logs.UserNameEncrypt + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc;
            client.execute(call);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void showDialog(String result) {
        if (dialog != null) {
            dialog.dismiss();
        }

        // Exact matches are checked before the contains("Exception") case, so "IOException" and
        // "ClientProtocolException" keep their own messages while other exception names get the
        // generic one.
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
            // Any other text is shown to the user unchanged.
            dialog.setMessage(result);
        }

        dialog.show();
    }

    private class CollateralResultProcess implements CallReturn {

        @Override
        public String onCallCompleted(String result) {
            // Cleared first for every result, error or data, so the next scroll or refresh can
            // request again.
            isInProgress = false;

            // Only these five exact replies, case ignored, count as errors; any other text is
            // parsed as data.
            if (result.equalsIgnoreCase("NoInterNet")
                    || result.equalsIgnoreCase("ClientProtocolException")
                    || result.equalsIgnoreCase("IOException")
                    || result.equalsIgnoreCase("Exception")
                    || result.equalsIgnoreCase("ENDUP")) {
                closeProgressDialog();
                showDialog(result);
            } else {
                if (result.contains("^")) {
                    String countText;
                    try {
                        // The total is the second "^"-separated piece with quotes removed, so a
                        // reply ending in ^"250" gives 250.0; if it does not parse, the earlier
                        // total is kept.
                        countText = result.split("\\^")[1].replaceAll("\"", "").trim();
                        allRowsCount = Double.parseDouble(countText);
                    } catch (Exception ex) {
                        Utilities.handleException(ex);
                    }
                }

                if (result.contains("|")) {
                    // The -1 limit keeps trailing empty pieces; they hold no ";" and are skipped.
                    String[] allrows = result.split("\\|", -1);
                    for (int i = 0; i < allrows.length; i++) {
                        String row = allrows[i];
                        if (row.contains(";")) {
                            try {
                                // Fields come in fixed order: scrip, then three quantities
                                // formatted with volumeFormat, then eight rates and amounts
                                // formatted with priceFormat.
                                String[] data = row.split(";", -1);
                                CollateralBean b = new CollateralBean();
                                int pos = 0;

                                b.scrip = data[pos++];
                                b.pendingSell = Logs.volumeFormat.format(Double.parseDouble(data[pos++]));
                                b.totalQuantity = Logs.volumeFormat.format(Double.parseDouble(data[pos++]));
                                b.soldQuantity = Logs.volumeFormat.format(Double.parseDouble(data[pos++]));

                                b.avgBuyRate = Logs.priceFormat.format(Double.parseDouble(data[pos++]));
                                b.avgSellRate = Logs.priceFormat.format(Double.parseDouble(data[pos++]));
                                b.percent = Logs.priceFormat.format(Double.parseDouble(data[pos++]));
                                b.marginizedValue = Logs.priceFormat.format(Double.parseDouble(data[pos++]));
                                b.MTM_Price = Logs.priceFormat.format(Double.parseDouble(data[pos++]));
                                b.MTM_Amount = Logs.priceFormat.format(Double.parseDouble(data[pos++]));
                                b.settledProfitLoss = Logs.priceFormat.format(Double.parseDouble(data[pos++]));
                                b.unsettledProfitLoss = Logs.priceFormat.format(Double.parseDouble(data[pos++]));

                                // A bean is added only after all twelve fields parse; a short row
                                // or non-numeric field throws, that row is skipped and the other
                                // rows are kept.
                                allData.add(b);
                            } catch (Exception e) {
                                Utilities.handleException(e);
                            }
                        }
                    }
                }
                // Rows are appended to those already held, so each reply extends the list instead
                // of replacing it.
                setDataToAdapter(allData);
                closeProgressDialog();
            }
            return null;
        }
    }

    private class LogoutCallResultProcess implements CallReturn {

        @Override
        public String onCallCompleted(String result) {
            try {
                // Saves the user's subscribed scrips, or an empty string when there are none,
                // under the plain user name; the server's reply text is not read.
                DatabaseHandler db = new DatabaseHandler(getActivity());
                if (Logs.userSubscribeList.size() > 0) {
                    db.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
                } else {
                    db.scripHandler(Logs.UserNameNormal, "");
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return null;
        }
    }
}
