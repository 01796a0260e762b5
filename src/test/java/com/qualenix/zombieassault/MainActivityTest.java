package com.qualenix.zombieassault;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts MainActivity as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // A device's decoder knows the length of every sound; Robolectric is told it here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @Test
    public void launchShowsLoadingThenInterstitialThenMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertNotNull(view(activity, "adViewBanner1"));
        assertNull(view(activity, "imageButtonPlay"));

        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(view(activity, "imageButtonPlay"));
        assertNotNull(view(activity, "adViewBanner2"));
    }

    @Test
    public void launchWithoutNetworkShowsMenuAtOnce() {
        MainActivity activity = launchOffline();

        assertNotNull(view(activity, "imageButtonPlay"));
        assertNotNull(view(activity, "adViewBanner2"));
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity launchOffline() {
        ConnectivityManager connectivity = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return launch();
    }

    private static View view(MainActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }
}
