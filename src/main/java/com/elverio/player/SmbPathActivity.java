/*
 * Lets the user keep a list of path strings, stored one per line in com.elverio/smb.txt on
 * external storage. onCreate loads the file into paths before it builds the list adapter. Each
 * press of the add button appends input that PlayerUtils.isBlank rejects no further, rewrites the
 * whole file and refreshes the list. The action bar's home button closes the activity.
 */
package com.elverio.player;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class SmbPathActivity extends Activity implements View.OnClickListener{

	private ListView pathListView;
	private Button addButton;
	private EditText pathInput;
	
	List<String> paths;
	PathListAdapter adapter;
	
	private void loadPaths() {
		// Cleared first so that a reload does not duplicate entries; when the file is missing, the
		// list stays empty.
		paths.clear();
		
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/smb.txt";
		File file = new File(filePath);
		
		try {
			if(file.exists()) {
				InputStream inputStream = new FileInputStream(file);
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				
				String line;
				while((line = bufferedReader.readLine()) != null) {
					// Every line, empty ones included, becomes one entry.
					paths.add(line);
				}
				
				inputStream.close();
				inputStreamReader.close();
				bufferedReader.close();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	final void savePaths() {
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/smb.txt";
		File file = new File(filePath);
		
		FileOutputStream fileOutputStream = null;
		try {
			// FileOutputStream truncates the file, so each save writes the full list. It throws if
			// the com.elverio folder does not exist, and that error is only printed.
			fileOutputStream = new FileOutputStream(file);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
			BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
			
			for(int i = 0; i < paths.size(); i++) {
				String currentPath = paths.get(i);
				bufferedWriter.write(currentPath);
				
				// Newlines go only between entries, so entries a and b are written as "a\nb" with
				// no trailing newline. An empty list produces an empty file.
				if( i < paths.size() - 1 ) {
					bufferedWriter.newLine();
				}
			}
			bufferedWriter.flush();
			bufferedWriter.close();
			
			fileOutputStream.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		String inputString = pathInput.getText().toString();
		
		// Input rejected by PlayerUtils.isBlank is ignored, and the field keeps its text.
		if(!PlayerUtils.isBlank(inputString)) {
			paths.add(inputString);
			savePaths();
			adapter.notifyDataSetChanged();
			
			// The field is cleared only when an entry was added.
			pathInput.setText("");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smb);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// paths must exist before loadPaths fills it and before the adapter is created.
		paths = new ArrayList<String>();
		loadPaths();
		
		adapter = new PathListAdapter(this);
		pathListView = findViewById(R.id.lvPath);
		pathListView.setAdapter(adapter);
		
		addButton = findViewById(R.id.btnAdd);
		addButton.setOnClickListener(this);
		
		pathInput = findViewById(R.id.txtPath);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
