/*
 * Three checks build on each other: isDigitKey tests the top-row and numpad digit ranges,
 * isTextKey adds the letter range, and isSupportedKey adds a fixed list of navigation, media,
 * volume, editing and function keys. toChar turns a text key into its character by its offset from
 * the start of its range, which relies on each range of KeyEvent constants being consecutive.
 */
package com.elverio.player;

import android.view.KeyEvent;

/**
 * Sorts the key codes MainActivity.dispatchKeyEvent handles. Text keys are the letters and the
 * digits (top row and numpad); they go to the search or the number input. Every other supported
 * key has its own case in dispatchKeyEvent.
 */
public final class KeyCodes {

    private KeyCodes() {
    }

    public static boolean isSupportedKey(int keyCode) {
        // Text keys are tested first, so the 46 letter and digit codes need no case of their own.
        if (isTextKey(keyCode)) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MINUS:
            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_F5:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_SETTINGS:
                return true;
            // Any other key, such as F8 or a gamepad button, is not supported.
            default:
                return false;
        }
    }

    public static boolean isTextKey(int keyCode) {
        // A to Z are consecutive codes, so one range test covers all 26 letters.
        return (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) || isDigitKey(keyCode);
    }

    public static boolean isDigitKey(int keyCode) {
        // Top-row and numpad digits are two separate ranges; both count as digits.
        return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9);
    }

    /**
     * The lowercase letter or the digit of a text key, e.g. KEYCODE_B gives 'b' and KEYCODE_NUMPAD_7
     * gives '7'.
     */
    public static char toChar(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            return (char) ('a' + keyCode - KeyEvent.KEYCODE_A);
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            return (char) ('0' + keyCode - KeyEvent.KEYCODE_NUMPAD_0);
        }
        // Anything that is not a letter or a numpad digit is taken as a top-row digit, so
        // KEYCODE_3 gives '3'; other codes give a character outside '0' to '9', so callers pass
        // only text keys.
        return (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
    }
}
