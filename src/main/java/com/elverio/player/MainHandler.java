/*
 * Runs the player screen from numbered messages: playback commands, queue edits, volume, track and
 * pitch changes, and timed hiding of panels, headers, pictures and messages. Each case reads or
 * changes fields and views of the MainActivity it holds, on the Looper of the thread that built
 * the handler. Several cases repeat by re-posting their own message: end check, video rewind,
 * remote IP, background, header status and score count use a delay, and lyric sync uses none. The
 * loop ends when a branch stops re-posting. Commands 4–7, 19 and 20 are ignored while a score is
 * showing.
 */
package com.elverio.player;

import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.util.Random;

class MainHandler extends Handler {
	final MainActivity activity;

	MainHandler(MainActivity mainactivity) {
		this.activity = mainactivity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MainActivity.MESSAGE_NOTIFYREADY:
				// An error is reported only when the error count is exactly 2; any other count
				// does nothing.
				if (activity.skplayerGetErrorCount() == 2) {
					activity.onError(0);
				}
				break;

			case MainActivity.MESSAGE_CHECKEND: {
				// Chờ trình phát nạp xong rồi tua tới vị trí cũ
				int pos = activity.playbackController.getCurrentPosition();
				int load = activity.skplayerGetLoadSuccessCount();
				boolean errored = activity.skplayerIsError();
				// && binds tighter than ||, so this reads as load 3, or load 1 or 2 with an error.
				// Example: pos 5000 and load 3 seek to 5100 and resume; otherwise it polls every
				// 100 ms until the error count reaches 2.
				if (pos > 0 && (load == 3 || (load == 1 || load == 2) && errored)) {
					activity.skplayerSeekTo(pos + 100);
					activity.skplayerPlayPause(true);
				} else {
					if (activity.skplayerGetErrorCount() == 2) {
						activity.onError(0);
					} else sendMessageDelayed(obtainMessage(MainActivity.MESSAGE_CHECKEND), 100);
				}
				break;
			}

			case MainActivity.MESSAGE_RESUMEIDLE:// Lấy bài tiếp có trong queue
				activity.playRandomSong();
				break;

			case MainActivity.MESSAGE_HIDEVOLUME:
				if (activity.volumeBar.getVisibility() == View.VISIBLE) {
					activity.volumeBar.setVisibility(View.INVISIBLE);
				}
				break;

			case 116:// Ẩn ảnh
				activity.picture.setImageDrawable(null);
				activity.picture.setVisibility(View.INVISIBLE);
				break;

			// This loop re-posts every 2000 ms even when mediaPlayer is null. It rewinds when the
			// position is within 3000 ms of the end, e.g. 58500 of 60000 gives 61500 > 60000, so
			// it seeks to 0. The 2 s poll is shorter than the 3 s window, so it does not miss the
			// end.
			case MainActivity.MESSAGE_RESUMEVIDEO:// Tua về đầu khi gần hết
				if (activity.mediaPlayer != null) {
					int currentpos = activity.mediaPlayer.getCurrentPosition();
					int duration = activity.mediaPlayer.getDuration();
					if (currentpos > 0 && duration > 0) {
						currentpos += 3000;
						if (currentpos > duration) {
							try {
								activity.mediaPlayer.seekTo(0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				sendMessageDelayed(obtainMessage(MainActivity.MESSAGE_RESUMEVIDEO), 2000);
				break;

			case 114:// Đóng ứng dụng
				activity.exitApp();
				break;

			case MainActivity.MESSAGE_HIDENUMBERINPUT:// Ẩn bảng chọn bài
				if (activity.selectSongPanel.getVisibility() == View.VISIBLE) {
					activity.selectSongPanel.setVisibility(View.INVISIBLE);
				}
				if (SongQueue.getInstance().isEmpty()) {
					activity.showSelectHint();
				}
				break;

			case MainActivity.MESSAGE_APPENDCHAR:
				activity.keyRepeatIndex = 0;
				if (activity.numberImage.getVisibility() == View.VISIBLE) {
					activity.numberImage.setVisibility(View.INVISIBLE);
				}
				break;

			case MainActivity.MESSAGE_UPDATEREMOTEIP:// mã WIFI
				String ip = PlayerUtils.getLocalIpAddress();
				if (!PlayerUtils.isEmpty(ip)) {
					// Ẩn bớt 1 số IP local
					String lastOctet = ip.substring(ip.lastIndexOf(".") + 1);
					String ssid = null;
					// In hotspot mode the password is saved to preferences and shown. The return
					// skips the SSID lookup below.
					if (activity.wifiHotspot != null && activity.wifiHotspot.isHotspotEnabled()) {
						String password = WifiHotspotController.getHotspotPassword();
						PlayerUtils.setPrefString(activity, "ap_password", password);
						activity.remoteText.setText(lastOctet + activity.getString2() + password);
						return;
					}
					WifiInfo wi = activity.wifiManager.getConnectionInfo();
					if (wi != null) {
						ssid = wi.getSSID();
					}
					if (!PlayerUtils.isEmpty(ssid)) {
						// getSSID wraps the network name in double quotes, so they are stripped
						// before display.
						ssid = ssid.replace("\"", "");
						activity.remoteText.setText(lastOctet + " " + ssid);
					} else {
						activity.remoteText.setText(lastOctet);
					}
				} else {
					activity.remoteText.setText("?");
					sendMessageDelayed(obtainMessage(MainActivity.MESSAGE_UPDATEREMOTEIP), 3000);
				}
				break;

			case 109:// Báo hết hạn dịch vụ, tự thoát ra.
				// The exit message 114 is due after 30000 / 2 + 678 = 15678 ms, whatever the
				// dialog shows.
				sendMessageDelayed(obtainMessage(114), 30000 / 2 + 678);
				activity.showExpireDialog(msg.arg1);
				break;

			case 108:
				activity.lastMoveSongId = -2;
				break;

			case MainActivity.MESSAGE_HIDESYSTEMUI:
				activity.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN);
				break;

			case MainActivity.MESSAGE_HIDEMESSAGE:// Xóa thông báo.
				activity.messageView.setText((String) null);
				activity.rootLayout.requestLayout();
				activity.rootLayout.invalidate();
				if (SongQueue.getInstance().isEmpty() &&
						!activity.autoMode &&
						!ElveRioPlayerApplication.selectHintSuppressed && !ElveRioPlayerApplication.selectHintBlocked) {
					activity.showSelectHint();
				}
				break;

			case MainActivity.MESSAGE_CHANGEBACKGROUND:// Đổi ảnh nền
				if (activity.backgroundPhotos != null && activity.backgroundPhotos.length > 0) {
					int k = new Random().nextInt(activity.backgroundPhotos.length);
					activity.backgroundPhoto.load(activity.backgroundPhotos[k], false, false);
					// Rescheduled only when there are photos, so an empty list ends the rotation.
					sendMessageDelayed(obtainMessage(MainActivity.MESSAGE_CHANGEBACKGROUND), 30000);
				}
				break;

			case MainActivity.MESSAGE_UPDATELYRIC:
				// Cập nhật lời bài hát dựa trên thời gian
				if (activity.playState == MainActivity.STATE_PLAYING) {
					if (activity.hasKaraokeTrack) {
						int pos = activity.skplayerGetCurrentPosition();
						int time;
						if (pos > 0) {
							int baseTime = pos - 10;
							// While the player's position has not changed since the last tick,
							// time moves on by the wall time elapsed since the position last
							// changed, and is never below pos. Example: pos 10000 is unchanged
							// after 150 ms, so the karaoke base is 9990 and time becomes 10140.
							if (activity.lastLyricPosition != pos) {
								time = pos;
								activity.lastLyricPosition = time;
								activity.startTime = System.currentTimeMillis();
							} else {
								time = (int) (System.currentTimeMillis() - activity.startTime) + baseTime;
								if (time <= pos)
									time = pos;
							}
							if (activity.lyricAdapter != null) {
								activity.lyricAdapter.updateProgress(time);
							}
							activity.lyricView.invalidate();
						}

						if (activity.skplayerIsEnd()) {
							activity.onCompleted();
						} else {
							obtainMessage(MainActivity.MESSAGE_UPDATELYRIC).sendToTarget();
						}
						return;
					} else {
						// This path has no end check. Its base subtracts the configurable
						// lyricDelay instead of a fixed 10 ms.
						int pos = activity.playbackController.getCurrentPosition();
						int time;
						if (pos > 0) {
							int baseTime = pos - ElveRioPlayerApplication.lyricDelay;
							if (activity.lastLyricPosition != pos) {
								time = pos;
								activity.lastLyricPosition = time;
								activity.startTime = System.currentTimeMillis();
							} else {
								time = (int) (System.currentTimeMillis() - activity.startTime)
										+ baseTime;
								if (time <= pos)
									time = pos;
							}
							if (activity.lyricAdapter != null) {
								activity.lyricAdapter.updateProgress(time);
							}
							activity.lyricView.invalidate();
						}
						obtainMessage(MainActivity.MESSAGE_UPDATELYRIC).sendToTarget();
					}
				}
				break;

			case MainActivity.MESSAGE_CHANGESTATUS:
				// Lấy bài hiện tại và tiếp theo
				activity.songFinished = false;
				int songId;
				String headerText, singer;
				// arg1 1 shows the next song and arg1 0 the current one. Each branch schedules the
				// other after 20000 ms, so the header alternates for as long as messages run.
				if (msg.arg1 == 1) {
					// Lấy bài hát tiếp theo
					songId = SongQueue.getInstance().getSecond();
					if (songId != -1) {
						headerText = SongManager.getInstance().getTitleById(songId);
						singer = SongManager.getInstance().getSingerById(songId);
						// A blank singer or "-" leaves the title alone; otherwise it is shown as
						// "Title - Singer".
						if (!PlayerUtils.isBlank(singer) && !singer.equals("-"))
							headerText = headerText + " - " + singer;
						activity.showHeader(headerText, R.drawable.ic_action_next_header);
					} else {
						headerText = "Chưa có bài tiếp theo";
						activity.showHeader(headerText, R.drawable.ic_action_next_header);
					}
					sendMessageDelayed(obtainMessage(MainActivity.MESSAGE_CHANGESTATUS, 0, 0), 20000);
				} else {
					// Lấy bài hát trong hàng đợi
					songId = SongQueue.getInstance().getFirst();
					if (songId != -1) {
						headerText = SongManager.getInstance().getTitleById(songId);
						singer = SongManager.getInstance().getSingerById(songId);
						if (!PlayerUtils.isBlank(singer)
								&& !singer.equals("-"))
							headerText = headerText + " - " + singer;
						activity.showHeader(headerText, R.drawable.ic_action_play_header);
					}
					sendMessageDelayed(obtainMessage(MainActivity.MESSAGE_CHANGESTATUS, 1, 0), 20000);
				}
				break;

			case MainActivity.MESSAGE_SHOWSCORE:// Kết quả chấm điểm
				// The score counts up from arg1 to the target in arg2, one step every 100 ms.
				// Example: 50 to 85 takes 3.5 s, then after 1 s arg1 1 picks the review. arg1
				// values 1 and 0 are below 50, so they skip this block.
				if (msg.arg1 >= 50) {
					activity.scoreText.setText(String.valueOf(msg.arg1));
					if (msg.arg1 < msg.arg2) {
						sendMessageDelayed(obtainMessage(MainActivity.MESSAGE_SHOWSCORE, msg.arg1 + 1,
								msg.arg2), 100);
					} else {
						sendMessageDelayed(obtainMessage(MainActivity.MESSAGE_SHOWSCORE, 1, msg.arg2), 1000);
					}
				}

				// Targets below 70 leave the review text unchanged. The score closes itself 8000
				// ms after the review is chosen.
				if (msg.arg1 == 1) {
					if (msg.arg2 >= 70 && msg.arg2 <= 79) {
						int k = activity.random.nextInt(activity.scoring70Messages.length);
						activity.reviewText.setText(activity.scoring70Messages[k]);
					}
					if (msg.arg2 >= 80 && msg.arg2 <= 89) {
						int k = activity.random.nextInt(activity.scoring80Messages.length);
						activity.reviewText.setText(activity.scoring80Messages[k]);
					}
					if (msg.arg2 >= 90 && msg.arg2 <= 99) {
						int k = activity.random.nextInt(activity.scoring90Messages.length);
						activity.reviewText.setText(activity.scoring90Messages[k]);
					}
					if (msg.arg2 == 100) {
						int k = activity.random.nextInt(activity.scoring100Messages.length);
						activity.reviewText.setText(activity.scoring100Messages[k]);
					}
					// Auto close
					sendMessageDelayed(obtainMessage(MainActivity.MESSAGE_SHOWSCORE, 0, msg.arg2), 8000);
				}
				// Closing hides the score, pauses and stops the karaoke player, then returns to
				// idle.
				if (msg.arg1 == 0) {
					activity.scoreShowing = false;
					activity.scoreView.setVisibility(View.GONE);
					activity.skplayerPlayPause(false);
					activity.skplayerStop();
					activity.resumeIdle();
				}
				break;

			case 101:
				// Ẩn tiêu đề bài hát.
				if (activity.headerView.getVisibility() == View.VISIBLE) {
					activity.headerView.setVisibility(View.INVISIBLE);
				}
				break;

			case MainActivity.MESSAGE_HIDEMENU:
				// Ẩn menu
				if (activity.bottomMenu.getVisibility() == View.VISIBLE) {
					activity.bottomMenu.setVisibility(View.INVISIBLE);
				}
				if (activity.songListView.getVisibility() == View.VISIBLE) {
					activity.songListView.setVisibility(View.GONE);
				}
				if (activity.queueView.getVisibility() == View.VISIBLE) {
					activity.queueView.setVisibility(View.GONE);
				}
				if (activity.toolTipText.getVisibility() == View.VISIBLE) {
					activity.toolTipText.setVisibility(View.INVISIBLE);
				}
				if (activity.dspView.getVisibility() == View.VISIBLE) {
					activity.dspView.setVisibility(View.GONE);
				}
				activity.menuVisible.set(false);
				break;

			case 22:
				String imagePath = (String) msg.obj;
				// An earlier hide timer is removed first so it cannot hide the new picture early.
				// The new image stays visible for 20000 ms.
				if (!PlayerUtils.isEmpty(imagePath)) {
					activity.picture.load(imagePath, false, false);
					activity.picture.setVisibility(View.VISIBLE);
					activity.headerView.bringToFront();
					activity.rootLayout.requestLayout();
					activity.rootLayout.invalidate();
					removeMessages(116);
					sendMessageDelayed(obtainMessage(116), 20000);
				}
				break;

			case 21: {
				if (activity.hasKaraokeTrack) {
					// arg1 carries the pitch offset by 100, e.g. 98 gives "Tone -2", 103 gives
					// "Tone +3" and 100 gives "Tone 0".
					activity.pitch = msg.arg1 - 100;
					String toneText = "Tone ";
					if (activity.pitch > 0) {
						toneText += "+" + String.valueOf(activity.pitch);
					} else {
						toneText += String.valueOf(activity.pitch);
					}
					// Đặt delta pitch cho bài hiện tại
					activity.skplayerSetPitch(activity.pitch);
					activity.dspPanel.setTone(activity.pitch);
					PlayerUtils.showToast(activity, toneText, Toast.LENGTH_SHORT);
				} else {
					PlayerUtils.showToast(activity,
							"Định dạng nhạc không hỗ trợ tăng giảm Tone.",
							Toast.LENGTH_SHORT);
				}
				break;
			}

			case 20:
				if (!activity.scoreShowing) {
					activity.repeatSong();
				}
				break;

			case 19:
				if (!activity.scoreShowing) {
					// arg1 1 turns scoring on; any other value turns it off. The new setting is
					// reported through notifyScoringFor.
					if (msg.arg1 == 1) {
						MainActivity.scoringEnabled = true;
						activity.scoringButton.setImageResource(R.drawable.checkbox_checked);
					} else {
						MainActivity.scoringEnabled = false;
						activity.scoringButton.setImageResource(R.drawable.checkbox_unchecked);
					}
					MainActivity.notifyScoringFor(activity, MainActivity.scoringEnabled);
				}
				break;

			case 8:
				// arg1 1 selects track 0 and anything else selects track 1. For karaoke files this
				// only acts when there are exactly two tracks. setTrackIndex reads vocalTrack
				// before it is overwritten. notifyMode runs in every case.
				if (activity.hasKaraokeTrack) {
					if (activity.skplayerGetTrackCount() == 2) {
						activity.skplayerSelectTrack((msg.arg1 == 1) ? 0 : 1);
						activity.playbackController.setTrackIndex((MainActivity.vocalTrack == 1) ? 0 : 1);
						MainActivity.vocalTrack = msg.arg1;
						if (MainActivity.vocalTrack == 0) {
							activity.audioButton.setImageResource(R.drawable.ic_action_mic);
						} else {
							activity.audioButton.setImageResource(R.drawable.ic_action_headphones);
						}
					}
				} else {
					activity.playbackController.selectTrack((msg.arg1 == 1) ? 0 : 1);
					MainActivity.vocalTrack = msg.arg1;
					if (MainActivity.vocalTrack == 0) {
						activity.audioButton.setImageResource(R.drawable.ic_action_mic);
					} else {
						activity.audioButton.setImageResource(R.drawable.ic_action_headphones);
					}
				}
				activity.notifyMode((byte) MainActivity.vocalTrack);
				break;

			case 4:
				if (!activity.scoreShowing) {
					activity.playOrSkip();
				}
				break;

			case 5:
				if (!activity.scoreShowing) {
					activity.skipSong();
				}
				break;

			case 6:
				if (!activity.scoreShowing) {
					activity.stopPlayback();
				}
				break;

			case 7:
				if (!activity.scoreShowing) {
					activity.pauseIfPlaying();
				}
				break;

			case 2:
				// Messages 2 and 3 differ only in the flag passed to onItemChecked: false for 2,
				// true for 3.
				activity.onItemChecked(msg.arg1, false);
				break;

			case 3:
				activity.onItemChecked(msg.arg1, true);
				break;

			case 1:
				if (activity.dialog != null && activity.dialog.isShowing()) {
					activity.dialog.dismiss();
				}
				break;

			case 12:
				// lockFirstResult blocks both queue moves (to top and up one).
				if (!activity.lockFirstResult) {
					activity.queuePanel.moveToTop(msg.arg1);
					activity.queuePanel.refresh();
				} else {
					PlayerUtils.showToast(activity, "Đã khóa chèn.", Toast.LENGTH_LONG);
				}
				break;

			case 11:
				if (!activity.lockFirstResult) {
					// The same lock as message 12 applies here. The panel is refreshed after each
					// edit so the list shows the new order.
					activity.queuePanel.swapWithPrevious(msg.arg1);
					activity.queuePanel.refresh();
				} else {
					PlayerUtils.showToast(activity, "Đã khóa chèn.", Toast.LENGTH_LONG);
				}
				break;

			case 13:
				// Removal is not blocked by lockFirstResult.
				activity.queuePanel.removeItem(msg.arg1);
				activity.queuePanel.refresh();
				break;

			case 16:
				activity.increaseVolume();
				break;

			case 17:
				activity.decreaseVolume();
				break;

			case 18: {
				String text = (String) msg.obj;
				// The text is kept as lastMessage before it is shown; arg1 is passed through to
				// showMessage.
				activity.lastMessage = text;
				activity.showMessage(text, msg.arg1);
				break;
			}
		}
	}
}
