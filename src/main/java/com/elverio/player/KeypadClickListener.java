/*
 * Connects every child of four keypad rows to one click handler that reads the pressed button's
 * label and forwards it to a KeyActionListener. A one-character label goes out as a typed key. A
 * longer label is compared with five action labels, loaded from string resources in the
 * constructor, and mapped to a ListAction. The view must contain all four row containers, and each
 * registered child must be a Button.
 */
package com.elverio.player;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class KeypadClickListener implements View.OnClickListener {

    private KeyActionListener listener;
    private final String resKey;
    private final String firstResKey;
    private final String deleteKey;
    private final String upKey;
    private final String downKey;
    private View view;

    public KeypadClickListener(View view, KeyActionListener listener) {
        this.view = view;
        Resources res = view.getContext().getResources();
        resKey = res.getString(R.string.key_res);
        firstResKey = res.getString(R.string.key_1st_res);
        deleteKey = res.getString(R.string.key_delete);
        upKey = res.getString(R.string.key_up);
        downKey = res.getString(R.string.key_down);
        this.listener = listener;

        // Each row container must exist in the view, because its child count is read with no null
        // check.
        ViewGroup line0 = this.view.findViewById(R.id.keysLine0);
        ViewGroup line1 = this.view.findViewById(R.id.keysLine1);
        ViewGroup line2 = this.view.findViewById(R.id.keysLine2);
        ViewGroup line3 = this.view.findViewById(R.id.keysLine3);
        int count0 = line0.getChildCount();
        int count1 = line1.getChildCount();
        int count2 = line2.getChildCount();
        int count3 = line3.getChildCount();

        for (int i = 0; i < count0; i++) {
            line0.getChildAt(i).setOnClickListener(this);
        }
        for (int i = 0; i < count1; i++) {
            line1.getChildAt(i).setOnClickListener(this);
        }
        for (int i = 0; i < count2; i++) {
            line2.getChildAt(i).setOnClickListener(this);
        }
        for (int i = 0; i < count3; i++) {
            line3.getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // This cast throws ClassCastException for any non-Button child, yet the constructor
        // registers every child of the rows.
        Button b = (Button) v;

        // Labels are trimmed and lowercased first, so " A " is sent as "a". An empty or all-space
        // label matches neither branch and is ignored. The action checks are independent, so a
        // label equal to two resource strings would fire both actions.
        String text = b.getText().toString().trim().toLowerCase();
        int length = text.length();
        if (length == 1) {
            listener.onKey(text);
        } else if (length > 1) {
            if (resKey.equalsIgnoreCase(text)) {
                listener.onAction(ListAction.RES);
            }
            if (firstResKey.equalsIgnoreCase(text)) {
                listener.onAction(ListAction.ONE_ST_RES);
            }
            if (deleteKey.equalsIgnoreCase(text)) {
                listener.onAction(ListAction.DELETE);
            }
            if (upKey.equalsIgnoreCase(text)) {
                listener.onAction(ListAction.UP);
            }
            if (downKey.equalsIgnoreCase(text)) {
                listener.onAction(ListAction.DOWN);
            }
        }
    }
}
