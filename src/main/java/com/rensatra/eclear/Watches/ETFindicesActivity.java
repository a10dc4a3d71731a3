/*
 * Fetches ETF rows from the server and shows them in a list, with a progress dialog while loading
 * and a single reusable message dialog for server notices. Loading starts from onStart and from
 * the refresh button, both of which run ETFSymbolProcessRequest. That task builds a query URL from
 * the login session values and hands it to HttpCall, with ETFSymbolResultProcess as the callback.
 * The callback parses the text reply into beans in the list that backs the adapter, or shows a
 * message for a session or empty-result reply.
 */
package com.rensatra.eclear.Watches;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.eclear.Adapter.CustomAdapter;
import com.rensatra.eclear.Beans.ETFIndicesBean;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ETFindicesActivity extends Activity {
    ListView listView ;
    CustomAdapter adaptor;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * reassigned; notifyDataSetChanged then redraws the rows.
     */
    List<ETFIndicesBean> etfIndicesBeans = new ArrayList<ETFIndicesBean>();
    private AlertDialog dialog;
    private boolean isActivityResumed=false;
    ProgressDialog pDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etfindices);

        listView=(ListView) findViewById(android.R.id.list);
        adaptor=new CustomAdapter(etfIndicesBeans,getApplicationContext());
        listView.setAdapter(adaptor);
        ((TextView)findViewById(R.id.watchesSubTitle)).setText("INAV Symbols");
        // Built once with an empty message; each result path sets its own message before calling
        // show.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();



    }

    public void bnBtnBackClick(View view)
    {
        this.finish();
    }

    protected void onResume() {
        super.onResume();
        // Points the shared static context at this activity each time it comes to the foreground.
        PingPongCallResultProcess.context=this;
        isActivityResumed=true;
    }

    protected void onPause() {
        super.onPause();
        isActivityResumed=false;
    }

    @Override
    protected  void  onStart()
    {
        super.onStart();
        // Runs on every start, so returning to this screen from another one fetches the list
        // again.
        new ETFSymbolProcessRequest().execute();
    }

    public void onBtnRefreshClick(View view){
        try {
            // The list is emptied and the adapter notified right away; the result refills it.
            etfIndicesBeans.clear();
            adaptor.notifyDataSetChanged();
            new ETFSymbolProcessRequest().execute();
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.handleException(e);
        }
    }

    /**
     * Setting the field to null after dismissing lets onPreExecute tell that no progress dialog is
     * left open.
     */
    private void dismissProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            pDialog = null;
        }
    }


    private class ETFSymbolResultProcess implements CallReturn
    {
        @Override
        public String onCallCompleted(String result) {
            System.out.println("Debug : "+result);
            try {
                // Checked in this order, so a reply containing both markers reports the invalid
                // session. These are substring matches on the whole reply.
                if (result.contains("ENDUP")) {
                    dismissProgressDialog();
                    dialog.setMessage("Invalid Session !");
                    dialog.show();
                } else  if (result.contains("No Record")) {
                    dismissProgressDialog();
                    dialog.setMessage("No Record(s) found");
                    dialog.show();
                } else {
                    // A blank or whitespace-only reply leaves the current rows as they are.
                    if (result.trim().length() > 0) {
                        // Records are separated by '|', fields within a record by ';'
                        String[] records = result.split("\\|");
                        // split drops trailing empty strings, so a reply like "||" gives zero
                        // records and the old rows are kept.
                        if (records.length > 0) {
                            // Old rows are dropped only once at least one record has arrived.
                            etfIndicesBeans.clear();
                            for (int i = 0; i < records.length; i++) {
                                // The limit of -1 keeps trailing empty fields, so "X;100;;;" still
                                // gives five fields with empty values. A record with fewer than
                                // five fields throws, and the catch below handles it.
                                String[] fields = records[i].split("\\;", -1);
                                ETFIndicesBean etfIndicesBean = new ETFIndicesBean();
                                etfIndicesBean.setEtf_code(fields[0]);
                                etfIndicesBean.setEtf_TrdVol(fields[1]);
                                etfIndicesBean.setEtf_lastTrdPrice(fields[2]);

                                etfIndicesBean.setINAV( fields[3]);
                                etfIndicesBean.setINAV_time(fields[4]);
                                etfIndicesBeans.add(etfIndicesBean);
                            }
                            adaptor.notifyDataSetChanged();
                        }
                    }
                }
            }catch (Exception e)
            {
                // Rows parsed before a bad record stay in the list, and the refresh here displays
                // them.
                Utilities.handleException(e);
                adaptor.notifyDataSetChanged();
            }

            return null;
        }
    }


    private class ETFSymbolProcessRequest extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog left by an earlier request is dismissed before it is replaced, so
            // overlapping refreshes show only one.
            if (pDialog == null) {

            } else {
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(ETFindicesActivity.this, 4);
            // The dialog cannot be dismissed by the user; it closes in onPostExecute or when a
            // result message is shown.
            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("Loading ETF Indices");
            HttpCall client = new HttpCall(getApplicationContext(),new ETFSymbolResultProcess());
            try {
                java.util.Date date = Calendar.getInstance().getTime();
                String strDate = date.toString();

                // The default Date text contains spaces and colons, so it is URL-encoded. For
                // example, a space becomes '+' and ':' becomes "%3A".
                strDate = URLEncoder.encode(strDate, "UTF-8");
                // The GUID is encrypted first, then URL-encoded, so reserved characters in the
                // encrypted text are escaped in the query.
                String guidEnc = URLEncoder.encode(LoginActivity.utilities.Encrypt(Logs.GUID), "UTF-8");
                String call = "?SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt
                        + "&date=" + strDate + "&GUID=" + guidEnc;
                // The finished URL has the form serverURL +
                // "ETF_indicesServlet?SESSION_ID=…&userid=…&date=…&GUID=…".
                call = AppConfig.serverURL + "ETF_indicesServlet" + call;
                System.out.println("Debug :" + AppConfig.serverURL + "ETF_indicesServlet");
                client.execute(call);
            } catch(Exception e) {
                Utilities.handleException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground returns, and hides the progress dialog if
            // the callback has not already done so.
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }

        }
