/*
 * Shows a three-tab screen of scrip lists (All, Market, Sector) and reloads the scrip data from
 * the server when the refresh button is pressed. Each tab's fragment is kept in a TabInfo looked
 * up by tag in mapTabInfo; onTabChanged detaches the previous tab's fragment and adds or
 * re-attaches the new one. A refresh runs LoadAllScrip, whose request hands the response to
 * ScripLoadResultProcess, which starts a thread running saveScripInLocalDB. That method rebuilds
 * the shared static collections in Logs and the local table, then dismisses the progress dialog
 * and re-attaches every fragment on the UI thread so each list is rebuilt. The TabHost is static
 * so fragments such as SectorActivity can reach it.
 */
package com.rensatra.eclear.Scrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Component.TabFactory;
import com.rensatra.eclear.Component.TabInfo;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScripTabsFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

    /**
     * Static so tab fragments can reach it; it is reassigned on each onCreate through
     * initialiseTabHost.
     */
    public static TabHost mTabHost;
    private static Utilities utilities = new Utilities();
    ProgressDialog pDialog;
    Toast toast;
    /**
     * Maps each tab tag ("Tab1" to "Tab3") to its TabInfo, whose fragment field is filled lazily
     * by onTabChanged.
     */
    HashMap mapTabInfo = new HashMap();
    /**
     * The TabInfo whose fragment is attached now; onTabChanged compares against it, so choosing
     * the same tab again does nothing.
     */
    TabInfo mLastTab = null;

    /**
     * Registers one tab. A fragment restored under the same tag is detached first, so that the
     * attach in onTabChanged starts from a detached state.
     */
    private void addTab(ScripTabsFragmentActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(new TabFactory(activity));
        String tag = tabSpec.getTag();

        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state. If so, deactivate it, because our
        // initial state is that a tab isn't shown.
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            // Runs the detach at once rather than later, so the fragment state is settled before
            // the tab is added and the first tab is chosen.
            activity.getSupportFragmentManager().executePendingTransactions();
        }

        tabHost.addTab(tabSpec);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // A repeat count of 0 limits this to the first key-down event, so holding the key does not
        // call onBackPressed again and again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && keyEvent.getRepeatCount() == 0) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, keyEvent);
    }




    /**
     * Left empty, so back presses routed here have no effect of their own; the on-screen back
     * button closes the screen through finish instead.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrip_tabs_fragment);

        // Set up the tabs
        initialiseTabHost(savedInstanceState);
        // Restores the tab saved under "tab" in onSaveInstanceState. The listener is registered by
        // now, so a switch to a different tab goes through onTabChanged.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
        }

        ImageButton btnBack = (ImageButton) findViewById(R.id.back);
        ImageButton btnRefresh = (ImageButton) findViewById(R.id.refresh);


        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Each press starts a new LoadAllScrip task, which shows a non-cancelable progress dialog
        // until saveScripInLocalDB's finally block dismisses it.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new LoadAllScrip().execute();
            }
        });


        // Built once here so logout can show it later without building it again.
        toast = Toast.makeText(this, "Your Session has been expired!", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);






    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tag saved here is read back in onCreate when the activity is recreated.
        outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected
        super.onSaveInstanceState(outState);
    }

    /***************************************************************************************************************************
     * Method to set up the TabHost
     ***************************************************************************************************************************/
    private void initialiseTabHost(Bundle args) {
        TabInfo tabInfo = null;
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        // Each tab gets the same saved-state bundle as its fragment arguments; ScripActivity,
        // MarketActivity and SectorActivity are the fragment classes created on first selection.
        this.addTab(this, mTabHost, mTabHost.newTabSpec("Tab1").setIndicator("All"), (tabInfo = new TabInfo("Tab1", ScripActivity.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        this.addTab(this, mTabHost, mTabHost.newTabSpec("Tab2").setIndicator("Market"), (tabInfo = new TabInfo("Tab2", MarketActivity.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        this.addTab(this, mTabHost, mTabHost.newTabSpec("Tab3").setIndicator("Sector"), (tabInfo = new TabInfo("Tab3", SectorActivity.class, args)));
        this.mapTabInfo.put(tabInfo.tag, tabInfo);
        // Default to first tab
        this.onTabChanged("Tab1");
        mTabHost.setOnTabChangedListener(this);


        // Only tab views that hold a title TextView get the selector background; any other child
        // keeps its default.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            View v = mTabHost.getTabWidget().getChildAt(i);
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv != null) {
                v.setBackgroundResource(R.drawable.tab_selector);
            }
        }
    }


    // *****************************************************************
    // Manages the state of the selected Tabs & the Activity Fragment
    // Layout Param State
    // *****************************************************************
    @Override
    public void onTabChanged(String tag) {
        try {
            // An unknown tag yields null, and then the old fragment is detached with nothing
            // attached in its place.
            TabInfo newTab = (TabInfo) mapTabInfo.get(tag);
            if (mLastTab != newTab) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (mLastTab != null) {
                    if (mLastTab.fragment != null) {
                        ft.detach(mLastTab.fragment);
                    }
                }
                if (newTab != null) {
                    if (newTab.fragment == null) {
                        // Created only on first selection; later selections re-attach this same
                        // instance, which keeps it in the fragment manager while hidden.
                        newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
                        ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                    } else {
                        ft.attach(newTab.fragment);
                    }
                }
                mLastTab = newTab;
                ft.commit();
                // Runs the change at once so the new fragment's view exists before this method
                // returns.
                getSupportFragmentManager().executePendingTransactions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * *******************************************************************************************************************************
     * Method to log out
     * *******************************************************************************************************************************
     */
    private void logout() {
        // Shows the session expired toast, sends the logout request, then opens LoginActivity and
        // closes this screen. The request is started without waiting for its result.
        toast.show();
        logoutFromServer();
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * *******************************************************************************************************************************
     * Notify the server of the log out
     * *******************************************************************************************************************************
     */
    private void logoutFromServer() {
        HttpCall client = new HttpCall(this, new LogoutCallResultProcess());
        try {

            Date date = Calendar.getInstance().getTime();
            // The current time in Date.toString form is URL-encoded so its spaces and colons
            // survive in the query string.
            String strDate = URLEncoder.encode(date.toString(), "UTF-8");
            // The GUID is encrypted first and then URL-encoded, since encrypted text can contain
            // characters that are not valid in a URL.
            String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
            String call = AppConfig.serverURL + "LogOut?date=" + strDate + "&userid=" + Logs.UserNameEncrypt + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc;
            client.execute(call);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Saves the user's subscribed scrip list locally once the log out call completes.
     */
    private class LogoutCallResultProcess implements CallReturn {

        /**
         * The response text is ignored; completion only triggers saving the subscribe list for the
         * plain user name, with an empty string stored when the list is empty.
         */
        public String onCallCompleted(final String call) {

            try {

                DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());

                if(Logs.userSubscribeList.size() > 0) {
                    databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
                }
                else
                {
                    databaseHandler.scripHandler(Logs.UserNameNormal, "");
                }

            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return null;
        }

    }

    /**
     * *******************************************************************************************************************************
     * Web service call.
     * *******************************************************************************************************************************
     */
    private class LoadAllScrip extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any earlier dialog reference is dropped and a new dialog is built for each refresh.
            if (pDialog != null) {
                pDialog = null;
            }
            pDialog = new ProgressDialog(ScripTabsFragmentActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            pDialog.setCancelable(false);
            pDialog.setMessage("Reloading Scrip...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName("Loading All Scrip if not loaded");
            HttpCall client = new HttpCall(getApplicationContext(), new ScripLoadResultProcess());

            try {
                String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

                // Only the session id, the encrypted user id and the encrypted GUID go in the
                // query; the response is handled by ScripLoadResultProcess.
                String call = "?SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt + "&GUID=" + guidEnc;

                Log.d("Debug ", "doInBackground: " + AppConfig.serverURL + "ScripServlet");

                client.execute(AppConfig.serverURL + "ScripServlet" + call);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return null;
        }

        /**
         * The dialog is not dismissed here; that happens in saveScripInLocalDB once the response
         * has been processed.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private class ScripLoadResultProcess implements CallReturn {
        @Override
        public String onCallCompleted(final String result) {

            // Parsing and database writes run on a separate thread; saveScripInLocalDB returns to
            // the UI thread only for the dialog and the fragment refresh.
            new Thread(new Runnable() {
                public void run() {
                    saveScripInLocalDB(result);

                }
            }).start();
            return null;
        }
    }

    /**
     * A response containing "ENDUP" skips the rebuild, but the finally block still dismisses the
     * dialog and refreshes the fragments.
     */
    public void saveScripInLocalDB(String result) {

        try {
            if (!result.contains("ENDUP")) {
                DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());


                JSONArray jsonArray = new JSONArray(result);


                // All six shared collections are emptied before the loop, so after a full pass
                // they hold only this response's entries, not a mix with the previous load.
                Logs.allScrip.clear();
                Logs.allScripAndMarket.clear();
                Logs.scripListAll.clear();
                Logs.allScripBean.clear();
                Logs.marketScrip.clear();
                Logs.sectorScrip.clear();

                ScripBean scripObj = null, ODLObj = null;

                databaseHandler.truncateTableScripData();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String market = jsonObj.getString("market");
                    String symbol = jsonObj.getString("symbol");
                    String symbolName = jsonObj.getString("symbolName");
                    String sectorName = jsonObj.getString("sectorName");

                    // Entries the server sends with market "ODL" are skipped here; ODL entries are
                    // produced only by the "REG" branch below.
                    if (!market.equalsIgnoreCase("ODL")) {
                        scripObj = new ScripBean();
                        scripObj.setMarket(market);
                        scripObj.setScrip(symbol);
                        scripObj.setScripName(symbolName);
                        scripObj.setSectorName(sectorName);


                        //Insert data
                        databaseHandler.saveAllScripData(market, symbol, symbolName, sectorName);


                        Logs.scripListAll.add(scripObj);

                        //Store all scrip
                        Logs.allScrip.add(scripObj.getScrip());
                        Logs.allScripAndMarket.add(scripObj.getScrip() + ":" + scripObj.getMarket());

                        // Groups beans by market, creating each list the first time its market
                        // appears.
                        if (Logs.marketScrip.containsKey(scripObj.getMarket())) {
                            Logs.marketScrip.get(scripObj.getMarket()).add(scripObj);
                        } else {
                            ArrayList<ScripBean> marketScripList = new ArrayList<ScripBean>();
                            marketScripList.add(scripObj);
                            Logs.marketScrip.put(scripObj.getMarket(), marketScripList);
                        }

                        if (Logs.sectorScrip.containsKey(scripObj.getSectorName())) {
                            Logs.sectorScrip.get(scripObj.getSectorName()).add(scripObj);
                        } else {
                            ArrayList<ScripBean> sectorScripList = new ArrayList<ScripBean>();
                            sectorScripList.add(scripObj);
                            Logs.sectorScrip.put(scripObj.getSectorName(), sectorScripList);
                        }

                        //Save in scrip map for total scrip data
                        Logs.allScripBean.put(scripObj.getKey(), scripObj);

                    }

                    // Each REG entry is stored twice: once as REG above and once as an ODL copy.
                    // For example, a response of REG "ABC" and ODL "ABC" gives "ABC:REG" and
                    // "ABC:ODL" in allScripAndMarket, and the server's ODL row is dropped.
                    if (market.equalsIgnoreCase("REG")) {
                        //Store the scrip for ODL
                        ODLObj = new ScripBean();
                        ODLObj.setMarket("ODL");
                        ODLObj.setScrip(symbol);
                        ODLObj.setScripName(symbolName);
                        ODLObj.setSectorName(sectorName);


                        //Insert data
                        databaseHandler.saveAllScripData("ODL", symbol, symbolName, sectorName);

                        Logs.scripListAll.add(ODLObj);

                        //Store all scrip
                        Logs.allScrip.add(ODLObj.getScrip());
                        Logs.allScripAndMarket.add(ODLObj.getScrip() + ":" + ODLObj.getMarket());

                        if (Logs.marketScrip.containsKey(ODLObj.getMarket())) {
                            Logs.marketScrip.get(ODLObj.getMarket()).add(ODLObj);
                        } else {
                            ArrayList<ScripBean> marketScripList = new ArrayList<ScripBean>();
                            marketScripList.add(ODLObj);
                            Logs.marketScrip.put(ODLObj.getMarket(), marketScripList);
                        }

                        if (Logs.sectorScrip.containsKey(ODLObj.getSectorName())) {
                            Logs.sectorScrip.get(ODLObj.getSectorName()).add(ODLObj);
                        } else {
                            ArrayList<ScripBean> sectorScripList = new ArrayList<ScripBean>();
                            sectorScripList.add(ODLObj);
                            Logs.sectorScrip.put(ODLObj.getSectorName(), sectorScripList);
                        }

                        //Save in scrip map for total scrip data
                        Logs.allScripBean.put(ODLObj.getKey(), ODLObj);
                    }
                }


                // Date format is dd/MM/yyyy
                SimpleDateFormat currentDate = new SimpleDateFormat("dd/MM/yyyy");
                Date todayDate = new Date();
                String thisDate = currentDate.format(todayDate);

                databaseHandler.updateTableLoadDateScrip(thisDate);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        } finally {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  //display or update UI here..

                                  if (pDialog.isShowing()) {
                                      pDialog.dismiss();
                                  }

                                  // The shown fragments are detached and attached again, in order, so
                                  // each builds its list anew from the reloaded scrips. State loss is
                                  // allowed: the same fragments stay attached.
                                  FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                  List<Fragment> shown = getSupportFragmentManager().getFragments();
                                  for (Fragment fragment : shown) ft.detach(fragment);
                                  for (Fragment fragment : shown) ft.attach(fragment);
                                  ft.commitAllowingStateLoss();


                              }
                          }
            );
        }

    }


}
