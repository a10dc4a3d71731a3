/*
 * Shows a logout summary: the login time from Logs, the current clock time as the logout time, and
 * the session length from Logs.LoginDateTime to now. The two computed values are zero-padded
 * HH:mm:ss. They are worked out once per fragment instance, guarded by diffInMilliSec. OK opens
 * LoginActivity and finishes the host activity.
 */
package com.rensatra.eclear.Logout;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class LogoutFragmentTwo extends Fragment {

    private View rootView;
    private ImageView logo;
    private TextView logoutTextView;
    private TextView loginTime;
    private TextView logoutTime;
    private TextView duration;
    private Button btnOk;

    /**
     * Zero means the times are not yet computed; onStart sets it on the first run, so later
     * onStart calls do not refresh the shown times.
     */
    private long diffInMilliSec = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // This is your first callback method. Inflate the layout and return it.


        if (Build.VERSION.SDK_INT > 9)
        {
            // Lifts the thread policy checks for the current thread; applied only above API level
            // 9.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

            StrictMode.setThreadPolicy(policy);
        }


        rootView = inflater.inflate(R.layout.logout_fragment_two, container, false);

        return rootView;
    }



    @Override
    public void onStart() {
        // note that onCreateView finished running before we reach this point.
        super.onStart();

        logoutTextView=(TextView)rootView.findViewById(R.id.textLogout);

        loginTime=(TextView)rootView.findViewById(R.id.label1Value);

        logoutTime=(TextView)rootView.findViewById(R.id.label2Value);

        duration=(TextView)rootView.findViewById(R.id.label3Value);

        btnOk=(Button)rootView.findViewById(R.id.btnLogoutOk);

        logo=(ImageView)rootView.findViewById(R.id.houseImageTwo);

        logo.setImageResource(R.drawable.house_logo);

        logoutTextView.setText(Html.fromHtml("Thank you for using! "));

        // Shown exactly as stored in Logs, with no formatting here.
        loginTime.setText(Logs.LoginTime);

        if(diffInMilliSec==0) {

            Calendar rightNow = Calendar.getInstance();
            // Reads the 24-hour clock in the device's default time zone.
            int hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int min = rightNow.get(Calendar.MINUTE);
            int sec = rightNow.get(Calendar.SECOND);

            String curr_sec = String.valueOf(sec);
            String curr_min = String.valueOf(min);
            String curr_hr = String.valueOf(hour);

            // Pads single digits, so 9:5:7 becomes "09:05:07".
            if (curr_sec.length() == 1)
                curr_sec = "0" + curr_sec;

            if (curr_min.length() == 1)
                curr_min = "0" + curr_min;

            if (curr_hr.length() == 1)
                curr_hr = "0" + curr_hr;

            logoutTime.setText(curr_hr + ":" + curr_min + ":" + curr_sec);

            // Milliseconds elapsed since the stored login moment.
            diffInMilliSec = System.currentTimeMillis() - Logs.LoginDateTime.getTime();

            // Splits seconds into h:m:s, e.g. 3,725,000 ms → 3725 s → 5 s, then 62 min → 2 min,
            // then 1 h, giving "01:02:05"; hours are taken mod 24, so 25 hours shows as "01".
            long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMilliSec);
            long secs = diffInSec % 60;
            diffInSec /= 60;
            long mins = diffInSec % 60;
            diffInSec /= 60;
            long hrs = diffInSec % 24;

            String seconds = String.valueOf(secs);
            String minutes = String.valueOf(mins);
            String hours = String.valueOf(hrs);

            if (seconds.length() == 1)
                seconds = "0" + seconds;

            if (minutes.length() == 1)
                minutes = "0" + minutes;

            if (hours.length() == 1)
                hours = "0" + hours;

            duration.setText(hours+":"+minutes+":"+seconds);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                logout();
            }
        });

    }

    private void logout() {

        Intent intent = new Intent(getActivity(), LoginActivity.class);

        // CLEAR_TOP: if LoginActivity is already in the task, the activities above it are removed
        // and it is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("Login",1);

        startActivity(intent);

        // Finishes the hosting activity so it does not remain behind the login screen.
        getActivity().finish();

    }


}
