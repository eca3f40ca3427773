/*
 * Stores the unit picked in the settings radio group as SPEED_UNIT. DataFragment,
 * MapMarkerListener and UiHandler read it back and fall back to unit_first. commit writes the
 * value before returning.
 */
package ntu.speedman;

import android.widget.RadioGroup;

/**
 * Saves the checked unit's radio button id as SPEED_UNIT.
 */
public class UnitCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final SettingsActivity activity;

    public UnitCheckedListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        activity.prefs.edit().putInt("SPEED_UNIT", checkedId).commit();
    }
}
