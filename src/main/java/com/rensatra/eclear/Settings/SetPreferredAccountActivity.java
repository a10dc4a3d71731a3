/*
 * Shows the user's trading accounts in a list and lets a tap make one the default, stored in the
 * local database and in the static Logs fields. onStart reuses Logs.accountList when it already
 * holds accounts; otherwise LoadAllAccountRequest requests them from the server and
 * AccountResultProcess parses the reply into that list and installs the adapter.
 * AccountCustomBaseAdaptor puts a check mark on the row whose number matches
 * Logs.DefaultAccountNumber, so each selection updates that field and then redraws the list.
 * onStart also prepares a session-expired toast and click handlers.
 */
package com.rensatra.eclear.Settings;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Beans.AccountBean;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class SetPreferredAccountActivity extends ListActivity{

    ListView listView;
    ImageButton btnBack;
    /**
     * Shared by every instance; used only to encrypt the GUID before it is URL-encoded into
     * request URLs.
     */
    private static Utilities utilities = new Utilities();
    Toast toast;
    AccountCustomBaseAdaptor baseAdapter;
    DatabaseHandler databaseHandler;
    ProgressDialog pDialog;
    /**
     * Single holder reused by the adapter: each getView call points it at the current row's tags
     * before filling that row.
     */
    ViewHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_preferred_account);

        listView = (ListView)findViewById(android.R.id.list);
        btnBack = (ImageButton)findViewById(R.id.preferredBack);
        listView.setFastScrollEnabled(true);

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Points the shared static context at this activity each time it returns to the
        // foreground.
        PingPongCallResultProcess.context = this;
    }

    @Override
    protected void onStart(){
        super.onStart();
        // An empty cached list triggers a server load; otherwise the list fetched earlier is shown
        // without a request, so the data is refreshed only when the cache is empty.
        if(Logs.accountList.size() <= 0){
            new LoadAllAccountRequest().execute();
        }
        else{
            baseAdapter = new AccountCustomBaseAdaptor(getApplicationContext(), Logs.accountList);
            setListAdapter(baseAdapter);
        }
        databaseHandler = new DatabaseHandler(getApplicationContext());
        // The default account is read from the database each time the screen starts, so the check
        // mark reflects what was last saved for this user.
        Logs.DefaultAccountNumber = databaseHandler.getAccount(Logs.UserNameNormal).getAccountNo();
        Logs.DefaultAccountName = databaseHandler.getAccount(Logs.UserNameNormal).getAccountName();

        // Listeners are set again on each onStart; each set replaces the previous listener instead
        // of adding another.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AccountBean accBean = (AccountBean)baseAdapter.getItem(position);
                // Both adapters are built over Logs.accountList itself, so the same position gives
                // the same account as accBean here.
                databaseHandler.accountHandler(Logs.accountList.get(position), Logs.UserNameNormal);
                databaseHandler.printAllAccounts(Logs.UserNameNormal);
                Logs.DefaultAccountNumber = accBean.getAccountNo();
                Logs.DefaultAccountName = accBean.getAccountName();
                // Redraw so getView compares each row against the new default and moves the check
                // mark.
                baseAdapter.notifyDataSetChanged();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        // The toast layout is inflated here but shown only from logout().
        View layout = inflater.inflate(R.layout.toast_warning,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.toastText);
        text.setText("Your Session has been expired!");
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A first, non-repeated back press goes to onBackPressed, which does nothing here; the
        // event is still passed on to the default key handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed(){
        // the back key is ignored on this screen
    }

    /**
     * The toast is shown and the logout request is queued before LoginActivity starts and this
     * screen closes.
     */
    private void logout(){
        toast.show();
        logoutFromServer();
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private void logoutFromServer(){
        HttpCall client = new HttpCall(this, new LogoutCallResultProcess());
        try{
            Date date = Calendar.getInstance().getTime();
            // Date.toString contains spaces and colons, so it is URL-encoded before going into the
            // query; the encrypted GUID is encoded for the same reason, while the encrypted user
            // name and session ID are appended unencoded.
            String strDate = URLEncoder.encode(date.toString(), "UTF-8");
            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
            String call = AppConfig.serverURL + "LogOut?date="
                    + strDate + "&userid="
                    + Logs.UserNameEncrypt + "&SESSION_ID=" + Logs.SessionID
                    + "&GUID="
                    + guidEnc;
            client.execute(call);
        }
        catch(Exception ex)
        {
            // Any failure while building or sending the request goes to handleException and the
            // caller carries on with the logout.
            Utilities.handleException(ex);
        }
    }

    /**
     * Ignores the server reply and saves the user's subscriptions locally: a non-empty list is
     * stored in its List.toString form, such as "[A, B]", and an empty one as "".
     */
    private class LogoutCallResultProcess implements CallReturn{
        @Override
        public String onCallCompleted(String result){
            try{
                DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
                if(Logs.userSubscribeList.size() > 0)
                    databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
                else
                    databaseHandler.scripHandler(Logs.UserNameNormal, "");
            }
            catch (Exception ex){
                Utilities.handleException(ex);
            }
            return null;
        }
    }

    /**
     * Expects an outer JSON array whose elements, in string form, are themselves JSON arrays with
     * account number at index 0 and name at index 1, for example ["[\"100\",\"Main\"]"] gives one
     * account 100 named Main.
     */
    private class AccountResultProcess implements CallReturn {

        @Override
        public String onCallCompleted(String result) {
            try {
                // A reply containing the ENDUP marker is not parsed, so the previous list and
                // adapter stay in place.
                if(!result.contains("ENDUP")) {
                    JSONArray accounts = new JSONArray(result);
                    // The list is cleared before parsing; if an element fails part way, the
                    // accounts added so far remain in the list, but no new adapter is set.
                    Logs.accountList.clear();

                    for (int i = 0; i < accounts.length(); i++) {
                        String str = accounts.getString(i);

                        JSONArray account = new JSONArray(str);

                        AccountBean accountObj = new AccountBean();
                        accountObj.setAccountNo(account.getString(0));
                        accountObj.setAccountName(account.getString(1));

                        Logs.accountList.add(accountObj);
                    }

                    baseAdapter = new AccountCustomBaseAdaptor(getApplicationContext(), Logs.accountList);
                    setListAdapter(baseAdapter);
                }
            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
            return null;
        }
    }

    private class LoadAllAccountRequest extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new non-cancelable dialog is created on each run so the user cannot act on the
            // list until loading finishes.
            if(pDialog != null) pDialog = null;
            pDialog = new ProgressDialog(SetPreferredAccountActivity.this);
            pDialog.setCancelable(false);
            pDialog.setMessage("Loading Accounts!");
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName("Loading All Account");
            HttpCall client = new HttpCall(getApplicationContext(), new AccountResultProcess());
            try {
                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
                String call = AppConfig.serverURL + "GetAccountPlain?userid="
                        + Logs.UserNameEncrypt + "&SESSION_ID=" + Logs.SessionID
                        + "&GUID=" + guidEnc + "&account=android";
                // The request is handed to HttpCall, and the reply is delivered to
                // AccountResultProcess.
                client.execute(call);
            }
            catch(Exception ex){
                Utilities.handleException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs once doInBackground returns, that is after client.execute(call) has returned.
            if (pDialog.isShowing())
                pDialog.dismiss();
        }

    }

    /**
     * Reads its list on each call, so changes to Logs.accountList followed by notifyDataSetChanged
     * appear without building a new adapter.
     */
    public class AccountCustomBaseAdaptor extends BaseAdapter {
        Context context;
        List<AccountBean> accList;

        public AccountCustomBaseAdaptor(Context context, List<AccountBean> accList){
            this.context = context;
            this.accList = accList;
        }

        @Override
        public int getCount() {
            return accList.size();
        }

        @Override
        public Object getItem(int i) {
            return accList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable if the list is reordered.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row inflates its widgets and stores the holder as its tag; a recycled row just
            // reads the holder back from that tag.
            if(view==null){
                view = mInflater.inflate(R.layout.listitem_account, null);

                holder = new ViewHolder();
                holder.accountNumber = (TextView)view.findViewById(R.id.accNo);
                holder.accountName = (TextView)view.findViewById(R.id.accName);
                holder.check = (ImageView)view.findViewById(R.id.check);

                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }

            // The comparison ignores case, so "ab12" matches a default of "AB12"; INVISIBLE,
            // unlike GONE, keeps the mark's space so rows stay aligned.
            if(accList.get(position).getAccountNo().equalsIgnoreCase(Logs.DefaultAccountNumber)){
                holder.check.setVisibility(View.VISIBLE);
            }else{
                holder.check.setVisibility(View.INVISIBLE);
            }

            holder.accountNumber.setText(accList.get(position).getAccountNo());
            holder.accountName.setText(accList.get(position).getAccountName());

            return view;
        }
    }

    private class ViewHolder{
        TextView accountNumber, accountName;
        ImageView check;
    }
}
