package ntu.speedman;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Tells the user something in a dialog with one button.
 */
public class UserInfo {
    public static void show(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
