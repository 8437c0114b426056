/*
 * Robolectric tests of StopAllService, started once through start(). In the first test alarmRing
 * is set and the service stops every listed watcher except HeadsetService, whose auto switch is
 * on. It also clears alarmRing and finishes both lock screens. After exactly 1000 ms it opens
 * AntiTheft and stops itself. The second test keeps alarmRing set and runs only watchers whose
 * auto switches are on; there nothing is stopped, but AntiTheft still opens after the delay.
 */
package com.alsatra.antitheft.service;

import static com.alsatra.antitheft.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.alsatra.antitheft.activities.LockForAntiTheft;
import com.alsatra.antitheft.activities.PatternLockFAT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** StopAllService: stops the alarm and the watchers whose auto switch is off, then opens AntiTheft. */
@RunWith(RobolectricTestRunner.class)
public class StopAllServiceTest {
    /**
     * Runs onCreate and then onStartCommand with no flags and start id 1, as a first start by the
     * system would. The stops and the flag change are checked right after, before the main looper
     * is idled.
     */
    private StopAllService start() {
        return Robolectric.buildService(StopAllService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void stopsAlarmNoiseAndWatchersWithAutoOffThenOpensAntiTheft() {
        // switchAutoHeadset on is why HeadsetService, though running, is absent from the stopped
        // list below.
        prefs().edit().putBoolean("alarmRing", true).putBoolean("switchAutoHeadset", true).commit();
        running(ChargeService.class, SensorService.class, HeadsetService.class, NoiseService.class,
                PocketService.class, MyService.class);
        // Both lock screens are set up before the service starts, so the test can check that the
        // service finishes them.
        LockForAntiTheft lock = Robolectric.buildActivity(LockForAntiTheft.class).setup().get();
        PatternLockFAT pattern = Robolectric.buildActivity(PatternLockFAT.class).setup().get();
        StopAllService service = start();
        assertEquals("[ChargeService, SensorService, NoiseService, PocketService, MyService]", stopped());
        assertFalse(prefs().getBoolean("alarmRing", true));
        // AntiTheft opens only after a delay: nothing at 999 ms, then the launch appears at the
        // 1000th ms.
        idle(999);
        assertNull(next());
        idle(1);
        assertEquals("AntiTheft", next());
        assertTrue(lock.isFinishing() && pattern.isFinishing());
        // The service ends itself with stopSelf once its work is done.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutAlarmLeavesAutoWatchersAndAlarmFlagAlone() {
        prefs().edit().putBoolean("alarmRing", true).putBoolean("switchAutoCharger", true)
                .putBoolean("switchAutoMotion", true).putBoolean("switchAutoPocket", true).commit();
        running(ChargeService.class, SensorService.class, PocketService.class);
        start();
        // Here HeadsetService, NoiseService and MyService are not running, and every running
        // watcher has its auto switch on. So nothing is stopped and alarmRing stays true.
        assertEquals("[]", stopped());
        assertTrue(prefs().getBoolean("alarmRing", false));
        idle(1000);
        assertEquals("AntiTheft", next());
    }
}
