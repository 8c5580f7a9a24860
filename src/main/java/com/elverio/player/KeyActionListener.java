package com.elverio.player;

public interface KeyActionListener {
    /**
     * Receives a single lowercased keypad character.
     */
    public void onKey(String keyCode);

    public void onAction(ListAction action);
}
