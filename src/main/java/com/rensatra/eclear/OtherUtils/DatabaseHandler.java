/*
 * SQLite helper for a database named from Logs.BrokerCode and Logs.UserNameNormal with spaces
 * turned into underscores; DATABASE_NAME is static final, so it is fixed once when the class
 * initializes. It keeps an account table, with a row for each user holding account number, name
 * and a scrip-list string; a scrip table of market, scrip, symbol name and sector; and a load-date
 * table meant to hold one row. Account writes key on Logs.UserNameNormal, while lookups use the
 * name passed in. getScripDataFromLocalDB turns the scrip table into the collections held in Logs.
 */
package com.rensatra.eclear.OtherUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Beans.ScripBean;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {
	// Database Name
	private static final String DATABASE_NAME = Logs.BrokerCode.replace(" ", "_") + Logs.UserNameNormal.replace(" ", "_");
	// Account table name
	private String TABLE_ACCOUNT = "account";
	private String KEY_NAME = "accName";
	private String KEY_NO = "accNumber";
	private String KEY_ID = "userID";
	private String KEY_SCRIP = "scrip";
	
	private String TABLE_SCRIP_DATA = "tbl_scrip_data";
	private String COLUMN_MARKET = "market_name";
	private String COLUMN_SCRIP = "scrip";
	private String COLUMN_SYMBOL_NAME = "symbol_name";
	private String COLUMN_SECTOR_NAME = "sector_name";
	
	private String TABLE_CONTRACT_DATA = "tbl_contract_data";
	private String COLUMN_CONTRACT = "contract";
	private String COLUMN_TYPE = "type";
	private String COLUMN_EXCHANGE = "exchange";
	private String COLUMN_MATURITY_MY = "maturityMY";
	private String COLUMN_MATURITY_DATE = "maturityDate";
	private String COLUMN_DATE = "date";
	
	private String TABLE_LAST_LOAD_DATE = "tbl_last_load_date";
	private String COLUMN_LOAD_DATE_SCRIP = "load_date_scrip";
	private String COLUMN_LOAD_DATE_CONTRACT = "load_date_contract";
	
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops all three tables and
	 * their data.
	 */
	private static final int DATABASE_VERSION = 10;
	
	/**
	 * The constructor opens nothing; the first getReadableDatabase or getWritableDatabase call
	 * creates or upgrades the file.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All columns are TEXT with no primary key, so nothing stops two rows for one user;
		// printAllAccounts reads by position and depends on this column order.
		String CREATE_ACCOUNT_TABLE = "CREATE TABLE " + TABLE_ACCOUNT + "("
				+ KEY_ID + " TEXT," + KEY_NO + " TEXT," + KEY_NAME + " TEXT,"
				+ KEY_SCRIP + " TEXT)";

		// getScripDataFromLocalDB reads columns 0 to 3 by position, so the order market, scrip,
		// symbol, sector must stay as written.
		String CREATE_SCRIP_TABLE = "CREATE TABLE " + TABLE_SCRIP_DATA + "("
				+ COLUMN_MARKET + " TEXT," + COLUMN_SCRIP + " TEXT," + COLUMN_SYMBOL_NAME + " TEXT,"
				+ COLUMN_SECTOR_NAME + " TEXT)";
		
		// getTABLE_LOAD_DATE reads index 0 as the scrip date and index 1 as the contract date.
		String CREATE_LAST_LOAD_DATE_TABLE = "CREATE TABLE " + TABLE_LAST_LOAD_DATE + "("
				+ COLUMN_LOAD_DATE_SCRIP + " TEXT," + COLUMN_LOAD_DATE_CONTRACT + " TEXT)";

		db.execSQL(CREATE_ACCOUNT_TABLE);
		db.execSQL(CREATE_SCRIP_TABLE);
		db.execSQL(CREATE_LAST_LOAD_DATE_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCRIP_DATA);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_LOAD_DATE);

		// Create tables again
		onCreate(db);
	}

	// Adding new account
	public void addAccount(AccountBean accountBean) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// The row is keyed by the current Logs.UserNameNormal, and the scrip list starts as an
		// empty string.
		values.put(KEY_ID, Logs.UserNameNormal); // User name
		values.put(KEY_NO, accountBean.getAccountNo()); // Account number
		values.put(KEY_NAME, accountBean.getAccountName()); // Account name
		values.put(KEY_SCRIP, ""); // Scrip list

		// Inserting Row
		db.insert(TABLE_ACCOUNT, null, values);
	}

	// Getting single account
	public AccountBean getAccount(String uName) {
		SQLiteDatabase db = this.getReadableDatabase();

		AccountBean accountBean = new AccountBean();
		
		// Only number and name are selected. With no matching row, getString throws, the exception
		// is handled and the bean from the no-argument constructor is returned; with several rows,
		// only the first is used.
		Cursor cursor = db.query(TABLE_ACCOUNT, new String[] { KEY_NO,
				KEY_NAME }, KEY_ID + "=?",
				new String[] { String.valueOf(uName) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();
		try {
			accountBean = new AccountBean(cursor.getString(0),
					cursor.getString(1));
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}
		cursor.close();
		
		return accountBean;
	}

	// Getting the stored scrip list of a user
	public String getAllScrip(String uName) {
		SQLiteDatabase db = this.getReadableDatabase();
		String scrip = "";
				
		Cursor cursor = db.query(TABLE_ACCOUNT, new String[] { KEY_NO,
				KEY_NAME, KEY_SCRIP }, KEY_ID + "=?",
				new String[] { String.valueOf(uName) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();
		try {
			// Index 2 is KEY_SCRIP in this projection; with no matching row the read throws and
			// the empty string is returned.
			scrip = cursor.getString(2);
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}
		cursor.close();

		return scrip;
	}

	// Updating single account
	public int updateAccount(AccountBean accountBean) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, Logs.UserNameNormal); // User name
		values.put(KEY_NO, accountBean.getAccountNo()); // Account number
		values.put(KEY_NAME, accountBean.getAccountName()); // Account name
		// Updating an account also resets its scrip list to empty, so calling accountHandler for
		// an existing user clears the stored scrips.
		values.put(KEY_SCRIP, ""); // Scrip list

		// updating row
		return db.update(TABLE_ACCOUNT, values, KEY_ID + " = ?",
				new String[] { String.valueOf(Logs.UserNameNormal) });
		
	}

	public void printAllAccounts(String uname) {

		SQLiteDatabase db = this.getWritableDatabase();
		String query = "Select * from " + TABLE_ACCOUNT 
				+ " where userID=?";

		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(uname) });

		if (cursor.moveToFirst()) {
			do {
				// SELECT * returns columns in creation order, so 0, 1 and 2 are userID, accNumber
				// and accName.
				Utilities.println("UserName: " + cursor.getString(0)
						+ " AccountNo: " + cursor.getString(1)
						+ " AccountName: " + cursor.getString(2));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	public void accountHandler(AccountBean accountBean, String uName) {

		SQLiteDatabase db = this.getWritableDatabase();
		String query = "Select * from " + TABLE_ACCOUNT 
				+ " where userID=?";

		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(uName) });
		// The existence check uses uName, but both branches write under Logs.UserNameNormal.
		if (cursor.getCount() == 0) {
			addAccount(accountBean);
		} else {
			updateAccount(accountBean);
		}
		cursor.close();

	}

	public void scripHandler(String uName, String scrip) {

		SQLiteDatabase db = this.getWritableDatabase();
		String query = "Select * from " + TABLE_ACCOUNT 
				+ " where userID=?";

		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(uName) });

		// The account is read first so its number and name are written back unchanged with the new
		// scrip list; if no row exists, the bean comes from AccountBean's no-argument constructor.
		AccountBean accountBean = this.getAccount(uName);

		if (cursor.getCount() == 0) {
			this.addScrip(accountBean, scrip);

		} else {
			this.updateScrip(accountBean, scrip);
		}
		cursor.close();

	}

	// Adding new account row with its scrip list
	public void addScrip(AccountBean accountBean, String scrip) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, Logs.UserNameNormal); // User name
		values.put(KEY_NO, accountBean.getAccountNo()); // Account number
		values.put(KEY_NAME, accountBean.getAccountName()); // Account name
		values.put(KEY_SCRIP, scrip); // Scrip list

		// Inserting Row
		db.insert(TABLE_ACCOUNT, null, values);

	}

	// Updating the scrip list of the account
	public int updateScrip(AccountBean accountBean, String scrip) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, Logs.UserNameNormal); // User name
		values.put(KEY_NO, accountBean.getAccountNo()); // Account number
		values.put(KEY_NAME, accountBean.getAccountName()); // Account name
		values.put(KEY_SCRIP, scrip); // Scrip list

		// The update runs once inside this log message and again for the return value; both write
		// the same values to the same rows, so the returned count equals the logged one.
		Utilities.println("These Rows are affected from updateScrip Operation: "+db.update(TABLE_ACCOUNT, values,
				KEY_ID + " = ?",
				new String[] { String.valueOf(Logs.UserNameNormal) }));
		
		// updating row
		return db.update(TABLE_ACCOUNT, values, KEY_ID + " = ?",
				new String[] { String.valueOf(Logs.UserNameNormal) });
	}
	
	// *************** SQlite Database For Allscrip All Data *************** //
	public void saveAllScripData(String market,String scrip,String symbol_name,String sector_name)
    {
    	try
    	{
    		// Each call opens and then closes the database, and any exception is printed and
    		// swallowed, so a failed insert does not reach the caller.
    		SQLiteDatabase db = this.getWritableDatabase();
    		ContentValues values = new ContentValues();
    		values.put(COLUMN_MARKET, market);
    		values.put(COLUMN_SCRIP, scrip);
    		values.put(COLUMN_SYMBOL_NAME, symbol_name);
    		values.put(COLUMN_SECTOR_NAME, sector_name);
    		
    		// Inserting Row
    		db.insert(TABLE_SCRIP_DATA, null, values);
    		db.close(); // Closing database connection
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();    	
    	}
    }
	
	public void truncateTableScripData() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every row but keeps the table and its columns.
		String sql = "delete"+" from "+ TABLE_SCRIP_DATA;
		db.execSQL(sql);
	}
	
	/**
	 * Clears six in-memory collections, then rebuilds them from every stored scrip row, grouping
	 * by market and by sector.
	 */
	public void getScripDataFromLocalDB() {
		String selectQuery = "SELECT * FROM " + TABLE_SCRIP_DATA; 
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// The six collections are cleared first, so an empty table leaves them all empty.
		Logs.allScrip.clear();
		Logs.allScripAndMarket.clear();
		Logs.scripListAll.clear();
		Logs.allScripBean.clear();
		Logs.marketScrip.clear();
		Logs.sectorScrip.clear();
		
		if (cursor.moveToFirst()) {
			do {
				ScripBean scripObj = new ScripBean();
	        	scripObj.setMarket(cursor.getString(0));
	        	scripObj.setScrip(cursor.getString(1));
	        	scripObj.setScripName(cursor.getString(2));	        	
	        	scripObj.setSectorName(cursor.getString(3));
	        	Logs.scripListAll.add(scripObj);
				Logs.allScrip.add(scripObj.getScrip());
				Logs.allScripAndMarket.add(scripObj.getScrip()+":"+scripObj.getMarket());
				// Rows are grouped by market: two rows with the same market end up in one shared
				// list, and a new market gets a fresh list.
				if(Logs.marketScrip.containsKey(scripObj.getMarket()))
					Logs.marketScrip.get(scripObj.getMarket()).add(scripObj);
				else
				{
					ArrayList<ScripBean> marketScripList = new ArrayList<ScripBean>();
					marketScripList.add(scripObj);
					Logs.marketScrip.put(scripObj.getMarket(), marketScripList);					
				}
				
				// Same grouping by sector name; a null sector is used as a key like any other
				// value.
				if(Logs.sectorScrip.containsKey(scripObj.getSectorName()))
					Logs.sectorScrip.get(scripObj.getSectorName()).add(scripObj);
				else
				{
					ArrayList<ScripBean> sectorScripList = new ArrayList<ScripBean>();
					sectorScripList.add(scripObj);
					Logs.sectorScrip.put(scripObj.getSectorName(), sectorScripList);					
				}
				
				// Also indexed by the bean's getKey() value.
				Logs.allScripBean.put(scripObj.getKey(),scripObj);
			} while (cursor.moveToNext());
		}
		cursor.close();	
		db.close();
	}
	
	public int getCountScripDataTable() {
	    // COUNT(*) with no matching rows still yields one row holding 0, and result also stays 0
	    // if no row comes back.
	    String countQuery = "SELECT COUNT(*) FROM " + TABLE_SCRIP_DATA;
	    Cursor cursor = this.getReadableDatabase().rawQuery(countQuery, null);
	    int result = 0;
	    // COUNT(*) returns a single row holding the number of records
	    if (cursor.moveToFirst())
	        result = cursor.getInt(0);
	    cursor.close();
	    return result;
	}
	
	public void updateTableLoadDateScrip(String date)
    {
    	try
		{
    		SQLiteDatabase db = this.getWritableDatabase();
			// No WHERE clause, so every row gets the date; with no row nothing changes, so
			// setTABLE_LOAD_DATE must have run first.
			String sql = "update" +" "+ TABLE_LAST_LOAD_DATE+" "+"set" +" "+ COLUMN_LOAD_DATE_SCRIP+" "+"="+" "+"?";
			db.execSQL(sql, new Object[] { String.valueOf(date) });
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
    }
	
	public String getTABLE_LOAD_DATE(String columnName) {		
		String loadDate = "";
		String selectQuery = "SELECT * FROM " + TABLE_LAST_LOAD_DATE; 
		SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
				
		// The loop keeps the value from the last row. Names are matched ignoring case, so "Scrip"
		// works; any other name returns the empty string.
		if(cursor.moveToFirst()) {
			do {
				if(columnName.equalsIgnoreCase("scrip")) {
					loadDate = cursor.getString(0);
				}else if(columnName.equalsIgnoreCase("contract")) {
					loadDate = cursor.getString(1);
				}
				
	        } while(cursor.moveToNext());
		}
		cursor.close();	
		db.close();
		return loadDate;
	}
	
	public void setTABLE_LOAD_DATE() {
		try {
			String oldLoadDate = "30/10/2015";
			SQLiteDatabase db = this.getWritableDatabase();
			// Deleting before the insert keeps the table at one row, and both columns get the same
			// starting value.
			String sql = "delete"+" from "+TABLE_LAST_LOAD_DATE;
			db.execSQL(sql);
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_LOAD_DATE_SCRIP, oldLoadDate);
			values.put(COLUMN_LOAD_DATE_CONTRACT, oldLoadDate);
		
			// Inserting Row
			db.insert(TABLE_LAST_LOAD_DATE, null, values);
			db.close(); // Closing database connection
		}
		catch (Exception ex) {
			ex.printStackTrace();    	
		}
	 }
}
