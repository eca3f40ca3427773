/*
 * Dismisses the dialog whose button was tapped; the Main argument is not kept.
 */
package ntu.speedman;

import android.content.DialogInterface;

/**
 * Closes Main's summary dialog.
 */
public class OkClickListener implements DialogInterface.OnClickListener {
    public OkClickListener(Main main) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
