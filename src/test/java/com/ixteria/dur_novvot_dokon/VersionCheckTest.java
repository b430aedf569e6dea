/*
 * Launch ends in MainActivity with the stub's default version, and in the update screen
 * Yangilash_oyna once the served version is 1.2.
 */
package com.ixteria.dur_novvot_dokon;

import static org.junit.Assert.assertTrue;

import com.ixteria.dur_novvot_dokon.api.Yangilash_oyna;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    @Before
    public void setUp() {
        App.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the override so later tests serve the default version again.
        System.clearProperty("stub.version");
        StubServers.stop();
    }

    @Test
    public void sameVersionOpensMainActivityAnotherOpensUpdateScreen() throws Exception {
        App.serve(Remote.ctx(), 80);
        assertTrue(App.launch() instanceof MainActivity);

        // StubServers.start reads stub.version, so the servers restart after it is set.
        StubServers.stop();
        System.setProperty("stub.version", "1.2");
        App.serve(Remote.ctx(), 80);
        assertTrue(App.launch() instanceof Yangilash_oyna);
    }
}
