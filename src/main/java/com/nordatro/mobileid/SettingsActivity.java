/*
 * Lets the user set Bluetooth LE advertising power, a signal threshold in dB and whether RSSI is
 * shown, saving each in the default SharedPreferences. Each setting has an auto sentinel (power
 * -1, threshold 0, RSSI 0) meaning no explicit choice, and the public static getters resolve auto
 * to a default for other code. The power, threshold and RSSI setters write their preference, then
 * call checkVisibilityRefresh, which hides the reset button only while all three are auto.
 * Seek-bar listeners store the bar's value for user moves and auto for programmatic ones, which is
 * how the reset button clears a setting.
 */
package com.nordatro.mobileid;

import android.bluetooth.le.AdvertiseSettings;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    private TextView textViewPower;
    private TextView textViewThreshold;
    private ImageButton imageButtonRefresh;
    private SeekBar seekBarPower;
    private SeekBar seekBarThreshold;
    private Switch switchShowRSSI;
    /**
     * Held only by this activity instance, so the count restarts at 0 whenever the activity is
     * recreated.
     */
    private int versionClickCount = 0;
    private SharedPreferences sharedPref;

    private final static String SETTING_POWER_LEVEL = "power_level";
    private final static String SETTING_THRESHOLD_LEVEL = "threshold_level";
    private final static String SETTING_SHOW_RSSI = "show_rssi";
    private final static String SETTING_ADVANCED_SETTINGS = "advanced_settings";
    private static final boolean SHOW_RSSI_DEFAULT = false;
    private static final boolean ADVANCED_SETTINGS_DEFAULT = false;

    /**
     * The seek bar shows threshold + 100, so the default -70 dB sits at progress 30.
     */
    private static final int THRESHOLD_LEVEL_AUTO = 0;
    private static final int THRESHOLD_LEVEL_DEFAULT = -70;

    /**
     * show_rssi is an int with three states: 0 auto, 1 on, -1 off.
     */
    private static final int SHOW_RSSI_AUTO = 0;

    /**
     * -1 is not one of the AdvertiseSettings power constants, so it can mark auto; otherwise the
     * power bar's progress is stored as the constant itself.
     */
    private static final int POWER_LEVEL_AUTO = -1;
    private static final int POWER_LEVEL_DEFAULT = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
        }

        imageButtonRefresh = findViewById(R.id.imageButtonRefreshPower);
        seekBarPower = findViewById(R.id.seekBarPower);
        textViewPower = findViewById(R.id.textViewPower);
        seekBarThreshold = findViewById(R.id.seekBarThreshold);
        textViewThreshold = findViewById(R.id.textViewThreshold);
        switchShowRSSI = findViewById(R.id.switchShowRSSI);

        TextView textViewModel = findViewById(R.id.textViewModel);
        textViewModel.setText(String.format(Locale.ENGLISH, "%s %s", Build.MANUFACTURER, Build.MODEL));

        TextView textViewVersion = findViewById(R.id.textViewVersion);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The listeners are attached only further down, so these setProgress and setChecked calls
        // store nothing; the explicit setPowerLevel and setThresholdLevel calls rewrite the stored
        // values unchanged to fill the labels and set the reset button.
        int powerLevel = getPowerLevel(sharedPref);
        if (powerLevel == POWER_LEVEL_AUTO) {
            // Auto has no bar position, so the bar shows the default level while the stored value
            // stays -1.
            seekBarPower.setProgress(POWER_LEVEL_DEFAULT);
        } else {
            seekBarPower.setProgress(powerLevel);
        }
        setPowerLevel(powerLevel);
        int thresholdLevel = sharedPref.getInt(SETTING_THRESHOLD_LEVEL, THRESHOLD_LEVEL_AUTO);
        setThresholdSeekBar(thresholdLevel == THRESHOLD_LEVEL_AUTO ? THRESHOLD_LEVEL_DEFAULT : thresholdLevel);
        setThresholdLevel(thresholdLevel);
        switchShowRSSI.setChecked(getShowRSSI(sharedPref));

        seekBarPower.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes, such as the reset button's setProgress, store auto instead
                // of the bar's value.
                setPowerLevel(fromUser ? progress : POWER_LEVEL_AUTO);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 100 maps to 0, the auto sentinel, so that position is stored and
                // labelled as auto.
                setThresholdLevel(fromUser ? progress - 100 : THRESHOLD_LEVEL_AUTO);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        imageButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When power is already stored as the default the bar already shows it, and
                // setProgress to an unchanged value fires no callback, so auto is stored directly;
                // otherwise moving the bar triggers the listener, which stores auto because
                // fromUser is false.
                if (POWER_LEVEL_DEFAULT == getPowerLevel(sharedPref)) {
                    setPowerLevel(POWER_LEVEL_AUTO);
                } else {
                    seekBarPower.setProgress(POWER_LEVEL_DEFAULT);
                }
                if (THRESHOLD_LEVEL_DEFAULT == getThresholdLevel(sharedPref)) {
                    setThresholdLevel(THRESHOLD_LEVEL_AUTO);
                } else {
                    setThresholdSeekBar(THRESHOLD_LEVEL_DEFAULT);
                }

                // Unchecking can fire the switch listener, which stores -1; resetShowRSSI runs
                // afterwards so auto (0) is what remains.
                switchShowRSSI.setChecked(SHOW_RSSI_DEFAULT);
                resetShowRSSI();
            }
        });

        switchShowRSSI.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setShowRSSI(isChecked);
            }
        });

        textViewVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps one to five only count up; the sixth sees 5, resets the count and flips the
                // advanced flag, so every sixth tap toggles it.
                if (versionClickCount == 5) {
                    versionClickCount = 0;
                    setAdvancedSettings(!getAdvancedSettings(sharedPref));
                } else {
                    versionClickCount++;
                }
            }
        });
    }

    private void checkVisibilityRefresh() {
        // Compares stored values, not what the controls show, so a bar displaying the default
        // while stored as auto still counts as default.
        boolean allDefault = (POWER_LEVEL_AUTO == getPowerLevel(sharedPref)) &&
                (THRESHOLD_LEVEL_AUTO == getThresholdLevel(sharedPref)) &&
                (isShowRSSIAuto(sharedPref));
        imageButtonRefresh.setVisibility(allDefault ? View.INVISIBLE : View.VISIBLE);
    }

    private static boolean isShowRSSIAuto(SharedPreferences sharedPref) {
        int showRSSILevel = sharedPref.getInt(SETTING_SHOW_RSSI, SHOW_RSSI_AUTO);
        return (showRSSILevel == SHOW_RSSI_AUTO);
    }

    private void resetShowRSSI() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SETTING_SHOW_RSSI, SHOW_RSSI_AUTO);
        editor.apply();
        checkVisibilityRefresh();
    }

    private void setShowRSSI(boolean showRssi) {
        SharedPreferences.Editor editor = sharedPref.edit();
        // Storing 1 or -1 rather than a boolean keeps an explicit off distinct from auto.
        editor.putInt(SETTING_SHOW_RSSI, showRssi ? 1 : -1);
        editor.apply();
        checkVisibilityRefresh();
    }

    /**
     * For callers outside the activity: auto resolves to SHOW_RSSI_DEFAULT, otherwise only 1 means
     * shown.
     */
    public static boolean getShowRSSI(SharedPreferences sharedPref) {
        int showRSSILevel = sharedPref.getInt(SETTING_SHOW_RSSI, SHOW_RSSI_AUTO);
        if (showRSSILevel == SHOW_RSSI_AUTO) {
            return SHOW_RSSI_DEFAULT;
        }
        return showRSSILevel == 1;
    }

    /**
     * Writes only the flag; unlike the other setters it leaves the reset button alone.
     */
    private void setAdvancedSettings(boolean advancedSettings) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SETTING_ADVANCED_SETTINGS, advancedSettings);
        editor.apply();
    }

    private static boolean getAdvancedSettings(SharedPreferences sharedPref) {
        return sharedPref.getBoolean(SETTING_ADVANCED_SETTINGS, ADVANCED_SETTINGS_DEFAULT);
    }

    private void setThresholdSeekBar(int thresholdLevel) {
        seekBarThreshold.setProgress(thresholdLevel + 100);
    }

    private void setThresholdLevel(int thresholdLevel) {
        if (thresholdLevel == THRESHOLD_LEVEL_AUTO) {
            textViewThreshold.setText(getResources().getString(R.string.text_label_auto));
        } else {
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            textViewThreshold.setText(String.format(Locale.ENGLISH, "%d dB", thresholdLevel));
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SETTING_THRESHOLD_LEVEL, thresholdLevel);
        editor.apply();
        checkVisibilityRefresh();
    }

    private static int getThresholdLevel(SharedPreferences sharedPref) {
        return sharedPref.getInt(SETTING_THRESHOLD_LEVEL, THRESHOLD_LEVEL_AUTO);
    }

    /**
     * Effective threshold for other classes: auto becomes -70 dB, any other stored value is
     * returned as is.
     */
    public static int getThresholdLevelPublic(SharedPreferences sharedPref) {
        int thresholdLevel = getThresholdLevel(sharedPref);
        if (thresholdLevel == THRESHOLD_LEVEL_AUTO) {
            return THRESHOLD_LEVEL_DEFAULT;
        }
        return thresholdLevel;
    }

    private void setPowerLevel(int value) {
        textViewPower.setText(mapPowerLabel(value));
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SETTING_POWER_LEVEL, value);
        editor.apply();
        checkVisibilityRefresh();
    }

    private static int getPowerLevel(SharedPreferences sharedPref) {
        return sharedPref.getInt(SETTING_POWER_LEVEL, POWER_LEVEL_AUTO);
    }

    /**
     * Any stored value other than the ultra-low, low and high constants, auto included, resolves
     * to medium.
     */
    public static int getMappedPowerLevel(SharedPreferences sharedPref) {
        return mapPower(getPowerLevel(sharedPref));
    }

    /**
     * Only auto gets its own label here; every other unknown value falls to the medium label,
     * matching mapPower.
     */
    private String mapPowerLabel(int value) {
        String label;
        switch (value) {
            case POWER_LEVEL_AUTO:
                label = getResources().getString(R.string.text_label_auto);
                break;
            case AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW:
                label = getResources().getString(R.string.text_label_power_ultra_low);
                break;
            case AdvertiseSettings.ADVERTISE_TX_POWER_LOW:
                label = getResources().getString(R.string.text_label_power_low);
                break;
            case AdvertiseSettings.ADVERTISE_TX_POWER_HIGH:
                label = getResources().getString(R.string.text_label_power_high);
                break;
            default:
                label = getResources().getString(R.string.text_label_power_medium);
                break;
        }
        return label;
    }

    /**
     * Passes the three non-medium constants through and folds everything else into
     * ADVERTISE_TX_POWER_MEDIUM, so callers always get one of the four advertising power
     * constants.
     */
    private static int mapPower(int value) {
        int power;
        switch (value) {
            case AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW:
                power = AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
                break;
            case AdvertiseSettings.ADVERTISE_TX_POWER_LOW:
                power = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
                break;
            case AdvertiseSettings.ADVERTISE_TX_POWER_HIGH:
                power = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
                break;
            default:
                power = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
                break;
        }
        return power;
    }
}
