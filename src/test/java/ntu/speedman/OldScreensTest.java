/*
 * Checks each screen on its own: TabSample's four tabs and the screens their intents name,
 * HistoryActivity's list and its detail view, DataActivity's fields, MapActivity's markers and
 * info panel, and SettingsActivity's controls. store writes records through DBHelper into the
 * app's database, and the two text helpers read a TextView by id, either from an activity's decor
 * view or from any root. ShadowLocalActivityManager replaces LocalActivityManager.startActivity in
 * the history test and keeps the last started child in a static field, which the test reads to
 * learn which screen is showing. Shared preferences under "DATA" set the speed unit and marker
 * count before a screen is built.
 */
package ntu.speedman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The screens of the older version, each started by intent.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * Each call opens a DBHelper on the application context, so the records are in place before
     * the screen under test is built.
     */
    private static void store(DataEntry... records) {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        for (DataEntry record : records)
            db.addEntry(record);
    }

    private static String text(Activity activity, int id) {
        // The decor view is the window's root, so an id is found wherever in the activity's
        // content it sits.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tabSampleHasFourTabsWithMainFirst() {
        TabSample activity = Robolectric.buildActivity(TabSample.class).setup().get();
        TabHost tabHost = activity.getTabHost();
        // The speed test tab is current right after setup.
        assertEquals("tabSpeedTest", tabHost.getCurrentTabTag());
        String[] labels = {"SpeedTest", "History", "Map", "Settings"};
        Class[] screens = {Main.class, HistoryActivity.class, MapActivity.class, SettingsActivity.class};
        for (int i = 0; i < 4; i++) {
            // Each tab's tag is "tab" followed by its label, such as tabSpeedTest.
            TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag("tab" + labels[i]);
            View indicator = shadowOf(spec).getIndicatorAsView();
            assertEquals(labels[i], text(indicator, R.id.title));
            assertTrue(((ImageView) indicator.findViewById(R.id.icon)).getDrawable() != null);
            Intent intent = shadowOf(spec).getContentAsIntent();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Building each named screen from its own intent checks that every tab's screen starts
            // without error.
            Robolectric.buildActivity(screens[i], intent).setup();
        }
    }

    /**
     * LocalActivityManager.startActivity fails under Robolectric on SDK 35 (the sdk-sandbox check of
     * ActivityThread); this starts the child from the caller's intent as it would, without showing
     * it on its own, and hands over its window.
     */
    @Implements(LocalActivityManager.class)
    public static class ShadowLocalActivityManager {
        /**
         * Static so the test can reach the child. Each startActivity call overwrites it, and
         * nothing resets it between tests.
         */
        static Activity child;

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // The class is read from the intent's component, so the intent must name its target
            // explicitly.
            Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            // The child is created, started and resumed but never made visible on its own. Its
            // window is returned so the caller can put it in place.
            child = Robolectric.buildActivity(screen, intent).create().start().resume().get();
            return child.getWindow();
        }
    }

    @Test
    @Config(shadows = ShadowLocalActivityManager.class)
    public void historyOpensDetailsInTheGroupReloadsOnBackAndClears() {
        // One record has coordinates and the other has -1 for both.
        store(TabsTest.record("10:00:00", 25.01, 121.53), TabsTest.record("11:00:00", -1, -1));
        // unit_second selects kBps. The 256.00 kBps checked below is 2048 divided by 8, and the
        // same kind of record shows 2.00 Mbps on the map.
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", 0).edit()
                .putInt("SPEED_UNIT", R.id.unit_second).commit();
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 opens the 10:00:00 record, the first one stored, so the list puts the later
        // record above it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity details = ShadowLocalActivityManager.child;
        assertTrue(details instanceof DataActivity);
        // The history activity's content becomes the child's decor view, so the details replace
        // the list inside the same activity.
        assertEquals(details.getWindow().getDecorView(), shadowOf(activity).getContentView());
        assertEquals(" 10:00:00", text(details, R.id.show_time));
        assertEquals("12.5 ms", text(details, R.id.show_ping));
        assertEquals("256.00 kBps", text(details, R.id.show_download_speed));
        assertEquals("128.00 kBps", text(details, R.id.show_upload_speed));
        assertEquals("192.168.1.20", text(details, R.id.show_private_ip));
        assertEquals("25.010000", text(details, R.id.show_latitude));

        // A record stored while the details are open must show up after going back, which raises
        // the count from 2 to 3 and proves the list was reloaded.
        store(TabsTest.record("12:00:00", -1, -1));
        activity.onBackPressed();
        assertTrue(ShadowLocalActivityManager.child instanceof HistoryActivity);
        assertEquals(3, list.getAdapter().getCount());

        // Menu item id 0 clears both the list's adapter and the database table.
        activity.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(new DBHelper(activity).getAllDataEntry().isEmpty());
    }

    @Test
    public void detailsShowNoneWithoutFix() {
        // Only the download and the coordinates are set, and -1.0 for both coordinates means there
        // is no position.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataActivity.class)
                .putExtra("download_speed", 2048.0).putExtra("latitude", -1.0).putExtra("longitude", -1.0);
        DataActivity activity = Robolectric.buildActivity(DataActivity.class, intent).setup().get();
        // 2048 kbps, with no unit preference set, shows as 2.00 Mbps.
        assertEquals("2.00 Mbps", text(activity, R.id.show_download_speed));
        assertEquals("None", text(activity, R.id.show_latitude));
        assertEquals("None", text(activity, R.id.show_longitude));
    }

    @Test
    public void mapMarksLocatedRecordsAndFillsTheInfoPanel() {
        store(TabsTest.record("10:00:00", 25.01, 121.53), TabsTest.record("11:00:00", -1, -1),
                TabsTest.record("12:00:00", 25.02, 121.54), TabsTest.record("13:00:00", 25.03, 121.55));
        // MARK_num caps the markers at 2, although three of the records carry a position.
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", 0).edit().putInt("MARK_num", 2).commit();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Each child of the map fragment's view is a marker whose text holds its record's date and
        // time.
        ViewGroup markers = (ViewGroup) activity.mapFragment.getView();
        assertEquals(2, markers.getChildCount());
        assertEquals(" 2026/12/01  12:00:00", ((TextView) markers.getChildAt(1)).getText().toString());

        // Clicking a marker hides the markers and shows its record in infoView, and back reverses
        // both.
        markers.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, activity.infoView.getVisibility());
        assertEquals(View.GONE, markers.getVisibility());
        assertEquals(" 12:00:00", text(activity.infoView, R.id.show_time_map));
        assertEquals("2.00 Mbps", text(activity.infoView, R.id.show_download_speed_map));
        assertEquals("121.540000", text(activity.infoView, R.id.show_longitude_map));

        activity.onBackPressed();
        assertEquals(View.GONE, activity.infoView.getVisibility());
        assertEquals(View.VISIBLE, markers.getVisibility());
    }

    @Test
    public void settingsKeepTheMarkerCountWithinZeroToTenAndSaveTheUnit() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With MARK_num unset, the count starts at 5.
        assertEquals("5", activity.markCountView.getText().toString());
        // Six clicks on plus from 5 would reach 11, but the count stops at 10. Eleven clicks on
        // minus from 10 stop at 0. Each change is saved to MARK_num at once.
        for (int i = 0; i < 6; i++)
            activity.findViewById(R.id.button_plus).performClick();
        assertEquals("10", activity.markCountView.getText().toString());
        assertEquals(10, activity.prefs.getInt("MARK_num", 5));
        for (int i = 0; i < 11; i++)
            activity.findViewById(R.id.button_minus).performClick();
        assertEquals("0", activity.markCountView.getText().toString());
        assertEquals(0, activity.prefs.getInt("MARK_num", 5));

        // The clicked radio button's own id is the value stored under SPEED_UNIT.
        activity.findViewById(R.id.unit_third).performClick();
        assertEquals(R.id.unit_third, activity.prefs.getInt("SPEED_UNIT", 0));
    }
}
