/*
 * Holds the app's process-wide session state as public static fields that other classes read and
 * write directly. This covers login credentials and session identifiers, broker details, and
 * in-memory caches of scrips, indices, market feeds, messages and accounts. Two lists have custom
 * behaviour: tempUserList matches entries by market and scrip text, and userSubscribeList renders
 * itself as a semicolon-joined subscription string. setStaticVariablesEmpty returns most of this
 * to its starting values when a session ends.
 */
package com.rensatra.eclear.OtherUtils;

import android.os.Build;

import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Beans.IndicesBean;
import com.rensatra.eclear.Beans.MarketFeedBean;
import com.rensatra.eclear.Beans.MessageBean;
import com.rensatra.eclear.Beans.ScripBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

public class Logs {

    public static Date LoginDateTime;

    public static final String STORAGE_FILE_NAME = "iTick_STORAGE_FILE_NAME";
    public static String UserNameEncrypt = "";
    public static String Password = "";
    public static String userPartialPassword = "";
    public static String UserNameNormal = "";
    public static String SessionID = "";
    public static String GUID = "";
    public static int Identifier = -10;
    public static String UserCode = "";
    public static String UserCodeEncrypt = "";
    public static long MaxOrder = 1;
    public static String CheckPriceLimit = "";
    public static String Account = "";
    public static String VersionDetails = "";
    public static String PositionTitles = "";
    public static String CustomErrorMessage = "";
    public static String LoginTime = "";
    public static String marketStatus = "";
    public static String DefaultAccountNumber = "";
    public static String DefaultAccountName = "";
    /**
     * Set once when the class loads, from the Android release string, and left alone by the reset,
     * so it survives logout.
     */
    public static String DeviceUserAgent = Build.VERSION.RELEASE;
    public static String LastMessage = "";
    public static String BrokerName = "";
    public static String BrokerCode = "";
    public static String BrokerShortName = "";
    public static String BrokerURL = "";
    public static String[] PasswordPositionArray = new String[0];

    // Static Variables for MBO and MBP feed client
    public static String MboFeedStaticVar = "";
    public static String MbpFeedStaticVar = "";

    public static boolean isLoggedOutFromServer = false;
    /**
     * When false, the ping-pong loop stops: PingPongRunnable returns without sending, and
     * onCallCompleted posts no further run.
     */
    public static boolean isPingPongToCall = false;
    /**
     * Example: 1234567.5 formats as 1,234,567.50 and 0.5 as 0.50, because the trailing 0.00 forces
     * a leading digit and two decimals.
     */
    public static DecimalFormat priceFormat = new DecimalFormat("###,###,##0.00");
    /**
     * Groups digits in threes with no decimals, so 1234567 formats as 1,234,567 and fractions are
     * rounded away.
     */
    public static DecimalFormat volumeFormat = new DecimalFormat("##,###,###,###");

    public static Map<String, ScripBean> allScripBean = new HashMap<String, ScripBean>();
    public static Map<String, IndicesBean> indicesBeanMap = new HashMap<String, IndicesBean>();
    public static Map<String, ArrayList<ScripBean>> marketScrip = new HashMap<String, ArrayList<ScripBean>>();
    public static Map<String, ArrayList<ScripBean>> sectorScrip = new HashMap<String, ArrayList<ScripBean>>();

    public static Map<String, MarketFeedBean> marketFeedBeanMap = new HashMap<String, MarketFeedBean>();
    /**
     * Insertion-ordered and keyed by the MessageBean key; PingPongCallResultProcess adds to this
     * map and to messageList together, so the two stay in step.
     */
    public static LinkedHashMap<String, MessageBean> messageMap = new LinkedHashMap<String, MessageBean>();
    public static ArrayList<MessageBean> messageList = new ArrayList<MessageBean>();
    public static TreeSet<String> allScrip = new TreeSet<String>();

    public static TreeSet<String> allScripAndMarket = new TreeSet<String>();

    public static ArrayList<AccountBean> accountList = new ArrayList<>();
    public static ArrayList<String> MarketNames = new ArrayList<String>();
    public static ArrayList<ScripBean> scripListAll = new ArrayList<ScripBean>();

    /**
     * Overrides contains so that a ScripBean matches an entry when the market, " : " and scrip
     * text is equal ignoring case. For example, market abc with scrip xyz matches a stored ABC and
     * XYZ. Only if nothing matches does it fall back to equals-based lookup. A null or
     * non-ScripBean argument throws, because it is cast and dereferenced first.
     */
    public static ArrayList<ScripBean> tempUserList = new ArrayList<ScripBean>() {
        @Override
        public boolean contains(Object object) {
            ScripBean sb = (ScripBean) object;
            String key = sb.getMarket() + " : " + sb.getScrip();
            for (int i = 0; i < tempUserList.size(); i++) {
                if (key.equalsIgnoreCase(tempUserList.get(i).getMarket() + " : " + tempUserList.get(i).getScrip())) {
                    return true;
                }
            }
            return super.contains(object);
        }
    };

    /**
     * toString puts a semicolon after every entry, so [A, B] gives A;B; with a trailing separator,
     * and an empty list yields the fixed default ABC:REG rather than an empty string.
     */
    public static ArrayList<String> userSubscribeList = new ArrayList<String>() {
        @Override
        public String toString() {
            StringBuffer stringBuffer = new StringBuffer();

            for (int i = 0; i < size(); i++) {
                stringBuffer.append(get(i)).append(";");
            }

            if (stringBuffer.length() <= 0) {
                stringBuffer.append("ABC:REG");
            }

            return stringBuffer.toString();
        }
    };

    /**
     * DefaultAccountNumber and DefaultAccountName become null rather than empty here, so readers
     * must check for null. UserNameNormal, DeviceUserAgent, isLoggedOutFromServer,
     * allScripAndMarket, tempUserList and userSubscribeList keep their values.
     */
    public static void setStaticVariablesEmpty() {
        UserNameEncrypt = "";
        Password = "";
        userPartialPassword = "";
        SessionID = "";
        GUID = "";
        Identifier = -10;
        UserCode = "";
        UserCodeEncrypt = "";
        MaxOrder = 1;
        CheckPriceLimit = "";
        Account = "";
        VersionDetails = "";
        PositionTitles = "";
        CustomErrorMessage = "";
        LoginTime = "";
        marketStatus = "";
        DefaultAccountNumber = null;
        DefaultAccountName = null;
        LastMessage = "";

        BrokerName = "";
        BrokerCode = "";
        BrokerShortName = "";
        BrokerURL = "";

        PasswordPositionArray = new String[0];

        allScripBean.clear();
        indicesBeanMap.clear();
        marketScrip.clear();
        sectorScrip.clear();

        marketFeedBeanMap.clear();
        messageMap.clear();
        messageList.clear();
        allScrip.clear();
        accountList.clear();
        MarketNames.clear();
        scripListAll.clear();
        LoginDateTime = null;
        // Clearing this also ends the ping-pong loop at its next scheduled run.
        isPingPongToCall = false;

        // Variables for MBO feed client and MBP feed client
        MboFeedStaticVar = "";
        MbpFeedStaticVar = "";
    }
}
