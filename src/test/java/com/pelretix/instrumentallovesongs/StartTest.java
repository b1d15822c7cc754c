package com.pelretix.instrumentallovesongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelretix.instrumentallovesongs.prefs.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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

        Robolectric.buildActivity(HelpActivity.class, first).setup();
        Intent second = startedBySplash();
        assertEquals(MainActivity.class.getName(), second.getComponent().getClassName());
    }
}
