/*
 * Lists the records stored through DBHelper in a ListView, using RecordAdapter, and reloads the
 * whole list on every resume so new results appear. The one options-menu entry empties the
 * database and reloads the list. Because it is an ActivityGroup, a back press starts this same
 * activity again as a local child with CLEAR_TOP, shows that child's window, and then reloads
 * entries into the ListView field found in onResume.
 */
package ntu.speedman;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import java.util.List;

public class HistoryActivity extends ActivityGroup {
	
	DataEntry selectedRecord;
	
	ListView listView;
	/**
	 * Built as a field initialiser with this activity as its context, so it exists before onCreate
	 * runs.
	 */
	DBHelper database = new DBHelper(this);
	List entries;
	public final void startChildActivity(String Id, Intent intent) {
        // The local activity manager starts or reuses the child under Id, and its window's decor
        // view then replaces this activity's content.
        Window w =getLocalActivityManager().startActivity(Id,
                    intent
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

           setContentView(w.getDecorView());
          }

       //here we will capture the hardware back button
	   @Override
	   public void onBackPressed() {
	        Intent intent = new Intent(this, HistoryActivity.class);
	        
	        startChildActivity("HistoryActivity",
	                intent);
	        System.gc();
			// Reuses the listView field set in onResume; onBackPressed does not look the list up
			// again.
			entries = database.getAllDataEntry();
		    RecordAdapter adapter = new RecordAdapter( HistoryActivity.this, entries );
		    listView.setAdapter(adapter);
	        
	   }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        
        
    }
	//creating options menu
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {     
    	menu.add(0, 0, 0, getText(R.string.msg_clearRecord));    	     
        return true;
    } 
	//handling options menu events
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		// The item is not checked, so any selection clears the records; the menu built above holds
		// only item 0.
		database.clearRecords();
		 // Calling onResume directly re-inflates the layout and reloads the now empty list.
		 onResume();
		 return true;
    }
	
    @Override
	public void onPause() {
		super.onPause();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Inflate our UI from its XML layout description.
		
		setContentView(R.layout.activity_history);
		// The list view is found again on each resume, because setContentView above replaces the
		// previous view tree.
		listView = (ListView)this.findViewById(R.id.list);
		listView.setOnItemClickListener(new HistoryItemClickListener(this));
		System.gc();
		entries = database.getAllDataEntry();
	    RecordAdapter adapter = new RecordAdapter( HistoryActivity.this, entries );
	    listView.setAdapter(adapter);
		
	}
	 
}
