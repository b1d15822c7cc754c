/*
 * Checks the launch path under Robolectric. SplashActivity chooses between the help pages and the
 * main screen from the first-launch flag, and HelpActivity clears that flag and hands over to
 * MainActivity with auto set. Robolectric gives each test a fresh application and preferences, so
 * both tests begin as a first launch.
 */
package com.pelretix.instrumentallovesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelretix.instrumentallovesongs.adapter.HelpPagerAdapter;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.fragment.HelpTextFragment;

import com.pelretix.instrumentallovesongs.prefs.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs the main looper two seconds ahead so that a start the splash schedules within that time
     * fires, then pops the intent it started.
     */
    private Intent startedBySplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchOpensHelpThenMainScreen() {
        Intent first = startedBySplash();
        assertEquals(HelpActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(true, first.getBooleanExtra("auto", false));

        // Setting up HelpActivity clears the first-launch flag, as the next test asserts, so the
        // second splash goes straight to MainActivity.
        Robolectric.buildActivity(HelpActivity.class, first).setup();
        Intent second = startedBySplash();
        assertEquals(MainActivity.class.getName(), second.getComponent().getClassName());
    }

    @Test
    public void helpShowsSixPagesWithAFollowingDotAndStartReturnsToMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("auto", true);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewPager pager = help.findViewById(R.id.view_pager);
        LinearLayout dots = help.findViewById(R.id.layout_page);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());
        assertFalse(Preferences.isFirstLaunch(help));

        // Only the dot at the current page, index 3, uses circle_main; the other five use
        // circle_grey.
        pager.setCurrentItem(3);
        for (int i = 0; i < 6; i++) {
            int expected = i == 3 ? R.drawable.circle_main : R.drawable.circle_grey;
            assertEquals(expected, shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
        }
        // Idling lets the pager create page 3's fragment view before its image is read.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = ((HelpTextFragment) ((HelpPagerAdapter) pager.getAdapter()).getItem(3)).getView()
                .findViewById(R.id.img_help);
        assertEquals(HelpResources.HELP_IMAGE_IDS[3], shadowOf(image.getDrawable()).getCreatedFromResId());

        // The start button hands over to MainActivity and passes auto=true on.
        help.findViewById(R.id.btn_start).performClick();
        Intent main = shadowOf(help).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("auto", false));
    }
}
