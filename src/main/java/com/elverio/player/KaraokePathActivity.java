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

		paths = new ArrayList<String>();
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/path.txt");
		try {
			if (file.exists()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					paths.add(line);
				}
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new KaraokePathAdapter(this));
		setContentView(listView);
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
