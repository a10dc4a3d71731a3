/*
 * Shows the open positions of one trading account as a list that loads page by page from the
 * server. Choosing an account or resuming the screen calls refreshData, which empties the shared
 * allData list, resets the paging state and asks getData for the first page. Scrolling to the
 * list's end asks getData for the next page. getData sends one request at a time through HttpCall,
 * and OpenPositionResultProcess parses the reply's total count and rows, appends them to allData
 * and passes that list to the adapter on the UI thread. Failure codes in the reply are shown in
 * one reused alert dialog.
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

import com.rensatra.eclear.Adapter.OpenPositionCustomBaseAdapter;
import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Beans.OpenPositionBean;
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

/**
 * Acts as its own scroll listener, so reaching the footer at the end of the list can trigger the
 * next page request.
 */
public class OpenPositionFragment extends Fragment implements AbsListView.OnScrollListener {
    private OpenPositionCustomBaseAdapter baseAdapter;
    private Context context;
    private ProgressDialog progressDialog;
    private ListView listView;
    private Spinner spinnerAccount;
    private ArrayAdapter<String> dataAdapterAccount;
    private static Utilities utilities = new Utilities();
    /**
     * Every row loaded so far for the selected account, across all pages. Its size decides the
     * next page number, and it is the list handed to the adapter.
     */
    private ArrayList<OpenPositionBean> allData = new ArrayList<>();
    /**
     * Total row count reported by the server, which bounds how many pages getData will request.
     * refreshData sets it to 1000 before each first request, and the count in the reply replaces
     * it.
     */
    private double allRowsCount = 10000;
    private RecordCountView holderRecordCount = new RecordCountView();
    private Toast toast;
    private TextView toastText;
    private AlertDialog dialog;
    private DatabaseHandler databaseHandler;
    /**
     * The last visible end position that already triggered a page request, so repeated onScroll
     * calls at the same end do not send the same request again.
     */
    private int preLast;
    /**
     * True while a page request is outstanding. It is set just before the request is sent and
     * cleared when any reply, error or not, comes back.
     */
    private boolean isInProgress = false;

    /**
     * Runs after onCreateView, so getView() is available here. Builds the spinner, list footer,
     * adapter, toast and dialog that the other methods use.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getView().getContext();
        spinnerAccount = getView().findViewById(R.id.spinnerAccount);
        listView = getView().findViewById(R.id.listView);

        databaseHandler = new DatabaseHandler(getActivity());

        List<String> listAccount = new ArrayList<String>();
        // The spinner holds plain account-number strings, and onResume finds the saved default
        // account among them by getPosition.
        for (AccountBean b : Logs.accountList) {
            listAccount.add(b.getAccountNo());
        }
        dataAdapterAccount = new ArrayAdapter<String>(context, R.layout.my_spinner_default, listAccount);
        dataAdapterAccount.setDropDownViewResource(R.layout.my_spinner_dropdown);
        spinnerAccount.setAdapter(dataAdapterAccount);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.record_count, null, false);
        holderRecordCount.textView = (TextView) footerView.findViewById(R.id.txtRecordCount);
        holderRecordCount.textView.setText("");
        footerView.setTag(holderRecordCount);
        // The footer is added before setAdapter is called, the order older ListView versions
        // require. It also counts as an item in onScroll's totalItemCount, so scrolling it into
        // view triggers the next page.
        listView.addFooterView(footerView);

        setEvents();
        baseAdapter = new OpenPositionCustomBaseAdapter(context);
        listView.setAdapter(baseAdapter);
        listView.setOnScrollListener(this);

        LayoutInflater inflaterToast = getActivity().getLayoutInflater();
        View layout = inflaterToast.inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        // One dialog is built here with an empty message and reused by showDialog, which only
        // swaps the message.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_open_position, container, false);
    }

    private void setEvents() {
        // The listener is attached inside post, so it takes effect only once the queued UI work
        // runs. From then on, every selection reloads the list from the first page.
        spinnerAccount.post(new Runnable() {
            public void run() {
                spinnerAccount.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        onClickRefresh(null);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        });
    }

    /**
     * Takes a View so it fits a click-handler signature. The spinner listener passes null, which
     * is never read.
     */
    public void onClickRefresh(View view) {
        refreshData();
    }

    private void setDataToAdapter(final ArrayList<OpenPositionBean> data) {
        // A reply can arrive after the screen is left, when the fragment has no activity.
        if (getActivity() == null)
            return;
        // runOnUiThread posts the adapter and footer update to the UI thread, so this works from
        // whichever thread the reply callback runs on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                baseAdapter.refill(data);
                if (allData.size() > 0) {
                    // Footer text is the loaded count against the server total, so 30 loaded of
                    // 120 reads as 30 of 120 Records after formatting. With nothing loaded it
                    // reads 0 Record.
                    holderRecordCount.textView.setText(Logs.volumeFormat.format(data.size()) + " of " + Logs.volumeFormat.format(allRowsCount) + " Records.");
                } else {
                    holderRecordCount.textView.setText("0 Record.");
                }
            }
        });
    }

    /* Requests the next page of 15 records while more pages remain */
    public void getData() {
        int totalPage = 0;
        try {
            // Pages are 15 rows and 1-based, so 1000 total rows give ceil(1000/15) = 67 pages, and
            // 30 loaded rows give ceil(30/15) + 1 = 3 as the next page. A partial page of 20 rows
            // also gives ceil(20/15) + 1 = 3. The page size here is the recordSize of the request.
            totalPage = (int) Math.ceil(allRowsCount / new Double(AppConfig.RecordSize));
            double pagesLoaded = allData.size() / new Double(AppConfig.RecordSize);
            int pageNo = ((int) Math.ceil(pagesLoaded)) + 1;

            // Nothing is sent once the next page passes the last page, or while a request is
            // outstanding. With 1000 rows all loaded at 15 per page, ceil(1000/15) + 1 = 68 > 67,
            // so no request goes out.
            if (totalPage >= pageNo && isInProgress == false) {
                // Any earlier dialog is dismissed before a new one is made, so at most one
                // progress dialog is held.
                closeProgressDialog();
                initProgressDialog();
                progressDialog.show();
                String acc = spinnerAccount.getSelectedItem().toString();
                // The account and the encrypted GUID are URL-encoded because they go into the
                // query string. The user id and session id are sent as stored.
                acc = URLEncoder.encode(acc, "UTF-8");
                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

                HttpCall client = new HttpCall(this.context, new OpenPositionResultProcess());
                String call = AppConfig.serverURL + "LogsServletAndroidPlain?userid=" + Logs.UserNameEncrypt + "&acc=" + acc + "&logname=OpenPosition&pageNo=" + pageNo + "&recordSize=" + AppConfig.RecordSize + "&brokerCode=" + Logs.BrokerCode + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc + "";
                // The flag is set before execute, so scroll events during the request cannot start
                // a second one.
                isInProgress = true;
                client.execute(call);
            }
        } catch (Exception ex) {
            // An exception here, such as from encoding or from a spinner with no selected item,
            // hides the progress dialog and is passed to the shared handler.
            closeProgressDialog();
            Utilities.handleException(ex);
        }
    }


    /**
     * Builds a non-cancelable spinner dialog that the user cannot dismiss. Each path that ends a
     * request therefore calls closeProgressDialog.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Setting the field to null makes repeated calls harmless.
     */
    private void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /* Open position call result process */
    private class OpenPositionResultProcess implements CallReturn {
        /**
         * Handles one page reply. The five fixed strings are failure codes and go to showDialog
         * without touching the data. Any other text is parsed for the count and the rows.
         */
        @Override
        public String onCallCompleted(String result) {
            // Cleared first, on every reply, so the next scroll or refresh can request again.
            isInProgress = false;

            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
                closeProgressDialog();
                showDialog(result);
            } else {
                // The total count sits between the first and second caret, possibly quoted: a
                // reply holding ^"120"^ sets allRowsCount to 120. A count that cannot be parsed is
                // logged, and the previous total is kept.
                if (result.contains("^")) {
                    try {
                        String countText = result.split("\\^")[1];
                        countText = countText.replaceAll("\"", "").trim();
                        allRowsCount = Double.parseDouble(countText);
                    } catch (Exception ex) {
                        Utilities.handleException(ex);
                    }
                }

                // Rows are separated by pipes. The -1 limit keeps trailing empty pieces, which are
                // then skipped because they hold no semicolon.
                if (result.contains("|")) {
                    String[] allrows = result.split("\\|", -1);
                    for (int i = 0; i < allrows.length; i++) {
                        String row = allrows[i];
                        if (row.contains(";")) {
                            try {
                                // Each row carries thirteen fields in fixed order: scrip, net
                                // quantity, buy total, average and pending, sell total, average
                                // and pending, then MTM price and amount, transaction amount, and
                                // settled and unsettled profit or loss. Quantities use
                                // volumeFormat, and prices and amounts use priceFormat. A missing
                                // or non-numeric field throws, and only that row is dropped after
                                // logging.
                                String[] data = row.split(";", -1);
                                int col = 0;
                                OpenPositionBean b = new OpenPositionBean();
                                b.scrip = data[col++];
                                b.netQty = Logs.volumeFormat.format(Double.parseDouble(data[col++]));
                                b.buyTotal = Logs.volumeFormat.format(Double.parseDouble(data[col++]));
                                b.buyAverage = Logs.priceFormat.format(Double.parseDouble(data[col++]));
                                b.buyPending = Logs.volumeFormat.format(Double.parseDouble(data[col++]));
                                b.sellTotal = Logs.volumeFormat.format(Double.parseDouble(data[col++]));
                                b.sellAverage = Logs.priceFormat.format(Double.parseDouble(data[col++]));
                                b.sellPending = Logs.volumeFormat.format(Double.parseDouble(data[col++]));
                                b.MTM_Price = Logs.priceFormat.format(Double.parseDouble(data[col++]));
                                b.MTM_Amount = Logs.priceFormat.format(Double.parseDouble(data[col++]));
                                b.transactionAmount = Logs.priceFormat.format(Double.parseDouble(data[col++]));
                                b.settledProfitLoss = Logs.priceFormat.format(Double.parseDouble(data[col++]));
                                b.unsettledProfitLoss = Logs.priceFormat.format(Double.parseDouble(data[col++]));

                                // Rows are appended, so successive pages build one growing list.
                                allData.add(b);

                            } catch (Exception ex) {
                                Utilities.handleException(ex);
                            }
                        }
                    }
                }
                // The whole accumulated list is passed on, and the progress dialog is closed after
                // the adapter update is posted.
                setDataToAdapter(allData);
                closeProgressDialog();
            }
            return null;
        }
    }

    /**
     * Selects the user's saved default account, or the first account when the saved one is not in
     * the spinner, then reloads from the first page.
     */
    @Override
    public void onResume() {
        super.onResume();

        PingPongCallResultProcess.context = context;
        String defaultAccount = databaseHandler.getAccount(Logs.UserNameNormal).getAccountNo();
        int accountSpinnerPosition = dataAdapterAccount.getPosition(defaultAccount);
        if (accountSpinnerPosition == -1) {
            spinnerAccount.setSelection(0);
        } else {
            spinnerAccount.setSelection(accountSpinnerPosition);
        }

        refreshData();
    }

    /**
     * Resets all paging state before asking for page one. An empty allData makes the next page 1,
     * the count of 1000 lets that page pass the totalPage check before any reply, and preLast 0
     * lets the next scroll to the end fire again.
     */
    private void refreshData() {
        allData.clear();
        allRowsCount = 1000;
        preLast = 0;
        // Showing the empty list first clears old rows and sets the footer to 0 Record while the
        // request runs.
        setDataToAdapter(allData);
        getData();
    }

    /**
     * Required by OnScrollListener; paging is driven only from onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastItem equals totalItemCount when the last item, the footer, is on screen. For
        // example, 15 rows plus the footer make 16 items, and a first visible position of 8 with 8
        // visible gives 16.
        final int lastItem = firstVisibleItem + visibleItemCount;

        if (lastItem == totalItemCount) {
            // preLast blocks repeat calls for the same end position, which onScroll reports many
            // times while the list rests there. The position grows as pages are added, so each new
            // end fires once.
            if (preLast != lastItem) {
                preLast = lastItem;
                getData();
            }
        }
    }

    private void logout() {
        toastText.setText("Your Session has been expired.");
        toast.show();

        logoutFromServer();

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    private void logoutFromServer() {
        HttpCall client = new HttpCall(this.context, new LogoutCallResultProcess());
        try {
            Date date = Calendar.getInstance().getTime();
            String strDate = URLEncoder.encode(date.toString(), "UTF-8");
            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
            String call = AppConfig.serverURL + "LogOut?date=" + strDate + "&userid=" + Logs.UserNameEncrypt + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc + "";
            client.execute(call);
        } catch (Exception ex) {
            Utilities.handleException(ex);
        }
    }

    /* Shows an error result as a popup */
    private void showDialog(String result) {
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

    private class LogoutCallResultProcess implements CallReturn {
        @Override
        public String onCallCompleted(String result) {
            try {
                if (Logs.userSubscribeList.size() > 0)
                    databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
                else
                    databaseHandler.scripHandler(Logs.UserNameNormal, "");


            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
            return null;
        }
    }
}
