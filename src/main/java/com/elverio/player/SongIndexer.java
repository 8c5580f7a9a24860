package com.elverio.player;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds one combined songs.idx under the external storage folder. It first joins the per-folder
 * indexes listed in path.txt, then appends one line per media file found under each root in
 * smb.txt.
 */
public class SongIndexer {
	private static SongIndexer instance;

	private SongIndexer() {
	}

	public static SongIndexer getInstance() {
		if (instance == null)
			instance = new SongIndexer();
		return instance;
	}

	/**
	 * Each folder that yields songs adds one entry to groupSizes and its size to songCount.
	 * Counts are only added to here, never reset.
	 */
	public void buildIndex() {
		// Đọc danh sách thư mục chứa index
		List<String> folders = new ArrayList<String>();
		File pathFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/path.txt");
		if (pathFile.exists() && ElveRioPlayerApplication.indexingEnabled) {
			try {
				FileInputStream fis = new FileInputStream(pathFile);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				// indexingEnabled is checked before every line, so clearing it stops reading
				// early; lines already read are still used.
				while (ElveRioPlayerApplication.indexingEnabled) {
					String s = br.readLine();
					if (s != null) {
						folders.add(s);
					} else {
						break;
					}
				}
				fis.close();
				isr.close();
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Nối index vào 1 file
		String singleIndexFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/songs.idx";
		File combinedFile = new File(singleIndexFilePath);
		// Deleted first so each build starts empty; every later write appends to it.
		combinedFile.delete();
		for (int i = 0; i < folders.size(); i++) {
			String folder = folders.get(i);
			String singlePath = folder + "/songs.idx";
			File singleFile = new File(singlePath);
			File singleCountFile = new File(folder + "/count.txt");
			// A folder without songs.idx adds nothing, not even a count.
			if (singleFile.exists()) {
				PlayerUtils.appendFile(singlePath, singleIndexFilePath);
				// count.txt caches the line count. When it is missing, the count is computed and
				// written for later builds. If parsing fails, the index is still appended but no
				// count is recorded.
				if (singleCountFile.exists()) {
					try {
						FileInputStream fis = new FileInputStream(folder + "/count.txt");
						InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
						BufferedReader br = new BufferedReader(isr);
						String s = br.readLine();
						br.close();
						// Only the first line is read; a non-number throws and is caught below.
						int count = Integer.parseInt(s);
						ElveRioPlayerApplication.groupSizes.add(count);
						ElveRioPlayerApplication.songCount += count;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						int count = PlayerUtils.countLines(singleFile);
						ElveRioPlayerApplication.groupSizes.add(count);
						ElveRioPlayerApplication.songCount += count;
						BufferedWriter bw = new BufferedWriter(new FileWriter(singleCountFile));
						bw.write(String.valueOf(count));
						bw.flush();
						bw.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
		// Đọc đường dẫn gốc smb
		List<String> roots = new ArrayList<String>();
		File smbRootsFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/smb.txt");
		if (smbRootsFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(smbRootsFile);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				for (;;) {
					String s = br.readLine();
					if (s != null) {
						roots.add(s);
					} else {
						fis.close();
						isr.close();
						br.close();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Mặc định sẽ ghi nối vào cuối file
		combinedFile = new File(singleIndexFilePath);
		// Append mode keeps the indexes joined above; the writer is closed on an error too.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(combinedFile, true))) {
			for (int i = 0; i < roots.size(); i++) {
				String smbRootPath = roots.get(i).trim();
				// Trailing slashes are stripped so exactly one is added below, e.g. "music//"
				// becomes "music/".
				while (smbRootPath.length() > 0 && smbRootPath.charAt(smbRootPath.length() - 1) == '/') {
					smbRootPath = smbRootPath.substring(0, smbRootPath.length() - 1);
				}
				// Bỏ qua dòng trống
				if (smbRootPath.length() == 0)
					continue;
				String rootPath = smbRootPath + "/";
				// Xác định thư mục con thông qua tên thư mục (không có ".")
				List<String> dirPaths = new ArrayList<String>();
				// The root is scanned together with each first-level entry whose name has no dot;
				// deeper levels are not visited.
				dirPaths.add(rootPath);
				jcifs.smb.SmbFile dir;
				String[] names = null;
				// A root that is no SMB address or cannot be listed (missing or unreachable) is logged
				// and skipped; the other roots are still indexed.
				try {
					dir = new jcifs.smb.SmbFile(rootPath);
					names = dir.list(new FolderNameFilter(this));
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if (names != null) {
					for (int j = 0; j < names.length; j++) {
						dirPaths.add(rootPath + names[j] + "/");
					}
				}

				List<SongFileInfo> songFiles = new ArrayList<SongFileInfo>();
				// Trích xuất đường dẫn của file trong thư mục
				for (String dirPath : dirPaths) {
					dir = new jcifs.smb.SmbFile(dirPath);
					if (dir.exists()) {
						String[] children = null;
						// A listing failure is logged and that folder is skipped; the other
						// folders are still indexed.
						try {
							children = dir.list(new MediaFileFilter(this));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (children != null && children.length > 0) {
							for (String child : children) {
								SongFileInfo si = new SongFileInfo();
								si.fileName = child;
								si.folder = dirPath;
								si.parseFileName();
								songFiles.add(si);
							}
						}
					}
				}
				// Sorted by searchKey across all folders of this root, so output follows that
				// order, not folder order.
				Collections.sort(songFiles, new SongTitleComparator(this));
				// A root with no media files adds no groupSizes entry.
				if (songFiles.size() > 0) {
					ElveRioPlayerApplication.groupSizes.add(songFiles.size());
					ElveRioPlayerApplication.songCount += songFiles.size();
				}
				for (SongFileInfo songFile : songFiles) {
					String line = toRecord(songFile).toLine();
					writer.write(line);
					writer.newLine();
				}
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The index record of one scanned song file (SMB roots here, local folders in IndexBuildTask).
	 */
	static SongRecord toRecord(SongFileInfo songFile) {
		SongRecord song = new SongRecord();
		song.titleKey = songFile.searchKey;
		// The first "-" part becomes the title and the rest are joined with " & ",
		// e.g. "Song - A - B" gives title "Song", singers "A & B". With no dash,
		// singers stays empty.
		String[] parts = songFile.name.split("-");
		song.fileName = songFile.fileName;
		song.title = parts[0].trim();
		song.singers = "";
		for (int j = 1; j < parts.length; j++) {
			song.singers += parts[j].trim();
			if (j < parts.length - 1)
				song.singers += " & ";
		}
		PlayerUtils.splitSearchName(song);
		PlayerUtils.normalizeSearchAlias(song);
		// fullPath is folder path plus file name; fileName holds the name alone.
		song.fullPath = songFile.folder + songFile.fileName;
		return song;
	}
}
