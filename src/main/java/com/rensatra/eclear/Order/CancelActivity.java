/*
 * Shows one order, named by the OrderNumber intent extra, and lets the user cancel it. onCreate
 * builds the views, a toast and a reusable alert dialog, then sends a CancelOrderInfoPlain request
 * whose reply OrderInfoCallResultProcess splits on pipes into the read-only fields. The cancel
 * button runs CancelOrderProcessRequest, which shows a progress dialog and sends a cancelOrder
 * request handled by OrderCancelCallResultProcess. That reply is shown in the toast and the screen
 * closes. Both handlers send the same five error codes to showDialog, and back presses end in the
 * empty onBackPressed.
 */
package com.rensatra.eclear.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class CancelActivity extends Activity {

	/**
	 * One instance shared by every CancelActivity; it encrypts outgoing values and decrypts the
	 * order number returned by the server.
	 */
	private static Utilities utilities = new Utilities();
	
	private EditText txtOrderNo;
	private EditText txtBuySell;
	private EditText txtMarket;
	private EditText txtOrderType;
	private EditText txtScrip;
	private EditText txtVolume;
	private EditText txtPrice;
	private EditText txtAccount;
	
	private TextView toastText;
	private Toast toast;
	private AlertDialog dialog;
	
	/**
	 * Order number from the intent; both server requests send it encrypted.
	 */
	private String orderNo = "";
	
	private ProgressDialog pDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel);
		
		txtOrderNo = (EditText)findViewById(R.id.txtOrderNo);
		txtBuySell = (EditText)findViewById(R.id.txtBuySell);
		txtMarket  = (EditText)findViewById(R.id.txtMarket);
		txtOrderType  = (EditText)findViewById(R.id.txtOrderType);
		txtScrip   = (EditText)findViewById(R.id.txtScrip);
		txtVolume  = (EditText)findViewById(R.id.txtVolume);
		txtPrice  = (EditText)findViewById(R.id.txtPrice);
		txtAccount = (EditText)findViewById(R.id.txtAccount);
		
		orderNo = getIntent().getStringExtra("OrderNumber");
		txtOrderNo.setText(orderNo);
		
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_warning,(ViewGroup) findViewById(R.id.toast_layout_root));

		toastText = (TextView) layout.findViewById(R.id.toastText);
		// Default text only; orderCancelProcess and logout overwrite it before showing the toast.
		toastText.setText("Your Session has been expired!");
		
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		
		// Built once here and reused by showDialog, which only changes its message before showing
		// it again.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        
		dialog = builder.create();
		
		getOrderInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PingPongCallResultProcess.context = this;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cancel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onBtnBackClick(View v){
		finish();
	}
	
	public void onBtnCancelClick(View v){
		new CancelOrderProcessRequest().execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press goes to the empty onBackPressed below, so it does not close the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.onBackPressed();
	    }
		
	    return super.onKeyDown(keyCode, event);
	}
	
	// Back navigation is disabled on this screen
	@Override
	public void onBackPressed()
	{
	}
	
	private void getOrderInfo() {
		HttpCall client = new HttpCall(getApplicationContext(), new OrderInfoCallResultProcess());
		
		try {
			Date date = Calendar.getInstance().getTime();
			// The current time as Date.toString and the encrypted order number and GUID are
			// URL-encoded; the stored encrypted user name, user code and session id are appended
			// as they are.
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			String orderNoEnc = URLEncoder.encode(utilities.Encrypt(orderNo), "UTF-8");
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
			
			String callURL = AppConfig.serverURL + "CancelOrderInfoPlain?date="+strDate+"&orderNo="+orderNoEnc+"&userid="+ Logs.UserNameEncrypt +"&usercode="+Logs.UserCodeEncrypt+"&SESSION_ID="+Logs.SessionID+"&GUID="+guidEnc;
			client.execute(callURL);
			
		} catch (Exception e) {
			Utilities.handleException(e);
		}
		
	}
	
	private void logout() {
		toastText.setText("Your Session has been expired.");
		toast.show();
		
		Intent i = new Intent(CancelActivity.this, LoginActivity.class);
		startActivity(i);
		
		finish();
	}
	
	private void orderInfoProcess(String result) {
		// Parsed only when the reply has a pipe after its first character. split with limit -1
		// keeps empty trailing fields, so B|M|L|ABC|100|12.5|AC1| still gives 8 fields with an
		// empty last one; fewer than 8 fields throws after the earlier boxes are filled, and
		// onCallCompleted catches it.
		if (result.indexOf("|") > 0) {
			String fields[] = result.split("\\|", -1);
			
			txtBuySell.setText(fields[0]);
			txtMarket.setText(fields[1]);
			txtOrderType.setText(fields[2]);
			txtScrip.setText(fields[3]);
			
			// Volume and price each have their own try, so a non-numeric value leaves only that
			// box unchanged and the later fields are still filled.
			try {
				txtVolume.setText(Logs.volumeFormat.format(Long.parseLong(fields[4])));
			} catch(Exception e) {
				Utilities.handleException(e);
			}
			
			try {
				txtPrice.setText(Logs.priceFormat.format(Double.parseDouble(fields[5])));
			} catch(Exception e) {
				Utilities.handleException(e);
			}
			
			txtAccount.setText(fields[6]);
			// Field 7 is the encrypted order number from the server; its decrypted value replaces
			// the one taken from the intent.
			txtOrderNo.setText(utilities.Decrypt(fields[7]));
		}
	}
	
	private void orderCancelProcess(String result) {
		// The server's reply text is shown as it is, then the screen closes.
		toastText.setText(result);
		toast.show();
		
		finish();
	}
	
	private void showDialog(String result) {
		
		// Dismissed first so the reused dialog is shown again with its new message.
		if(this.dialog!=null) this.dialog.dismiss();
		
		// Exact codes are tested before the contains check, so the plain Exception code and any
		// other text containing Exception get the generic message, and unmatched text is shown as
		// it is.
		if(result.equalsIgnoreCase("NoInterNet")) {
			this.dialog.setMessage("You are not connected to Internet !");
        
        } else if (result.equalsIgnoreCase("ClientProtocolException")) {
			this.dialog.setMessage("Some error occurred. Please re-login the App !");
        } else if (result.equalsIgnoreCase("IOException")) {
			this.dialog.setMessage("Server is not responding. Please refresh or try again later !");
        } else if (result.contains("Exception")) {
			this.dialog.setMessage("Some exception occurred. Please refresh or try again later !");
        } else if (result.equalsIgnoreCase("ENDUP")) {
			this.dialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else {
        	this.dialog.setMessage(result);
        }
		
		this.dialog.show();
	}
	
	private class OrderInfoCallResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			try {
				// Only these five codes, compared ignoring case, count as failures; every other
				// reply is treated as data, and an exception while handling it is logged here.
				if (result.equalsIgnoreCase("NoInterNet")
						|| result.equalsIgnoreCase("ClientProtocolException")
						|| result.equalsIgnoreCase("IOException")
						|| result.equalsIgnoreCase("Exception")
						|| result.equalsIgnoreCase("ENDUP"))
				{
					showDialog(result);
				} else {
					orderInfoProcess(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utilities.handleException(e);
			}

			return null;
		}

	}

	private class OrderCancelCallResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			try {
				if (result.equalsIgnoreCase("NoInterNet")
						|| result.equalsIgnoreCase("ClientProtocolException")
						|| result.equalsIgnoreCase("IOException")
						|| result.equalsIgnoreCase("Exception")
						|| result.equalsIgnoreCase("ENDUP"))
				{
					showDialog(result);
				} else {
					orderCancelProcess(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utilities.handleException(e);
			}

			return null;
		}

	}
	
	private class CancelOrderProcessRequest extends
	AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(pDialog!=null) {
				pDialog = null;
			}
			
			pDialog = new ProgressDialog(CancelActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			
			pDialog.setMessage("Canceling order!");
			pDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			HttpCall client = new HttpCall(getApplicationContext(),
					new OrderCancelCallResultProcess());
			try {
				Date date = Calendar.getInstance().getTime();
				String strDate = URLEncoder.encode(date.toString(), "UTF-8");
				String origorderno = URLEncoder.encode(utilities.Encrypt(orderNo),
						"UTF-8");
				String orderno = URLEncoder.encode(
						utilities.Encrypt("" + (Logs.MaxOrder++)), "UTF-8");
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID),
						"UTF-8");
				// origorderno carries the order from the intent, orderno the new number, and pin
				// is sent empty.
				String callURL = AppConfig.serverURL + 
						"cancelOrder?abc=" + strDate + "&userid="
						+ Logs.UserNameEncrypt + "&usercode="
						+ Logs.UserCodeEncrypt + "&origorderno="
						+ origorderno + "&orderno=" + orderno + "&pin="
						+ "&SESSION_ID=" + Logs.SessionID + "&GUID="
						+ guidEnc;

				client.execute(callURL);

			} catch (Exception e) {
				Utilities.handleException(e);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs once doInBackground has returned, that is after client.execute has been called.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}
}
