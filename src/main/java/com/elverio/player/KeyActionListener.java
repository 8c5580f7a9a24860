/*
 * Callback contract for keypad input: single typed characters and list actions.
 */
package com.elverio.player;

public interface KeyActionListener {
    public void onKey(String key);

    public void onAction(ListAction action);
}
