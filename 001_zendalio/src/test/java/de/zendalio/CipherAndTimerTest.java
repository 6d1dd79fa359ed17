/*
 * Checks that CipherUtil turns encrypted text back only under the same key and spec. Also checks
 * BaseTimerTask scheduling: a task that throws stops after its first run unless it is set to keep
 * running, and cancelAll for a module instance stops every task still running for it.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The symmetric encodings of CipherUtil, and when timer tasks stop.
 */
class CipherAndTimerTest {

    @Test
    void frontendAndStatRoundTripOnlyUnderTheirOwnKeyAndSpec() throws Exception {
        String secret = CipherUtil.encrypt("s3cret;pw", "db.example:5432", CipherUtil.CipherSpec.FRONTEND);
        assertNotEquals("s3cret;pw", secret);
        assertEquals("s3cret;pw", CipherUtil.decrypt(secret, "db.example:5432", CipherUtil.CipherSpec.FRONTEND));
        // decryptSafe returns an empty string for a wrong key or a wrong spec and does not throw.
        // decrypt throws on text that encrypt did not produce.
        assertEquals("", CipherUtil.decryptSafe(secret, "other-host", CipherUtil.CipherSpec.FRONTEND));
        assertEquals("", CipherUtil.decryptSafe(secret, "db.example:5432", CipherUtil.CipherSpec.STAT));
        assertThrows(Exception.class, () -> CipherUtil.decrypt("plain-password", "db.example:5432", CipherUtil.CipherSpec.FRONTEND));

        String stat = CipherUtil.encrypt("key;10;hw;Org", "module-id", CipherUtil.CipherSpec.STAT);
        assertEquals("key;10;hw;Org", CipherUtil.decryptSafe(stat, "module-id", CipherUtil.CipherSpec.STAT));

        // The hidden constants are blank here: OBF gives the fallback.
        assertEquals("", CipherUtil.decryptSafe("", "", CipherUtil.CipherSpec.OBF));
        assertEquals("", ConfigValues.authHost);
    }

    @Test
    void failingTaskStopsUnlessItKeepsRunningAndCancelAllStopsTheRest() throws Exception {
        ModulesHost host = new ModulesHost();
        ModuleEnvironment env = host.env(host.instance(host.module("timer", 1), "timer-1", true));
        CountingTask failing = new CountingTask(env, "failing", false, true);
        CountingTask tolerant = new CountingTask(env, "tolerant", true, true);
        CountingTask healthy = new CountingTask(env, "healthy", false, false);
        // The failing task is started through execute. After the 300 ms wait its count must still
        // be 1, so its first exception ended its schedule.
        failing.execute();
        tolerant.start();
        healthy.start();
        Thread.sleep(300);
        assertEquals(1, failing.runs.get());
        // At a 20 delay between runs, 300 ms leaves room for far more than two runs, which keeps
        // the check loose against slow machines.
        assertTrue(tolerant.runs.get() > 2 && healthy.runs.get() > 2);

        BaseTimerTask.cancelAll(env.getModuleInstanceId());
        // The 50 ms pause lets a run already in progress at cancel time finish before the counts
        // are taken. The following 200 ms must then add no runs.
        Thread.sleep(50);
        int tolerantRuns = tolerant.runs.get();
        int healthyRuns = healthy.runs.get();
        Thread.sleep(200);
        assertEquals(tolerantRuns, tolerant.runs.get());
        assertEquals(healthyRuns, healthy.runs.get());
    }

    private static class CountingTask extends BaseTimerTask {
        final AtomicInteger runs = new AtomicInteger();
        final boolean fails;

        CountingTask(ModuleEnvironment env, String name, boolean keepRunningOnError, boolean fails) {
            // Both flags come from the test. The delay of 20 with FIXED_DELAY lets several runs
            // fit into the test's sleep.
            super(env, true, 20, name, ScheduleMode.FIXED_DELAY, keepRunningOnError);
            this.fails = fails;
        }

        @Override
        protected void runCommand() {
            runs.incrementAndGet();
            if (fails) {
                // Throwing from runCommand is what BaseTimerTask treats as a failed run.
                throw new IllegalStateException("run failed");
            }
        }
    }
}
