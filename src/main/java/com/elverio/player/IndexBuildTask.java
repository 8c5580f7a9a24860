/*
 * onPreExecute shows a progress dialog, doInBackground scans and writes on a worker thread, and
 * onPostExecute dismisses the dialog and reports the count in a toast. The scan goes one level
 * deep: the folder itself, then each subfolder FolderFilter accepts, with LocalMediaFileFilter
 * picking the songs. Files are written in the order songs.idx, count.txt, path.txt, and any
 * failure stops there with -1.
 */
package com.elverio.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Indexes one karaoke folder chosen in the settings: the folder and its first-level subfolders
 * are scanned for songs, which are written to the folder's songs.idx (one SongRecord.toLine()
 * a line, sorted by search key) with their number in count.txt, and the folder is added to
 * path.txt, where SongIndexer.buildIndex finds it. The result is the number of songs, or -1
 * when the files could not be written.
 */
class IndexBuildTask extends AsyncTask<Void, Void, Integer> {
	private final Activity activity;
	private final String folder;
	private ProgressDialog progressDialog;

	IndexBuildTask(Activity activity, String folder) {
		this.activity = activity;
		this.folder = folder;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, null, "Đang quét thư mục " + folder + "...", true);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// The trailing slash lets paths be joined by concatenation: "/sdcard/k" with the subfolder
		// "pop" gives "/sdcard/k/pop/".
		String rootPath = folder + "/";
		List<String> dirPaths = new ArrayList<String>();
		dirPaths.add(rootPath);
		String[] names = new File(rootPath).list(new FolderFilter(this));
		if (names != null) {
			for (String name : names) {
				dirPaths.add(rootPath + name + "/");
			}
		}
		List<SongFileInfo> infos = new ArrayList<SongFileInfo>();
		for (String dirPath : dirPaths) {
			// Names without a dot may be plain files; their listing is null.
			String[] children = new File(dirPath).list(new LocalMediaFileFilter(this));
			if (children != null) {
				for (String child : children) {
					// Only the name and folder are set here; parseFileName fills the rest from the
					// file name.
					SongFileInfo si = new SongFileInfo();
					si.fileName = child;
					si.folder = dirPath;
					si.parseFileName();
					infos.add(si);
				}
			}
		}
		Collections.sort(infos, new NameComparator(this));
		// Like SongIndexer, a folder without songs adds nothing.
		if (infos.size() == 0)
			return 0;
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(folder + "/songs.idx"), "UTF-8"));
			for (SongFileInfo si : infos) {
				// Same record as SongIndexer's SMB songs; the full path is what the player opens.
				writer.write(SongIndexer.toRecord(si).toLine());
				writer.newLine();
			}
			writer.close();

			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(folder + "/count.txt"), "UTF-8"));
			writer.write(String.valueOf(infos.size()));
			writer.close();

			// path.txt holds one folder a line; a folder added again keeps its one line.
			File pathFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/path.txt");
			// readPaths gives an empty list when path.txt is missing, so the first indexed folder
			// creates the file.
			List<String> paths = KaraokePathActivity.readPaths();
			if (!paths.contains(folder)) {
				paths.add(folder);
			}
			// The whole file is rewritten from the list; its com.elverio folder is not created
			// here, so without it the open fails and the result is -1.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathFile), "UTF-8"));
			for (String path : paths) {
				writer.write(path);
				writer.newLine();
			}
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return infos.size();
	}

	@Override
	protected void onPostExecute(Integer count) {
		progressDialog.dismiss();
		// -1 means a write failed, 0 that nothing was found, otherwise the number of songs added;
		// each shows a long toast.
		if (count < 0) {
			PlayerUtils.showToast(activity, "Không ghi được danh sách bài hát vào thư mục " + folder, Toast.LENGTH_LONG);
		} else if (count == 0) {
			PlayerUtils.showToast(activity, "Không tìm thấy bài hát nào trong thư mục " + folder, Toast.LENGTH_LONG);
		} else {
			PlayerUtils.showToast(activity, "Đã thêm " + count + " bài hát", Toast.LENGTH_LONG);
		}
	}
}
