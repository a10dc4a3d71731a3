/*
 * Collects a password, email and mobile number, checks them locally, and sends them with the
 * session details in a CreatePin request so the server issues a pass code. A click on the submit
 * button runs onGetPassCodeClick, which stores the field values in shared fields and starts
 * ProcessRequest. Its background step builds the URL and hands it to HttpCall with a
 * PassCodeResultProcess callback. That callback sends transport failure markers to showDialog and
 * every other reply to responseHandler, which maps the reply text to a message. The back and
 * already-have buttons route by the launching intent's "id" extra, and a separate logout path
 * posts a LogOut request before opening the login screen.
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
import com.rensatra.eclear.Order.OrderActivity;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetPassCodeActivity extends Activity {

    private Button btnGetPassCode, btnAlreadyHave;
    private ProgressDialog pDialog;
    /**
     * Filled by onGetPassCodeClick on the UI thread and read by ProcessRequest.doInBackground, so
     * they hold the values of the last submitted form, including for a resubmission from the
     * regenerate dialog.
     */
    private String password, email, mobileNumber;
    private NxGEditText getPassUsername, getPassPassword, getPassEmail, getPassMobileNumber;
    private TextView getPassDisplay;
    /**
     * Sent as the type parameter. It becomes "must" once the user confirms another request in the
     * regenerate dialog, and every later request from this screen then also carries "must", since
     * nothing resets it.
     */
    private String typeValue = "";
    private ImageButton getPassCodeBack;
    /**
     * One Utilities instance shared by all instances of this activity, used here for its Encrypt
     * method.
     */
    private static Utilities utilities = new Utilities();
    /**
     * Generic alert built once in onCreate with an empty message; showDialog fills in the text
     * before each show.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pass_code);
        btnGetPassCode = (Button)findViewById(R.id.btnSubmit);
        btnAlreadyHave = (Button)findViewById(R.id.btnAlreadyHave);
        getPassCodeBack = (ImageButton)findViewById(R.id.getPassCodeBack);
        getPassUsername = (NxGEditText)findViewById(R.id.getPassUsername);
        getPassPassword = (NxGEditText)findViewById(R.id.getPassPassword);
        getPassEmail = (NxGEditText)findViewById(R.id.getPassEmail);
        getPassMobileNumber = (NxGEditText)findViewById(R.id.getPassMobileNumber);
        getPassDisplay = (TextView)findViewById(R.id.getPassDisplay);
        TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
        txtVersion.setText(AppConfig.ClientVersion);
        // Prefills the username from the shared Logs state; the request itself sends
        // Logs.UserNameEncrypt, not this field.
        getPassUsername.setText(Logs.UserNameNormal);
        getPassCodeBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launching intent must carry an "id" extra, since equalsIgnoreCase is called
                // on it. "OrderWindow" returns to OrderActivity with the Scrip and Market extras
                // passed back, and any other value goes to CreatePINActivity.
                Intent intr = getIntent();
                if (intr.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
                    Intent intent = new Intent(GetPassCodeActivity.this, OrderActivity.class);
                    intent.putExtra("Scrip", intr.getStringExtra("Scrip"));
                    intent.putExtra("Market", intr.getStringExtra("Market"));
                    startActivity(intent);
                    finish();
                }else {
                    Intent intent = new Intent(GetPassCodeActivity.this, CreatePINActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });
        btnAlreadyHave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing rule as the back button, but both paths open
                // AlreadyHavePassCodeActivity, passing "OrderWindow" with Scrip and Market, or
                // "GetPassCode", as its own id extra.
                Intent intr = getIntent();
                if(intr.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
                    Intent intent = new Intent(GetPassCodeActivity.this, AlreadyHavePassCodeActivity.class);
                    intent.putExtra("id", "OrderWindow");
                    intent.putExtra("Scrip", intr.getStringExtra("Scrip"));
                    intent.putExtra("Market", intr.getStringExtra("Market"));
                    startActivity(intent);
                    finish();
                }
                else {
                    Intent intent = new Intent(GetPassCodeActivity.this, AlreadyHavePassCodeActivity.class);
                    intent.putExtra("id","GetPassCode");
                    startActivity(intent);
                    finish();
                }
            }
        });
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
        // Points the static context of PingPongCallResultProcess at this activity each time it
        // comes to the foreground, replacing whichever screen set it before.
        PingPongCallResultProcess.context = this;
    }

    public boolean isEditTextEmpty(EditText etText) {
        // Trims before measuring, so a field holding only spaces counts as empty.
        return etText.getText().toString().trim().length() == 0;
    }

    public boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public void onGetPassCodeClick(View v) {
        try {
            // Values are captured before validation so ProcessRequest later reads what was
            // checked; the email is trimmed only for the check and is stored as typed.
            password = getPassPassword.getText().toString();
            email = getPassEmail.getText().toString();
            mobileNumber = getPassMobileNumber.getText().toString();
            // Fields are checked in the order password, email, mobile. Only the first failing one
            // is flagged and the other two are reset, so a blank password with a bad email shows
            // only the password error.
            if (isEditTextEmpty(getPassPassword)) {
                getPassPassword.setError();
                getPassEmail.setDefault();
                getPassMobileNumber.setDefault();
                getPassDisplay.setText("Please enter valid Password!");
                getPassDisplay.setTextColor(getResources().getColor(R.color.red));
            } else if (isEditTextEmpty(getPassEmail) || !isEmailValid(email.trim())) {
                getPassEmail.setError();
                getPassPassword.setDefault();
                getPassMobileNumber.setDefault();
                getPassDisplay.setText("Please enter valid Email!");
                getPassDisplay.setTextColor(getResources().getColor(R.color.red));
            } else if (isEditTextEmpty(getPassMobileNumber) || mobileNumber.length() < 8) {
                getPassMobileNumber.setError();
                getPassPassword.setDefault();
                getPassEmail.setDefault();
                getPassDisplay.setText("Please enter valid Mobile Number!");
                getPassDisplay.setTextColor(getResources().getColor(R.color.red));
            } else {
                // All checks passed: clear the error styling and the message line, then start the
                // background request.
                getPassPassword.setDefault();
                getPassEmail.setDefault();
                getPassMobileNumber.setDefault();
                getPassDisplay.setText("");
                new ProcessRequest().execute();
            }
        }catch (Exception e){
            Utilities.handleException(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press reaches onBackPressed; auto-repeat events from a held key have a
        // nonzero repeat count and skip it. The event is still passed on to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    // Back navigation is disabled in this window
    @Override
    public void onBackPressed() {
    }


    private void logout() {
        // The LogOut request is issued first. The UI steps below are posted with runOnUiThread, so
        // this method can be called from a non-UI thread.
        logoutFromServer();

        runOnUiThread(new Runnable() {
            public void run() {
                LayoutInflater inflater = getLayoutInflater();
                // Inflates a custom toast layout to show the expiry warning, then replaces this
                // screen with LoginActivity.
                View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
                TextView text = (TextView) layout.findViewById(R.id.toastText);
                text.setText("Your Session has been expired!");
                Toast toast = new Toast(GetPassCodeActivity.this);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();

                Intent intent = new Intent(GetPassCodeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void logoutFromServer() {
        HttpCall client = new HttpCall(GetPassCodeActivity.this, new LogoutCallResultProcess());
        try {
            // The current time is sent as Date.toString text, URL-encoded because it contains
            // spaces and colons.
            Calendar calendar = Calendar.getInstance();
            Date currentDate = calendar.getTime();
            String date = currentDate.toString();
            String strDate = URLEncoder.encode(date, "UTF-8");

            // The GUID is encrypted and then URL-encoded so any reserved characters in the
            // encrypted text survive in the query string.
            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
            // The reply is handled by LogoutCallResultProcess, which saves the subscription list
            // locally.
            String call = AppConfig.serverURL + "LogOut?date=" + strDate + "&userid=" + Logs.UserNameEncrypt
                    + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc;
            client.execute(call);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /*--------------------------Processing Response--------------------------------------------*/
    public void responseHandler(final String responseCreatePin) {

        final AlertDialog.Builder builderSuccess;
        // alertMsg is the single-button dialog for outcome messages, while regeneratePassCode
        // below asks whether to resend.
        builderSuccess = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builderSuccess.setMessage("")
                .setTitle("Message")
                .setIcon(R.drawable.message);
        builderSuccess.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alertMsg = builderSuccess.create();

        AlertDialog.Builder regenerate;
        regenerate = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        regenerate.setMessage("")
                .setTitle("Message")
                .setIcon(R.drawable.message);
        regenerate.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Yes resubmits the stored form values with type "must" in a fresh ProcessRequest
                // run.
                typeValue = "must";
                new ProcessRequest().execute();
                dialog.dismiss();
            }
        });
        regenerate.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog regeneratePassCode = regenerate.create();
        // Checks are substring matches tried in this order, and the first hit wins. A reply
        // containing none of these phrases shows no dialog at all. "Error" is tested last, so a
        // reply such as "Password is wrong Error" shows the password message.
        if (responseCreatePin.contains("Last Request Not Expire")) {
            regeneratePassCode.setMessage("Your Pass Code generation request is in process, do you want to submit another request?");
            regeneratePassCode.show();
        } else if (responseCreatePin.contains("ALL Correct Email")) {
            alertMsg.setMessage("You will shortly receive an Email containing Pass Code!");
            alertMsg.show();
        } else if (responseCreatePin.contains("ALL Correct SMS")) {
            alertMsg.setMessage("You will shortly receive a SMS containing Pass Code!");
            alertMsg.show();
        } else if (responseCreatePin.contains("ALL Correct Both")) {
            alertMsg.setMessage("You will shortly receive an Email and SMS containing Pass Code!");
            alertMsg.show();
        } else if (responseCreatePin.contains("Mobile is wrong")) {
            alertMsg.setMessage("Please enter correct Mobile Number!");
            alertMsg.show();
        } else if (responseCreatePin.contains("Email is wrong")) {
            alertMsg.setMessage("Please provide the E-mail Address that is Registered!");
            alertMsg.show();
        } else if (responseCreatePin.contains("Password is wrong")) {
            alertMsg.setMessage("Please enter correct Password!");
            alertMsg.show();
        } else if (responseCreatePin.contains("Demo User")) {
            alertMsg.setMessage("Sorry, Demo User cannot receive Pass Code!");
            alertMsg.show();
        } else if (responseCreatePin.contains("Account Not Allocate")) {
            alertMsg.setMessage("Sorry, no Account Allocated!");
            alertMsg.show();
        } else if (responseCreatePin.contains("Error")) {
            alertMsg.setMessage("Error in Generating Pass Code, Please contact Administrator for further help!");
            alertMsg.show();
        }
    }

    /*-------------------------- Class for sending request ---------------------------------------*/
    public class ProcessRequest extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run builds a fresh non-cancelable spinner and stores it in pDialog for
            // onPostExecute to dismiss.
            if (pDialog != null) {
                pDialog = null;
            }

            pDialog = new ProgressDialog(GetPassCodeActivity.this);
            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Names the worker thread so it can be told apart in thread listings.
                Thread.currentThread().setName("Get Pass Code");
                Calendar calendar = Calendar.getInstance();
                Date currentDate = calendar.getTime();
                String date = currentDate.toString();
                String strDate = URLEncoder.encode(date, "UTF-8");
                // Password and email are encrypted before URL-encoding; the mobile number and type
                // are only URL-encoded.
                String userPassword = URLEncoder.encode(utilities.Encrypt(password), "UTF-8");
                String userEmail = URLEncoder.encode(utilities.Encrypt(email), "UTF-8");
                String userMobileNumber = URLEncoder.encode(mobileNumber, "UTF-8");
                String type = URLEncoder.encode(typeValue, "UTF-8");
                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
                // The reply is routed through PassCodeResultProcess rather than returned here, so
                // doInBackground always returns null.
                HttpCall client = new HttpCall(GetPassCodeActivity.this, new PassCodeResultProcess());
                /*---------------Send the pass code request to server----------------------*/
                client.execute(AppConfig.serverURL + "CreatePin?userid=" + Logs.UserNameEncrypt + "&password=" + userPassword + "&mobileno="
                        + userMobileNumber + "&email=" + userEmail + "&type=" + type + "&SESSION_ID=" + Logs.SessionID
                        + "&date=" + strDate + "&GUID=" + guidEnc);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs after doInBackground returns; the server reply itself is handled separately by
            // the callback.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /*------------------ Processes the pass code response ----------------------*/
    private class PassCodeResultProcess implements CallReturn {
        @Override
        public String onCallCompleted(String result) {
            // These five exact markers, compared ignoring case, are treated as transport failures
            // and go to showDialog; any other text is a server reply for responseHandler.
            if (result.equalsIgnoreCase("NoInterNet") ||
                    result.equalsIgnoreCase("ClientProtocolException") ||
                    result.equalsIgnoreCase("IOException") ||
                    result.equalsIgnoreCase("Exception") ||
                    result.equalsIgnoreCase("ENDUP")) {
                showDialog(result);
            } else {
                responseHandler(result);
            }
            return null;
        }
    }

    private class LogoutCallResultProcess implements CallReturn {
        @Override
        public String onCallCompleted(String result) {
            try {
                DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
                // Stores the subscription list under the plain username, writing its toString
                // form, or an empty string when the list has no entries.
                if (Logs.userSubscribeList.size() > 0) {
                    databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
                } else {
                    databaseHandler.scripHandler(Logs.UserNameNormal, "");
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return null;
        }
    }

    private void showDialog(String result) {
        // The one shared dialog is dismissed before its message is replaced and shown again, so
        // repeated failures never stack dialogs.
        if (dialog != null) dialog.dismiss();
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
            // The fallback shows the raw text for anything not listed above.
            dialog.setMessage(result);
        }
        dialog.show();
    }

}
