/*
 * Shows the settings as a PreferenceFragment placed over the activity's content view, and the
 * action bar's Up closes the screen. The fragment routes clicks by preference key: some keys open
 * dialogs, two start the path list screens, and folder or file choices go from a storage-root
 * dialog to a listener and come back into onActivityResult by request code. The fragment's
 * videoPlayer lives from its onCreate to its onDestroy. It is replaced when a new default video is
 * chosen, so every path that drops it releases it first.
 */
package com.elverio.player;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The settings screen. Its one fragment holds the preferences of res/xml/settings.xml; only
 * "boot" is a stored preference (default shared preferences, read by BootUpReceiver and
 * LoadingActivity), the others open dialogs and screens.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Placing the fragment in android.R.id.content lets callers find it again by that id.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes the settings.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The class is static so the framework can create the fragment again by itself when the
	 * activity is recreated.
	 */
	public static class SettingsFragment extends PreferenceFragment {

		/**
		 * Holds the default video skplayer1.mp4 open once it has been checked; ClearVideoListener
		 * releases it before deleting the file.
		 */
		MediaPlayer videoPlayer;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings);
			// It is created here so that onDestroy and the request-3 branch always have a player
			// to release.
			videoPlayer = new MediaPlayer();
			// karaoke_background is kept by PlayerUtils, 0 when never chosen.
			int background = PlayerUtils.getPrefIntOrZero(getActivity(), "karaoke_background");
			// The stored index picks the summary from the same array the choice dialog lists, so
			// it must stay within that array; an index of 0 shows the first entry.
			findPreference("karaoke_background").setSummary(getResources().getStringArray(R.array.karaoke_background_array)[background]);
		}

		@Override
		public void onDestroy() {
			videoPlayer.release();
			super.onDestroy();
		}

		/**
		 * Each handled key returns true so the click goes no further; any other key falls through
		 * to the default handling at the end.
		 */
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			String key = preference.getKey();
			if ("karaoke_background".equals(key)) {
				int background = PlayerUtils.getPrefIntOrZero(getActivity(), "karaoke_background");
				// The dialog opens with the stored index already checked.
				new AlertDialog.Builder(getActivity())
						.setTitle(preference.getTitle())
						.setSingleChoiceItems(R.array.karaoke_background_array, background, new BackgroundChoiceListener(this, preference))
						.show();
				return true;
			}
			if ("add_karaoke_path".equals(key)) {
				String[] paths = getStoragePaths();
				// The 1 matches the onActivityResult branch that indexes the chosen folder with
				// IndexBuildTask.
				showStorageChoice(new ChooseFolderListener(this, paths, 1), paths);
				return true;
			}
			if ("photo_path".equals(key)) {
				String[] paths = getStoragePaths();
				// The 4 matches the onActivityResult branch that stores the chosen folder as
				// key_photo_path.
				showStorageChoice(new ChooseFolderListener(this, paths, 4), paths);
				return true;
			}
			if ("karaoke_paths".equals(key)) {
				startActivity(new Intent(getActivity(), KaraokePathActivity.class));
				return true;
			}
			if ("smb_paths".equals(key)) {
				startActivity(new Intent(getActivity(), SmbPathActivity.class));
				return true;
			}
			if ("clear_list".equals(key)) {
				new AlertDialog.Builder(getActivity())
						.setTitle(preference.getTitle())
						.setItems(new String[] { "Danh sách thư mục karaoke", "Danh sách online" }, new ClearListChoiceListener(this))
						.show();
				return true;
			}
			if ("clear_video".equals(key)) {
				// A null negative listener only dismisses the dialog, so only yes reaches
				// ClearVideoListener.
				new AlertDialog.Builder(getActivity())
						.setTitle(preference.getTitle())
						.setMessage("Xóa video nền mặc định?")
						.setPositiveButton(R.string.yes, new ClearVideoListener(this))
						.setNegativeButton(R.string.no, null)
						.show();
				return true;
			}
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		private String[] getStoragePaths() {
			// The list keeps StorageHelper's order, so the dialog's first item is the primary
			// external storage.
			List<String> paths = StorageHelper.getKnownStoragePaths();
			return paths.toArray(new String[paths.size()]);
		}

		/**
		 * The listener is handed the same array as the dialog, so the index it receives on a click
		 * points back to the root that was shown.
		 */
		private void showStorageChoice(DialogInterface.OnClickListener listener, String[] paths) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Chọn bộ nhớ")
					.setItems(paths, listener)
					.show();
		}

		/**
		 * No background video: the user's video is forgotten.
		 */
		void onNoVideoChosen() {
			PlayerUtils.setPrefString(getActivity(), "key_video_path", "");
		}

		/**
		 * The user's own video: a video file is chosen (result 2).
		 */
		void onOwnVideoChosen() {
			String[] paths = getStoragePaths();
			showStorageChoice(new ChooseOwnVideoListener(this, paths), paths);
		}

		/**
		 * The default video: a video file is chosen and copied to skplayer1.mp4 (result 3).
		 */
		void onDefaultVideoChosen() {
			String[] paths = getStoragePaths();
			showStorageChoice(new ChooseDefaultVideoListener(this, paths), paths);
		}

		/**
		 * Clears the karaoke folder list; the online list is cleared by ClearListChoiceListener.
		 */
		void clearKaraokeFolderList() {
			// The result of delete is not checked, so the toast shows even when no list file
			// existed.
			new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/path.txt").delete();
			PlayerUtils.showToast(getActivity(), "Đã xóa danh sách thư mục karaoke", Toast.LENGTH_SHORT);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// A cancelled chooser leaves every setting as it was.
			if (resultCode != Activity.RESULT_OK)
				return;
			// The chooser answers with a file URI.
			String path = data.getData().getPath();
			// The request codes are distinct, so at most one of the following branches runs.
			if (requestCode == 1) {
				new IndexBuildTask(getActivity(), path).execute();
			}
			if (requestCode == 2) {
				PlayerUtils.setPrefString(getActivity(), "key_video_path", path);
			}
			if (requestCode == 4) {
				PlayerUtils.setPrefString(getActivity(), "key_photo_path", path);
			}
			if (requestCode == 3) {
				String videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/skplayer1.mp4";
				// The old default video is let go before it is overwritten.
				videoPlayer.release();
				videoPlayer = new MediaPlayer();
				try {
					// Copying and then preparing checks that the new file both exists and plays,
					// because prepare throws for a file the player cannot open.
					if (!PlayerUtils.copyFile(path, videoPath))
						throw new IOException("Cannot copy " + path);
					videoPlayer.setDataSource(videoPath);
					videoPlayer.prepare();
				} catch (Exception e) {
					// On any failure the copy is deleted, so no skplayer1.mp4 that failed the
					// check is left behind.
					e.printStackTrace();
					new File(videoPath).delete();
					PlayerUtils.showToast(getActivity(), "Không dùng được video này", Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
