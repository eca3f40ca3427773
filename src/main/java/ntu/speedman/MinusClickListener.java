package ntu.speedman;

import android.view.View;

/**
 * Lowers the marker count by one, down to 0, and saves it.
 */
public class MinusClickListener implements View.OnClickListener {
    private final SettingsActivity activity;

    public MinusClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.markCount > 0)
            PlusClickListener.save(activity, activity.markCount - 1);
    }
}
