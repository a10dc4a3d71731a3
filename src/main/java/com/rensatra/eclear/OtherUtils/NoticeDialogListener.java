package com.rensatra.eclear.OtherUtils;

import android.app.DialogFragment;

/**
 * Receives the button click callbacks of a <code>DialogFragment</code>.
 * Each method passes the <code>DialogFragment</code> in case the host
 * needs to query it.
 */
public interface NoticeDialogListener {

    void onDialogPositiveClick(DialogFragment dialog);

    void onDialogNegativeClick(DialogFragment dialog);

}
