/*
 * Asks the user to confirm closing the app. Yes hides the tab bar, stretches the tab content to
 * MainTabActivity.size, clears Logs.isPingPongToCall and sends a LogOut request. When that
 * request's callback runs, LogoutFragmentTwo slides in over fragment_place whatever the reply was.
 * No switches back to the first tab. Views are looked up in onStart, so onCreateView must already
 * have inflated rootView.
 */
package com.rensatra.eclear.Logout;

import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class LogoutFragmentOne extends Fragment {


    /**
     * Static, so every instance of this fragment shares one Utilities for encrypting the GUID.
     */
    private static Utilities utilities = new Utilities();
    private View rootView;
    private ImageView logo;
    private TextView logoutTextView;
    private Button btnNo, btnYes;


    public static LogoutFragmentOne newInstance(String param1, String param2) {
        LogoutFragmentOne fragment = new LogoutFragmentOne();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LogoutFragmentOne() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // This is your first callback method. Inflate the layout and return it.
        super.onCreateView(inflater, container, savedInstanceState);

        // Lifts the thread policy checks so network work on the main thread is not flagged;
        // applied only above API level 9.
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

            StrictMode.setThreadPolicy(policy);
        }


        rootView = inflater.inflate(R.layout.logout_fragment_one, container, false);

        return rootView;
    }



    @Override
    public void onStart() {
        // note that onCreateView finished running before we reach this point.
        super.onStart();


        logo=(ImageView)rootView.findViewById(R.id.houseImage);

        logoutTextView=(TextView)rootView.findViewById(R.id.text);

        String logoutText = "Do you want to close ";

        // Html.fromHtml renders the app name in italics, with a font color taken from the orange
        // color resource.
        logoutTextView.setText(Html.fromHtml(logoutText + "<i><font color=\""+getResources().getColor(R.color.orange)+"\">EClear Mobile App</i></font>?"));

        btnYes = (Button)rootView.findViewById(R.id.btnYes);
        btnNo = (Button)rootView.findViewById(R.id.btnNo);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the tab bar and resizes the tab content to the stored screen size so the
                // logout screens fill the whole area.
                MainTabActivity.mTabHost.getTabWidget().setVisibility(View.INVISIBLE);//way to hide the tabwidget
                MainTabActivity.mTabHost.getTabContentView().setLayoutParams(new RelativeLayout.LayoutParams(MainTabActivity.size.x,
                        MainTabActivity.size.y));


                // Turned off before the logout request is sent.
                Logs.isPingPongToCall=false;

                logout();


            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancelling returns to the first tab and changes nothing else.
                MainTabActivity.mTabHost.setCurrentTab(0);

            }
        });

        logo.setImageResource(R.drawable.house_logo);


    }

    private void logout() {
        // call web service
			logoutFromServer();


    }

    /**
     * This method is used to log out from server
     */
    private void logoutFromServer() {
        HttpCall client = new HttpCall(getActivity(),
                new LogoutCallResultProcess());

        try {

            // The timestamp is sent as Date.toString() in the device's default zone and
            // URL-encoded because it contains spaces and colons.
            Date d = Calendar.getInstance().getTime();

            String date = URLEncoder.encode(d.toString(), "UTF-8");

            String guid = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

            // userid takes the already-encrypted name from Logs unchanged; only the GUID is
            // encrypted and encoded here.
            String call = AppConfig.serverURL + "LogOut?date=" + date + "&userid="
                    + Logs.UserNameEncrypt + "&SESSION_ID=" + Logs.SessionID
                    + "&GUID=" + guid;
            client.execute(call);

        } catch (Exception ex) {
            // If this throws before execute, no request is made, the callback below never runs and
            // the summary screen is not shown.
            Utilities.handleException(ex);



        }
    }

    private class LogoutCallResultProcess implements CallReturn {

        /**
         * The result is not inspected: any reply, error tokens included, leads to the summary
         * screen.
         */
        public String onCallCompleted(String result) {

            try{

                LogoutFragmentTwo f = new LogoutFragmentTwo();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Arguments are enter, exit, pop-enter and pop-exit: slide up on entry, slide down
                // when popped, and no animation for the other two.
                ft.setCustomAnimations(
                        R.anim.slide_in_up,0,0,
                        R.anim.slide_out_down);
                // Uses add rather than replace, so the summary stacks over the current content,
                // and it is not put on the back stack.
                ft.add(R.id.fragment_place, f);
                ft.commit();

            }catch (Exception e){
                // Failures in building or committing the transaction, for example when the
                // fragment is no longer attached, go to handleException.
                Utilities.handleException(e);
            }

            return null;
        }
    }


}
