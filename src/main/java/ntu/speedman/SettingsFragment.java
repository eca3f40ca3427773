/*
 * Lets the user set a mark count and a speed unit, both kept in the private "DATA" preferences
 * file. onCreateView inflates the layout, loads the stored values (5 marks and the first unit when
 * nothing is stored), shows them, and wires the listeners. The minus and plus buttons change the
 * count by one, save it at once, refresh the label and call the listener's updateMap. Changing the
 * radio group saves the checked button's view id as the unit. getMarkNum reads the in-memory
 * count, so it reflects stored data only after onCreateView has run.
 */
package ntu.speedman;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SettingsFragment extends Fragment {
    public static final String tag = "SettingsFragment";
    private RadioGroup radioGroup = null;
    private RadioButton unit_first, unit_second, unit_third;
    private SharedPreferences settings;
    private static final String data = "DATA";
    /**
     * The value under this key is the view id of the checked radio button, not an index.
     */
    private static final String speed_unit = "SPEED_UNIT";
    /**
     * In-memory copy of the stored count, written back to preferences on every accepted click.
     */
    private int markNum;
    private static final String mark_num = "MARK_num";
    private TextView num_mark;
    private Button minusButton, plusButton;

    MainActivity.HistoryPageFragmentListener mListener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public SettingsFragment(MainActivity.HistoryPageFragmentListener mListener) {
        Log.d(tag, "DataFragment listener Constructor");
        // The button handlers call this listener after each change to the count.
        this.mListener = mListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        this.num_mark = (TextView) view.findViewById(R.id.num_mark);

        settings = getActivity().getSharedPreferences(data, Context.MODE_PRIVATE);
        markNum = settings.getInt(mark_num, 5);
        num_mark.setText(Integer.toString(markNum));

        minusButton = (Button) view.findViewById(R.id.button_minus);
        plusButton = (Button) view.findViewById(R.id.button_plus);

        // The mark count is kept between 0 and 10
        minusButton.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At 0 the click does nothing, so there is no write and no updateMap; for
                        // example 1 becomes 0 and is saved, and the next click is ignored.
                        if(markNum > 0){
                            markNum -= 1;
                            // commit writes synchronously, so the new count is saved before
                            // updateMap is called.
                            settings.edit().putInt(mark_num, markNum).commit();
                            num_mark.setText(Integer.toString(markNum));

                            // mListener comes from the listener constructor, or from the pager's
                            // adapter when the platform recreated this fragment.
                            mListener.updateMap();
                        }
                    }
                }
        );

        plusButton.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At 10 the click is ignored; for example 9 becomes 10, and a further
                        // click changes nothing.
                        if(markNum < 10){
                            markNum += 1;
                            settings.edit().putInt(mark_num, markNum).commit();
                            num_mark.setText(Integer.toString(markNum));

                            mListener.updateMap();
                        }
                    }
                }
        );

        radioGroup = (RadioGroup) view.findViewById(R.id.speedUnitGroup);
        unit_first = (RadioButton) view.findViewById(R.id.unit_first);
        unit_second = (RadioButton) view.findViewById(R.id.unit_second);
        unit_third = (RadioButton) view.findViewById(R.id.unit_third);

        settings = getActivity().getSharedPreferences(data, Context.MODE_PRIVATE);
        // The stored value is compared against the radio buttons' view ids.
        int selectedUnit =  settings.getInt(speed_unit, R.id.unit_first);
        if (selectedUnit == R.id.unit_first) {
            unit_first.setChecked(true);
            unit_second.setChecked(false);
            unit_third.setChecked(false);
        }
        else if (selectedUnit == R.id.unit_second) {
            unit_first.setChecked(false);
            unit_second.setChecked(true);
            unit_third.setChecked(false);
        }
        else {
            // Any stored id other than the first two buttons' ids selects the third unit.
            unit_first.setChecked(false);
            unit_second.setChecked(false);
            unit_third.setChecked(true);
        }

        // The listener is attached only after the saved choice has been checked, so restoring it
        // does not trigger a write.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                settings = getActivity().getSharedPreferences(data, Context.MODE_PRIVATE);
                settings.edit().putInt(speed_unit, checkedId).commit();
            }
        });

        return view;
    }

    /**
     * Before onCreateView runs, this returns the int default of 0 rather than the stored count.
     */
    public Integer getMarkNum(){
        return this.markNum;
    }
}
