/*
 * Dialog button handler that does nothing on click; the activity passed to its constructor is not
 * kept.
 */
package com.jaldalor.shiftcal.activities;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    NoOpDialogListener(final ChooseCalendarActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
