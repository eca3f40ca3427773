/*
 * Edits the shared "DATA" preferences that Main, DataActivity and MapActivity read. onCreate shows
 * the stored marker count (MARK_num, default 5) and hands the plus and minus buttons to their
 * click listeners. It then checks the radio button whose view id equals the stored SPEED_UNIT, and
 * registers UnitCheckedListener on the group only after that.
 */
package ntu.speedman;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SettingsActivity extends Activity {
	
	private Button plusButton;
	private Button minusButton;
	TextView markCountView;
	/**
	 * Starts from the stored MARK_num and is shown in markCountView; the plus and minus listeners
	 * get this activity.
	 */
	int markCount;
	SharedPreferences prefs;
	private RadioButton firstUnitButton;
	private RadioButton secondUnitButton;
	private RadioButton thirdUnitButton;
	private RadioGroup unitGroup = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		markCountView = (TextView) findViewById(R.id.num_mark);
		prefs = getSharedPreferences("DATA", 0);
		markCount = prefs.getInt("MARK_num", 5);
		markCountView.setText(Integer.toString(markCount));
		minusButton = (Button) findViewById(R.id.button_minus);
		
		plusButton = (Button) findViewById(R.id.button_plus);
		 minusButton.setOnClickListener(new MinusClickListener(this));
		 plusButton.setOnClickListener(new PlusClickListener(this));  
			 
		//radio button
		        unitGroup = (RadioGroup) findViewById(R.id.speedUnitGroup);
				firstUnitButton = (RadioButton) findViewById(R.id.unit_first);
				secondUnitButton = (RadioButton) findViewById(R.id.unit_second);
				thirdUnitButton = (RadioButton) findViewById(R.id.unit_third);
				prefs = getSharedPreferences("DATA", 0);
				// SPEED_UNIT stores a radio button's view id, so it is compared directly with the
				// three ids; with nothing stored the first unit applies.
				int selectedUnit = prefs.getInt("SPEED_UNIT", R.id.unit_first);
				
				
				if(selectedUnit == R.id.unit_first){
					firstUnitButton.setChecked(true);
					secondUnitButton.setChecked(false);
					thirdUnitButton.setChecked(false);
				}
				else if(selectedUnit == R.id.unit_second){
					firstUnitButton.setChecked(false);
					secondUnitButton.setChecked(true);
					thirdUnitButton.setChecked(false);
					
				}
				else{
					firstUnitButton.setChecked(false);
					secondUnitButton.setChecked(false);
					thirdUnitButton.setChecked(true);
				}
				
				// Registered after the initial checks, so the setChecked calls above do not reach
				// this listener.
				unitGroup.setOnCheckedChangeListener(new UnitCheckedListener (this));
	}

}
