/*
 * Drives the song search panel: it collects typed keys into a search string, filters SongManager
 * with it, refreshes the list and moves a checked-row cursor up and down. Key input arrives
 * through KeypadClickListener as onKey and onAction calls. Each change to the text follows the
 * same order: edit searchText, mirror it into the search box with the cursor at the end, filter,
 * then refresh the list. Chosen songs are passed by id to the QueueActionListener, and most user
 * actions first notify the PanelInteractionListener.
 */
package com.elverio.player;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class SongListController implements View.OnClickListener, AdapterView.OnItemClickListener,
        KeyActionListener {

    private ListView songList;

    private SongListAdapter songAdapter;

    private EditText searchBox;

    private View rootView;

    private View keyboardView;

    /**
     * The search string is held here, not read back from the EditText, which is only rewritten to
     * mirror it.
     */
    private StringBuffer searchText = new StringBuffer();

    private TextView countLabel;

    private ImageButton keyboardButton;

    private KeypadClickListener keyboard;

    private QueueActionListener songListener;

    private PanelInteractionListener interactionListener;

    public SongListController(View rootView) {

        this.rootView = rootView;

        songList = this.rootView.findViewById(R.id.lvSongs);
        songAdapter = new SongListAdapter();
        songList.setAdapter(songAdapter);
        // Starts with the first row checked so UP, DOWN and the queue actions have a row to act
        // on.
        songList.setItemChecked(0, true);
        songList.setOnItemClickListener(this);

        keyboardView = this.rootView.findViewById(R.id.keyboardView);
        keyboard = new KeypadClickListener(keyboardView, this);

        searchBox = this.rootView.findViewById(R.id.txtSearch);
        countLabel = this.rootView.findViewById(R.id.lblSongCount);

        keyboardButton = this.rootView.findViewById(R.id.btnKeyboard);
        keyboardButton.setOnClickListener(this);
    }

    private void filterSongs() {
        String filter = searchText.toString().trim();
        SongManager.getInstance().filter(filter);
        // The label shows the count after filtering, followed by a fixed Vietnamese suffix.
        countLabel.setText(SongManager.getInstance().getCount() + " bài hát");
    }

    private void notifyInteraction() {
        if (interactionListener != null)
            interactionListener.onInteraction();    
    }
    
    /**
     * Every refresh puts the check and scroll position back on the first row, so a new filter
     * always starts at the top.
     */
    public void refreshList() {
        songAdapter.notifyDataSetChanged();
        songList.setItemChecked(0, true);
        songList.setSelection(0);
    }

    public void appendChar(char charIn) {
        notifyInteraction();
        searchText.append(charIn);
        searchBox.setText(searchText);
        searchBox.setSelection(searchText.length());
        filterSongs();
        refreshList();
    }

    public void setSongListener(QueueActionListener songListener) {
        this.songListener = songListener;
    }
    
    public void setInteractionListener(PanelInteractionListener listener) {
        interactionListener = listener;
    }

    @Override
    public void onAction(ListAction action) {
        notifyInteraction();
        
        // DELETE removes the last character only when there is one; on an empty search it leaves
        // the list untouched.
        if (action == ListAction.DELETE && searchText.length() > 0) {
            searchText.deleteCharAt(searchText.length() - 1);

            searchBox.setText(searchText);
            searchBox.setSelection(searchText.length());
            filterSongs();
            refreshList();
        }

        // RES and ONE_ST_RES both pass the checked song's id to the listener and differ only in
        // the boolean, false here and true below.
        if (action == ListAction.RES) {
            int position = songList.getCheckedItemPosition();

            if (position > -1 && songList.getCount() > 0) {

                if (songListener != null) {
                    songListener.onItemChecked(SongManager.getInstance().getId(position), false);
                }
            }
        }

        if (action == ListAction.ONE_ST_RES) {
            int position = songList.getCheckedItemPosition();

            // No listener call is made when nothing is checked, which getCheckedItemPosition
            // reports as -1, or when the filtered list is empty.
            if (position > -1 && songList.getCount() > 0) {

                if (songListener != null) {
                    songListener.onItemChecked(SongManager.getInstance().getId(position), true);
                }
            }
        }

        // Moving up stops at the first row, so with row 0 checked nothing changes.
        if (action == ListAction.UP) {
            int checked = songList.getCheckedItemPosition();
            if (checked > 0) {
                songList.setItemChecked(checked - 1, true);
                songList.setSelection(checked - 1);
            }
        }
        if (action == ListAction.DOWN) {
            int checked = songList.getCheckedItemPosition();
            // With 5 rows and row 4 checked, 4 < 4 fails and nothing moves; with nothing checked
            // (-1) the check moves to row 0.
            if (checked < songList.getCount() - 1) {
                songList.setItemChecked(checked + 1, true);
                songList.setSelection(checked + 1);
            }
        }

        // The search box is rewritten after every action, including UP and DOWN, which puts its
        // cursor back at the end.
        searchBox.setText(searchText);
        searchBox.setSelection(searchText.length());
    }

    @Override
    public void onKey(String key) {
        notifyInteraction();
        searchText.append(key);

        searchBox.setText(searchText);
        searchBox.setSelection(searchText.length());
        filterSongs();
        refreshList();
    }

    /**
     * With refresh false only the text is cleared; SongManager keeps its old filter until a later
     * filterSongs call.
     */
    public void clearSearch(boolean refresh) {
        if (searchText.length() > 0) {
            searchText.setLength(0);
            searchBox.setText(searchText);
            if (refresh) {
                filterSongs();
                refreshList();
            }
        }
    }

    public void refreshAdapter() {
        songAdapter.notifyDataSetChanged();
    }

    /**
     * An empty search is left as it is: there is no last character to replace, so nothing is
     * filtered.
     */
    public void replaceLastChar(char newChar) {
        notifyInteraction();
        if (searchText.length() > 0) {
            searchText.deleteCharAt(searchText.length() - 1);
            searchText.append(newChar);

            searchBox.setText(searchText);
            searchBox.setSelection(searchText.length());
            filterSongs();
            refreshList();
        }

    }
    
    public void togglePanel() {
        // Showing the panel always starts from an empty search and the full song list; hiding it
        // keeps the search text.
        if (rootView.getVisibility() == View.GONE) {
            rootView.setVisibility(View.VISIBLE);
            searchText.setLength(0);
            searchBox.setText(searchText);
            
            filterSongs();
            refreshList();
            
        } else if (rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        notifyInteraction();
        // Only the keyboard button is handled; it shows or hides the on-screen keypad.
        switch (v.getId()) {
            case R.id.btnKeyboard:
                if (keyboardView.getVisibility() == View.VISIBLE) {
                    keyboardView.setVisibility(View.GONE);
                } else {
                    keyboardView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // The id comes from SongListAdapter.getItemId, which is the SongManager song id.
        int songId = (int) id;

        if (position > -1 && songList.getCount() > 0) {

            // The song is sent to the queue listener only when onItemMove returns true for it.
            if (songListener.onItemMove(108, songId))
                songListener.onItemChecked(songId, false);
        }
    }

}
