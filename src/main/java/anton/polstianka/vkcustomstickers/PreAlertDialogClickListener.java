/*
 * Pressing any button on the dialog this listener is attached to stores pre_alert as false in the
 * private "values" preferences.
 */
package anton.polstianka.vkcustomstickers;

import android.content.Context;
import android.content.DialogInterface;

class PreAlertDialogClickListener implements DialogInterface.OnClickListener {

    final StartActivity activity;

    PreAlertDialogClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // apply updates the in-memory preferences at once but may write them to disk later.
        activity.getSharedPreferences("values", Context.MODE_PRIVATE).edit().putBoolean("pre_alert", false).apply();
    }
}
