/*
 * Tests the StepCounter plug-in's getTodaySteps. Robolectric's sensor manager holds one
 * step-counter sensor, and the activity-recognition permission is granted. The steps helper sends
 * the call, delivers one cumulative sensor total to the listener the plug-in registered, and
 * returns the resolved data. Tests preset the plug-in's "chaenggim_steps" preferences (baseline,
 * baseline_date, last_total, count_<date>) to check how a total becomes today's count across a new
 * day, a reboot, a denial, a missing sensor and a timeout.
 */
package com.belvino.chaenggim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

public class StepCounterTest extends BridgeTestCase {

    private static final String ACTIVITY_RECOGNITION = "android.permission.ACTIVITY_RECOGNITION";
    /**
     * Formatted in the default time zone, in the same yyyy-MM-dd form the plug-in returns as
     * "date" and uses in its count_ keys.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
    private ShadowSensorManager sensors;
    private Sensor stepCounter;

    @Before
    public void phone() {
        // JUnit runs the superclass's @Before first, so the activity already exists here, and the
        // permission and sensor are in place before any test sends a call.
        shadowOf(activity.getApplication()).grantPermissions(ACTIVITY_RECOGNITION);
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(stepCounter);
    }

    private JSONObject steps(float total) throws Exception {
        String id = send("StepCounter", "getTodaySteps", "{}");
        // The call is sent first so that the plug-in's listener is registered when this one event
        // reaches all current listeners. The value is the sensor's total since boot.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[] {total}).build());
        settle();
        // Expects the reply after this single settle; if none was sent, answer gives null and this
        // line throws.
        return answer(id).getJSONObject("data");
    }

    @Test
    public void todaysStepsOnAPhoneBootedTodayAreTheSensorsWholeTotal() throws Exception {
        // With nothing stored and the uptime not advanced, the whole total of 1234 is counted for
        // today, and startedNow shows that a new baseline was set.
        JSONObject steps = steps(1234);
        assertEquals(1234, steps.getInt("count"));
        assertEquals(today, steps.getString("date"));
        assertTrue(steps.getBoolean("startedNow"));
        assertTrue(steps.getBoolean("available"));
        // No listener is left once the reading has been answered.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void theBaselineIsTheLastStoredTotalAndATotalBelowItCountsFromNow() throws Exception {
        // Moves the uptime two days on, so the phone appears to have booted before today and the
        // sensor's total can no longer all be today's.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        SharedPreferences prefs = activity.getSharedPreferences("chaenggim_steps", Context.MODE_PRIVATE);
        // The stored baseline is from another day. Today's baseline then becomes the last stored
        // total: 5600 − 5000 gives 600, not 5600 − 4000.
        prefs.edit().putLong("baseline", 4000).putString("baseline_date", "2000-01-01").putLong("last_total", 5000).apply();
        JSONObject steps = steps(5600);
        assertEquals(600, steps.getInt("count"));
        assertFalse(steps.getBoolean("startedNow"));

        // A total of 300 is below the last stored total of 5600, so counting restarts from it: the
        // count is 0, startedNow is true and the baseline is stored as 300. Then 320 gives 320 −
        // 300 = 20.
        steps = steps(300);
        assertEquals(0, steps.getInt("count"));
        assertTrue(steps.getBoolean("startedNow"));
        assertEquals(300, prefs.getLong("baseline", -1));
        assertEquals(20, steps(320).getInt("count"));
    }

    @Test
    public void aRebootLaterInTheDayKeepsTheStepsAlreadyCounted() throws Exception {
        // The same-day state is a baseline of 1000, a last total of 1500 and 500 steps already
        // kept for today.
        activity.getSharedPreferences("chaenggim_steps", Context.MODE_PRIVATE).edit().putLong("baseline", 1000)
            .putString("baseline_date", today).putLong("last_total", 1500).putLong("count_" + today, 500).apply();
        // A total of 200 is below 1500, a reboot, so it is added to the 500 kept: 700. Then 30 is
        // below 200, another reboot: 700 + 30 = 730.
        assertEquals(700, steps(200).getInt("count"));
        assertEquals(730, steps(30).getInt("count"));
    }

    @Test
    public void aDenialAndAMissingSensorResolveWithoutACount() throws Exception {
        // With no step sensor the call still resolves, with available false and a count of 0,
        // rather than rejecting.
        sensors.removeSensor(stepCounter);
        JSONObject answer = call("StepCounter", "getTodaySteps", "{}").getJSONObject("data");
        assertFalse(answer.getBoolean("available"));
        assertEquals(0, answer.getInt("count"));

        // Once the permission is denied the plug-in asks for it through an activity for result.
        // The test answers that request with the platform's permission-result extras, where −1 is
        // PackageManager.PERMISSION_DENIED.
        shadowOf(activity.getApplication()).denyPermissions(ACTIVITY_RECOGNITION);
        String id = send("StepCounter", "getTodaySteps", "{}");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {ACTIVITY_RECOGNITION})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1}));
        settle();
        answer = answer(id).getJSONObject("data");
        assertFalse(answer.getBoolean("granted"));
        assertEquals(0, answer.getInt("count"));
    }

    @Test
    public void aSecondCallWhileOneWaitsIsRejectedAndNoSensorAnswerIn12SecondsRejects() throws Exception {
        // This first call is never given a sensor event, so it stays waiting.
        String first = send("StepCounter", "getTodaySteps", "{}");
        // A second call made while the first waits is rejected at once, and the first is still
        // unanswered.
        assertFalse(call("StepCounter", "getTodaySteps", "{}").getBoolean("success"));
        assertEquals(null, answer(first));
        // Running the main looper 12 s ahead lets the plug-in's timeout fire: the waiting call
        // rejects and its listener is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        settle();
        assertFalse(answer(first).getBoolean("success"));
        assertTrue(sensors.getListeners().isEmpty());
    }
}
