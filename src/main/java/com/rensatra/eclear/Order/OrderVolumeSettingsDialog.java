/*
 * Shows a dialog for editing a default order volume and a volume step, both kept in shared
 * preferences. onCreateDialog builds the view, fills both fields from stored longs (100 and 1 when
 * absent) and wires the four plus and minus buttons to the handlers below. OK first notifies the
 * listener, then parses and commits both fields. Cancel only notifies the listener. onStart runs
 * after the dialog exists, so the fields it uses are already bound.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rensatra.eclear.OtherUtils.NoticeDialogListener;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

public class OrderVolumeSettingsDialog extends DialogFragment {

	public EditText txtVolumeInput;
	public EditText txtVolumeIncrementInput;

	Button btnVolumeMinus;
	Button btnVolumePlus;
	
	Button btnVolumeIncrementMinus;
	Button btnVolumeIncrementPlus;
	
	SharedPreferences settings;

	/**
	 * Step used by all four plus and minus handlers; nothing in this class assigns it again, so
	 * each click moves a field by exactly one.
	 */
	private int volumeUpDown = 1;

	// Use this instance of the interface to deliver action events
	NoticeDialogListener mListener;

	/**
	 * Used when the system recreates the dialog; onAttach sets the listener.
	 */
	public OrderVolumeSettingsDialog() {
	}

	/**
	 * The listener given here is replaced in onAttach by the host activity, so it only matters
	 * until the fragment attaches.
	 */
	public OrderVolumeSettingsDialog(NoticeDialogListener listener) {
		mListener = listener;
	}

	// Override the Fragment.onAttach() method to instantiate the
	// NoticeDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the
			// host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Build the dialog and set up the button click handlers
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.order_volume_settings, null);
		builder.setView(view);

		// The volume field is looked up under the txtScripInput id of the inflated layout.
		txtVolumeInput = (EditText) view.findViewById(R.id.txtScripInput);
		txtVolumeIncrementInput = (EditText) view
				.findViewById(R.id.txtVolumeIncrementInput);

		btnVolumeMinus = (Button) view.findViewById(R.id.btnVolumeMinus);
		btnVolumePlus = (Button) view.findViewById(R.id.btnVolumePlus);
		btnVolumeIncrementMinus = (Button) view.findViewById(R.id.btnVolumeIncrementMinus);
		btnVolumeIncrementPlus = (Button) view.findViewById(R.id.btnVolumeIncrementPlus);
		// Defaults are set before the preferences are read, so if that read throws, the fields
		// still show 100 and 1.
		txtVolumeInput.setText("100");
		txtVolumeIncrementInput.setText("1");

		try {
			settings = getActivity().getSharedPreferences(
					"iTick_STORAGE_FILE_NAME", Context.MODE_PRIVATE);
			// Values are stored as longs; a missing key yields the default given here.
			long storedValue = settings.getLong("DEFAULT_VOLUME", 100);
			txtVolumeInput.setText("" + storedValue);
			storedValue = settings.getLong("DEFAULT_VOLUME_INCREMENT", 1);
			txtVolumeIncrementInput.setText("" + storedValue);
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}

		builder.setMessage(R.string.order_volume_setting_title)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The listener runs before the preferences are written, so code in
								// that callback that reads the preferences still sees the old
								// values.
								mListener.onDialogPositiveClick(OrderVolumeSettingsDialog.this);
								SharedPreferences.Editor editor = settings.edit();
								// Commas are removed before parsing, so "1,000" is stored as 1000.
								// Text that is not a number saves neither value.
								try {
									editor.putLong("DEFAULT_VOLUME",Long.parseLong(txtVolumeInput.getText().toString().replaceAll("\\,", "")));
									editor.putLong("DEFAULT_VOLUME_INCREMENT",Long.parseLong(txtVolumeIncrementInput.getText().toString().replaceAll("\\,", "")));
									editor.commit();
								} catch (Exception ex) {
									Utilities.handleException(ex);
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mListener.onDialogNegativeClick(OrderVolumeSettingsDialog.this);
							}
						});

		btnVolumeMinus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onVolumeMinusClick(v);
			}
		});

		btnVolumePlus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onVolumePlusClick(v);
			}
		});
		
		btnVolumeIncrementMinus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onVolumeIncrementMinusClick(v);
			}
		});

		btnVolumeIncrementPlus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onVolumeIncrementPlusClick(v);
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Focuses the volume field and asks for the soft keyboard each time the dialog starts;
		// SHOW_IMPLICIT lets the system decline the request.
		txtVolumeInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtVolumeInput, InputMethodManager.SHOW_IMPLICIT);
	}

	public void onVolumePlusClick(View v) {

		try {
			// Unlike the save path, commas are not stripped here, and the field is parsed as an
			// int. Text such as "1,000", an empty field or a number past int range throws and the
			// field is left as it was; "100" becomes "101".
			int val = Integer.parseInt(txtVolumeInput.getText().toString());
			txtVolumeInput.setText("" + (volumeUpDown + val));
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}
	}

	public void onVolumeMinusClick(View v) {
		try {
			int val = Integer.parseInt(txtVolumeInput.getText().toString());
			// Only a positive value steps down, so 1 becomes 0 but 0 stays 0, and a typed negative
			// number is left unchanged.
			if (val > 0)
				txtVolumeInput.setText("" + (val - volumeUpDown));
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}
	}

	public void onVolumeIncrementPlusClick(View v) {

		try {
			// Same rule as the volume plus handler, applied to the step field: "1" becomes "2".
			int val = Integer.parseInt(txtVolumeIncrementInput.getText().toString());
			txtVolumeIncrementInput.setText("" + (volumeUpDown + val));
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}
	}

	public void onVolumeIncrementMinusClick(View v) {
		try {
			// Same floor as the volume minus handler: the step field stops at 0 and negative text
			// is not touched.
			int val = Integer.parseInt(txtVolumeIncrementInput.getText().toString());
			if (val > 0)
				txtVolumeIncrementInput.setText("" + (val - volumeUpDown));
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}
	}
	
}
