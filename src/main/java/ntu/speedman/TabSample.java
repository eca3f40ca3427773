/*
 * Builds the app's four-tab screen. Each addTab call gives a tab an indicator inflated from
 * tab_indicator with a label and icon, and an intent that starts its activity as the tab's
 * content. A separate LocalActivityManager is created and told of create, pause and resume.
 */
package ntu.speedman;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class TabSample extends TabActivity {
	LocalActivityManager localActivityManager;
	
	private void addTab(String tag, int drawableId, Class classObject) {
		final TabHost tabhost = getTabHost();
		Intent intent = new Intent(TabSample.this, classObject);
		// The tab's tag is the label prefixed with "tab", e.g. "tabHistory", while the indicator
		// shows the plain label.
		TabHost.TabSpec spec = tabhost.newTabSpec("tab" + tag);

		final LayoutInflater factory = LayoutInflater.from(this);
		// Inflated against the tab widget to get its layout params, but not attached; addTab does
		// the attaching.
		final View tabIndicator = factory.inflate(R.layout.tab_indicator, getTabWidget(), false);
		final TextView text = (TextView)tabIndicator.findViewById(R.id.title);
		text.setText(tag);
		text.setTextSize(13);
		final ImageView icon = (ImageView)tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);
		
		spec.setIndicator(tabIndicator);
		// The tab's content is the activity started from this intent.
		spec.setContent(intent);
		
		tabhost.addTab(spec);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab);
		
		localActivityManager = new LocalActivityManager(TabSample.this, false);
		// Given the saved state, so the manager can restore what it saved before.
		localActivityManager.dispatchCreate(savedInstanceState);
		
        // Tabs appear in call order, so the speed test tab is first and shown at start.
        addTab("SpeedTest", R.drawable.tab_speedtest, Main.class);
        addTab("History", R.drawable.tab_history, HistoryActivity.class);
        addTab("Map", R.drawable.tab_map, MapActivity.class);
        addTab("Settings", R.drawable.tab_settings, SettingsActivity.class);

	}
	
	@Override  
    protected void onPause() {  
        // isFinishing() tells the manager whether its activities are paused because this one is
        // closing.
        localActivityManager.dispatchPause(isFinishing());  
        super.onPause();  
    }  
  
    @Override  
    protected void onResume() {  
        localActivityManager.dispatchResume();  
        super.onResume();  
    }  
 
}
