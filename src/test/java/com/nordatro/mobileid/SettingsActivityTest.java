/*
 * Drives the settings screen under Robolectric and checks both what it shows and what it writes to
 * the default shared preferences. Each test opens the activity, acts on it by touch drags or
 * clicks, then reads labels, bar positions and the stored ints "power_level", "threshold_level"
 * and "show_rssi". Opening a fresh activity afterwards checks that stored values come back. Auto
 * is stored as -1 for power and as 0 for threshold and show_rssi. The reset button is visible once
 * a setting leaves auto and invisible when all are auto.
 */
package com.nordatro.mobileid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.AdvertiseSettings;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * These are the same preferences the activity writes to, so tests can seed values before
     * opening it and read results after acting.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static SettingsActivity open() {
        // setup() drives the activity through create, start, resume and visible, so its views
        // exist and are attached before a test touches them.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int progress(SettingsActivity activity, int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    private static int resetVisibility(SettingsActivity activity) {
        return activity.findViewById(R.id.imageButtonRefreshPower).getVisibility();
    }

    /** Drags the bar as a finger would, from its left end to the given progress. */
    private static void drag(SettingsActivity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        // The usable track excludes padding, and x is the target's share of it. For example, a
        // 300-pixel track with max 3 and progress 1 gives x = paddingLeft + 100; the float divisor
        // keeps the fraction.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + track * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The gesture is a down at the left end, a move to x, then an up, so the bar sees a user
        // drag and its change and stop-tracking callbacks fire as they would for a finger.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void opensWithEverySettingAuto() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        SettingsActivity activity = open();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Acme Phone 1", text(activity, R.id.textViewModel));
        assertEquals("Auto", text(activity, R.id.textViewPower));
        // Auto power places the bar at the medium position.
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, progress(activity, R.id.seekBarPower));
        assertEquals("Auto", text(activity, R.id.textViewThreshold));
        // Auto threshold puts the bar at 30, matching the getter's -70 default, just as 45 below
        // shows -55 dB; both pairs fit dB = progress - 100.
        assertEquals(30, progress(activity, R.id.seekBarThreshold));
        assertFalse(((Switch) activity.findViewById(R.id.switchShowRSSI)).isChecked());
        assertFalse(text(activity, R.id.textViewVersion).isEmpty());
        assertEquals(View.INVISIBLE, resetVisibility(activity));
    }

    @Test
    public void draggedPowerIsLabelledStoredAndKept() {
        SettingsActivity activity = open();
        String[] labels = {"Ultra low", "Low", "Medium", "High"};
        // The order 3, 1, 2, 0 moves the bar both up and down and ends at 0, so the reopen check
        // expects Ultra low. Each level indexes its own label.
        for (int level : new int[] {3, 1, 2, 0}) {
            drag(activity, R.id.seekBarPower, level);
            assertEquals(labels[level], text(activity, R.id.textViewPower));
            assertEquals(level, prefs().getInt("power_level", -1));
        }
        assertEquals(View.VISIBLE, resetVisibility(activity));

        // A fresh activity must read the stored level back, showing that the choice persists.
        SettingsActivity reopened = open();
        assertEquals("Ultra low", text(reopened, R.id.textViewPower));
        assertEquals(0, progress(reopened, R.id.seekBarPower));
    }

    @Test
    public void draggedThresholdIsLabelledStoredAndKept() {
        SettingsActivity activity = open();
        drag(activity, R.id.seekBarThreshold, 45);
        assertEquals("-55 dB", text(activity, R.id.textViewThreshold));
        // The threshold is stored as the dB value, not as the bar progress of 45.
        assertEquals(-55, prefs().getInt("threshold_level", 0));
        assertEquals(View.VISIBLE, resetVisibility(activity));

        SettingsActivity reopened = open();
        assertEquals("-55 dB", text(reopened, R.id.textViewThreshold));
        assertEquals(45, progress(reopened, R.id.seekBarThreshold));
    }

    @Test
    public void showRssiIsStoredOnAndOffAndOffIsNotAuto() {
        SettingsActivity activity = open();
        View showRssi = activity.findViewById(R.id.switchShowRSSI);
        showRssi.performClick();
        // The first click turns the switch on and stores 1, and the second stores -1. Off is thus
        // a choice distinct from auto's 0, which is why reset stays visible.
        assertEquals(1, prefs().getInt("show_rssi", 0));
        assertEquals(View.VISIBLE, resetVisibility(activity));
        showRssi.performClick();
        assertEquals(-1, prefs().getInt("show_rssi", 0));
        assertEquals(View.VISIBLE, resetVisibility(activity));
    }

    @Test
    public void resetStoresEverySettingAsAuto() {
        SettingsActivity activity = open();
        drag(activity, R.id.seekBarPower, 3);
        drag(activity, R.id.seekBarThreshold, 45);
        activity.findViewById(R.id.switchShowRSSI).performClick();

        activity.findViewById(R.id.imageButtonRefreshPower).performClick();
        assertAllAuto(activity);
    }

    @Test
    public void resetFromMediumAndMinus70StoresAuto() {
        // Medium and -70 are the auto defaults, yet here they are stored explicitly, so the reset
        // button still shows and reset must rewrite them as auto.
        prefs().edit().putInt("power_level", 2).putInt("threshold_level", -70).apply();
        SettingsActivity activity = open();
        assertEquals(View.VISIBLE, resetVisibility(activity));

        activity.findViewById(R.id.imageButtonRefreshPower).performClick();
        assertAllAuto(activity);
    }

    private static void assertAllAuto(SettingsActivity activity) {
        // The fallback 9 is no valid stored value, so a missing key fails instead of passing as a
        // default.
        assertEquals(-1, prefs().getInt("power_level", 9));
        assertEquals(0, prefs().getInt("threshold_level", 9));
        assertEquals(0, prefs().getInt("show_rssi", 9));
        assertEquals("Auto", text(activity, R.id.textViewPower));
        assertEquals("Auto", text(activity, R.id.textViewThreshold));
        assertEquals(View.INVISIBLE, resetVisibility(activity));
    }

    @Test
    public void sixTapsOnTheVersionFlipAdvancedSettings() {
        View version = open().findViewById(R.id.textViewVersion);
        // In round 1, five taps leave the flag false and the sixth sets it. In round 2, five more
        // keep it true and the sixth clears it, so each sixth tap flips it.
        for (int round = 1; round <= 2; round++) {
            for (int tap = 0; tap < 5; tap++) {
                version.performClick();
            }
            assertEquals(round == 2, prefs().getBoolean("advanced_settings", false));
            version.performClick();
            assertEquals(round == 1, prefs().getBoolean("advanced_settings", false));
        }
    }

    @Test
    public void gettersGiveDefaultsWhenAutoAndStoredValuesOtherwise() {
        // With nothing stored, the getters give medium power, a -70 threshold and RSSI hidden.
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, SettingsActivity.getMappedPowerLevel(prefs()));
        assertEquals(-70, SettingsActivity.getThresholdLevelPublic(prefs()));
        assertFalse(SettingsActivity.getShowRSSI(prefs()));

        prefs().edit().putInt("power_level", 0).putInt("threshold_level", -55).putInt("show_rssi", 1).apply();
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, SettingsActivity.getMappedPowerLevel(prefs()));
        assertEquals(-55, SettingsActivity.getThresholdLevelPublic(prefs()));
        assertTrue(SettingsActivity.getShowRSSI(prefs()));

        // Off (-1) reads as false, like auto (0).
        prefs().edit().putInt("show_rssi", -1).apply();
        assertFalse(SettingsActivity.getShowRSSI(prefs()));
    }

    @Test
    public void unknownStoredPowerLabelsAndMapsAsMedium() {
        // 7 lies outside the four labelled levels 0 to 3, so both the label and the mapped power
        // fall back to medium.
        prefs().edit().putInt("power_level", 7).apply();
        assertEquals("Medium", text(open(), R.id.textViewPower));
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, SettingsActivity.getMappedPowerLevel(prefs()));
    }
}
