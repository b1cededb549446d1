/*
 * Reports today's step count from the phone's cumulative step-counter sensor. getTodaySteps gets
 * activity-recognition permission on Android 10 and later. readCounter then holds the call in
 * pendingCall, arms a 12-second timeout and registers for sensor events. The first step-counter
 * event turns the since-boot total into today's count against a baseline kept in
 * SharedPreferences, and finish resolves the call. Without an event, the timeout rejects it
 * through finishError, which also clears pendingCall and unregisters.
 */
package com.belvino.chaenggim;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@CapacitorPlugin(
    name = "StepCounter",
    permissions = {
        @Permission(
            alias = "activity",
            strings = { "android.permission.ACTIVITY_RECOGNITION" }
        )
    }
)
public class StepCounterPlugin extends Plugin implements SensorEventListener {

    // Bound to the main looper, so the timeout runs on the main thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SensorManager sensorManager;
    private Sensor stepCounter;
    // Non-null while a reading is awaited; finish or finishError takes and clears it.
    private volatile PluginCall pendingCall;
    private Runnable timeout;

    @PluginMethod
    public void getTodaySteps(PluginCall call) {
        // Below Android 10 no runtime permission is asked; otherwise the outcome comes back to
        // permissionResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getPermissionState("activity") != PermissionState.GRANTED) {
            requestPermissionForAlias("activity", call, "permissionResult");
            return;
        }
        readCounter(call);
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        // A refusal resolves, not rejects, with granted false and count 0.
        if (getPermissionState("activity") != PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("granted", false);
            result.put("count", 0);
            call.resolve(result);
            return;
        }
        readCounter(call);
    }

    private void readCounter(PluginCall call) {
        // A request made while another is waiting is rejected, not queued.
        if (pendingCall != null) {
            call.reject("\uac78\uc74c \uc218\ub97c \ud655\uc778\ud558\ub294 \uc911\uc785\ub2c8\ub2e4.");
            return;
        }

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        stepCounter = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Without a step-counter sensor the call resolves with available false instead of failing.
        if (stepCounter == null) {
            JSObject result = new JSObject();
            result.put("granted", true);
            result.put("available", false);
            result.put("count", 0);
            call.resolve(result);
            return;
        }

        // The call and its timeout are set before registering so that the first event is accepted
        // in onSensorChanged and cancels that timeout.
        pendingCall = call;
        timeout = () -> finishError("\uac78\uc74c \uc13c\uc11c \uc751\ub2f5\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.");
        handler.postDelayed(timeout, 12000);
        sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events after the call has settled are dropped.
        if (pendingCall == null || event.sensor.getType() != Sensor.TYPE_STEP_COUNTER) return;

        // values[0] holds steps since boot as a float; it is rounded and floored at 0.
        long total = Math.max(0L, Math.round(event.values[0]));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
        SharedPreferences prefs = getContext().getSharedPreferences("chaenggim_steps", Context.MODE_PRIVATE);
        // Boot time is wall-clock now minus time since boot; its date says whether the phone
        // booted today.
        long bootMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        String bootDate = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date(bootMillis));
        String baselineDate = prefs.getString("baseline_date", null);
        long baseline = prefs.getLong("baseline", -1);
        boolean startedNow = false;
        // Re-baseline when no baseline is stored, when the cumulative total has fallen below the
        // last one read (a reboot), or when the stored day is not today.
        if (!prefs.contains("baseline") || total < prefs.getLong("last_total", 0) || !today.equals(baselineDate)) {
            // 오늘 부팅했으면 센서 누적값 전체가 오늘 걸음. A reboot later in a day already counted
            // adds the total to that count, so the baseline goes below zero by it.
            if (today.equals(bootDate)) {
                // Example: 3000 steps stored for today and a reboot leaving the sensor at 500 give
                // baseline -3000 and count 3500.
                baseline = -prefs.getLong("count_" + today, 0);
                startedNow = true;
            } else {
                // Booted before today: a last total of 8000 and a current 8400 give count 400; a
                // missing last total, or one above the current total, restarts at count 0.
                baseline = prefs.getLong("last_total", -1);
                if (baseline < 0 || baseline > total) {
                    baseline = total;
                    startedNow = true;
                }
            }
            prefs.edit().putLong("baseline", baseline).putString("baseline_date", today).apply();
        }

        long count = Math.max(0L, total - baseline);
        // last_total feeds the reboot check and the next day's baseline; count_<date> is what a
        // same-day reboot adds back.
        prefs.edit().putLong("last_total", total).putString("last_date", today).putLong("count_" + today, count).apply();
        JSObject result = new JSObject();
        result.put("granted", true);
        result.put("available", true);
        result.put("automatic", true);
        result.put("startedNow", startedNow);
        result.put("date", today);
        result.put("count", count);
        finish(result);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    // pendingCall is cleared first so later events are ignored, then the timeout is cancelled and
    // the listener unregistered before resolving.
    private void finish(JSObject result) {
        PluginCall call = pendingCall;
        pendingCall = null;
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = null;
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (call != null) call.resolve(result);
    }

    private void finishError(String message) {
        PluginCall call = pendingCall;
        pendingCall = null;
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (call != null) call.reject(message);
    }

    @Override
    protected void handleOnDestroy() {
        // Leaves no listener registered once the plugin is destroyed.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        super.handleOnDestroy();
    }
}
