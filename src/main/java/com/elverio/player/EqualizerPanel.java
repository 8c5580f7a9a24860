/*
 * Wires four bars to one listener: a change on the tone bar becomes a semitone shift, and a change
 * on any band bar resends all three gains together. Key actions act on the bar at focusIndex and
 * first call fireChange, so the PanelInteractionListener hears of each one.
 */
package com.elverio.player;

import android.view.View;

/**
 * The DSP panel: EQBars for the low, mid and high bands and one for the tone. Every bar runs from
 * 0 to 12 with its middle at 6. A band bar at value v gives the gain v / 6, so the middle is 1
 * (flat) and all three at the middle switch the equalizer off; the tone bar gives v - 6
 * semitones. Up and down step the focused bar, left and right move the focus.
 */
public class EqualizerPanel implements EqBarListener {

    private static final int BAR_MAX = 12;
    private static final int BAR_MID = 6;

    private final View rootView;

    private final EQBar lowBar;
    private final EQBar midBar;
    private final EQBar highBar;
    private final EQBar toneBar;
    /**
     * Array order is focus order: 0 low, 1 mid, 2 high, 3 tone.
     */
    private final EQBar[] bars;

    /**
     * Stays within 0 to bars.length - 1; the move methods stop at the ends.
     */
    private int focusIndex;

    private final EqualizerCallback callback;
    private PanelInteractionListener changeListener;

    public EqualizerPanel(View rootView, EqualizerCallback callback) {
        this.rootView = rootView;
        this.callback = callback;

        lowBar = rootView.findViewById(R.id.eqLow);
        midBar = rootView.findViewById(R.id.eqMid);
        highBar = rootView.findViewById(R.id.eqHigh);
        toneBar = rootView.findViewById(R.id.eqTone);
        bars = new EQBar[] {lowBar, midBar, highBar, toneBar};

        // The bars start at their middle before the listener is set, so nothing reaches the
        // native player from here.
        for (EQBar bar : bars) {
            bar.setMax(BAR_MAX);
            bar.setMid(BAR_MID);
            bar.setValue(BAR_MID);
            bar.setOnEQBarChangeListener(this);
        }
        focusIndex = 0;
        showFocus();
    }

    public void setChangeListener(PanelInteractionListener listener) {
        this.changeListener = listener;
    }

    private void fireChange() {
        // With no listener set, key actions still work but report nothing.
        if (changeListener != null) {
            changeListener.onInteraction();
        }
    }

    /**
     * The focused bar is drawn opaque, the others half transparent.
     */
    private void showFocus() {
        for (int i = 0; i < bars.length; i++) {
            bars[i].setAlpha(i == focusIndex ? 1.0f : 0.5f);
        }
    }

    @Override
    public void onBarChanged(EQBar bar, int value) {
        if (bar == toneBar) {
            // Value 9 gives +3 semitones, value 2 gives -4.
            callback.setTone(value - BAR_MID);
        } else {
            // All three gains go out even when one bar moved: low 9, mid 6, high 3 give 1.5, 1 and
            // 0.5.
            callback.setGains(lowBar.getValue() / (float) BAR_MID, midBar.getValue() / (float) BAR_MID,
                    highBar.getValue() / (float) BAR_MID);
        }
    }

    /**
     * Shows the tone (in semitones) on the tone bar, which hands it on to the callback. Tones
     * beyond the bar's range (-6 to +6) leave the bar as it is.
     */
    public void setTone(int tone) {
        // A tone of -2 sets the bar to 4.
        toneBar.setValue(tone + BAR_MID);
    }

    public void increaseBar() {
        // Reported before the change, even when the bar is already at its max and nothing changes.
        fireChange();
        // setValue ignores a value past the bar's max.
        bars[focusIndex].setValue(bars[focusIndex].getValue() + 1);
    }

    public void decreaseBar() {
        fireChange();
        bars[focusIndex].setValue(bars[focusIndex].getValue() - 1);
    }

    public void moveFocusUp() {
        fireChange();
        // At the first bar the focus stays put and only the interaction is reported.
        if (focusIndex > 0) {
            focusIndex--;
            showFocus();
        }
    }

    public void moveFocusDown() {
        fireChange();
        if (focusIndex < bars.length - 1) {
            focusIndex++;
            showFocus();
        }
    }

    public void toggleVisibility() {
        // A panel that is INVISIBLE is left as it is.
        if (rootView.getVisibility() == View.GONE) {
            rootView.setVisibility(View.VISIBLE);
        } else if (rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.GONE);
        }
    }
}
