/*
 * Increments the saved marker count up to 10 when tapped.
 */
package ntu.speedman;

import android.view.View;

/**
 * Raises the marker count by one, up to 10, and saves it.
 */
public class PlusClickListener implements View.OnClickListener {
    private final SettingsActivity activity;

    public PlusClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.markCount < 10)
            save(activity, activity.markCount + 1);
    }

    /**
     * MinusClickListener also calls this. commit writes MARK_num before returning, and the field,
     * the preference and the view are updated together.
     */
    static void save(SettingsActivity activity, int markCount) {
        activity.markCount = markCount;
        activity.prefs.edit().putInt("MARK_num", markCount).commit();
        activity.markCountView.setText(Integer.toString(markCount));
    }
}
