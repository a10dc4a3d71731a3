/*
 * Lets a user ask for a new password. btnSendOnClick checks the user name and email fields,
 * encrypts and URL-encodes them with the stored GUID, and sends a ForgotPassword request through
 * HttpCall. When the call finishes, ForgotPasswordResultProcess sends the transport error tokens
 * to showDialog, which reuses the one dialog built in onCreate. Every other string goes to
 * responseHandler, which builds a new titled dialog and picks its message by matching the server
 * reply. onCreate must run first, because the send-failure path and showDialog both use that
 * shared dialog.
 */
package com.rensatra.eclear.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Component.NxGEditText;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends Activity {

    /**
     * Shared OK-only dialog created in onCreate; showDialog and the send-failure path change its
     * message and show it again instead of building new ones.
     */
    private AlertDialog dialog;



    /**
     * Static, so one instance is shared by every instance of this activity; btnSendOnClick
     * replaces it before each send.
     */
    private static Utilities utilities = new Utilities();



    private NxGEditText txtUserName;

    private NxGEditText txtEmail;

    /**
     * Rebuilt, together with dialog1, on every server reply in responseHandler.
     */
    private AlertDialog.Builder builder1;

    private AlertDialog dialog1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Lifts the thread policy checks so network work on the main thread is not flagged;
        // applied only above API level 9.
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

            StrictMode.setThreadPolicy(policy);
        }

        txtUserName = (NxGEditText) findViewById(R.id.uname);

        txtEmail = (NxGEditText) findViewById(R.id.email);

        TextView textView = (TextView) findViewById(R.id.txtVersion);

        // code to set App version
        textView.setText(AppConfig.ClientVersion);
        // The message starts empty; each caller sets the real text before showing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage("")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        dialog = builder.create();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Points the shared PingPongCallResultProcess context at this screen each time it comes to
        // the foreground.
        PingPongCallResultProcess.context=ForgotPasswordActivity.this;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first key-down event of a held back key is handled, and onBackPressed is empty,
        // so the press does not close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0)
        {
            // back button is disabled
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty so the system back action never finishes this activity; btnBackOnClick is the way
     * out.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forgot_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    public void btnSendOnClick(View v) {

        // Clears earlier error marking on both fields so only the field that fails now is flagged.
        txtUserName.setDefault();
        txtEmail.setDefault();

        // Checks run in order and stop at the first failure: empty user name, then empty email,
        // then email format; each one marks the field, focuses it and shows a toast.
        if (txtUserName.length()<=0) {
            txtUserName.setError();
            txtUserName.requestFocus();
            Toast.makeText(getApplicationContext(),
                    "Please enter user user name!", Toast.LENGTH_SHORT).show();
        }
        else if (txtEmail.length()<=0) {
            txtEmail.setError();
            txtEmail.requestFocus();
            Toast.makeText(getApplicationContext(),
                    "Please enter email!", Toast.LENGTH_SHORT).show();
        }
        else if (!isEmailValid(txtEmail.getText().toString().trim())) {
            txtEmail.setError();
            txtEmail.requestFocus();
            Toast.makeText(getApplicationContext(),
                    "Please enter valid email!", Toast.LENGTH_SHORT).show();
        }
        else {

            try {

                // Takes the key of the login screen's latest handshake, as the login itself does.
                utilities = new Utilities();

                // Each value is encrypted, then URL-encoded as UTF-8 so the cipher text survives
                // the query string; the user name is not trimmed, while the email is.
                String uname = URLEncoder.encode(utilities.Encrypt(txtUserName.getText().toString()), "UTF-8");
                String emailid = URLEncoder.encode(utilities.Encrypt(txtEmail.getText().toString().trim()),
                        "UTF-8");
                String guid = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

                // The reply arrives later through ForgotPasswordResultProcess, not as a return
                // value of execute.
                HttpCall call = new HttpCall(this, new ForgotPasswordResultProcess());

                // The session id is appended as it is, without encryption or encoding.
                call.execute(AppConfig.serverURL + "ForgotPassword?UserID="+uname+"&Email="+emailid
                        + "&SESSION_ID="
                        + Logs.SessionID + "&GUID=" + guid);

            } catch (Exception ex) {
                // Reached if encryption, encoding or starting the call throws; no result callback
                // follows in that case.
                dialog.setMessage("Currently, Our system isn't responding. "
                        + "Please try again later. Sorry for the inconvenience!");
                dialog.show();
            }

        }

    }


    public void btnBackOnClick(View v) {
        finish();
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


    public void responseHandler(String resp) {

        // A fresh titled dialog is built for each reply, so earlier reply dialogs are not reused.
        builder1 = new AlertDialog.Builder(ForgotPasswordActivity.this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        builder1.setMessage("")
                .setTitle("Message").setIcon(R.drawable.message);
        builder1.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        dialog1 = builder1.create();


        // A substring match, so extra text around the reply is allowed, but the status prefix and
        // the wording must match exactly, including case.
        if (resp.contains("Success|Your new password has been sent to your registered email address!")) {

            dialog1.setMessage("Your new password has been sent to your registered email address!");
            dialog1.show();
        }
        else if (resp.contains("Fail|Unable to send new password on your registered email address!")){

            dialog1.setMessage("Unable to send new password on your registered email address. "
                    + "Sorry for the inconvenience!");
            dialog1.show();
        }
        else {

            // Any other reply, including an empty one, is reported as a timeout.
            dialog1.setMessage("Request time out. Please check your internet connection and try again later!");
            dialog1.show();
        }

    }

    private class ForgotPasswordResultProcess implements CallReturn {

        // below method will be called once forgot password call gets completed
        public String onCallCompleted(String result)
        {
            // These five tokens, compared case-insensitively, are treated as transport errors for
            // showDialog; every other string is handed to responseHandler as the server reply.
            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException")
                    || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
                showDialog(result);

            }
            else{

                responseHandler(result);

            }

            return null;
        }
    }

    private void logout() {



    }



    /**
     * This method is used to show dialog to user
     *
     * @param result
     *            : String result based on which dialog message gets decided
     */
    private void showDialog(String result) {
        // Dismisses first so a dialog that is already showing is reset before its message changes.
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
            // Catches any other string containing "Exception" (case-sensitive); the plain token
            // "Exception" lands here.
            dialog.setMessage("Some exception occurred. Please refresh or try again later !");
        } else if (result.equalsIgnoreCase("ENDUP")) {
            dialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else {
            // Strings that match none of the above, such as a lower-case "exception" from the
            // callback, are shown verbatim.
            dialog.setMessage(result);
        }

        dialog.show();

    }

}
