/*
 * Shows four market indices in a list that refreshes by polling a server. onResume shows a
 * blocking progress dialog and posts IndicesRunnable on a handler. Each run sends a request
 * through HttpCall, and the reply comes back in IndicesCallReturnProcess. Error replies reschedule
 * with the longer timer, "logout" opens the login screen, and any other reply goes to
 * indicesProcess. indicesProcess parses the records into IndicesBean objects in the shared
 * Logs.indicesBeanMap, rebuilds the adapter and schedules the next poll. The isActivityResumed
 * flag and the single runnable instance keep at most one poll pending and stop polling while the
 * screen is paused.
 */
package com.rensatra.eclear.Indices;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Adapter.IndicesCustomBaseAdapter;
import com.rensatra.eclear.Beans.IndicesBean;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class IndicesActivity extends ListActivity {
    private ProgressDialog pDialog;
    /**
     * Static, so one Utilities instance is shared by every instance of this activity.
     */
    private static Utilities utilities = new Utilities();
    /**
     * Gates every rescheduling point. Set in onResume and cleared in onPause, so a reply that
     * arrives after the screen is paused does not start a new poll.
     */
    private boolean isActivityResumed = false;
    private Toast toast;

    private IndicesCustomBaseAdapter baseAdapter;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so the
     * runnables it posts run on that thread.
     */
    private Handler indicesHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indices);

        ImageButton btnRefresh = (ImageButton) findViewById(R.id.refresh);

        // StrictMode exists from API 9, and this branch runs only on levels above 9. permitAll
        // turns off all thread-policy checks for the current thread, including network and disk
        // access.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Toast custom design
        LayoutInflater inflater = getLayoutInflater();
        // Builds the session-expired toast once, so logout only has to call show on it.
        View layout = inflater.inflate(R.layout.toast_warning,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView toastText = (TextView) layout.findViewById(R.id.toastText);
        String message = "Your Session has been expired!";
        toastText.setText(message);

        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while paused does nothing. Otherwise it cancels any queued poll and queues
                // a new one after the shorter timer, so repeated taps never stack up polls.
                if (isActivityResumed) {
                    indicesHandler.removeCallbacks(indicesRunnable);
                    indicesHandler.postDelayed(indicesRunnable,
                            AppConfig.indicesMinimumTimer);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.indices, menu);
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

    @Override
    protected void onPause() {
        super.onPause();
        isActivityResumed = false;
        // Removing the pending run stops the polling loop. A request already in flight can still
        // reply, but its callback checks the flag before it reschedules.
        indicesHandler.removeCallbacks(indicesRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets a static field to this activity each time the screen comes to the front.
        PingPongCallResultProcess.context = this;
        isActivityResumed = true;
        // The dialog stays up until indicesProcess or onStop dismisses it. An error reply leaves
        // it showing while the retry is queued.
        showProgressDialog();
        indicesHandler.removeCallbacks(indicesRunnable);
        // The first poll of each resume uses the shorter timer; polls scheduled after a reply use
        // the longer one.
        indicesHandler.postDelayed(indicesRunnable,
                AppConfig.indicesMinimumTimer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgressDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press (repeat count 0) is routed to onBackPressed,
        // which returns at once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Fixes the display order by key. Each key must equal the getIndexName value of a bean stored
     * by indicesProcess. The adapter is only built here; the list shows it when indicesProcess
     * calls setListAdapter.
     */
    void UpdateArrayList() {
        ArrayList<IndicesBean> arrayList = new ArrayList<IndicesBean>();
        arrayList.add(Logs.indicesBeanMap.get("KSE100"));
        arrayList.add(Logs.indicesBeanMap.get("KSE30"));
        arrayList.add(Logs.indicesBeanMap.get("KMI30"));
        arrayList.add(Logs.indicesBeanMap.get("ALLSHR"));
        baseAdapter = new IndicesCustomBaseAdapter(IndicesActivity.this,
                arrayList);
    }

    private void logout() {

        // finish removes this activity after LoginActivity starts, so this screen is not left
        // behind it.
        toast.show();
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);

        finish();

    }

    private class IndicesCallReturnProcess implements CallReturn {

        @Override
        public String onCallCompleted(String result) {

            try {

                // The transport error markers are matched without regard to case. Each one retries
                // after the longer timer instead of ending the loop. A null result throws, and the
                // catch below dismisses the dialog without queuing a retry.
                if (result.equalsIgnoreCase("NoInterNet")
                        || result.equalsIgnoreCase("ClientProtocolException")
                        || result.equalsIgnoreCase("IOException")
                        || result.equalsIgnoreCase("Exception")
                        || result.equalsIgnoreCase("ENDUP")) {
                    utilities
                            .println("IndicesCallResultProcess in Indices Activity Some Error");
                    if (isActivityResumed) {
                        indicesHandler.removeCallbacks(indicesRunnable);
                        indicesHandler.postDelayed(indicesRunnable,
                                AppConfig.indicesMaximumTimer);
                    }
                } else if (result.equalsIgnoreCase("logout")) {
                    utilities
                            .println("IndicesCallResultProcess in Indices Activity logout");
                    logout();
                } else {
                    indicesProcess(result);
                }
            } catch (Exception ex) {
                dismissProgressDialog();
                Utilities.handleException(ex);
            }

            // The return value is always null.
            return null;
        }

    }

    private void dismissProgressDialog() {

        if (pDialog != null) {
            // Setting the field to null afterwards lets this run any number of times, including
            // from onStop after a successful parse.
            if (pDialog.isShowing())
                pDialog.dismiss();
            pDialog = null;
        }

    }

    private void showProgressDialog() {

        // Dismissing first ensures that a second onResume replaces the earlier dialog rather than
        // leaving it open.
        dismissProgressDialog();
        pDialog = new ProgressDialog(IndicesActivity.this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        pDialog.setMessage("Please wait ...");
        // Back cannot cancel the dialog, so the screen stays blocked until the first reply is
        // parsed.
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        pDialog.show();

    }

    private class IndicesRunnable implements Runnable {

        @Override
        public void run() {

            Thread.currentThread().setName("Indices Timer Called");

            try {
                // The GUID is encrypted, then URL-encoded, because the encrypted form may contain
                // characters that are not allowed in a query string. The user name is inserted
                // exactly as stored in Logs.UserNameEncrypt.
                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID),
                        "UTF-8");

                HttpCall client = new HttpCall(getApplicationContext(),
                        new IndicesCallReturnProcess());
                String url = (AppConfig.serverURL + "ExStatsFeed?SESSION_ID="
                        + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt
                        + "&GUID=" + guidEnc);

                client.execute(url);

            } catch (Exception ex) {
                // An exception here is only reported. No next poll is queued from this path.
                Utilities.handleException(ex);
            }

        }
    }

    /**
     * A single instance is needed: removeCallbacks matches by reference, so every schedule and
     * cancel must use this object to keep at most one run queued.
     */
    IndicesRunnable indicesRunnable = new IndicesRunnable();

    private void indicesProcess(String result) {

        try {

            // At least four '$'-separated records are read by index. A shorter payload, or a
            // record with fewer than twelve fields, throws. That goes to the catch below, which
            // dismisses the dialog; the next poll is scheduled after it.
            String[] strIndicesArr = result.split("\\$");

            if (strIndicesArr.length > 0) {

                // Each record splits on '^', and the part after the first '^' holds the fields
                // separated by ';'. Field 0 is the index name and becomes the map key, so records
                // are stored by name whatever order they arrive in.
                String[] fields = strIndicesArr[0].split("\\^")[1].split(";");

                // Scales raw volume and value to millions. For example, a field of 12345678 gives
                // 12.345678 before rounding.
                double volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
                double valueInMillions = Double.parseDouble(fields[11]) / 1000000;

                String marketVolume = String.valueOf(utilities.round(volumeInMillions, 2))
                        + "m";
                String roundValue = String.valueOf(utilities.round(valueInMillions, 2));

                // "##0.00" keeps two decimals without grouping. DecimalFormat rounds half-even by
                // default, so -12.3 gives "-12.30".
                DecimalFormat change = new DecimalFormat("##0.00");
                String HighChange = change.format(utilities.round(
                        Double.parseDouble(fields[4]), 2));
                String LowChange = change.format(utilities.round(
                        Double.parseDouble(fields[6]), 2));

                // Grouping size comes from the digits after the last comma, so this pattern groups
                // by three like valueFormat. For example, 41234.5 gives "41,234.50". Separators
                // follow the default locale.
                DecimalFormat df = new DecimalFormat("##,##0.00");

                DecimalFormat valueFormat = new DecimalFormat("#,##0.00");

                // The rounded value is turned back into a double only to add grouping. For
                // example, 1234.5 becomes "1,234.50m".
                String Value = valueFormat
                        .format(Double.parseDouble(roundValue)) + "m";

                String index = df.format(Double.parseDouble(fields[1]));

                IndicesBean allShrBeanObj = new IndicesBean(fields[0], index,
                        fields[2], fields[3], HighChange, fields[5],
                        LowChange, marketVolume, Value);

                Logs.indicesBeanMap.put(allShrBeanObj.getIndexName(),
                        allShrBeanObj);

                // *********** KSE 100 ***********

                fields = strIndicesArr[1].split("\\^");
                fields = fields[1].split(";");

                volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
                valueInMillions = Double.parseDouble(fields[11]) / 1000000;

                marketVolume = String.valueOf(utilities.round(volumeInMillions, 2)) + "m";
                roundValue = String.valueOf(utilities.round(valueInMillions, 2));

                Value = valueFormat.format(Double.parseDouble(roundValue)) + "m";

                index = df.format(Double.parseDouble(fields[1]));

                HighChange = change.format(utilities.round(
                        Double.parseDouble(fields[4]), 2));
                LowChange = change.format(utilities.round(
                        Double.parseDouble(fields[6]), 2));

                IndicesBean kse100BeanObj = new IndicesBean(fields[0], index,
                        fields[2], fields[3], HighChange, fields[5],
                        LowChange, marketVolume, Value);

                Logs.indicesBeanMap.put(kse100BeanObj.getIndexName(),
                        kse100BeanObj);

                // ************* KSE 30 *************

                fields = strIndicesArr[2].split("\\^");
                fields = fields[1].split(";");

                volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
                valueInMillions = Double.parseDouble(fields[11]) / 1000000;

                marketVolume = String.valueOf(utilities.round(volumeInMillions, 2)) + "m";
                roundValue = String.valueOf(utilities.round(valueInMillions, 2));

                index = df.format(Double.parseDouble(fields[1]));

                Value = valueFormat.format(Double.parseDouble(roundValue)) + "m";

                HighChange = change.format(utilities.round(
                        Double.parseDouble(fields[4]), 2));
                LowChange = change.format(utilities.round(
                        Double.parseDouble(fields[6]), 2));

                IndicesBean kse30BeanObj = new IndicesBean(fields[0], index,
                        fields[2], fields[3], HighChange, fields[5],
                        LowChange, marketVolume, Value);

                Logs.indicesBeanMap.put(kse30BeanObj.getIndexName(),
                        kse30BeanObj);

                // *************** KMI 30 *************

                fields = strIndicesArr[3].split("\\^");
                fields = fields[1].split(";");

                volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
                valueInMillions = Double.parseDouble(fields[11]) / 1000000;

                marketVolume = String.valueOf(utilities.round(volumeInMillions, 2)) + "m";
                roundValue = String.valueOf(utilities.round(valueInMillions, 2));

                Value = valueFormat.format(Double.parseDouble(roundValue)) + "m";

                index = df.format(Double.parseDouble(fields[1]));

                HighChange = change.format(utilities.round(
                        Double.parseDouble(fields[4]), 2));
                LowChange = change.format(utilities.round(
                        Double.parseDouble(fields[6]), 2));

                IndicesBean kmi30BeanObj = new IndicesBean(fields[0], index,
                        fields[2], fields[3], HighChange, fields[5],
                        LowChange, marketVolume, Value);

                Logs.indicesBeanMap.put(kmi30BeanObj.getIndexName(),
                        kmi30BeanObj);

                // Runs only after all four records parse, so the adapter is never built from a
                // partial update.
                UpdateArrayList();

            }

            // The dialog is dismissed on success and on failure, so the first parse attempt always
            // unblocks the screen.
            dismissProgressDialog();

        } catch (Exception ex) {
            dismissProgressDialog();
            Utilities.handleException(ex);
        }

        // Polling continues only while the screen is resumed, after a parse failure too.
        // Removing the pending run first keeps at most one poll queued.
        if (isActivityResumed) {
            indicesHandler.removeCallbacks(indicesRunnable);
            indicesHandler.postDelayed(indicesRunnable,
                    AppConfig.indicesMaximumTimer);
        }

        // After a failed parse, baseAdapter still holds the adapter from the last successful parse
        // (null before the first one), so the list is set to that. runOnUiThread keeps the list
        // update on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    setListAdapter(baseAdapter);

                } catch (Exception ex) {
                    Utilities.handleException(ex);
                }

            }
        });

    }
}
