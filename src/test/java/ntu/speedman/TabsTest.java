/*
 * Checks MainActivity's History, Map and Setting tabs under Robolectric, against four records that
 * each test first stores through DBHelper. The helpers build the activity on a chosen pager tab
 * and recreate it as after a rotation. After each step they idle the main looper, so posted work
 * runs before the asserts, including the stub map's getMapAsync callback. Map markers are read as
 * the text lines that the stubbed SupportMapFragment lists, in the order they were added. Settings
 * live in the "DATA" preferences, which some tests write before the activity is built.
 */
package ntu.speedman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The History, Map and Setting tabs of MainActivity, on records stored through DBHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private DBHelper db;

    /**
     * Date and time carry a leading space, and it shows in the asserted texts. A marker title, for
     * example, is date, a space, then time: " 2026/12/01  13:00:00". Coordinates of -1, -1 give
     * the "None" location asserted for the 11:00 record.
     */
    static DataEntry record(String time, double latitude, double longitude) {
        return new DataEntry(" 2026/12/01", " 26/12/01", " " + time, 12.5f, 2048, 1024, "wifi", "198.51.100.7",
                "192.168.1.20", latitude, longitude);
    }

    @Before
    public void storeRecords() {
        db = new DBHelper(RuntimeEnvironment.getApplication());
        // Stored oldest first; the history list shows them newest first, so positions 0 to 3 are
        // 13:00, 12:00, 11:00 and 10:00.
        db.addEntry(record("10:00:00", 25.01, 121.53));
        db.addEntry(record("11:00:00", -1, -1));
        db.addEntry(record("12:00:00", 25.02, 121.54));
        db.addEntry(record("13:00:00", 25.03, 121.55));
    }

    private static ActivityController<MainActivity> showTab(int tab) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().mViewPager.setCurrentItem(tab);
        // Idling lets the pager create the selected page's fragment before callers look up its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The platform rebuilds the activity and its pages, as after a rotation. */
    private static MainActivity recreate(ActivityController<MainActivity> controller) {
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ViewGroup markers(MainActivity activity) {
        // The stubbed map fragment's view is a vertical LinearLayout with one TextView per marker.
        return (ViewGroup) ((MapFragment) activity.mSectionsPagerAdapter.mFragmentAtPos2).mapFragment.getView();
    }

    private static void tapRecord(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // The same index serves as position and id. getChildAt needs that row to be laid out
        // already.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyListsNewestFirstAndShowsDetailsUntilBack() {
        ActivityController<MainActivity> controller = showTab(1);
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(" 13:00:00", ((DataEntry) list.getItemAtPosition(0)).time);

        // The tap puts the details page in place of the history list on page 1.
        tapRecord(activity, 0);
        // Recreating checks that the opened details survive a rebuild.
        activity = recreate(controller);
        assertEquals(" 13:00:00", text(activity, R.id.show_time));
        assertEquals("12.5 ms", text(activity, R.id.show_ping));
        // The stored 2048 under the default unit: 2048 / 1024 = 2.00 Mbps.
        assertEquals("2.00 Mbps", text(activity, R.id.show_download_speed));
        assertEquals("198.51.100.7", text(activity, R.id.show_public_ip));
        assertEquals("25.030000", text(activity, R.id.show_latitude));

        // A full back press, down then up, returns page 1 to the HistoryFragment list.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mSectionsPagerAdapter.mFragmentAtPos1 instanceof HistoryFragment);
        assertEquals(4, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void detailsShowNoneWithoutFixAndSpeedsInEachUnit() {
        MainActivity activity = showTab(1).get();
        // Position 2 is the 11:00 record, which has no fix.
        tapRecord(activity, 2);
        assertEquals("None", text(activity, R.id.show_latitude));
        assertEquals("None", text(activity, R.id.show_longitude));

        // 2048 shown three ways: 2048 / 1024 = 2.00 Mbps, 2048 / 8 = 256.00 kBps, and 2048
        // unchanged in kbps.
        String[] shown = {"2.00 Mbps", "256.00 kBps", "2048.00 kbps"};
        int[] units = {R.id.unit_first, R.id.unit_second, R.id.unit_third};
        for (int i = 0; i < 3; i++) {
            activity.getSharedPreferences("DATA", 0).edit().putInt("SPEED_UNIT", units[i]).commit();
            // Calls the pager listener directly so the details are redrawn with the new unit. Any
            // record works, since all of them store 2048.
            activity.mSectionsPagerAdapter.listener.onSwitchToNextFragment(db.getAllDataEntry().get(0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown[i], text(activity, R.id.show_download_speed));
        }
    }

    @Test
    public void mapMarksTheNewestLocatedRecordsAndOpensOneOnHistory() {
        // Caps the map at the two newest located records.
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", 0).edit().putInt("MARK_num", 2).commit();
        MainActivity activity = recreate(showTab(2));
        ViewGroup markers = markers(activity);
        // The record without a fix gets no marker and does not count.
        assertEquals(2, markers.getChildCount());
        // Newest first: 13:00, then 12:00. The 10:00 record falls outside the cap of two.
        assertEquals(" 2026/12/01  13:00:00", ((TextView) markers.getChildAt(0)).getText().toString());
        assertEquals(" 2026/12/01  12:00:00", ((TextView) markers.getChildAt(1)).getText().toString());

        // Tapping a marker moves the pager to tab 1 and shows that record's details.
        markers.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.mViewPager.getCurrentItem());
        assertEquals(" 12:00:00", text(activity, R.id.show_time));
    }

    @Test
    public void settingsKeepTheMarkerCountWithinZeroToTenAndRebuildTheMap() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", 0).edit().putInt("MARK_num", 1).commit();
        ActivityController<MainActivity> controller = showTab(2);
        assertEquals(1, markers(controller.get()).getChildCount());
        // The activity is recreated while on the settings tab, so the buttons below belong to the
        // rebuilt pages.
        controller.get().mViewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = recreate(controller);

        activity.findViewById(R.id.button_plus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(activity, R.id.num_mark));
        // Going back to the map rebuilds it with the new count of 2.
        activity.mViewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, markers(activity).getChildCount());

        activity.mViewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Three presses starting from 2: the count reaches 0 and stays there.
        for (int i = 0; i < 3; i++)
            activity.findViewById(R.id.button_minus).performClick();
        assertEquals("0", text(activity, R.id.num_mark));
        // Eleven presses starting from 0 stop at 10.
        for (int i = 0; i < 11; i++)
            activity.findViewById(R.id.button_plus).performClick();
        assertEquals("10", text(activity, R.id.num_mark));
        // 5 is only the fallback. The stored count must itself be 10.
        assertEquals(10, activity.getSharedPreferences("DATA", 0).getInt("MARK_num", 5));

        // The chosen unit's view id is what gets stored as SPEED_UNIT.
        activity.findViewById(R.id.unit_second).performClick();
        assertEquals(R.id.unit_second, activity.getSharedPreferences("DATA", 0).getInt("SPEED_UNIT", 0));
    }
}
