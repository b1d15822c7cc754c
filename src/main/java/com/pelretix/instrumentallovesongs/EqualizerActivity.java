/*
 * Lets the user switch the equalizer on or off, pick a preset or set each band, writing every
 * change to Preferences and, through equalizer(), to the Equalizer that PlaybackManager holds, or
 * to a private one when none is attached. onCreate builds the switch, a preset spinner with one
 * extra custom entry after the real presets, and one SeekBar per band. showBandLevels copies
 * levels into the bars, and saveBandLevels writes them back and moves the spinner to the custom
 * entry. Each bar stores its level minus the lowest level, so progress starts at 0. The private
 * equalizer is released in onDestroy.
 */
package com.pelretix.instrumentallovesongs;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pelretix.instrumentallovesongs.data.PlaybackManager;
import com.pelretix.instrumentallovesongs.prefs.Preferences;
import com.pelretix.instrumentallovesongs.util.StringUtils;

import java.util.ArrayList;

/**
 * Turns the equalizer on or off, picks one of its presets or sets each band's level. Changes reach
 * the player's current Equalizer and are saved for MusicService to apply at each prepare.
 */
public class EqualizerActivity extends BaseActivity {

    /** Made when the screen works without a player. */
    private Equalizer ownEqualizer;
    /**
     * Kept as a field so saveBandLevels can move the selection to the custom entry.
     */
    private Spinner presetSpinner;
    /**
     * Indexed by band number; showBandLevels and saveBandLevels loop over its size, so it must
     * hold one bar per band in band order.
     */
    private final ArrayList<SeekBar> bandBars = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitleRes(R.string.title_equalizer);

        Switch enabled = findViewById(R.id.switch_equalizer);
        enabled.setChecked(Preferences.isEqualizerEnabled(this));
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                Preferences.setEqualizerEnabled(EqualizerActivity.this, checked);
                // Only an attached player equalizer is enabled or disabled here; with the private
                // one, only the saved preference changes.
                if (equalizer() != ownEqualizer) {
                    equalizer().setEnabled(checked);
                }
            }
        });

        // Final so the listener can use it; spinner position presetCount is the custom entry added
        // after the real presets.
        final short presetCount = equalizer().getNumberOfPresets();
        ArrayList<String> presets = new ArrayList<>();
        for (short i = 0; i < presetCount; i++) {
            presets.add(equalizer().getPresetName(i));
        }
        presets.add(getString(R.string.title_custom));
        presetSpinner = findViewById(R.id.spinner_preset);
        presetSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, presets));
        String saved = Preferences.getPreset(this);
        // A numeric saved value picks that preset and anything else picks the custom entry; with
        // 10 presets, "3" selects preset 3, while "12" fails the range check below and selects
        // position 10, custom.
        int selected = StringUtils.isNumber(saved) ? Integer.parseInt(saved) : presetCount;
        presetSpinner.setSelection(selected >= 0 && selected < presetCount ? selected : presetCount, false);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the custom entry does nothing here; its levels come from the bars.
                if (position < presetCount) {
                    equalizer().usePreset((short) position);
                    Preferences.savePreset(EqualizerActivity.this, String.valueOf(position));
                    // The preset changed every band's level, so the bars are read again.
                    showBandLevels();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        LinearLayout bands = findViewById(R.id.layout_bands);
        // Final so every bar's listener can turn progress back into a level. With a range of -1500
        // to 1500 millibels, each bar's max is 3000 and a level of 0 shows as progress 1500.
        final short minLevel = equalizer().getBandLevelRange()[0];
        short maxLevel = equalizer().getBandLevelRange()[1];
        for (short band = 0; band < equalizer().getNumberOfBands(); band++) {
            TextView label = new TextView(this);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
            label.setText((equalizer().getCenterFreq(band) / 1000) + " Hz");
            bands.addView(label);
            SeekBar bar = new SeekBar(this);
            bar.setMax(maxLevel - minLevel);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set by showBandLevels is not from the user, so applying a preset
                    // does not save bands or flip the spinner to custom.
                    if (fromUser) {
                        // Moving any one bar saves the levels of all bars.
                        saveBandLevels(minLevel);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bands.addView(bar);
            bandBars.add(bar);
        }
        // Fills the bars from whatever levels the equalizer has now.
        showBandLevels();
    }

    /**
     * The player's equalizer now, as MusicService attaches a new one at each prepare; without a
     * player the bands and presets are read from an equalizer of our own.
     */
    private Equalizer equalizer() {
        // Looked up on every call, so a player equalizer attached after the screen opened is used
        // from then on.
        Equalizer attached = PlaybackManager.getInstance().getEqualizer();
        // The private equalizer is created at most once, on audio session 0 with priority 0.
        if (attached == null && ownEqualizer == null) {
            ownEqualizer = new Equalizer(0, 0);
        }
        return attached != null ? attached : ownEqualizer;
    }

    private void showBandLevels() {
        short minLevel = equalizer().getBandLevelRange()[0];
        for (short band = 0; band < bandBars.size(); band++) {
            // Progress is the level minus the lowest level; with a minimum of -1500, a level of
            // -300 gives progress 1200.
            bandBars.get(band).setProgress(equalizer().getBandLevel(band) - minLevel);
        }
    }

    /**
     * Applies every band's level and saves them as "level:level:...", with the preset set past the
     * last one so the saved bands are what MusicService applies.
     */
    private void saveBandLevels(short minLevel) {
        StringBuilder levels = new StringBuilder();
        for (short band = 0; band < bandBars.size(); band++) {
            // Adds the offset back; progress 1200 with a minimum of -1500 gives -300.
            short level = (short) (bandBars.get(band).getProgress() + minLevel);
            equalizer().setBandLevel(band, level);
            // A colon goes only between levels, so three bands give "-300:0:450".
            levels.append(band == 0 ? "" : ":").append(level);
        }
        Preferences.saveBandLevels(this, levels.toString());
        // A preset index equal to the preset count marks custom, matching the spinner's extra
        // entry and the fallback used when the screen opens.
        Preferences.savePreset(this, String.valueOf(equalizer().getNumberOfPresets()));
        // The item listener ignores positions at or past the preset count, so this selection does
        // not overwrite the levels just set.
        presetSpinner.setSelection(equalizer().getNumberOfPresets());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the private equalizer is released; the player's one is left to the player side.
        if (ownEqualizer != null) {
            ownEqualizer.release();
        }
    }
}
