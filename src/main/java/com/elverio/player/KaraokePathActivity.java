/*
 * On create it enables the Up button, loads path.txt into paths and shows them through a
 * KaraokePathAdapter in a ListView built in code, with no layout file.
 */
package com.elverio.player;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the karaoke folders recorded in path.txt, one a row.
 */
public class KaraokePathActivity extends Activity {

	List<String> paths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// A read error shows an empty list rather than closing the screen.
		try {
			paths = readPaths();
		} catch (Exception e) {
			e.printStackTrace();
			paths = new ArrayList<String>();
		}

		ListView listView = new ListView(this);
		// paths is filled before the adapter is created from this activity.
		listView.setAdapter(new KaraokePathAdapter(this));
		setContentView(listView);
	}

	/**
	 * The karaoke folders of path.txt, one a line; none when the file is missing.
	 */
	static List<String> readPaths() throws IOException {
		List<String> paths = new ArrayList<String>();
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/path.txt");
		// A missing file gives an empty list; lines are kept as read, blank ones included, in the
		// UTF-8 that IndexBuildTask writes.
		if (file.exists()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				paths.add(line);
			}
			reader.close();
		}
		return paths;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
