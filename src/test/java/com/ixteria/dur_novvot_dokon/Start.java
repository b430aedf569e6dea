package com.ixteria.dur_novvot_dokon;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/**
 * The app's start in its host: the stand-in servers of stubs/, then Splash from the launcher, and the
 * screen that opens printed. Not a test (see README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The servers start before the app, so its connection check finds them. The printed values
        // are the ones to enter in the settings dialog.
        int[] ports = StubServers.start();
        System.out.println("Stand-in SQL Server: ip 127.0.0.1:" + ports[0] + ", nomi " + StubServers.db
                + ", login " + StubServers.login + ", parol " + StubServers.password);
        try {
            Activity activity = App.launch();
            System.out.println("Activity: " + activity.getClass().getSimpleName());
            // App.screen may give null, and then only the activity and its texts are printed.
            if (App.screen(activity) != null) {
                System.out.println("Screen: " + App.screen(activity).getClass().getSimpleName());
            }
            System.out.print(App.texts(activity.getWindow().getDecorView()));
        } finally {
            // Stops the servers even when the launch throws, so their ports are freed.
            StubServers.stop();
        }
    }
}
