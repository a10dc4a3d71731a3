package com.rensatra.eclear.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.NoticeDialogListener;
import com.rensatra.eclear.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lets the user pick a market and a scrip. The host gets this dialog in the callbacks and reads
 * the choice from spinnerMarket and txtScrip.
 */
public class OrderScripSettingsDialog extends DialogFragment {

	public Spinner spinnerMarket;
	public AutoCompleteTextView txtScrip;
    
	String scrip;
	String market;
	
	private NoticeDialogListener mListener;
	
	/**
	 * Used when the system recreates the dialog; the initial values come back in the arguments.
	 */
	public OrderScripSettingsDialog(){
	}
	
	/**
	 * scrip and market are only the initial values shown, kept in the arguments so a recreated
	 * dialog shows them too. onAttach replaces the listener passed here with the host activity.
	 */
	public OrderScripSettingsDialog(NoticeDialogListener mListener, String scrip, String market){
		this.mListener = mListener;
		Bundle args = new Bundle();
		args.putString("scrip", scrip);
		args.putString("market", market);
		setArguments(args);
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
		
		View view = inflater.inflate(R.layout.order_scrip_settings, null);
		builder.setView(view);
		scrip = getArguments().getString("scrip");
		market = getArguments().getString("market");
		
		txtScrip = (AutoCompleteTextView) view.findViewById(R.id.txtScripInput);
		spinnerMarket = (Spinner) view.findViewById(R.id.spinnerMarket);
		
	    // Suggestions appear from the first typed character.
	    txtScrip.setThreshold(1);
	    txtScrip.setFocusable(true);      
	    // text input with all characters capitalized
	    txtScrip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    
	    txtScrip.setText(scrip);
	    
	    addItemsOnSpinnerMarket();
		
		builder.setMessage(R.string.order_change_scrip)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Send the positive button event back to the host activity
		               mListener.onDialogPositiveClick(OrderScripSettingsDialog.this);
		           }
		       })
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Send the negative button event back to the host activity
		               mListener.onDialogNegativeClick(OrderScripSettingsDialog.this);
		           }
		       });
		
		
		
		return builder.create();
	}

	@Override
    public void onStart() {
        super.onStart();
        
        txtScrip.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtScrip, InputMethodManager.SHOW_IMPLICIT);
	}
	
	@SuppressWarnings("unchecked")
	private void setScripAutoFill(String selectedMarket) {
		// TreeSet drops duplicate scrips and sorts them in natural String order.
		TreeSet<String> scripSet = new TreeSet<String>();

		// Markets offered in the spinner are the keys of Logs.marketScrip, so this lookup finds an
		// entry. A null list would throw at all.size().
		ArrayList<ScripBean> all = Logs.marketScrip.get(selectedMarket);
		System.out.print(all);
		for (int i = 0; i < all.size(); i++) {
			scripSet.add(all.get(i).getScrip());
		}

		// The old adapter is detached so that only the newly selected market's scrips are
		// suggested.
		txtScrip.setAdapter(null);
		
		// Creating adapter for scrip suggestions
		ArrayAdapter<String> dataAdapterScrip = new ArrayAdapter<String>(
				getActivity(), R.layout.my_auto_search_list_item, new ArrayList(
						scripSet));
	    
	    txtScrip.setAdapter(dataAdapterScrip);
	}
	
	// add items into spinner dynamically
	private void addItemsOnSpinnerMarket() {

		// Spinner element
		spinnerMarket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Also runs for the initial selection made in addItemsOnSpinnerMarket, so
				// suggestions exist as soon as the dialog opens.
				String selectedMarket = (String) parent.getItemAtPosition(position);
				setScripAutoFill(selectedMarket);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Spinner Drop down elements
		List<String> listMarket = new ArrayList<String>();
		// Markets appear in the map's key iteration order.
		listMarket.addAll(Logs.marketScrip.keySet());

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapterMarket = new ArrayAdapter<String>(
				getActivity(), R.layout.my_spinner_default, listMarket);

		// Drop down layout style
		dataAdapterMarket.setDropDownViewResource(R.layout.my_spinner_dropdown);

		// attaching data adapter to spinner
		spinnerMarket.setAdapter(dataAdapterMarket);
		// getPosition returns -1 when market is not among the keys.
		spinnerMarket.setSelection(dataAdapterMarket.getPosition(market));
	}
}
