/*
 * Dialog button handler that calls createNewCalendar on the ChooseCalendarActivity given at
 * construction, whatever button index arrives.
 */
package com.jaldalor.shiftcal.activities;

import android.content.DialogInterface;

class CreateCalendarDialogListener implements DialogInterface.OnClickListener {
    final ChooseCalendarActivity activity;

    CreateCalendarDialogListener(final ChooseCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.createNewCalendar();
    }
}
