/*
 * Lets a user who already holds a passcode set a new four-character PIN: the submit handler
 * validates the three fields, ProcessRequest encrypts and URL-encodes them and sends a CreatePin
 * request through HttpCall, and CreatePINResultProcess routes the reply either to showDialog, for
 * the connection error tokens, or to responseHandler, which maps the server's text to a message
 * box. The on-screen back button returns to GetPassCodeActivity, carrying the order extras when
 * the screen was opened from the order window, while the hardware back key is swallowed. A
 * separate logout path shows a prepared session-expired toast, sends a LogOut request whose
 * completion saves the subscribed scrips to the local database, and opens the login screen. The
 * toast and the reusable error dialog are built once in onCreate and shared by these methods.
 */
package com.rensatra.eclear.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Component.NxGEditText;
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

    public class AlreadyHavePassCodeActivity extends Activity{

        NxGEditText havePassCode;
        NxGEditText havePassCodeNewPIN;
        NxGEditText havePassCodeConPIN;
        ImageButton havePassCodeBack;
        TextView havePassCodeComment;
        private Button btnSubmit;
        ProgressDialog pDialog;
        private TextView toastText;
        private Toast toast;
        /**
         * Shared by all instances; its Encrypt is applied to each PIN field and to the GUID before
         * they are put into a request URL.
         */
        private static Utilities utilities=new Utilities();
        /**
         * Built once in onCreate and reused by showDialog, which sets a new message before each
         * show.
         */
        private AlertDialog dialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_already_have_pass_code);
            havePassCodeBack = (ImageButton)findViewById(R.id.havePassCodeBack);
            havePassCode = (NxGEditText)findViewById(R.id.havePassCode);
            havePassCodeNewPIN = (NxGEditText)findViewById(R.id.havePassCodeNewPIN);
            havePassCodeConPIN = (NxGEditText)findViewById(R.id.havePassCodeConPIN);
            havePassCodeComment = (TextView)findViewById(R.id.havePassCodeComment);

            btnSubmit = (Button) findViewById(R.id.btnSubmit);

            TextView txtVersion =(TextView)findViewById(R.id.txtVersion);
            txtVersion.setText(AppConfig.ClientVersion);

            // get the layout inflater
            LayoutInflater inflater = this.getLayoutInflater();
            //Inflate the custom layout/view
            View layout = inflater.inflate(R.layout.toast_warning,(ViewGroup) findViewById(R.id.toast_layout_root));
            //Initialize the Text View
            toastText = (TextView)layout.findViewById(R.id.toastText);

            //Set the Text to show in TextView
            toastText.setText("Your Session has been expired!");
            // Prepared here but only shown by logout, which resets its text first.
            toast = new Toast(this);
            toast.setGravity(Gravity.CENTER_VERTICAL,0 , 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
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
            // Each resume points the shared PingPongCallResultProcess.context at this activity,
            // replacing whichever screen set it before.
            PingPongCallResultProcess.context=this;
        }



        @Override
        protected void onStart() {
            super.onStart();

            havePassCodeBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try{
                        // The launching intent must carry an "id" extra; getStringExtra returns
                        // null when it is absent, the equalsIgnoreCase call then throws, and the
                        // catch leaves this screen open.
                        Intent intr = getIntent();
                        String id = intr.getStringExtra("id");
                        // if this activity was opened from the Order Window, pass the order details back along
                        if(id.equalsIgnoreCase("OrderWindow")){
                            Intent intent = new Intent(AlreadyHavePassCodeActivity.this,GetPassCodeActivity.class);
                            intent.putExtra("id", "OrderWindow");
                            intent.putExtra("Scrip",intr.getStringExtra("Scrip"));
                            intent.putExtra("Market",intr.getStringExtra("Market"));
                            startActivity(intent);
                            finish();
                        }
                        else{
                            Intent intent = new Intent(AlreadyHavePassCodeActivity.this,GetPassCodeActivity.class);
                            intent.putExtra("id", "AlreadyHavePass");
                            startActivity(intent);
                            finish();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Fields are checked in order and only the first failure is marked, with the other two
            // reset: the passcode must be non-blank, then the new PIN and the confirm PIN must
            // each be exactly 4 characters long. Emptiness is judged on trimmed text but length on
            // the raw text, so "12345" fails while " 123" (a space and three digits) passes. This
            // handler does not compare the two PINs with each other; both are sent in the request.
            btnSubmit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try{
                        String newPIN = havePassCodeNewPIN.getText().toString();
                        String confirmPIN = havePassCodeConPIN.getText().toString();

                        if(isEditTextEmpty(havePassCode))
                        {
                            havePassCode.setError();
                            havePassCodeNewPIN.setDefault();
                            havePassCodeConPIN.setDefault();
                            havePassCodeComment.setText("Please enter passcode!");
                            havePassCodeComment.setTextColor(getResources().getColor(R.color.red));
                        }
                        else if(isEditTextEmpty(havePassCodeNewPIN) || newPIN.length() > 4 || newPIN.length() < 4)   {
                            havePassCodeNewPIN.setError();
                            havePassCode.setDefault();
                            havePassCodeConPIN.setDefault();
                            havePassCodeComment.setText("Please enter new PIN!");
                            havePassCodeComment.setTextColor(getResources().getColor(R.color.red));
                        }
                        else if(isEditTextEmpty(havePassCodeConPIN) || confirmPIN.length() < 4 || confirmPIN.length() > 4){
                            havePassCodeConPIN.setError();
                            havePassCode.setDefault();
                            havePassCodeNewPIN.setDefault();
                            havePassCodeComment.setText("Please enter confirm PIN!");
                            havePassCodeComment.setTextColor(getResources().getColor(R.color.red));
                        }
                        else{
                            havePassCode.setDefault();
                            havePassCodeNewPIN.setDefault();
                            havePassCodeConPIN.setDefault();
                            // Clearing the comment removes any earlier validation message before
                            // the request starts.
                            havePassCodeComment.setText("");

                            new ProcessRequest().execute();
                        }
                    }
                    catch(Exception e){
                        Utilities.handleException(e);
                    }
                }
            });
        }

        /**
         * Whitespace-only input counts as empty.
         */
        public boolean isEditTextEmpty(EditText argEditText) {
            return argEditText.getText().toString().trim().length()==0;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // onBackPressed is overridden to do nothing, so the hardware back key does not close
            // this screen; only havePassCodeBack navigates away.
            if ((keyCode == KeyEvent.KEYCODE_BACK)
                    && event.getRepeatCount() == 0) {
                onBackPressed();
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onBackPressed() {}

        /**
         * Shows a non-cancelable dialog, builds and starts the CreatePin call in the background,
         * and dismisses the dialog once doInBackground returns; the server's reply is handled
         * separately by CreatePINResultProcess.
         */
        public class ProcessRequest extends
                AsyncTask<Void, Void, Void> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (pDialog!=null) {
                    pDialog = null;
                }
                // creating new progress dialog
                pDialog = new ProgressDialog(AlreadyHavePassCodeActivity.this);
                pDialog.setCancelable(false);
                //Set the progress dialog message
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }



            @Override
            protected Void doInBackground(Void... params) {
                try{

                    Thread.currentThread().setName("Already have pass code");

                    //Create the URL
                    Date date = Calendar.getInstance().getTime();
                    // The device's current time, as Date.toString text, is URL-encoded so its
                    // spaces and colons can travel in the query string.
                    String strDate = URLEncoder.encode(date.toString(),"UTF-8");
                    // Each field is read untrimmed, encrypted, then URL-encoded before being
                    // placed in the query.
                    String userPassCode=URLEncoder.encode(utilities.Encrypt(havePassCode.getText().toString()),"UTF-8");
                    String userNewPIN=URLEncoder.encode(utilities.Encrypt(havePassCodeNewPIN.getText().toString()),"UTF-8");
                    String userConfirmPIN=URLEncoder.encode(utilities.Encrypt(havePassCodeConPIN.getText().toString()),"UTF-8");
                    String guidEnc=URLEncoder.encode(utilities.Encrypt(Logs.GUID),"UTF-8");

                    HttpCall client = new HttpCall(getApplicationContext(), new CreatePINResultProcess());
                    // The user id and session id are appended as held in Logs, without further
                    // encoding here; the reply goes to CreatePINResultProcess.
                    client.execute(AppConfig.serverURL+"CreatePin?userid="+Logs.UserNameEncrypt+"&date="+strDate+"&passcode="+userPassCode+"&newpin="+userNewPIN+"&confirmpin="+userConfirmPIN+"&SESSION_ID="+Logs.SessionID+"&GUID="+guidEnc);

                }
                catch(Exception ex)
                {
                    // A failure here is only passed to handleException; onPostExecute still
                    // dismisses the dialog.
                    Utilities.handleException(ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                super.onPostExecute(res);

                // Dismiss the progress dialog
                if ((pDialog.isShowing()))
                    pDialog.dismiss();
            }
        }

        /**
         * Five exact, case-insensitive tokens mark connection failures and go to showDialog; any
         * other text is treated as the server's answer to the PIN request.
         */
        private class CreatePINResultProcess implements CallReturn {
            @Override
            public String onCallCompleted(String result) {
                if(result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")){
                    showDialog(result);
                }
                else{

                    responseHandler(result);
                }
                return null;
            }
        }

        /**
         * Checks the reply for substrings in a fixed order and shows the first matching message,
         * so a reply containing both "Expire" and "Changed" reports an expired passcode; text
         * matching none of the three gets the generic error message.
         */
        public void responseHandler(String responseCreatePin ){
            AlertDialog.Builder builderSuccess = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            AlertDialog alertMsg;
            builderSuccess.setMessage("").setTitle("Message")
                    .setIcon(R.drawable.message);
            builderSuccess.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertMsg = builderSuccess.create();

            if(responseCreatePin.contains("Expire")){
                alertMsg.setMessage("Your Pass Code has expired! Please fetch it again.");
                alertMsg.show();
            }else if(responseCreatePin.contains("Pass Code Not Matched")){
                alertMsg.setMessage("Please enter correct Pass Code!");
                alertMsg.show();
            }
            else if(responseCreatePin.contains("Changed")){
                alertMsg.setMessage("Your PIN has been created!");
                alertMsg.show();
            }
            else{
                alertMsg.setMessage("Some Error occurred in creating PIN!");
                alertMsg.show();
            }
        }

        /**
         * Ignores the reply and stores the subscribed scrips for Logs.UserNameNormal: the list's
         * toString form when it has entries, an empty string otherwise.
         */
        private class LogoutCallResultProcess implements CallReturn {
            @Override
            public String onCallCompleted(String result) {
                try{
                    DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
                    if(Logs.userSubscribeList.size()>0){
                        databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
                    }else{
                        databaseHandler.scripHandler(Logs.UserNameNormal, "");
                    }
                }catch (Exception e) {
                    Utilities.handleException(e);
                }
                return null;
            }
        }

        /**
         * Sends LogOut with the same encoded date and encrypted GUID as the PIN request; if
         * encoding throws, handleException gets the error and execute is never reached.
         */
        private void logoutFromServer() {
            HttpCall client = new HttpCall(this, new LogoutCallResultProcess());

            try {
                final Date date = Calendar.getInstance().getTime();
                String strDate = URLEncoder.encode(date.toString(),"UTF-8");

                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID),"UTF-8");

                String call = AppConfig.serverURL+"LogOut?date="+strDate+"&userid="+Logs.UserNameEncrypt+"&SESSION_ID="+Logs.SessionID+"&GUID="+guidEnc+"";

                client.execute(call);

            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }



        /**
         * The toast text is set again before showing; the server logout is started before the
         * login screen opens and this activity finishes.
         */
        private void logout(){
            toastText.setText("Your Session has been expired.");
            toast.show();
            logoutFromServer();
            Intent i= new Intent(AlreadyHavePassCodeActivity.this,LoginActivity.class);
            startActivity(i);
            finish();
        }

        /**
         * Relies on dialog having been built in onCreate; any dialog still showing is dismissed so
         * the single instance can be reused with a new message.
         */
        private void showDialog(String result) {
            if (dialog!=null)
            {
                dialog.dismiss();
            }
            // Text that matches none of these branches is shown as is, though
            // CreatePINResultProcess only passes the five tokens handled here.
            if(result.equalsIgnoreCase("NoInterNet"))
            {
                dialog.setMessage("You are not connected to Internet !");
            }
            else if(result.equalsIgnoreCase("ClientProtocolException"))
            {
                dialog.setMessage("Some error occurred. Please re-login the App !");
            }
            else if(result.equalsIgnoreCase("IOException"))
            {
                dialog.setMessage("Server is not responding. Please refresh or try again later !");
            }
            else if(result.contains("Exception"))
            {
                // ClientProtocolException and IOException are tested before this substring check,
                // so they keep their own messages and only other text containing "Exception", such
                // as the plain "Exception" token, lands here.
                dialog.setMessage("Some exception occurred. Please refresh or try again later !");
            }
            else if(result.equalsIgnoreCase("ENDUP"))
            {
                dialog.setMessage("You are disconnected from server. Please re-login the App !");
            }
            else
                dialog.setMessage(result);
            dialog.show();
        }

    }
