/*
 * Shows one account's activity log as a list that is loaded from the server one page at a time,
 * with a local filter by order type and scrip. onResume and a change of account both call
 * refreshData, which cancels any pending request, clears allData and scripSet, and asks getLog for
 * page one; onScroll asks for the next page once the end of the list is on screen.
 * ActivityLogResultProcess parses each response into LogsBean rows appended to allData, updates
 * the server total in allRowsCount, rebuilds the scrip suggestions and re-applies any active
 * filter. doFilter never changes allData; it builds a filtered copy for a fresh adapter, and the
 * footer shows the rows on screen against the server total.
 */
package com.rensatra.eclear.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Adapter.ActivityLogCustomBaseAdapter;
import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Beans.LogsBean;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.RecordCountView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class ActivityLogActivity extends Activity implements AbsListView.OnScrollListener
{
	private Spinner spinnerAccount;
	private Spinner spinnerType;
	private ListView listView;
	
	private ArrayList<LogsBean> allData = new ArrayList<LogsBean>();
	
	private ActivityLogCustomBaseAdapter baseAdapter;
	private ProgressDialog progressDialog;
	
	/**
	 * Item count seen the last time the end of the list was reached; onScroll loads a page only
	 * when this changes, so resting at the end does not request the same page again and again.
	 */
	private int preLast;
	/**
	 * Server total of rows; 999999 means not yet known, which lets getLog fetch page one but keeps
	 * onScroll from asking for more until a response has set the real count.
	 */
	private double allRowsCount=999999;
	
	private static Utilities utilities = new Utilities();
	
	private AutoCompleteTextView scripAutoComplete; 
	/**
	 * Sorted, de-duplicated scrip codes for the autocomplete. refreshData clears it, so only the
	 * scrips of the rows loaded since are suggested.
	 */
	private TreeSet<String> scripSet = new TreeSet<String>();
	
	/** The page request on its way, cancelled by refreshData so its rows never join a new list. */
	private HttpCall logCall;
	
	/**
	 * Holds the footer's text view, which shows the "x of y Records." line.
	 */
	private RecordCountView holderRecordCount = new RecordCountView();
	
	/**
	 * Session-expired toast, built once in onCreate and shown by logout.
	 */
	private Toast toast;
	private TextView toastText;
	
	/**
	 * Shared error dialog; showDialog swaps its message before each show.
	 */
	private AlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_log);
		
		spinnerAccount = (Spinner)findViewById(R.id.spinnerAccount);
		scripAutoComplete = (AutoCompleteTextView)findViewById(R.id.autoCompleteScrip);
		spinnerType = (Spinner)findViewById(R.id.spinnerType);
		
		listView = (ListView)findViewById(R.id.listView);
		
		// Suggestions appear after one typed character.
		scripAutoComplete.setThreshold(1);
		scripAutoComplete.setFocusable(true);
		
		// Account numbers come from the shared Logs.accountList in its order; the first one is the
		// spinner's initial selection and so the account of the first request.
		List<String> listAccount = new ArrayList<String>();
		for(AccountBean b : Logs.accountList)
		{
			listAccount.add(b.getAccountNo());
		}
		
		List<String> listType = new ArrayList<String>();
		// doFilter reads these labels and treats "All" as no type filter.
		listType.add("All");
		listType.add("Buy");
		listType.add("Sell");
		
		ArrayAdapter<String> dataAdapterAccount = new ArrayAdapter<String>(this,R.layout.my_spinner_default, listAccount);
		dataAdapterAccount.setDropDownViewResource(R.layout.my_spinner_dropdown);
		spinnerAccount.setAdapter(dataAdapterAccount);

		ArrayAdapter<String> dataAdapterType = new ArrayAdapter<String>(this,R.layout.my_spinner_default, listType);
		dataAdapterType.setDropDownViewResource(R.layout.my_spinner_dropdown);
		spinnerType.setAdapter(dataAdapterType);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View footerView = inflater.inflate(R.layout.record_count, null, false);
		
		
		holderRecordCount.textView=(TextView) footerView.findViewById(R.id.txtRecordCount);
		holderRecordCount.textView.setText("");
		footerView.setTag(holderRecordCount);
		
		listView.addFooterView(footerView);
		
		setEvents();
		
		baseAdapter = new ActivityLogCustomBaseAdapter(this);
		listView.setAdapter(baseAdapter);
		
		initProgressDialog();
		
		listView.setOnScrollListener(this);
		
		LayoutInflater inflaterToast = getLayoutInflater();
	 	View layout = inflaterToast.inflate(R.layout.toast_warning,
	 	  (ViewGroup) findViewById(R.id.toast_layout_root));
	 	toastText = (TextView) layout.findViewById(R.id.toastText);
	 	toastText.setText("Your Session has been expired!");
		
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		
		// Built once with an empty message; showDialog fills it in before showing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("")
	           .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	                	dialog.dismiss();
	               }
	           });
		dialog = builder.create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // The back key reaches onBackPressed, which is empty, so this screen is left through
	    // onClickBack.
	    if ((keyCode == KeyEvent.KEYCODE_BACK ) && event.getRepeatCount() == 0) 
	    {
	        onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onBackPressed() 
    {
       
    }
	
	private void initProgressDialog()
	{
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	/**
	 * Dismisses the dialog and drops it, so initProgressDialog must run before it can be shown
	 * again; a second call does nothing.
	 */
	private void closeProgressDialog()
	{
		if(progressDialog !=null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Also called by the account spinner with a null view, which it ignores.
	 */
	public void onClickRefresh(View view) 
	{
           refreshData();
	}

	public void onClickBack(View view) 
	{
        this.finish();
	}
	
	private void setEvents()
	{
		// Listeners are attached inside posted runnables, so they are set only after the views'
		// pending work has run. The account listener reloads from the server because the request
		// is per account, while the type listener only filters rows already loaded.
		spinnerAccount.post(new Runnable() 
		{

	        public void run() {

	        	spinnerAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						onClickRefresh(null);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
	        }
	      });
		
		spinnerType.post(new Runnable() 
		{

	        public void run() {

	        	spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						doFilter();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
	        }
	      });
		
		
		// Filters on every key event, both down and up, and returns false so the key still reaches
		// the text field.
		scripAutoComplete.setOnKeyListener(new View.OnKeyListener() 
		  {
		      public boolean onKey(View v, int keyCode, KeyEvent event) 
		      {
		    	  doFilter();
		          return false;
		      }
		  });
		
		scripAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				doFilter();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Requests the next page only while pages remain. Page numbers are 1-based and derived from
	 * rows already held, so rows must arrive in order and refreshData must empty allData to
	 * restart at page one.
	 */
	private void getLog()
	{
		try {
			
			// With a page size of 20 and 45 rows in total, totalPage is 3; with 40 rows held
			// pageNo is 2+1 = 3 and a request goes out, with 45 held it is 3+1 = 4 and nothing is
			// sent. While allRowsCount is 999999, page one always passes.
			int totalPage = (int) Math.ceil((allRowsCount/ new Double(AppConfig.RecordSize)));
			int pageNo = (int) Math.ceil((allData.size()/ new Double(AppConfig.RecordSize)));
			pageNo = pageNo+1;
			
			if(totalPage>=pageNo)
			 {
				// Recreated here because closeProgressDialog leaves the field null.
				closeProgressDialog();
				initProgressDialog();
				progressDialog.show();
					
				// With no accounts in the spinner getSelectedItem is null, the call throws, and
				// the catch below closes the dialog, so no request is sent.
				String acc =  URLEncoder.encode(spinnerAccount.getSelectedItem().toString(),"UTF-8");
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
				// Kept in logCall so refreshData can cancel it; the reply goes to
				// ActivityLogResultProcess.
				logCall = new HttpCall(getApplicationContext(), new ActivityLogResultProcess());
		    	String call = AppConfig.serverURL + "LogsServletPlain?userid=" + Logs.UserNameEncrypt + "&acc=" + acc + "&logname=activity&pageNo=" + pageNo + "&recordSize=" + AppConfig.RecordSize + "&brokerCode="+ Logs.BrokerCode+"&SESSION_ID="+Logs.SessionID+"&GUID="+guidEnc;
		    	logCall.execute(new String[] { call});
				
			}
		} 
		catch (Exception e) 
		{
			closeProgressDialog();
			Utilities.handleException(e);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Makes this screen the context PingPongCallResultProcess uses, then reloads from page one
		// each time the screen returns to the front.
		PingPongCallResultProcess.context = this;
		refreshData();
	}
	
	private void refreshData()
	{
		// Cancelling the pending call keeps a page meant for the old list from being appended to
		// the new one; the count goes back to the sentinel so getLog will fetch page one.
		if(logCall!=null) logCall.cancel(true);
		allData.clear();
		scripSet.clear();
		allRowsCount=999999;
		// Empties the list on screen before the new page arrives.
		setDataToAdapter(allData);
		getLog();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// lastItem equals totalItemCount when the last entry, footer included, is visible.
		int lastItem = firstVisibleItem + visibleItemCount;
		if (lastItem == totalItemCount) { 
            if (preLast != lastItem)  { 
                preLast = lastItem;
                // No paging until a response has set the real count.
                if(allRowsCount != 999999)
                	getLog();
            }
		}
	}
	
	/**
	 * Turns one page response into rows; it runs for every reply to a log request.
	 */
	private class ActivityLogResultProcess implements CallReturn
	{
		@Override
		public String onCallCompleted(String result) 
		{
			// These exact markers mean the request failed: the dialog explains it and rows, count
			// and filters are left as they were.
			if(result.equalsIgnoreCase("NoInterNet") ||  result.equalsIgnoreCase("ClientProtocolException")  || result.equalsIgnoreCase("IOException")  || result.equalsIgnoreCase("Exception")  || result.equalsIgnoreCase("ENDUP"))
			{
				closeProgressDialog();
				showDialog(result);
			}
			else
			{
			if(result.contains("^"))
			{
				try 
				{
					// The text after the first "^", up to any next "^", with quotes removed is the
					// total row count, e.g. "45" becomes 45.0; if it fails to parse the previous
					// count stays.
					String[] countParts = result.split("\\^");
					String countText=countParts[1].replaceAll("\"","").trim();
					allRowsCount=Double.parseDouble(countText);
				} 
				catch (Exception e) 
				{
					Utilities.handleException(e);
				}
			}
			
			if(result.contains("|"))
			{
				String[] allrows = result.split("\\|", -1);
				// Index 0, the text before the first "|", is not a row; the -1 limit keeps
				// trailing empty fields.
				for(int i=1;i<allrows.length;i++)
				{
					String row = allrows[i];
					// Segments without ";" are skipped.
					if(row.contains(";"))
					{
						try 
						{
							String[] data = row.split(";", -1);
							
							/************* Activity Log *************
							 * 0=Scrip Code
							 * 1=Market
							 * 2=Time
							 * 3=Type
							 * 4=Order No
							 * 5=Client Order No
							 * 6=Action
							 * 7=Price
							 * 8=Total Volume
							 * 9=Traded Total
							 * 10=Left Total
							 * */
							
							LogsBean b = new LogsBean();
							// pos advances inside each data[pos++] before parsing, so a price or
							// volume that is missing or fails to parse leaves only that field
							// unset while later fields still read their own columns. A row with
							// fewer than seven fields throws in the plain assignments and is
							// dropped by the outer catch.
							int pos=0;
							
							b.scrip=data[pos++];
							b.market=data[pos++];
							b.time=data[pos++];
							b.type=data[pos++];
							b.orderNo=data[pos++];
							b.client_order_no=data[pos++];
							b.action=data[pos++];
							try
							{
								b.price=Logs.priceFormat.format(Double.parseDouble(data[pos++]));
							}
							catch(Exception ex)
							{}
							try
							{
								b.totalVolume=Logs.volumeFormat.format(Double.parseDouble(data[pos++]));
							}
							catch(Exception ex)
							{}
							try
							{
								b.traded=Logs.volumeFormat.format(Double.parseDouble(data[pos++]));
							}
							catch(Exception ex)
							{}
							try
							{
								b.remaining=Logs.volumeFormat.format(Double.parseDouble(data[pos++]));
							}
							catch(Exception ex)
							{}
							
							// The TreeSet keeps suggestions sorted and each scrip once.
							scripSet.add(b.scrip);
							
							allData.add(b);
						} 
						catch (Exception e) 
						{
							Utilities.handleException(e);
						}
					}
				}
			}
			
			// Suggestions and list are rebuilt from everything loaded so far, not just this page.
			setScripAutoFill();
			setDataToAdapter(allData);
			// A filter that is set stays on as more pages load.
			if(scripAutoComplete.getText().toString().trim().length()>0 || !spinnerType.getSelectedItem().toString().equalsIgnoreCase("all"))
				doFilter();
			closeProgressDialog();
			}
			
			// The return value is null for every response.
			return null;
		}
	}
	
	/**
	 * Builds a new adapter from a copy of scripSet each time it is called.
	 */
	private void setScripAutoFill()
	{
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.my_auto_search_list_item, new ArrayList<String>(scripSet));
		scripAutoComplete.setAdapter(dataAdapter);
	}
	
	/**
	 * Applies the type filter, then the scrip filter, to allData and shows the result; does
	 * nothing while no rows are loaded.
	 */
	private void doFilter()
	{
		if(allData.size()>0)
		{
			setDataToAdapter(new ArrayList<LogsBean>());
			ArrayList<LogsBean> filterData =new ArrayList<LogsBean>();
			
			String scrip = scripAutoComplete.getText().toString();
			String type = spinnerType.getSelectedItem().toString();
			
			ArrayList<LogsBean> typeFilterData = new ArrayList<LogsBean>();
			
			if(type.equalsIgnoreCase("all"))
			{
				typeFilterData.addAll(allData);
			}
			else
			{
				for(int i=0;i<allData.size();i++)
				{
					LogsBean b = allData.get(i);
					// A row passes when its type text occurs within the selected label, ignoring
					// case, so a type of "buy" or "B" both pass under "Buy".
					if(type.toUpperCase().indexOf(b.type.toUpperCase())>=0)
					{
						typeFilterData.add(b);
					}
				}
			}
			
			// A blank scrip means no scrip filter; otherwise the match is a case-insensitive
			// substring, e.g. "bc" keeps "ABC1".
			if(scrip.trim().length()<=0)
			{
				filterData.addAll(typeFilterData);
			}
			else
			{
				for(int i=0;i<typeFilterData.size();i++)
				{
					LogsBean b = typeFilterData.get(i);
					if(b.scrip.toUpperCase().indexOf(scrip.toUpperCase())>=0)
					{
						filterData.add(b);
					}
				}
			}
			
			setDataToDoFilterAdapter(filterData);
		}
	}
	
	/**
	 * Refills the current adapter and updates the footer, e.g. "20 of 45 Records."; while allData
	 * is empty the footer reads "0 Record." whatever data holds.
	 */
	private void setDataToAdapter(ArrayList<LogsBean> data)
	{
		baseAdapter.refill(data);
		
		if(allData.size()>0)
		{
			holderRecordCount.textView.setText(Logs.volumeFormat.format(data.size())+" of "+Logs.volumeFormat.format(allRowsCount)+" Records.");
		}
		else
		{
			holderRecordCount.textView.setText("0 Record.");
		}
	}

	/**
	 * Same footer as setDataToAdapter, but the rows go into a newly created adapter on the
	 * application context that replaces baseAdapter, so later setDataToAdapter calls fill this new
	 * one.
	 */
	private void setDataToDoFilterAdapter(ArrayList<LogsBean> data)
	{
		baseAdapter = new ActivityLogCustomBaseAdapter(this.getApplication());
		listView.setAdapter(baseAdapter);
		baseAdapter.refill(data);
		
		if(allData.size()>0)
		{
			holderRecordCount.textView.setText(Logs.volumeFormat.format(data.size())+" of "+Logs.volumeFormat.format(allRowsCount)+" Records.");
		}
		else
		{
			holderRecordCount.textView.setText("0 Record.");
		}
	}
	
	/**
	 * Shows the toast, sends the logout request without waiting for its reply, opens LoginActivity
	 * and closes this screen.
	 */
	private void logout()
	{
		toastText.setText("Your Session has been expired.");
		toast.show();
			
		logoutFromServer();
			
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
	    finish();
	}
		
	private void logoutFromServer()
	{
		HttpCall client = new HttpCall(this,new LogoutCallResultProcess());
		try 
		{
			// The current time's Date.toString text, URL-encoded, is sent as the date parameter.
			Date date = Calendar.getInstance().getTime();
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
			String call = AppConfig.serverURL + "LogOut?date=" + strDate + "&userid=" +Logs.UserNameEncrypt+"&SESSION_ID="+Logs.SessionID + "&GUID=" + guidEnc;
			client.execute(new String[] { call });
		} 
		catch (Exception e) 
		{
			Utilities.handleException(e);
		}
	}
	
	private void showDialog(String result)
	{
		if(dialog!=null) dialog.dismiss();
		
		if(result.equalsIgnoreCase("NoInterNet"))
		{
			dialog.setMessage("You are not connected to Internet !");
		}
		else if(result.equalsIgnoreCase("ClientProtocolException"))
		{
			dialog.setMessage("Some error occurred. Please re-login the App !");
		}
		else if(result.equalsIgnoreCase("IOException"))
		{
			dialog.setMessage("Server is not responding. Please refresh or try again later !");
		}
		else if(result.contains("Exception"))
		{
			dialog.setMessage("Some exception occurred. Please refresh or try again later !");
		}
		else if(result.equalsIgnoreCase("ENDUP"))
		{
			dialog.setMessage("You are disconnected from server. Please re-login the App !");
		}
		else
		{
			dialog.setMessage(result);
		}
		
		dialog.show();
	}
	
	/**
	 * Whatever the logout reply, saves the user's subscription list for Logs.UserNameNormal
	 * through DatabaseHandler, as the list's toString text or "" when it is empty.
	 */
	private class LogoutCallResultProcess implements CallReturn
	{
		@Override
		public String onCallCompleted(String result) 
		{
			try
			{
				DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
				if(Logs.userSubscribeList.size()>0)
				{
					databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
				}
				else
				{
					databaseHandler.scripHandler(Logs.UserNameNormal, "");
				}
				
			}
			catch(Exception ex)
			{
				Utilities.handleException(ex);
			}
			
			return null;
		}
	}
}
