/*
 * Runs a silent re-login against the server and holds small helpers for rounding, classifying a
 * trading symbol by market, debug logging, stamping the login time and checking a letter/digit
 * pattern. LoginProcessor encrypts the stored credentials and sends them through HttpCall;
 * LoginResultProcess passes error tokens straight to the ReloginResult callback, and otherwise
 * LoginValidation parses the JSON reply into Logs fields. ResponseHandler then either schedules a
 * ping-pong runnable or shows a message dialog chosen by Logs.Identifier. Encrypt and Decrypt
 * share one lazily created CryptLib and a static key that the constructor derives.
 */
package com.rensatra.eclear.OtherUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
    /**
     * Shared by every instance; created on the first Encrypt or Decrypt call, not at class load.
     */
    private static CryptLib _crypt = null;
    /**
     * Static but written by each constructor run; each run derives it from
     * AppConfig.encryption_key.
     */
    private static String key;

    /**
     * Replaced on every ResponseHandler call, so it refers only to the most recently built dialog.
     */
    private AlertDialog dialog;
    /**
     * Built at class initialisation, so its constructor sets the static key before any Encrypt or
     * Decrypt call; the login flow uses this instance for crypto rather than the one it runs on.
     */
    private static Utilities utilities = new Utilities();

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    private Handler pingPongHandler = null;

    public Utilities() {
        try {
            pingPongHandler = new Handler(Looper.getMainLooper());
            // If derivation throws, handleException only prints it and the key keeps its previous
            // value.
            key = CryptLib.SHA256(AppConfig.encryption_key, 32); //32 bytes = 256 bit
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Scales by 10^places, rounds half up with Math.round, then scales back; round(3.14159, 2)
     * gives 314.159, then 314, then 3.14. Negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0)
            throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Only the parts before and after the first dash are examined. "ABC" gives REG, "ABC-PRO"
     * gives IPO, "KSE30-JAN" gives SIF and "XYZ-FEB" gives FUT. A null symbol throws.
     */
    public static String GetMarketFromSymbol(String symbol) {
        // REG=Regular, IPO=Initial Public Offering, SIF=SIF, FUT=Future
        String s = symbol.toUpperCase();
        String[] MarketMonth = {
                "JAN",
                "FEB",
                "MAR",
                "APR",
                "MAY",
                "JUN",
                "JUL",
                "AUG",
                "SEP",
                "OCT",
                "NOV",
                "DEC"};
        String[] SIF_Scrip = {"KSE100",
                "KSE30",
                "KMI30",
                "ALLSHR"};
        String Market = "REG";
        // The dash must be at index 2 or later, so "A-JAN" stays REG.
        if (s.indexOf("-") > 1) {
            // The limit of -1 keeps a trailing empty part, so "ABC-" yields "" as the suffix and
            // matches nothing, leaving REG.
            String[] SymbolWithMarket = s.split("\\-", -1);
            if (SymbolWithMarket[1].equalsIgnoreCase("PRO")) {
                Market = "IPO";
            } else {
                for (int i = 0; i < MarketMonth.length; i = i + 1) {
                    // A substring test, so a suffix such as "OCT2" still counts as a month.
                    if (SymbolWithMarket[1].contains(MarketMonth[i])) {
                        for (int j = 0; j < SIF_Scrip.length; j = j + 1) {
                            // Exact comparison against the already uppercased base symbol.
                            if (SIF_Scrip[j].equals(SymbolWithMarket[0])) {
                                Market = "SIF";
                                break;
                            }
                        }
                        if (!Market.equals("SIF")) {
                            Market = "FUT";
                        }
                        // Stops at the first month found; the SIF or FUT choice is made only once.
                        break;
                    }
                }
            }
        }
        return Market;
    }

    /**
     * Does nothing unless AppConfig.isDebug is set; then it writes to logcat at error level with
     * an empty tag and to stderr. A null message throws only in debug mode.
     */
    public static void println(final Object message) {
        if (AppConfig.isDebug) {
            Log.e("", message.toString());
            System.err.println(message.toString());
        }
    }

    /**
     * Zero-pads each part, so 9:05:07 becomes "09:05:07". The Date and the string come from two
     * separate Calendar reads.
     */
    public static void setLoginDateTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        Logs.LoginDateTime = Calendar.getInstance().getTime();
        String strSec = String.valueOf(sec);
        String strMin = String.valueOf(min);
        String strHr = String.valueOf(hour);
        if (strSec.length() == 1)
            strSec = "0" + strSec;
        if (strMin.length() == 1)
            strMin = "0" + strMin;
        if (strHr.length() == 1)
            strHr = "0" + strHr;
        Logs.LoginTime = strHr + ":" + strMin + ":" + strSec;
    }

    /**
     * Each credential is encrypted with the shared instance and then URL-encoded for the query
     * string. The serial executor runs this request one at a time with other tasks on that
     * executor. If building the call fails, the error is only printed and no callback fires.
     */
    public void LoginProcessor(Context ActivityContext, Logout logout, ReloginResult reloginResult) {
        HttpCall client = new HttpCall(ActivityContext, new LoginResultProcess(ActivityContext, logout, reloginResult));
        try {
            String userID = URLEncoder.encode(utilities.Encrypt(Logs.UserNameNormal), "UTF-8");
            String password = URLEncoder.encode(utilities.Encrypt(Logs.userPartialPassword), "UTF-8");
            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
            String call = AppConfig.serverURL + "PartialLoginServlet?userid=" + userID + "&password=" + password + "&deviceuseragent=" + Logs.DeviceUserAgent + "&GUID=" + guidEnc;
            client.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, call);
        } catch (Exception e) {
            println(e);
        }
    }

    /**
     * The callback HttpCall invokes with the raw response text; its return value is that same
     * text.
     */
    private class LoginResultProcess implements CallReturn {
        Context ActivityContext;
        Logout logout;
        ReloginResult reloginResult;

        public LoginResultProcess(Context ActivityContext, Logout logout, ReloginResult reloginResult) {
            this.ActivityContext = ActivityContext;
            this.logout = logout;
            this.reloginResult = reloginResult;
        }

        @Override
        public String onCallCompleted(String result) {
            // These tokens, compared case-insensitively, reach the callback unchanged and are
            // never parsed as JSON.
            if (result.equalsIgnoreCase("NoInterNet")) {
                reloginResult.reloginResult(result);
            } else if (result.equalsIgnoreCase("ClientProtocolException")) {
                reloginResult.reloginResult(result);
            } else if (result.equalsIgnoreCase("IOException")) {
                reloginResult.reloginResult(result);
            } else if (result.equalsIgnoreCase("Exception")) {
                reloginResult.reloginResult(result);
            } else if (result.equalsIgnoreCase("ENDUP")) {
                reloginResult.reloginResult(result);
            } else if (result.equalsIgnoreCase("logout")) {
                reloginResult.reloginResult(result);
            } else {
                LoginValidation loginValidation = new LoginValidation(ActivityContext, logout, reloginResult);
                // doInBackground is an ordinary method here, so validation runs synchronously
                // inside this callback on the calling thread.
                reloginResult.reloginResult(loginValidation.doInBackground(result));
            }
            return result;
        }

    }

    private class LoginValidation {
        Context ActivityContext;
        Logout logout;
        ReloginResult reloginResult;

        public LoginValidation(Context ActivityContext, Logout logout, ReloginResult reloginResult) {
            this.ActivityContext = ActivityContext;
            this.logout = logout;
            this.reloginResult = reloginResult;
        }

        protected String doInBackground(String... args) {
            // Because this is called directly, it renames whichever thread delivered the response.
            Thread.currentThread().setName("Login Validation");
            println("Login Validation = " + args[0]);
            String result = "";
            try {
                String jsonStr = args[0];
                JSONObject jsonObj = new JSONObject(jsonStr);
                println(jsonObj);
                // An empty object returns "result is empty" and leaves every Logs field untouched.
                if (jsonObj.length() != 0) {
                    // The decrypted user code is re-encrypted and URL-encoded once here so later
                    // requests can reuse it.
                    Logs.UserCode = utilities.Decrypt(jsonObj.getString("userCode"));
                    Logs.UserCodeEncrypt = URLEncoder.encode(utilities.Encrypt(Logs.UserCode), "UTF-8");
                    Logs.Identifier = Integer.parseInt(jsonObj.getString("identifier"));
                    // A bad or missing maxOrder is only printed; MaxOrder keeps its old value and
                    // parsing continues.
                    try {
                        Logs.MaxOrder = Long.parseLong(jsonObj.getString("maxOrder"));
                    } catch (Exception e) {
                        handleException(e);
                    }
                    // Stays "already logged in" unless FeedSessionID is non-empty, which upgrades
                    // it to "success".
                    result = "already logged in";
                    String feedID = jsonObj.getString("FeedSessionID");
                    if (!(feedID.equals(""))) {
                        Logs.SessionID = feedID;
                        result = "success";
                    }
                    // Any missing key from here on throws JSONException; the catch then returns
                    // the result set so far, and ResponseHandler is skipped.
                    Logs.CheckPriceLimit = jsonObj.getString("checkPriceLimit");
                    Logs.VersionDetails = jsonObj.getString("versionDetails");
                    Logs.PositionTitles = jsonObj.getString("positionTitles");
                    Logs.CustomErrorMessage = jsonObj.getString("customErrorMessage");
                    Logs.BrokerName = jsonObj.getString("BrokerName");
                    Logs.BrokerCode = jsonObj.getString("BrokerCode");
                    Logs.BrokerShortName = jsonObj.getString("BrokerShortName");
                    Logs.BrokerURL = jsonObj.getString("BrokerURL");
                    // Splits on ';' and keeps trailing empties, so "1;3;" gives "1", "3" and "".
                    Logs.PasswordPositionArray = jsonObj.getString("PasswordPosition").split("\\;", -1);
                    // Runs last because it reads Logs.Identifier, which was set above.
                    ResponseHandler(logout);
                } else {
                    result = "result is empty";
                }
            } catch (JSONException e) {
                handleException(e);
            } catch (Exception e) {
                handleException(e);
            }
            return result;
        }
    }

    /**
     * Casts the shared context to Activity, opens LoginActivity, then finishes the current screen.
     */
    private void loadLoginActivity() {
        Intent i = new Intent(PingPongCallResultProcess.context, LoginActivity.class);
        PingPongCallResultProcess.context.startActivity(i);
        ((Activity) PingPongCallResultProcess.context).finish();
    }

    /**
     * The dialog is built in every case, but only some identifiers show it. Identifier 0 schedules
     * a ping-pong instead, and values outside -1 to 13 do nothing.
     */
    public void ResponseHandler(Logout logout) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(PingPongCallResultProcess.context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            builder.setMessage("")
                    .setTitle("Message")
                    .setIcon(R.drawable.message);
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialogInterface.dismiss();
                    loadLoginActivity();
                }
            });
            // Back or outside taps cannot dismiss it; the single YES button always leads to the
            // login screen.
            builder.setCancelable(false);
            dialog = builder.create();
            switch (Logs.Identifier) {
                case 0:
                    try {
                        // The flag is set before the runnable is posted, so it is already true
                        // when the delay of AppConfig.pingPongMinimumTimer elapses.
                        Logs.isPingPongToCall = true;
                        pingPongHandler.postDelayed(new PingPongRunnable(PingPongCallResultProcess.context, logout, pingPongHandler), AppConfig.pingPongMinimumTimer);
                    } catch (Exception ex) {
                        handleException(ex);
                    }
                    break;
                case -1:
                    dialog.setMessage("Unable to reconnect. Please try again later!");
                    dialog.show();
                    break;
                case 1:
                    dialog.setMessage("Your account has been locked. Please contact administrator!");
                    dialog.show();
                    break;
                case 2:
                    dialog.setMessage("Your account has been inactive. Please contact administrator!");
                    dialog.show();
                    break;
                case 3:
                    dialog.setMessage("Your password has been expired. Please change your password after login!");
                    dialog.show();
                    break;
                case 4:
                    dialog.setMessage("Please change your password after Login!");
                    dialog.show();
                    break;
                case 5:
                    dialog.setMessage("Your account has been suspended. Please contact administrator!");
                    dialog.show();
                    break;
                case 6:
                    dialog.setMessage("Please re-login the App!");
                    dialog.show();
                    break;
                case 7:
                    dialog.setMessage("Server is offline. Please try again later!");
                    dialog.show();
                    break;
                case 8:
                    dialog.setMessage("Either your previous session is not expired yet (re-try after few seconds) or you are already logged in!");
                    dialog.show();
                    break;
                case 9:
                    dialog.setMessage("Please change your PIN after login!");
                    dialog.show();
                    break;
                case 10:
                    dialog.setMessage("Please change your password and PIN after login!");
                    dialog.show();
                    break;
                case 11:
                    dialog.setMessage("Please change your password after login!");
                    dialog.show();
                    break;
                case 12:
                    dialog.setMessage("Please change your password and PIN after login!");
                    dialog.show();
                    break;
                case 13:
                    dialog.setMessage("Your Broker has been disabled. Please contact administrator!");
                    dialog.show();
                    break;
            }
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Only prints the stack trace; callers carry on with whatever defaults they hold.
     */
    public static void handleException(Exception ex) {
        ex.printStackTrace();
    }

    /**
     * matches() needs the whole string to fit one branch: repeated letter runs each followed by
     * digits, or digit runs each followed by letters. "ab12", "a1b2" and "1a2b" pass; "ab12cd",
     * "abc" and "123" fail.
     */
    public static boolean alphaNumeric(String value) {
        Pattern pattern = Pattern.compile("^([a-zA-Z_]{1,}\\d{1,})+|(\\d{1,}[a-zA-Z_]{1,})+$");
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Creates the shared CryptLib on first use and encrypts with the static key and
     * AppConfig.encryption_iv. Any failure is printed and returns "".
     */
    public String Encrypt(String value) {
        String output = "";
        if (_crypt == null) {
            // init class only on needed basis
            try {
                _crypt = new CryptLib();
            } catch (NoSuchAlgorithmException ex) {
                handleException(ex);
            } catch (NoSuchPaddingException ex) {
                handleException(ex);
            }
        }
        try {
            // If CryptLib could not be created, this call fails inside the try, and the empty
            // output is returned.
            output = _crypt.encrypt(value, key, AppConfig.encryption_iv);
        } catch (Exception ex) {
            handleException(ex);
        }
        return output;
    }

    /**
     * Mirrors Encrypt with the same key and IV; a failure is printed and returns "".
     */
    public String Decrypt(String value) {
        String output = "";
        if (_crypt == null) {
            // init class only on needed basis
            try {
                _crypt = new CryptLib();
            } catch (NoSuchAlgorithmException ex) {
                handleException(ex);
            } catch (NoSuchPaddingException ex) {
                handleException(ex);
            }
        }
        try {
            output = _crypt.decrypt(value, key, AppConfig.encryption_iv);
        } catch (Exception ex) {
            handleException(ex);
        }
        return output;
    }
}
