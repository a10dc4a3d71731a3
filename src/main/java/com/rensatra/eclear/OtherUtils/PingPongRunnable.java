/*
 * Sends one pingPong request for the logged-in session, carrying the current time, the encrypted
 * user name and code, the session ID and an encrypted GUID as query parameters. Each request is
 * paired with a fresh PingPongCallResultProcess, which handles the reply and posts the next run on
 * the same Handler.
 */
package com.rensatra.eclear.OtherUtils;

import android.content.Context;
import android.os.Handler;

import com.rensatra.eclear.Component.HttpCall;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class PingPongRunnable implements Runnable {
    private static Utilities utilities = new Utilities();
    private Context context;
    private Logout logout;
    private Handler handler;

    public PingPongRunnable(Context context, Logout logout, Handler handler) {
        this.context = context;
        this.logout = logout;
        this.handler = handler;
    }

    /**
     * Builds and sends one pingPong request, unless Logs.isPingPongToCall was cleared after this
     * runnable was posted. Rescheduling happens only in onCallCompleted.
     */
    @Override
    public void run() {
        if (!Logs.isPingPongToCall) return;
        Thread.currentThread().setName("Ping Pong Runnable");

        // Prefer the context last registered by a result processor
        HttpCall client;
        // HttpCall always gets the application context; only the result processor's context
        // varies.
        if (PingPongCallResultProcess.context != null) {
            client = new HttpCall(context.getApplicationContext(), new PingPongCallResultProcess(PingPongCallResultProcess.context, logout, handler));
        } else {
            client = new HttpCall(context.getApplicationContext(), new PingPongCallResultProcess(context, logout, handler));
        }

        try {
            Date date = Calendar.getInstance().getTime();
            // The date text and the encrypted GUID are URL-encoded, while the other values are
            // appended unchanged. If encryption or encoding throws, the error is logged and no
            // request is sent.
            String strDate = URLEncoder.encode(date.toString(), "UTF-8");
            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
            client.execute(AppConfig.serverURL + "pingPong" + "?abc=" + strDate + "&frompage=order" + "&userid="
                    + Logs.UserNameEncrypt + "&usercode=" + Logs.UserCodeEncrypt + "&SESSION_ID=" + Logs.SessionID
                    + "&GUID=" + guidEnc);
            System.out.println("Ping Pong is calling :: ");
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }
}
