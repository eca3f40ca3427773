package ntu.speedman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Native graphics, so that the tab texts are laid out with the real font metrics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithToolbarAndFourTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("SpeedMan", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Speed", "History", "Map", "Setting"};
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        // Each title follows its icon, which stands in place of the space after the leading line break.
        for (int i = 0; i < 4; i++) {
            assertEquals("\n " + titles[i], tabs.getTabAt(i).getText().toString());
            TextView text = (TextView) ((ViewGroup) strip.getChildAt(i)).getChildAt(1);
            Layout layout = text.getLayout();
            assertTrue(text.getTop() + text.getTotalPaddingTop() + layout.getHeight() <= strip.getChildAt(i).getHeight());
            // A layout never draws a line's closing line break, so the icon must not stand on one.
            Spanned shown = (Spanned) layout.getText();
            ImageSpan icon = shown.getSpans(0, shown.length(), ImageSpan.class)[0];
            assertNotEquals('\n', shown.charAt(shown.getSpanStart(icon)));
        }
    }
}
