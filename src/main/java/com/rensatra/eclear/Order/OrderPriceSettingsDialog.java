/*
 * Edits the default price increment kept as the float DEFAULT_PRICE_INCREMENT in the
 * iTick_STORAGE_FILE_NAME shared preferences. onCreateDialog fills the input from that value, and
 * the plus and minus buttons step the shown number by priceUpDown. OK notifies the listener and
 * then saves the parsed input, while Cancel only notifies it. onAttach replaces the listener with
 * the host activity and throws ClassCastException when the host does not implement
 * NoticeDialogListener.
 */
package com.rensatra.eclear.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rensatra.eclear.OtherUtils.NoticeDialogListener;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

public class OrderPriceSettingsDialog extends DialogFragment {

	public EditText txtPriceInput;
	
	private Button btnPricePlus;
	private Button btnPriceMinus;
	
	/**
	 * Step used by both buttons; it stays 0.01 whatever increment is stored in the preferences.
	 */
	private double priceUpDown = 0.01;
	
	private NoticeDialogListener mListener;
	
	SharedPreferences settings;
	
	/**
	 * Used when the system recreates the dialog; onAttach sets the listener.
	 */
	public OrderPriceSettingsDialog(){
	}
	
	/**
	 * The listener given here is replaced in onAttach by the host activity.
	 */
	public OrderPriceSettingsDialog(NoticeDialogListener mListener){
		this.mListener = mListener;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View view = inflater.inflate(R.layout.order_price_settings, null);
		builder.setView(view);
		
		txtPriceInput = (EditText) view.findViewById(R.id.txtPriceInput);
		btnPricePlus = (Button) view.findViewById(R.id.btnPricePlus);
		btnPriceMinus = (Button) view.findViewById(R.id.btnPriceMinus);
		
		// Kept only if reading the preferences throws; otherwise the stored increment, 0.01 when
		// none is saved, replaces it.
		txtPriceInput.setText("0.99");
		
		try {
			settings = getActivity().getSharedPreferences("iTick_STORAGE_FILE_NAME", Context.MODE_PRIVATE);
			float priceIncVal = settings.getFloat("DEFAULT_PRICE_INCREMENT", 0.01f);
			txtPriceInput.setText(""+priceIncVal);
		} catch(Exception e) {
			Utilities.handleException(e);
		}
		
		builder.setMessage(R.string.order_price_setting_title)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           // The listener is notified before the new increment is committed, so it still
		           // sees the old stored value if it reads the preferences.
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Send the positive button event back to the host activity
		               mListener.onDialogPositiveClick(OrderPriceSettingsDialog.this);
		               
		               SharedPreferences.Editor editor = settings.edit();

						// Commas are stripped first, so "1,000.5" is stored as 1000.5. Text that
						// still isn't a number is not stored.
						try {
							editor.putFloat("DEFAULT_PRICE_INCREMENT",Float.parseFloat(txtPriceInput.getText().toString().replaceAll("\\,", "")));
							editor.commit();
						} catch(Exception e) {
							Utilities.handleException(e);
						}
		           }
		       })
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Send the negative button event back to the host activity
		               mListener.onDialogNegativeClick(OrderPriceSettingsDialog.this);
		           }
		       });
		
		btnPricePlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPricePlusClick(v);
			}
		});
		
		btnPriceMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPriceMinusClick(v);
			}
		});
		
		return builder.create();
	}

	@Override
    public void onStart() {
        super.onStart();
        
        // Focuses the input and asks for the soft keyboard each time the dialog starts.
        txtPriceInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtPriceInput, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void onPricePlusClick(View v){
		
		try {
    		double val = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,", ""));
            
			// Commas are removed before parsing, so the text 1,000.25 becomes 1000.25, and
			// Utilities.round(1000.26, 2) is shown; text that is not a number is passed to
			// handleException and the input is left unchanged.
			txtPriceInput.setText(""+ Utilities.round((priceUpDown+val),2));
    	} catch(Exception e) {
    		Utilities.handleException(e);
    	}
	}
	
	public void onPriceMinusClick(View v){
		try {
    		double val = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,", ""));
    		// Steps down only from a value above zero, so 0.02 becomes 0.01, while 0 or a negative
    		// value is left as it is.
    		if(val>0) { txtPriceInput.setText(""+ Utilities.round((val-priceUpDown),2)); }
    	} catch(Exception e) {
    		Utilities.handleException(e);
    	}
	}
}
