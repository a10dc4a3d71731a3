/*
 * Fetches an exposure summary for one trading account picked from a spinner and draws it as label
 * and value rows. Each refresh, on creation, on resume or when the selection changes, runs
 * getData. getData builds a GET URL from session fields held in Logs and hands it to HttpCall,
 * with ExposureResultProcess as the callback. A failure code from the call goes to the shared
 * AlertDialog. Any other response goes to ExposureDisplay, which parses it on a worker thread,
 * then swaps the parsed lists into the fragment and rebuilds the linearMain layout. The single
 * pDialog field holds whichever progress dialog is on screen, and every step dismisses the old one
 * before making another.
 */
package com.rensatra.eclear.Exposure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Component.AutoResizeTextView;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class ExposureFragment extends Fragment {

    /**
     * Taken from the fragment's view in onActivityCreated and used for dialogs, HttpCall and every
     * view built in code, so it is null before that callback.
     */
    Context context;
    /**
     * Static, so one instance is shared by all fragments of this class; it supplies Encrypt for
     * the GUID and handleException for every caught error.
     */
    private static Utilities utilities = new Utilities();

    private Spinner spinnerAccount;
    private DatabaseHandler databaseHandler;
    private ArrayAdapter<String> dataAdapterAccount;
    private ProgressDialog pDialog;

    /**
     * Parallel to values: entry j here is the label and values entry j its value. Both lists are
     * replaced whole in ExposureDisplay.onPostExecute, never edited in place.
     */
    Vector<String> title = new Vector<String>();
    Vector<String> values = new Vector<String>();

    /**
     * Account number sent by the most recent getData call.
     */
    private String lastAccount = "";
    /**
     * One AlertDialog reused for every message; its text is replaced before each show.
     */
    private AlertDialog dialog;

    private Toast toast;
    private TextView toastText;

    /**
     * Runs after onActivityCreated, so the adapter, dialogs and database handler already exist
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Points the static context of PingPongCallResultProcess at this screen while it is in
        // front.
        PingPongCallResultProcess.context = context;

        String defaultAccount = databaseHandler.getAccount(Logs.UserNameNormal).getAccountNo();
        int pos = dataAdapterAccount.getPosition(defaultAccount);
        // getPosition returns -1 when the user's stored account is not in Logs.accountList, so the
        // first entry is chosen instead; with an empty list there is no selected item and getData
        // shows "No account assigned".
        if (pos == -1) {
            spinnerAccount.setSelection(0);
        } else {
            spinnerAccount.setSelection(pos);
        }

        refreshData();
    }

    private void refreshData() {
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; child views are looked up in onActivityCreated, once getView returns this
        // layout.
        return inflater.inflate(R.layout.fragment_exposure, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getView().getContext();
        spinnerAccount = (Spinner) getView().findViewById(R.id.spinnerAccount);
        databaseHandler = new DatabaseHandler(getActivity());

        // The spinner shows account numbers in Logs.accountList order, and onResume relies on
        // these adapter positions to find the stored account.
        List<String> listAccount = new ArrayList<String>();
        for (AccountBean aBean : Logs.accountList) {
            listAccount.add(aBean.getAccountNo());
        }
        dataAdapterAccount = new ArrayAdapter<String>(context, R.layout.my_spinner_default, listAccount);
        // Drop down layout style
        dataAdapterAccount.setDropDownViewResource(R.layout.my_spinner_dropdown);
        // attaching data adapter to spinner
        spinnerAccount.setAdapter(dataAdapterAccount);

        // Built once with an empty message; the Ok button only dismisses, and callers set the text
        // before showing.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                return;
            }
        });
        dialog = builder.create();

        // Custom Toast Message
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        // Listeners are set before the first request so later selection changes also trigger
        // refreshes.
        setEvents();

        getData();
    }

    /**
     * Sends one exposure request for the selected account; the reply arrives later in
     * ExposureResultProcess.onCallCompleted, not here.
     */
    private void getData() {
        try {
            // No account means no request, so no progress dialog is opened and nothing else needs
            // closing.
            if (spinnerAccount.getSelectedItem() == null) {
                dialog.setMessage("No account assigned");
                dialog.show();
                return;
            }
            lastAccount = spinnerAccount.getSelectedItem().toString();

            // Any earlier progress dialog is closed first so at most one is on screen.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            pDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            // Not cancelable, so only the callback chain or the catch below can take it down.
            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            // The date is the device's Date.toString form, URL-encoded; the GUID is encrypted and
            // then encoded, while SessionID, UserNameEncrypt and BrokerCode are appended
            // unencoded.
            Date today = Calendar.getInstance().getTime();
            String account = URLEncoder.encode(spinnerAccount.getSelectedItem().toString(), "UTF-8");
            String date = URLEncoder.encode(today.toString(), "UTF-8");
            String guid = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

            String call = AppConfig.serverURL + "ExposurePlain?SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt + "&account=" + account
                    + "&date=" + date + "&brokerCode=" + Logs.BrokerCode + "&GUID=" + guid;
            HttpCall client = new HttpCall(context, new ExposureResultProcess());
            client.execute(call);

        } catch (Exception ex) {
            // The request may not have started, so the non-cancelable progress dialog is closed
            // here or it would stay up.
            utilities.handleException(ex);
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
        }
    }

    private void setEvents() {
        // The listener is attached from a Runnable posted to the spinner, so it takes effect after
        // the current setup work returns; from then on every selection change refreshes the data.
        spinnerAccount.post(new Runnable() {
            @Override
            public void run() {
                spinnerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
     * Called by the spinner listener with null; it re-runs getData for whatever is now selected.
     */
    public void onClickRefresh(Object view) {
        refreshData();
    }

    /**
     * Clears linearMain and adds one row per title entry: entries containing "-------" become
     * dashed dividers, and all others become label and value rows. An exception, such as values
     * being shorter than title, goes to handleException and leaves the rows built so far.
     */
    private void setValues() {
        try {
            LinearLayout lm = (LinearLayout) getView().findViewById(R.id.linearMain);
            lm.removeAllViewsInLayout();
            lm.invalidate();

            // One params object is shared by every row, since the rows only read it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            for (int j = 0; j < title.size(); j++) {
                if (title.get(j).indexOf("-------") >= 0) {
                    addSaperator(j, lm, params);
                } else {
                    addValue(j, lm, params);
                }
            }
        } catch (Exception ex) {
            utilities.handleException(ex);
        }
    }

    /**
     * Draws a dashed divider 10 pixels high with side margins of 20; j is passed only to match
     * addValue's signature.
     */
    private void addSaperator(int j, LinearLayout lm, RelativeLayout.LayoutParams params) {
        RelativeLayout row = new RelativeLayout(context);
        row.setLayoutParams(params);

        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsTitle.setMargins(20, 5, 20, 0);
        TextView divider = new TextView(context);
        divider.setId(1);
        divider.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_dash));
        divider.setHeight(10);
        divider.setPadding(100, 100, 20, 20);
        divider.setLayoutParams(paramsTitle);

        row.addView(divider);
        lm.addView(row);
    }

    /**
     * Each row is its own RelativeLayout, so reusing id 1 for every label does not clash between
     * rows.
     */
    private void addValue(int j, LinearLayout lm, RelativeLayout.LayoutParams params) {
        RelativeLayout row = new RelativeLayout(context);
        row.setLayoutParams(params);

        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        paramsTitle.setMargins(10, 0, 0, 0);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen height in pixels picks the label height: a 1280-pixel screen gets 40, and a
        // 1920-pixel screen gets 60.
        int height = size.y;

        AutoResizeTextView title = new AutoResizeTextView(context);
        title.setId(1);
        title.setText(this.title.get(j));
        // Fixed 250-pixel label width; the value takes the rest of the row to its right.
        title.setWidth(250);
        if (height <= 1280)
            title.setHeight(40);
        else
            title.setHeight(60);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(getResources().getColor(R.color.orange));
        title.setLayoutParams(paramsTitle);
        row.addView(title);

        RelativeLayout.LayoutParams paramsValue = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        paramsValue.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        paramsValue.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // Places the value right of the label via id 1, right-aligned, with three spaces of
        // padding appended to the text.
        paramsValue.addRule(RelativeLayout.RIGHT_OF, title.getId());

        TextView value = new TextView(context);
        value.setText(this.values.get(j) + "   ");
        value.setLayoutParams(paramsValue);
        value.setTextColor(getResources().getColor(R.color.white));
        value.setGravity(Gravity.RIGHT);

        // Only labels containing both "Profit" and "Loss" are colored. A value with a "-"
        // anywhere, such as "-12.50", turns red; exactly "0.00" stays white; anything else, such
        // as "1,200.00", turns green.
        if ((this.title.get(j).indexOf("Profit") >= 0) && (this.title.get(j).indexOf("Loss") >= 0)) {
            if (this.values.get(j).indexOf("-") >= 0) {
                value.setTextColor(getResources().getColor(R.color.red));
            } else if (this.values.get(j).equalsIgnoreCase("0.00")) {
                value.setTextColor(getResources().getColor(R.color.white));
            } else {
                value.setTextColor(getResources().getColor(R.color.green));
            }
        }

        row.addView(value);
        lm.addView(row);
    }

    /**
     * Shows the session-expired toast, starts the logout request, then opens LoginActivity and
     * finishes the host activity without waiting for the server's reply.
     */
    private void logout() {
        toastText.setText("Your Session has been expired.");
        toast.show();

        logoutFromServer();

        Intent i = new Intent(getActivity(), LoginActivity.class);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * The LogOut URL uses the same encoding as getData: an encoded date and an encrypted, encoded
     * GUID.
     */
    private void logoutFromServer() {
        HttpCall client = new HttpCall(context, new LogoutCallResultProcess());
        try {
            Date currentTime = Calendar.getInstance().getTime();
            String date = URLEncoder.encode(currentTime.toString(), "UTF-8");
            String guid = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

            String call = AppConfig.serverURL + "LogOut?date=" + date + "&userid=" + Logs.UserNameEncrypt + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guid;
            client.execute(call);
        } catch (Exception ex) {
            utilities.handleException(ex);
        }
    }

    /**
     * The exact codes are tested before the contains("Exception") branch, so "IOException" keeps
     * its own message, while a plain "Exception" or any other text containing it gets the generic
     * one. Text that matches no code is shown as it is.
     */
    private void showDialog(String result) {
        if (dialog != null) {
            dialog.dismiss();
        }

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

    //----------------------- Call Result Process Classes ---------------------------------------------------//

    private class LogoutCallResultProcess implements CallReturn {

        /**
         * Ignores the server's reply and saves Logs.userSubscribeList for the user through
         * scripHandler, as its toString or as "" when empty.
         */
        @Override
        public String onCallCompleted(String response) {
            try {
                if (Logs.userSubscribeList.size() > 0)
                    databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
                else
                    databaseHandler.scripHandler(Logs.UserNameNormal, "");
            } catch (Exception ex) {
                utilities.handleException(ex);
            }
            return null;
        }
    }

    private class ExposureResultProcess implements CallReturn {

        /**
         * Five codes, matched ignoring case, count as failure; any other string, including an
         * empty one, is treated as JSON and parsed.
         */
        @Override
        public String onCallCompleted(String response) {
            if (response.equalsIgnoreCase("NoInterNet") || response.equalsIgnoreCase("ClientProtocolException") || response.equalsIgnoreCase("IOException") || response.equalsIgnoreCase("Exception")
                    || response.equalsIgnoreCase("ENDUP")) {
                // No parse follows a failure, so the request's progress dialog is closed here.
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog = null;
                }
                showDialog(response);
            } else
                new ExposureDisplay().execute(response);
            return null;
        }
    }

    private class ExposureDisplay extends AsyncTask<String, Void, Void> {

        // Each task fills its own lists, which onPostExecute hands to the fragment, so a second
        // task started while this one parses cannot clear or mix its rows.
        Vector<String> title = new Vector<String>();
        Vector<String> values = new Vector<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces getData's progress dialog with a fresh one that stays until onPostExecute.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            pDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Names the worker thread so it is easy to find in thread dumps.
            Thread.currentThread().setName("Exposure Display");
            try {
                String jsonStr = params[0];
                if (dialog.isShowing())
                    dialog.dismiss();
                if (jsonStr.equalsIgnoreCase("NoInterNet")) {
                    dialog.setMessage("Request time out. Please check your internet connection and try again later!");
                    dialog.show();
                } else if (jsonStr.equalsIgnoreCase("ClientProtocolException")) {
                    dialog.setMessage("There is an error, Please contact to support.");
                    dialog.show();
                } else if (jsonStr.equalsIgnoreCase("IOException")) {
                    dialog.setMessage("There is an error. Please contact to support.");
                    dialog.show();
                } else if (jsonStr.equalsIgnoreCase("Exception")) {
                    dialog.setMessage("There is an error! Please contact to support.");
                    dialog.show();
                } else {
                    // The response is an array of groups. Inside each group, even-index entries
                    // are rows of labels and odd-index entries the matching rows of values. For
                    // example, [[["Margin","Used"],["100.00","40.00"]]] gives title Margin, Used,
                    // dashes and values 100.00, 40.00, dashes, which renders two value rows and
                    // one divider.
                    JSONArray groups = new JSONArray(jsonStr);
                    for (int i = 0; i < groups.length(); i++) {
                        // Each entry is read as text and parsed again, so it may be a nested array
                        // or a string holding JSON.
                        JSONArray group = new JSONArray(groups.getString(i));
                        for (int j = 0; j < group.length(); j++) {
                            JSONArray row = new JSONArray(group.getString(j));
                            for (int k = 0; k < row.length(); k++) {
                                if (j % 2 == 0)
                                    title.add(row.getString(k));
                                else
                                    values.add(row.getString(k));
                            }
                            // A dash entry follows every row in its own list, so title and values
                            // stay index-aligned only while each label row and its value row have
                            // equal length.
                            if (j % 2 == 0)
                                title.add("------------------------------------------");
                            else
                                values.add("------------------------------------------");
                        }
                    }
                }
            } catch (JSONException e1) {
                utilities.handleException(e1);
            } catch (Exception ex) {
                utilities.handleException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread, so it is where the fragment's lists are swapped and the
            // layout rebuilt.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            ExposureFragment.this.title = title;
            ExposureFragment.this.values = values;
            setValues();
        }
    }

}
