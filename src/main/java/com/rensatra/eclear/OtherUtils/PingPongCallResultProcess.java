/*
 * Handles each ping-pong poll reply and keeps the polling loop going. onCallCompleted only logs
 * transport errors and sends a disconnect marker back to LoginActivity. It passes a logout reply
 * to the supplied Logout. Any other reply is treated as a batch of server messages, which are
 * filtered to the current user code and stored in Logs.messageMap and Logs.messageList. Whatever
 * the outcome, a new PingPongRunnable is posted on the shared Handler while Logs.isPingPongToCall
 * is set.
 */
package com.rensatra.eclear.OtherUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.rensatra.eclear.Beans.MessageBean;
import com.rensatra.eclear.Login.LoginActivity;

public class PingPongCallResultProcess implements CallReturn, ReloginResult, Logout {
    /**
     * Static, so every instance and PingPongRunnable use the context from the most recently
     * constructed instance.
     */
    public static Context context;
    private static Utilities utilities = new Utilities();
    private Logout logout;
    private AlertDialog dialog;
    private ProgressDialog progressDialog;
    private Handler handler;

    public PingPongCallResultProcess(Context context, Logout logout, Handler handler) {
        PingPongCallResultProcess.context = context;
        this.logout = logout;
        this.handler = handler;
    }

    @Override
    public String onCallCompleted(String result) {
        Utilities.println("PingPong Result:: " + result);

        if (result.equalsIgnoreCase("NoInterNet")) {
            Utilities.println("PingPongCallResultProcess NoInterNet");
        } else if (result.equalsIgnoreCase("ClientProtocolException")) {
            Utilities.println("PingPongCallResultProcess ClientProtocolException");
        } else if (result.equalsIgnoreCase("IOException")) {
            Utilities.println("PingPongCallResultProcess IOException");
        } else if (result.equalsIgnoreCase("Exception")) {
            Utilities.println("PingPongCallResultProcess Exception");
        } else if (result.contains("ENDUP")) {
            Utilities.println("PingPongCallResultProcess ENDUP");
            Logs.isPingPongToCall = false;
            Intent i = new Intent(context, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            ((Activity) context).finish();
        } else if (result.equalsIgnoreCase("logout")) {
            logout.logout();
        } else {
            System.out.println("PingPong is calling and the result is: " + result);
            // Messages arrive joined by <>, and a part equal (ignoring case) to the last part seen
            // is skipped, which stops a message repeating across polls. Example: after a<>b,
            // LastMessage is b, so a following reply b<>c only handles c.
            String[] completeMessage = result.split("<>");
            for (int y = 0; y < completeMessage.length; y++) {
                try {
                    if (!Logs.LastMessage.equalsIgnoreCase(completeMessage[y])) {

                        if (completeMessage[y].contains("``")) {
                            // The -1 limit keeps trailing empty fields, so a part ending in ``
                            // still yields its full field count.
                            String[] formatted = completeMessage[y].split("\\``", -1);
                            // time``type``message``encrypted user code
                            if (formatted.length >= 4) {
                                MessageBean bean = new MessageBean();
                                bean.setTime(formatted[0].trim());
                                bean.setType(formatted[1].trim());
                                bean.setMessage(formatted[2].trim());
                                String userCode = utilities.Decrypt(formatted[3].trim());
                                // Only messages whose decrypted code equals the logged-in
                                // UserCode, ignoring case, are kept.
                                if (userCode.equalsIgnoreCase(Logs.UserCode)) {
                                    storeMessage(bean);
                                }
                            }
                        }
                        // Recorded even when the part was malformed or addressed to another user,
                        // so an identical following part is skipped.
                        Logs.LastMessage = completeMessage[y];
                    }
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
            }
        }

        if (Logs.isPingPongToCall) {
            handler.postDelayed(new PingPongRunnable(context, logout, handler), AppConfig.pingPongMinimumTimer);
        }

        return null;
    }

    /**
     * This method never adds a key that is already present, so the map and the list get no
     * duplicates from it.
     */
    private void storeMessage(MessageBean bean) {
        if (!Logs.messageMap.containsKey(bean.getKey())) {
            Logs.messageMap.put(bean.getKey(), bean);
            Logs.messageList.add(bean);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Shows a non-cancelable spinner and starts a login, passing this object twice as the
     * callback; reloginResult later dismisses the spinner and reports the outcome.
     */
    private void reLogin() {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Re-establishing the session...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        utilities.LoginProcessor(context, this, this);
    }

    @Override
    public void logout() {

    }

    @Override
    public void reloginResult(String result) {
        Utilities.println("Re-Login Result: " + result);
        dismissProgressDialog();
        showToast(result);
    }

    private void showToast(String result) {
        // Order matters: exact ClientProtocolException and IOException get their own texts before
        // the contains-Exception check, so a result such as SocketException gets the generic text.
        // Unmatched results are shown verbatim.
        if (result.equalsIgnoreCase("NoInterNet")) {
            result = "Please check your internet connection!";
        } else if (result.equalsIgnoreCase("ClientProtocolException")) {
            result = "Some error occurred. Please try again later!";
        } else if (result.equalsIgnoreCase("IOException")) {
            result = "Server is not responding. Please try again later!";
        } else if (result.contains("Exception")) {
            result = "Some exception occurred. Please try again later!";
        } else if (result.equalsIgnoreCase("ENDUP")) {
            result = "You are disconnected from server!";
        } else if (result.equalsIgnoreCase("success")) {
            result = "Your session has been re-established successfully!";
        } else if (result.equalsIgnoreCase("result is empty")) {
            result = "No result from server!";
        } else if (result.equalsIgnoreCase("already logged in")) {
            result = "Your connection is already established!";
        }
        Toast toast = Toast.makeText(context, result, Toast.LENGTH_SHORT);
        toast.show();
    }

}
