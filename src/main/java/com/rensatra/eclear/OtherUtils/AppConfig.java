/*
 * Holds app-wide static values: user-facing error messages, version and build identifiers,
 * switches for order features, server and encryption settings that start empty, and minimum and
 * maximum timer bounds. Fields not marked final are plain statics, so any code can change them at
 * runtime without synchronization.
 */
package com.rensatra.eclear.OtherUtils;

public class AppConfig {
	
	public static final String ClientVersion = "3.0";
		
	public static final String ClientProtocolException = "Some error occurred. Please re-login the App !";
	public static final String Exception = "Some exception occurred. Please refresh or try again later !";
	public static final String IOException = "Server is not responding. Please refresh or try again later !";
	public static final String ENDUP = "You are disconnected from server. Please re-login the App !";
	
	public static final String NoInterNet = "You are not connected to Internet !";
	
	/**
	 * Non-final, so it can be switched on at runtime.
	 */
	public static boolean isDebug = false;
	public static final int RecordSize = 15;
	public static final String houseName = "ECLEAR";
	public static final String AppType = "android";
	public static final String LoginType = "production";
	public static final int AppVersion = 3;
	public static final int BetaAppVersion = 6;
	
	public static final int marketWatchScripCount = 50;
	
	/**
	 * These switches are non-final statics, so code may change them at runtime and later readers
	 * see the new value.
	 */
	public static boolean isAllowShortSell = true;
	public static boolean isAllowLBBuy = false;
	public static boolean isAllowLBSell = false;
	public static boolean isAllowFOK = true;
	public static boolean isAllowMIT = true;
	public static boolean isAllowMboMbp = true;
	
	/**
	 * These start empty and are non-final, so anything that reads them before they are assigned
	 * gets an empty string.
	 */
	public static String baseURL = "";
	public static String serverURL = "";
	public static String DemoPeroURL = "";
	public static String DemoUserCode = "";
	public static String houseURL = "";
	public static String encryption_iv = "";
	public static String encryption_key = "";

	// Timer bounds in milliseconds
	public static long pingPongMinimumTimer = 3000;
	public static long pingPongMaximumTimer = 5000;

	public static long messageDisplayMinimumTimer = 2000;
	public static long messageDisplayMaximumTimer = 3000;

	public static long indicesMinimumTimer = 1000;
	public static long indicesMaximumTimer = 15000;

	/**
	 * A minimum of 0 allows these timers to run with no delay.
	 */
	public static long mboMinimumTimer = 0;
	public static long mboMaximumTimer = 2000;

	public static long mbpMinimumTimer = 0;
	public static long mbpMaximumTimer = 2000;

	public static long marketFeedMinimumTimer = 500;
	public static long marketFeedMaximumTimer = 2000;
}
