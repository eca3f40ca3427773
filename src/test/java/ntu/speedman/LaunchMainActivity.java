/*
 * Builds MainActivity under Robolectric and prints what its screen shows to standard output: the
 * toolbar title, each tab's trimmed label, and every text or content description under the start
 * button's parent. launch drives the activity and hands that parent to print, which walks the view
 * tree depth first.
 */
package ntu.speedman;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on this machine: MainActivity under Robolectric, with what its screen shows
 * printed. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {
    @Test
    public void launch() {
        // setup() takes the activity to a resumed, visible state, so its views are inflated before
        // any lookup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText().toString().trim());
        System.out.println("Speed tab:");
        // The start button's parent is taken as the Speed tab's container, so the start button and
        // the views beside it are what get printed.
        print((View) activity.findViewById(R.id.startTest).getParent());
    }

    private static void print(View view) {
        // A group is only descended into. A leaf prints its text when that text is non-empty,
        // otherwise its content description in brackets when one is set, otherwise nothing.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        else if (view.getContentDescription() != null)
            System.out.println("  [" + view.getContentDescription() + "]");
    }
}
