/*
 * Builds songs.idx in the app directory on a background thread from a song list in the player data
 * directory and from video files found in karaoke folders, then passes counts and group sizes to
 * the loading activity through initData. The list is either a decoded cache copy of songlist.idx
 * or songlist.txt. A drop in title initial splits list rows into groups, and the scanned files
 * form one extra group. Progress is kept in static fields of ElveRioPlayerApplication, chiefly
 * songCount, groupSizes and sevenDigitCodes. Once the background work is done, onPostExecute runs
 * on the UI thread, reads stored preferences, checks the package name digest, and may call
 * readyToGo.
 */
package com.elverio.player;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes no parameters, publishes no progress and returns null, so all results go through static
 * application fields and the activity.
 */
public class SongListLoadTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Supplies the checks, cache and app directories, preferences and the final initData and
	 * readyToGo calls.
	 */
	final LoadingActivity loadingActivity;
	
	public SongListLoadTask(final LoadingActivity activity) {
		loadingActivity = activity;
	}
	
	@Override
	protected Void doInBackground(final Void... params) {
		String skdir = StorageHelper.findSkplayerDir();
		if (PlayerUtils.isEmpty(skdir) || !ElveRioPlayerApplication.enabled || !loadingActivity.check(Environment.getExternalStorageDirectory().getAbsolutePath() + loadingActivity.getString7())) {
			// When the import branch is not taken, the index is still built through SongIndexer
			// and PhotoManager if the storage check passes.
			if (loadingActivity.check(Environment.getExternalStorageDirectory().getAbsolutePath() + loadingActivity.getString7())) {
				SongIndexer.getInstance().buildIndex();
				PhotoManager.getInstance().loadPhotoPaths();
			}
		} else {
			// The trailing slash lets later paths such as dataDir + "demo" resolve inside the
			// directory.
			ElveRioPlayerApplication.dataDir = skdir + '/';
			ElveRioPlayerApplication.hasDataDir = true;
			
			File orgIdx = new File(skdir + "/songlist.idx");
			String cachedir = loadingActivity.getCacheDir().getAbsolutePath() + '/';
			File songlist = null;
			if (orgIdx.exists()) {
				songlist = new File(cachedir + "songlist.idx");
				
				// decode the index into the cache directory
				// Each chunk gets both bit toggles per byte, then its two halves are swapped,
				// so the output depends on how read() splits the file.
				try (InputStream is = new FileInputStream(orgIdx); OutputStream os = new FileOutputStream(songlist)) {
					byte[] data = new byte[1024];
					int read = 0;
					while ((read = is.read(data)) > 0) {
						for (int i = 0; i < read; i++) {
							data[i] = PlayerUtils.toggleLowBit(data[i]);
							data[i] = PlayerUtils.toggleHighBit(data[i]);
						}
						// With an odd read count the middle byte stays in place: for read = 5,
						// bytes 0–1 swap with 2–3 and byte 4 is unchanged.
						for (int i = 0; i < read / 2; i++) {
							byte tmp = data[i];
							data[i] = data[i + (read / 2)];
							data[i + (read / 2)] = tmp;
						}
						os.write(data, 0, read);
					}
					os.flush();
					os.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					// A copy cut short is not read as the list.
					songlist.delete();
				}
			} else {
				songlist = new File(skdir + "/songlist.txt");
			}
			
			File out = new File(loadingActivity.appDir + "/songs.idx");
			// The old file is removed before it is opened in append mode, so each run starts from
			// an empty index.
			out.delete();
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(out, true))) {
				// Holds the songCount value at which the current group began.
				int groupStart = 0;
				if (songlist.exists()) {
					FileInputStream fis = new FileInputStream(songlist);
			        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			        BufferedReader reader = new BufferedReader(isr);
			        
		        	// Starting at '0' means a first row whose initial is a digit or a letter does
		        	// not close a group.
		        	char initial = '0';
			        String line = reader.readLine();
			        if (line != null) {
		        		String[] fields = line.split("\t");
		        		// The header line is not skipped: the loop below also treats it as a row
		        		// if it has nine fields.
		        		if (fields.length >= 9 && fields[0].length() == 7) { // header line with seven-digit codes
		        			ElveRioPlayerApplication.defaultNumber = "0000000";
		        			ElveRioPlayerApplication.sevenDigitCodes = true;
		        			ElveRioPlayerApplication.subTypeCode = "005";
		        			ElveRioPlayerApplication.mainTypeCode = "006";
		        			
		        			initial = fields[4].charAt(0);
		        		}
			        }
			        while (line != null) {
			        	String[] fields = PlayerUtils.splitTrimmed(line, '\t');
			        	// Rows with fewer than nine trimmed fields are only logged, and songCount
			        	// does not include them.
			        	if (fields.length >= 9) {
			        		ElveRioPlayerApplication.songCount++;
			        		
			        		char newInitial = fields[4].charAt(0);
			        		// A drop in the title initial closes a group before the current row, which
			        		// songCount already includes. For groupStart = 0, three rows of 'b' then one
			        		// 'a' give a group of 3.
			        		if (newInitial < initial) {
			        			int count = ElveRioPlayerApplication.songCount - 1 - groupStart;
			        			ElveRioPlayerApplication.groupSizes.add(count);
			        			groupStart = ElveRioPlayerApplication.songCount - 1;
			        		}
			        		initial = newInitial;
			        		
							// Fields 0 to 8 map in order, and any further fields are ignored.
							SongRecord song = new SongRecord();
							song.number = fields[0];
							song.title = fields[1];
							song.titleKey = fields[2];
							song.titleKeyNoSpaces = fields[3];
							song.titleInitials = fields[4];
							song.singers = fields[5];
							song.singerKey = fields[6];
							song.singerKeyNoSpaces = fields[7];
							song.singerInitials = fields[8];
							
							writer.write(song.toLine());
							writer.newLine();
			        	} else {
			        		Log.d("SKPLAYER", line);
			        	}
			        	line = reader.readLine();
			        }
			        fis.close();
			        isr.close();
			        reader.close();
			        
			        // Only the decoded copy in the cache is deleted; a plain-text songlist.txt in the
			        // data directory stays.
			        if (orgIdx.exists())
			        	songlist.delete();
				}
				
				// Up to 100 demo files go to SongManager only; they are neither written to
				// songs.idx nor counted.
				File demo = new File(ElveRioPlayerApplication.dataDir + "demo");
				if (demo.exists()) {
					String[] filenames = null;
					try {
						filenames = demo.list(new VideoFileFilter(this));
					}catch (Exception e) {
						e.printStackTrace();
					}
					if (filenames != null && filenames.length > 0) {
						for (int i = 0; i < filenames.length && i < 100; i++) {
							SongManager.getInstance().addSong(ElveRioPlayerApplication.dataDir + "demo/" + filenames[i]);
						}
					}
				}
				
				// Closes the last list group; with songCount 10 and groupStart 7 it adds 3, and
				// with no rows it adds songCount minus 0.
				int count = ElveRioPlayerApplication.songCount - groupStart;
				ElveRioPlayerApplication.groupSizes.add(count);
				
				List<File> dirs = StorageHelper.findKaraokeDirs();
				List<SongFileInfo> fileinfos = new ArrayList<SongFileInfo>();
				// The limit caps how many scanned files are written, not how many are counted.
				int limit = loadingActivity.getLimit();
				for (File dir : dirs) {
					if (dir.exists()) {
						String[] filenames = dir.list(new VideoFileFilterWithAvi(this));
						if (filenames != null && filenames.length > 0) {
							for (String filename : filenames) {
								SongFileInfo si = new SongFileInfo();
								si.fileName = filename;
								si.folder = dir.getAbsolutePath();
								si.parseFileName();
								fileinfos.add(si);
							}
						}
					}
				}
				if (fileinfos.size() > 0) {
					int total = fileinfos.size();
					// All scanned files form one group, and songCount takes their full number here.
					ElveRioPlayerApplication.groupSizes.add(total);
					ElveRioPlayerApplication.songCount += total;
					
					// With 250 files and a limit of 100, only the first 100 in scan order are
					// parsed and written, though the count and group use 250.
					total = Math.min(total, limit);
					for (int j = 0; j < total; j++) {
						// A name needs a dash-separated integer number and a title; other files
						// are skipped but stay in the counts above.
						String[] dash = PlayerUtils.splitTrimmed(fileinfos.get(j).name, '-');
						if (dash.length > 1) {
							String key = dash[0].trim();
							if (PlayerUtils.isInteger(key)) {
								SongRecord song = new SongRecord();
								// Keys not exactly seven long get zeros prepended up to seven
								// digits, so "12345" becomes "0012345".
								if (ElveRioPlayerApplication.sevenDigitCodes) {
									if (key.length() == 7) {
										song.number = key;
									} else {
										// A key longer than seven digits is kept as is, because
										// substring(7) of the padding is empty.
										song.number = "0000000".substring(Math.min(key.length(), 7)) + key;
									}
								} else {
									song.number = key;
								}
								song.title = dash[1].trim();
								
								if (dash.length > 2) {
									// Parts after the title are joined, so "12 - Song - A - B"
									// gives singers "A & B" before the singer keys are derived.
									song.singers = "";
									for (int i = 2; i < dash.length; i++) {
										song.singers += dash[i].trim();
										if (i < dash.length - 1) {
											song.singers += " & ";
										}
									}
									PlayerUtils.normalizeSearchAlias(song);
								} else {
									// With no singer part, the singer keys are empty and the
									// initials are set to "d".
									song.singers = "";
									song.singerKey = "";
									song.singerKeyNoSpaces = "";
									song.singerInitials = "d";
								}
								
								song.titleKey = fileinfos.get(j).searchKey;
								PlayerUtils.normalizeSearchName(song);
								
								song.fileName = fileinfos.get(j).fileName;
								// The number and '|' come before the file's folder path.
								song.fullPath = song.number + "|" + fileinfos.get(j).folder + "/" + fileinfos.get(j).fileName;
								writer.write(song.toLine());
								writer.newLine();
							}
						}
					}
				}
				writer.flush();
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Converts the shared Integer list for initData, which also receives the total count and
		// the paths of songs.idx and songs.dat.
		int groupSizes[] = new int[ElveRioPlayerApplication.groupSizes.size()];
		for (int i = 0; i < groupSizes.length; i++) {
			groupSizes[i] = ElveRioPlayerApplication.groupSizes.get(i);
		}
		loadingActivity.initData(ElveRioPlayerApplication.songCount, groupSizes, groupSizes.length, loadingActivity.appDir + "/songs.idx", loadingActivity.appDir + "/songs.dat");
		
		return null;
	}
	
	@Override
	protected void onPostExecute(final Void result) {
		// Runs on the UI thread after doInBackground; result is always null here.
		checkLicense(result);
	}
	
	private void checkLicense(Void result) {
		int deviceId = PlayerUtils.getPrefIntOrZero(loadingActivity, "key_device_id");
		
		String s = PlayerUtils.getPrefString(ElveRioPlayerApplication.getAppContext(), "key_expire_date");
		boolean isSpecial = false;
		if (!PlayerUtils.isEmpty(s)) {
			// For a stored value shaped "a/b/N rest", N is parsed, and N above 2030 marks the
			// entry as special.
			s = s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf(" "));
			int expDate = Integer.parseInt(s);
			if (expDate > 2030) {
				isSpecial = true;
			}
		}
		
		// A nonzero device id is shown only when a data directory was found and the entry is not
		// special.
		if (deviceId != 0 && ElveRioPlayerApplication.hasDataDir && !isSpecial) {
			PlayerUtils.showToast(loadingActivity, "Mã kích hoạt: " + String.valueOf(deviceId), 1);
		}
		
		// authPending remains true unless loopCount is positive.
		loadingActivity.authPending = true;
		if (loadingActivity.loopCount > 0) {
			loadingActivity.authPending = false;
			
			String pck = loadingActivity.getPackageName();
			try {
				// package name digest check
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(pck.getBytes());
				byte[] a2 = md5.digest();
				
				if (a2[0] == 41 && a2[1] == -109 && a2[2] == 27 && a2[3] == -1
						&& a2[4] == -121 && a2[5] == 73 && a2[6] == -21 && a2[7] == 11
						&& a2[8] == 55 && a2[9] == -12 && a2[10] == 114 && a2[11] == -92
						&& a2[12] == 39 && a2[13] == 54 && a2[14] == -13 && a2[15] == 95) {
					if (loadingActivity.check(Environment.getExternalStorageDirectory().getAbsolutePath() + loadingActivity.getString7())) {
						loadingActivity.readyToGo(Environment.getExternalStorageDirectory().getAbsolutePath() + loadingActivity.getString7(), loadingActivity.apiHash, String.valueOf(loadingActivity.fileHash) + loadingActivity.labelHash, loadingActivity);
					}
				}
			} catch (NoSuchAlgorithmException e) {
				// Clearing enabled makes a later doInBackground skip the import branch.
				ElveRioPlayerApplication.enabled = false;
			}
		}
	}
}
