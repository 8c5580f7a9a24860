/*
 * Runs the main karaoke screen: it takes song picks from the list panel, the number keypad and
 * remote clients, keeps them in the SongQueue singleton and plays the queue head through a
 * KaraokePlayer, a native player loaded as skplayer, or both. Control flows from a pick through
 * playSong, which loads lyrics and starts the players, to the onCompleted or onError callbacks,
 * which call stopPlayback and then resumeIdle to drop the finished head and start the next entry.
 * A separate MediaPlayer loops a muted background video on the surface view for .mid and .mp3
 * songs. Shared fields such as playState, hasKaraokeTrack, vocalTrack and autoMode tie these paths
 * together, and every timer is a delayed message on one MainHandler. onCreate must start the
 * native player, then run initSettings before initViews, because the views read the loaded
 * preferences, and create the handler before the remote server that is given it.
 */
package com.elverio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.photo.PhotoView;
import com.elverio.photo.RoundedImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity // Giao dien chinh
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener, QueueActionListener,
        EqualizerCallback, PanelInteractionListener, PlayerListener {
    static {
        // Runs once when the class is loaded, before any instance exists; every native method
        // declared below needs this library, so a load failure stops the class from loading at
        // all.
        System.loadLibrary("skplayer");
    }

    /**
     * Multi-tap table for the 2 to 9 keys, indexed by keyCode - KEYCODE_2. Each entry lists its
     * letters and then the digit itself, so cycling one key ends on the digit before wrapping. The
     * 7 and 9 entries have five characters, the rest four.
     */
    public static final String[] keypadLetters = {"abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
            "wxyz9"};

    /**
     * Its result is appended to the external storage root to give the default background photo
     * path, in initViews and in onCreate when box mode has no songs.
     */
    private native String getString1();

    /**
     * Its result is put between the last IP octet and the saved hotspot password to build the
     * remote label in onResume.
     */
    final native String getString2();

    public static boolean scoringEnabled; // bat/tat cham diem
    public static int maxVolume;
    public static int currentVolume;
    /**
     * The values stay within 0 and maxVolume because the volume methods clamp them. vocalTrack 0
     * goes with the mic icon and 1 with the headphones icon, and the track index passed to both
     * players is the reverse: vocalTrack 1 selects track 0 and vocalTrack 0 selects track 1.
     */
    public static int vocalTrack;

    /**
     * Created in initViews with the surface view and this activity as listener. It plays every
     * file not routed to openKaraoke, and vocal switching calls selectTrack or setTrackIndex on
     * it.
     */
    KaraokePlayer playbackController;

    KaraokeLyric lyricView;
    LyricsPlayer lyricAdapter; // hien thi loi bai hat
    PhotoView backgroundPhoto; // hinh nen lon
    RoundedImageView picture;
    ImageView numberImage;

    private ImageButton songListButton;
    private ImageButton queueButton;
    private ImageButton settingsButton;
    ImageButton scoringButton;
    ImageButton audioButton;
    private ImageButton dspButton;
    private ImageButton lockButton;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton randomModeButton;
    private ImageButton repeatButton;

    private ImageButton wifiApButton;

    private ImageView headerIcon;
    private StrokeTextView headerText;

    private StrokeTextView numberText;
    private StrokeTextView matchedSongText;
    LinearLayout selectSongPanel; // panel chon bai hat theo so

    private SongListController songListPanel;
    QueuePanel queuePanel;
    EqualizerPanel dspPanel;
    WifiHotspotController wifiHotspot;
    WifiManager wifiManager;

    private SocketServerThread remoteServer; // server dieu khien tu xa

    /**
     * A MainHandler built in initHandler. All the MESSAGE_* timers are posted to it, and onDestroy
     * sets it to null after removing its pending messages.
     */
    Handler handler;

    String[] backgroundPhotos;
    Random random;

    private AudioManager audioManager;
    /**
     * Only the background video. It is null whenever no video is open: openVideo creates it,
     * stopVideo releases it, and onCompletion reuses it to loop the same file.
     */
    MediaPlayer mediaPlayer;
    private SurfaceView videoView;
    private SurfaceHolder surfaceHolder;

    boolean autoMode; // che do chon bai ngau nhien
    private boolean hasBackgroundVideo; // true neu co video nen
    boolean hasKaraokeTrack; // true khi bai dang phat bang skplayer
    private boolean videoSized; // video da dat kich thuoc chua
    private boolean resumeVideo; // true neu video nen bi dung khi tam dung activity
    private boolean exiting; // true khi da xac nhan thoat ung dung
    /**
     * Set to true by playSong, stopPlayback and onError. onCompleted shows a score only while it
     * is false.
     */
    boolean songFinished;
    private String videoPath; // duong dan toi file video neu co

    private final List pendingSongs = new ArrayList<>();

    /**
     * Read from the key handler and the touch path; toggleMenu flips it with compareAndSet so the
     * test and the change happen as one step.
     */
    AtomicBoolean menuVisible;

    StrokeMessageView messageView; // hien thi thong bao
    /**
     * Written back into messageView when a panel is toggled while a MESSAGE_HIDEMESSAGE timer is
     * still pending.
     */
    String lastMessage;

    View bottomMenu;
    View headerView;
    View rootLayout;
    View songListView;
    View queueView;
    View dspView;

    private int outputSampleRate;
    /**
     * Both come from AudioManager output properties in onCreate and are passed only to
     * skplayerInit.
     */
    private int outputFramesPerBuffer;

    String karaokeFile;
    /**
     * Sibling files of the current song with the extension swapped. For "/music/song.mkv" they are
     * "/music/song.kar" and "/music/song.voc"; if either exists the native player is opened with
     * both paths.
     */
    String vocalFile;

    private ProgressBar progressBar;

    Dialog dialog;

    private com.a.a.k helper;

    View scoreView;
    TextView scoreText;
    TextView reviewText;
    StrokeTextView remoteText;

    VolumeBar volumeBar;
    TextView toolTipText;

    StreamServer streamServer;

    int playState;
    /**
     * Starts at -2 so that onItemMove's first request never matches a stored id, unless a caller
     * passes -2 itself.
     */
    int lastMoveSongId;
    int lastLyricPosition;
    long startTime;
    int pitch;
    /**
     * While true, touch, MENU and the skip keys leave the menu and the current state alone.
     */
    boolean scoreShowing;
    boolean lockFirstResult;
    int keyRepeatIndex;
    private int lastKeyCode;
    /**
     * Fixed-width digit field for picking a song by number. showNumberInput resets it from
     * defaultNumber, and each digit drops the first character and appends the new one, so the
     * width never changes: "0012" followed by 3 becomes "0123".
     */
    private StringBuffer numberBuffer;
    /**
     * Id that findNumber returned for the typed digits, or -1 when nothing matches; ENTER on the
     * number panel enqueues it and then resets it to -1.
     */
    private int songId;

    /**
     * Loaded from string arrays in initSettings, one array per score band from 70-79 up to 100,
     * matching the 70 to 100 range that showScore draws.
     */
    String[] scoring100Messages;
    String[] scoring90Messages;
    String[] scoring80Messages;
    String[] scoring70Messages;

    static final int STATE_READY = 0; // khi khong co bai nao dc chon
    static final int STATE_ERROR = -1; // khi co loi
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSE = 4;
    static final int STATE_ENDING = 5;

    /**
     * Message codes for the handler. Each timer is kept single by removing the code before posting
     * it again, as in onInteraction.
     */
    static final int MESSAGE_HIDEMENU = 100;
    static final int MESSAGE_SHOWSCORE = 102;
    static final int MESSAGE_CHANGESTATUS = 103;
    static final int MESSAGE_UPDATELYRIC = 104;
    static final int MESSAGE_CHANGEBACKGROUND = 105;
    static final int MESSAGE_HIDEMESSAGE = 106;
    static final int MESSAGE_HIDESYSTEMUI = 107;
    static final int MESSAGE_UPDATEREMOTEIP = 111;
    static final int MESSAGE_APPENDCHAR = 112;
    static final int MESSAGE_HIDENUMBERINPUT = 113;
    static final int MESSAGE_RESUMEVIDEO = 115;
    static final int MESSAGE_HIDEVOLUME = 117;
    static final int MESSAGE_RESUMEIDLE = 118;
    static final int MESSAGE_CHECKEND = 119;
    static final int MESSAGE_NOTIFYREADY = 120;

    /**
     * Called by panels on user activity. Removing the message first means only one
     * MESSAGE_HIDEMENU is ever pending, so the menu timer always counts 30 seconds from the latest
     * interaction.
     */
    @Override
    public void onInteraction() { // reset lai thoi gian tu dong an menu
        handler.removeMessages(MESSAGE_HIDEMENU);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDEMENU), 30000);
    }

    /**
     * Called once in onCreate with the device's frames per buffer, tracing off, three gains of 1
     * and a log folder under external storage.
     */
    private native void skplayerInit(int bufferSize, boolean trace, float lowGain, float midGain, float highGain,
                                    String logFolder, int sampleRate);

    private native boolean skplayerRelease();

    /**
     * Takes a karaoke path and a vocal path. openKaraoke and showScore pass an empty second path;
     * playSong and playRandomSong pass the .kar and .voc siblings.
     */
    final native void skplayerOpen(String file1, String file2);

    /**
     * Only reached through setGains, which switches the EQ off instead of calling this when all
     * three gains are 1.
     */
    private native void skplayerSet3BandEQ(float lowGain, float midGain, float highGain);

    private native boolean skplayerEnableEQ(boolean flag);

    final native void skplayerPlayPause(boolean flag);

    final native void skplayerSetPitch(int pitch);

    final native void skplayerStop();

    final native void skplayerSeekTo(int pos);

    final native int skplayerGetCurrentPosition();

    /**
     * Vocal switching on the native player happens only when this returns exactly 2.
     */
    final native int skplayerGetTrackCount();

    final native void skplayerSelectTrack(int index);

    final native boolean skplayerIsEnd();

    final native int skplayerGetLoadSuccessCount();

    final native int skplayerGetErrorCount();

    /**
     * onReady reads it to set vocalTrack and the audio icon to match the track that the native
     * player chose.
     */
    private native int skplayerGetCurrentTrack();

    final native boolean skplayerIsError();

    // cho cac lop ngoai goi phuong thuc rieng
    static void loadLyricsFor(MainActivity activity, String song) {
        activity.loadLyrics(song);
    }

    static void openKaraokeFor(MainActivity activity, String file) {
        activity.openKaraoke(file);
    }

    static void notifyScoringFor(MainActivity activity, boolean enabled) {
        activity.notifyScoring(enabled);
    }

    /**
     * Flips auto mode. Turning it on resets track 0 and the headphones icon, tells remote clients
     * and empties the queue. In both directions skipSong follows: with auto on outside box mode it
     * ends the current song and queues a random one; with auto off it just advances to the next
     * queued pick.
     */
    private void toggleAutoMode() {
        autoMode = !autoMode;
        if (autoMode) {
            playbackController.selectTrack(0);
            vocalTrack = 1;
            audioButton.setImageResource(R.drawable.ic_action_headphones);
            notifyMode((byte) vocalTrack);
            // Clearing first leaves skipSong's resumeIdle with an empty queue, so the random song
            // queued after it becomes the head and starts at once.
            SongQueue.getInstance().clear();
            if (songListView.getVisibility() == View.VISIBLE) {
                songListPanel.refreshAdapter();
            }
            clearMessage();
        }
        skipSong();
    }

    /**
     * Only one of the song list, queue, DSP and number panels is shown at a time, so the others
     * are closed before the list is toggled. When the list ends up visible the bottom menu is
     * hidden and its auto-hide timer is cancelled.
     */
    private void showSongList() {
        queueView.setVisibility(View.GONE);
        songListPanel.togglePanel();
        selectSongPanel.setVisibility(View.INVISIBLE);
        dspView.setVisibility(View.GONE);
        // A pending hide timer means a message is still due on screen, so lastMessage is written
        // back into the message view.
        if (handler.hasMessages(MESSAGE_HIDEMESSAGE)) {
            messageView.setText(lastMessage);
        }
        if (songListView.getVisibility() == View.VISIBLE) { // reset bo dem auto dong menu
            handler.removeMessages(MESSAGE_HIDEMENU);
            hideMenu();
        }
    }

    /**
     * Same pattern as showSongList for the DSP panel: close the other panels, toggle DSP, and hide
     * the menu if DSP is now open.
     */
    private void showDsp() {
        selectSongPanel.setVisibility(View.INVISIBLE);
        songListView.setVisibility(View.GONE);
        queueView.setVisibility(View.GONE);
        if (handler.hasMessages(MESSAGE_HIDEMESSAGE)) {
            messageView.setText(lastMessage);
        }
        dspPanel.toggleVisibility();
        if (dspView.getVisibility() == View.VISIBLE) {
            handler.removeMessages(MESSAGE_HIDEMENU);
            hideMenu();
        }
    }

    /**
     * Same pattern for the queue panel; the song list and DSP close first, and the menu hides when
     * the queue ends up visible.
     */
    private void showQueue() {
        selectSongPanel.setVisibility(View.INVISIBLE);
        songListView.setVisibility(View.GONE);
        dspView.setVisibility(View.GONE);
        queuePanel.toggleVisibility();
        if (handler.hasMessages(MESSAGE_HIDEMESSAGE)) {
            messageView.setText(lastMessage);
        }
        if (queueView.getVisibility() == View.VISIBLE) {
            handler.removeMessages(MESSAGE_HIDEMENU);
            hideMenu();
        }
    }

    /**
     * Any previous player is released first so only one background player exists. The new one
     * draws on surfaceHolder, which callers set beforehand (surfaceCreated or playSong), and plays
     * videoPath. prepareAsync returns at once and onPrepared starts playback. If setup throws, the
     * trace is printed and the new player stays unprepared.
     */
    private void openVideo() {
        videoSized = false;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.prepareAsync();
            videoView.requestLayout();
            videoView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the MESSAGE_RESUMEVIDEO that onPrepared posts before the player is released; with no
     * player open only that removal happens.
     */
    private void stopVideo() {
        handler.removeMessages(MESSAGE_RESUMEVIDEO);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Reads the system volume first so that changes made outside the app are counted, then steps
     * down by one, never below 0. The volume bar shows the result and hides 5 seconds after the
     * last press.
     */
    final void decreaseVolume() {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --currentVolume, 0);
        }
        volumeBar.setValue(currentVolume);
        if (volumeBar.getVisibility() != View.VISIBLE) {
            volumeBar.setVisibility(View.VISIBLE);
        }
        handler.removeMessages(MESSAGE_HIDEVOLUME);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDEVOLUME), 5000);
    }

    /**
     * Mirrors decreaseVolume: one step up, never above maxVolume from initSettings; at the maximum
     * the bar is shown again without changing anything.
     */
    final void increaseVolume() {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume < maxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++currentVolume, 0);
        }
        volumeBar.setValue(currentVolume);
        if (volumeBar.getVisibility() != View.VISIBLE) {
            volumeBar.setVisibility(View.VISIBLE);
        }
        handler.removeMessages(MESSAGE_HIDEVOLUME);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDEVOLUME), 5000);
    }

    /**
     * Flips scoring, saves it under key_scoring so initSettings restores it next start, updates
     * the checkbox icon and broadcasts the new value to remote clients.
     */
    private void toggleScoring() {
        scoringEnabled = !scoringEnabled;
        PlayerUtils.setPrefBoolean(this, "key_scoring", scoringEnabled);
        if (scoringEnabled) {
            scoringButton.setImageResource(R.drawable.checkbox_checked);
        } else {
            scoringButton.setImageResource(R.drawable.checkbox_unchecked);
        }
        notifyScoring(scoringEnabled);
    }

    /**
     * exiting makes onDestroy end the whole process after cleanup. The queue is cleared before
     * stopPlayback so nothing remains to resume.
     */
    final void exitApp() {
        exiting = true;
        SongQueue.getInstance().clear();
        stopPlayback();
        finish();
    }

    /**
     * Builds lyric text for .mid and .mp3 songs and hands it to a new LyricsPlayer; other songs
     * only cancel the background and lyric timers. A .mid reads its .txt sibling. A .mp3 reads
     * .txt in box mode when the first '|' field starts with txtLyricPrefix, otherwise .xml when
     * that file exists, otherwise .lrc. Every call ends by posting MESSAGE_CHANGESTATUS with arg1
     * set to 1, 20 seconds later.
     */
    private void loadLyrics(String song) {
        if (song.endsWith(".mid") || song.endsWith(".mp3")) {
            // Without a background video, the background photo changes right away unless a change
            // is already pending.
            if (!hasBackgroundVideo && !handler.hasMessages(MESSAGE_CHANGEBACKGROUND)) {
                handler.obtainMessage(MESSAGE_CHANGEBACKGROUND).sendToTarget();
            }
            // A missing file, bad encoding or malformed XML is caught below and printed; the lyric
            // update message is still posted after the catch.
            try {
                StringBuilder filteredContent = new StringBuilder();
                boolean isLrc = false;
                if (song.endsWith(".mid")) {
                    // In box mode the song string is "prefix|path", and only the part after '|' names the file.
                    String path = (ElveRioPlayerApplication.boxMode ? PlayerUtils.splitTrimmed(song, '|')[1] : song).replace(".mid", ".txt");
                    File file = new File(path);
                    InputStream fis = new FileInputStream(file);
                    // Lyric text files are read as UTF-16. readLine strips line endings, so '\n'
                    // is put back after every line.
                    InputStreamReader isr = new InputStreamReader(fis, "UTF-16");
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    while (true) {
                        line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        filteredContent.append(line).append('\n');
                    }
                    fis.close();
                    isr.close();
                    br.close();
                } else {
                    // The .xml path is the default. In box mode it is taken from the file field
                    // after '|', and items is used only in box mode.
                    String path = song.replace(".mp3", ".xml");
                    String[] items = PlayerUtils.splitTrimmed(song, '|');
                    if (ElveRioPlayerApplication.boxMode) {
                        path = items[1].replace(".mp3", ".xml");
                    }
                    if (ElveRioPlayerApplication.boxMode
                            && items[0].startsWith(ElveRioPlayerApplication.txtLyricPrefix)) {
                        path = items[1].replace(".mp3", ".txt");
                        File file = new File(path);
                        InputStream fis = new FileInputStream(file);
                        InputStreamReader isr = new InputStreamReader(fis, "UTF-16");
                        BufferedReader br = new BufferedReader(isr);
                        String line;
                        while (true) {
                            line = br.readLine();
                            if (line == null) {
                                break;
                            }
                            filteredContent.append(line).append('\n');
                        }
                        fis.close();
                        isr.close();
                        br.close();
                    } else {
                        // With no .xml beside the song the .lrc file is read, and isLrc sends the
                        // result to parseWordLyricsTimed.
                        File file = new File(path);
                        if (!file.exists()) {
                            isLrc = true;
                            path = (ElveRioPlayerApplication.boxMode ? items[1] : song).replace(".mp3", ".lrc");
                            file = new File(path);
                            InputStream fis = new FileInputStream(file);
                            InputStreamReader isr = new InputStreamReader(fis, "UTF-16");
                            BufferedReader br = new BufferedReader(isr);
                            String line;
                            while (true) {
                                line = br.readLine();
                                if (line == null) {
                                    break;
                                }
                                // Angle brackets become square ones, so the search below finds
                                // bracketed tags of either kind.
                                line = line.trim().replace('<', '[').replace('>', ']');
                                int lastOpen = line.lastIndexOf("[");
                                int lastClose = line.lastIndexOf("]");
                                int starTag = line.lastIndexOf("]* [");
                                // When the line holds "]* [", the kept text starts at the '['
                                // after "]* " (starTag + 3). A tag that ends the line is cut off at
                                // its '['. Example: "abc[00:05.00]" becomes "abc".
                                if (starTag >= 0) {
                                    if (lastClose == line.length() - 1) {
                                        line = line.substring(starTag + 3, lastOpen);
                                    } else {
                                        line = line.substring(starTag + 3);
                                    }
                                } else {
                                    if (lastClose == line.length() - 1) {
                                        line = line.substring(0, lastOpen);
                                    }
                                }
                                // Star marks are dropped only after the tag cutting above, which
                                // needed them to find "]* [".
                                line = line.replace("*", "");
                                filteredContent.append(line).append('\n');
                            }
                            fis.close();
                            isr.close();
                            br.close();
                        } else {
                            // Each <param> element is one lyric line, and its element children are
                            // words whose start time comes from the "va" attribute via
                            // parseTimeHms. Words are written as "[time]word " and the trailing
                            // space of each line is cut, giving lines such as "[1000]hello
                            // [1500]world".
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            // Entity references are not expanded while the XML file is parsed.
                            dbf.setExpandEntityReferences(false);
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc = db.parse(file);
                            NodeList lines = doc.getElementsByTagName("param");
                            // Kept across lines so that the first word of a line can be compared
                            // with the last word written on the previous line.
                            int lastTimestamp = 0;
                            for (int i = 0; i < lines.getLength(); i++) {
                                NodeList words = lines.item(i).getChildNodes();
                                boolean isNewParagraph = false;
                                boolean newToken = true;
                                for (int j = 0; j < words.getLength(); j++) {
                                    if (words.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                        Element element = (Element) words.item(j);
                                        int timestamp = PlayerUtils.parseTimeHms(element.getAttribute("va"));
                                        // Runs once per line after the first, at its first element
                                        // child. A gap over 15000 ms adds an extra '\n' and so a
                                        // blank line: a previous word at 10000 and this one at
                                        // 26000 gives 16000, so the blank line is added.
                                        if (i > 0 && !isNewParagraph) { // noi dong moi tai day
                                            isNewParagraph = true;
                                            if (timestamp - lastTimestamp > 15000) {
                                                filteredContent.append('\n');
                                            }
                                        }
                                        String word = element.getTextContent();
                                        if (!PlayerUtils.isBlank(word)) {
                                            // A word whose node is the first child of its line
                                            // clears newToken, so unless it starts with a space it
                                            // is joined to the text before it.
                                            if (j == 0) {
                                                newToken = false;
                                            }
                                            boolean leadingSpace = word.charAt(0) == ' ';
                                            // Words with '*' or '♪' are skipped whole, leaving
                                            // lastTimestamp and newToken unchanged.
                                            if (!word.contains("*") && !word.contains("♪")) {
                                                if (newToken || leadingSpace) {
                                                    // A word that starts with a space or follows one
                                                    // ending in a space gets its own tag. Any other word
                                                    // is joined to the previous one: the trailing space
                                                    // is cut and the word takes the earlier time. "hel"
                                                    // at 1000 followed by "lo " at 1200 gives
                                                    // "[1000]hello ", and newToken turns true because
                                                    // "lo " ends with a space.
                                                    filteredContent.append('[').append(timestamp).append(']').append(word.replace(" ", "")).append(' ');
                                                } else {
                                                    timestamp = lastTimestamp;
                                                    filteredContent.setLength(filteredContent.length() - 1);
                                                    filteredContent.append(word.replace(" ", "")).append(' ');
                                                }
                                                lastTimestamp = timestamp;
                                                newToken = word.charAt(word.length() - 1) == ' ';
                                            }
                                        }
                                    }
                                }
                                // Cuts the last character of the line, which is the space written
                                // after its last word; '\n' then goes between lines but not after
                                // the last one.
                                filteredContent.setLength(filteredContent.length() - 1);
                                if (i < lines.getLength() - 1) {
                                    filteredContent.append('\n');
                                }
                            }
                        }
                    }
                }
                // Timed LRC text goes to parseWordLyricsTimed. Text starting with '[', which is
                // what the XML branch writes, goes to parseWordLyrics. Anything else goes to
                // parseLyrics.
                String content = filteredContent.toString();
                lyricAdapter = new LyricsPlayer();
                if (isLrc) {
                    lyricAdapter.parseWordLyricsTimed(content);
                } else {
                    // Empty content makes charAt(0) throw; the catch then prints it and lyricView
                    // keeps the adapter it had.
                    if (content.charAt(0) == '[') {
                        lyricAdapter.parseWordLyrics(content);
                    } else {
                        lyricAdapter.parseLyrics(content);
                    }
                }
                lyricView.setAdapter(lyricAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastLyricPosition = -1;
            handler.obtainMessage(MESSAGE_UPDATELYRIC).sendToTarget();
        } else {
            // Songs without lyrics stop any background change and lyric update still queued from
            // an earlier song.
            handler.removeMessages(MESSAGE_CHANGEBACKGROUND);
            handler.removeMessages(MESSAGE_UPDATELYRIC);
        }
        // Posted for every song type with arg1 1, and removed again by stopPlayback,
        // pausePlayback, onError and onCompleted.
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_CHANGESTATUS, 1, 0), 20000);
    }

    /**
     * Plays a single file on the native player (empty second path) for .mp3 songs and .mid files
     * of 2000000 bytes or more. Pitch resets to 0 and the DSP panel shows it, and vocalTrack is
     * set to 0 with the mic icon. The audio button is hidden, and MESSAGE_NOTIFYREADY follows 1.5
     * seconds later.
     */
    private void openKaraoke(String karaokeFile) {
        hasKaraokeTrack = true;
        skplayerOpen(karaokeFile, "");
        skplayerPlayPause(true);
        pitch = 0;
        dspPanel.setTone(pitch);
        vocalTrack = 0;
        audioButton.setImageResource(R.drawable.ic_action_mic);
        audioButton.setVisibility(View.INVISIBLE);
        // vocalTrack was just set to 0, so the controller is given track index 1.
        playbackController.setTrackIndex(vocalTrack == 1 ? 0 : 1);
        notifyMode((byte) vocalTrack);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_NOTIFYREADY), 1500);
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch; only its OK button, handled by
     * RetryDialogListener, closes it.
     */
    final void showExpireDialog(int value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name).setMessage(getString(R.string.app_expire) + ": " + value
                + ". Truy cập vendor.example hoặc gửi email tới support@vendor.example để được hỗ trợ.");
        builder.setPositiveButton(R.string.ok, new RetryDialogListener(this));
        Dialog expireDialog = builder.create();
        expireDialog.setCancelable(false);
        expireDialog.setCanceledOnTouchOutside(false);
        expireDialog.show();
    }

    /**
     * Plays a random catalogue song directly, without adding it to the queue, and does nothing
     * when the catalogue is empty. The background video is torn down first because this path plays
     * the file through the controller with its own video. When .kar or .voc siblings exist the
     * native player runs beside the controller; the mode is broadcast here only when it does not,
     * since onReady broadcasts it when hasKaraokeTrack is set.
     */
    final void playRandomSong() { // phat ngau nhien mot bai trong che do tu chon
        hasKaraokeTrack = false;
        if (SongManager.getInstance().getSize() > 0) {
            if (videoView.getVisibility() == View.VISIBLE) {
                videoView.getHolder().removeCallback(this);
                surfaceHolder = null;
                stopVideo();
            }
            autoMode = true;
            String path = SongManager.getInstance().getRandomSong();
            playbackController.selectTrack(0);
            audioButton.setVisibility(View.VISIBLE);
            audioButton.setImageResource(R.drawable.ic_action_headphones);
            vocalTrack = 1;
            playState = STATE_PLAYING;
            playPauseButton.setImageResource(R.drawable.ic_action_pause);
            // The last four characters are taken as the extension, so "/m/song.mkv" gives ".mkv",
            // "/m/song.kar" and "/m/song.voc".
            String extension = path.substring(path.length() - 4);
            karaokeFile = path.replace(extension, ".kar");
            vocalFile = path.replace(extension, ".voc");
            File karaoke = new File(karaokeFile);
            File vocal = new File(vocalFile);
            if (karaoke.exists() || vocal.exists()) {
                hasKaraokeTrack = true;
                skplayerOpen(karaokeFile, vocalFile);
                skplayerPlayPause(true);
            }
            playbackController.play(path);
            rootLayout.requestLayout();
            rootLayout.invalidate();
            if (!hasKaraokeTrack) {
                notifyMode((byte) vocalTrack);
            }
        }
    }

    /**
     * Loads preferences and derived state that initViews reads, so it must run first: scoring and
     * lock flags, the background video source, audio routing, the music volume range and the score
     * message arrays. It also resets the key, menu and play state counters.
     */
    private void initSettings() {
        lastMoveSongId = -2;
        keyRepeatIndex = 0;
        lastKeyCode = -1;
        vocalTrack = 0;
        scoringEnabled = PlayerUtils.getPrefBoolean(this, "key_scoring");
        scoreShowing = false;
        lockFirstResult = PlayerUtils.getPrefBoolean(this, "key_lock_1st_res");
        exiting = false;
        menuVisible = new AtomicBoolean(false);
        playState = STATE_READY;
        backgroundPhotos = PhotoManager.getInstance().getPhotoPaths();
        songFinished = false;
        // Box mode and screen mode use fixed video names under boxFolder. Otherwise
        // karaoke_background decides: 0 means no video, 1 means the user path saved under
        // key_video_path, and any other positive value means the default mp4 under external
        // storage. A path that is not an existing regular file then clears hasBackgroundVideo.
        if (ElveRioPlayerApplication.boxMode) {
            hasBackgroundVideo = true;
            videoPath = ElveRioPlayerApplication.boxFolder + "background/skplayer.mkv";
        } else if (ElveRioPlayerApplication.screenMode) {
            hasBackgroundVideo = true;
            videoPath = ElveRioPlayerApplication.boxFolder + "skplayer.mkv";
        } else {
            int backgroundMode = PlayerUtils.getPrefIntOrZero(this, "karaoke_background");
            hasBackgroundVideo = backgroundMode > 0;
            if (backgroundMode == 1) {
                videoPath = PlayerUtils.getPrefString(this, "key_video_path");
                if (!PlayerUtils.isEmpty(videoPath)) {
                    File file = new File(videoPath);
                    if (!file.exists()) {
                        // A saved path from another storage root is tried on each known root that
                        // is shorter than the path. The root replaces the same number of leading
                        // characters: "/storage/AAAA-1111/v.mp4" with root "/storage/BBBB-2222"
                        // gives "/storage/BBBB-2222/v.mp4". The swap counts characters, so it
                        // matches when both roots have the same length.
                        List<String> knownStoragePaths = StorageHelper.getKnownStoragePaths();
                        for (String path : knownStoragePaths) {
                            if (path.length() >= videoPath.length()) {
                                continue;
                            }
                            String candidatePath = path + videoPath.substring(path.length());
                            file = new File(candidatePath);
                            if (file.exists()) {
                                break;
                            }
                        }
                        // When no candidate exists, file holds the last one tried and videoPath
                        // keeps its saved value, which the check below then rejects.
                        if (file.exists()) {
                            videoPath = file.getAbsolutePath();
                        }
                    }
                }
            } else {
                videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/skplayer1.mp4";
            }
            if (PlayerUtils.isEmpty(videoPath)) {
                hasBackgroundVideo = false;
            }
        }
        File videoFile = new File(videoPath);
        if (!videoFile.exists() || !videoFile.isFile()) {
            hasBackgroundVideo = false;
        }
        resumeVideo = false;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // In dual screen mode a shell command sets audio.routing to 2 and is waited on before the
        // codec output parameter is set; a failure is printed and startup goes on.
        if (ElveRioPlayerApplication.dualScreenMode) {
            try {
                Process systemCmd = Runtime.getRuntime().exec("setprop audio.routing 2");
                systemCmd.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioManager.setParameters("audio_devices_out_active=AUDIO_CODEC");
        }
        // Read once here; the volume methods and the volume bar use this range.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        autoMode = false;
        numberBuffer = new StringBuffer();
        random = new Random();

        scoring100Messages = getResources().getStringArray(R.array.scoring_100_message_array);
        scoring90Messages = getResources().getStringArray(R.array.scoring_90_99_message_array);

        scoring80Messages = getResources().getStringArray(R.array.scoring_80_89_message_array);

        scoring70Messages = getResources().getStringArray(R.array.scoring_70_79_message_array);
    }

    /**
     * Gains of exactly 1 on all three bands switch the native EQ off instead of applying flat
     * gains, matching the 1, 1, 1 given to skplayerInit.
     */
    @Override
    public void setGains(float lowGain, float midGain, float highGain) {
        if (lowGain == 1 && midGain == 1 && highGain == 1) {
            skplayerEnableEQ(false);
        } else {
            skplayerEnableEQ(true);
            skplayerSet3BandEQ(lowGain, midGain, highGain);
        }
    }

    /**
     * Pitch changes reach only the native player. Otherwise a non-zero tone shows a toast when the
     * queue has songs or box auto mode is on, and a tone of 0 is ignored.
     */
    @Override
    public void setTone(int tone) {
        if (hasKaraokeTrack) {
            skplayerSetPitch(tone);
        } else if (tone != 0) {
            if (!SongQueue.getInstance().isEmpty()
                    || (ElveRioPlayerApplication.boxMode && autoMode && !hasKaraokeTrack)) {
                PlayerUtils.showToast(this, "Định dạng nhạc không hỗ trợ tăng giảm Tone.", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Created after initViews and before the remote server, which onCreate builds with this
     * handler.
     */
    private void initHandler() {
        handler = new MainHandler(this);
    }

    /**
     * Binds layout views and builds the list, queue and DSP controllers with this activity as
     * their listener. Icons follow the scoring, lock and volume values that initSettings loaded,
     * and the hotspot icon follows the current hotspot state.
     */
    private void initViews() {
        backgroundPhoto = findViewById(R.id.imgBg);
        // Box and dual screen modes skip the startup photo; in box mode onCreate loads the same
        // path only when the catalogue is empty.
        if (!ElveRioPlayerApplication.boxMode && !ElveRioPlayerApplication.dualScreenMode) {
            backgroundPhoto.load(Environment.getExternalStorageDirectory().getAbsolutePath() + getString1(), false,
                    false);
        }

        picture = findViewById(R.id.imgPicture);
        rootLayout = findViewById(R.id.layoutRoot);
        lyricView = findViewById(R.id.karaokeLyric);
        videoView = findViewById(R.id.defaultSurfaceView);
        playbackController = new KaraokePlayer(this, videoView, this);

        songListView = findViewById(R.id.songList);
        songListPanel = new SongListController(songListView);
        songListPanel.setSongListener(this);
        songListPanel.setInteractionListener(this);

        queueView = findViewById(R.id.queue);
        queuePanel = new QueuePanel(queueView);
        queuePanel.setCallbacks(this, this);

        dspView = findViewById(R.id.dsp);
        dspPanel = new EqualizerPanel(dspView, this);
        dspPanel.setChangeListener(this);

        songListButton = findViewById(R.id.btnSongList);
        songListButton.setOnClickListener(this);
        queueButton = findViewById(R.id.btnQueue);
        queueButton.setOnClickListener(this);

        scoringButton = findViewById(R.id.btnScoring);
        scoringButton.setOnClickListener(this);
        if (scoringEnabled) {
            scoringButton.setImageResource(R.drawable.checkbox_checked);
        } else {
            scoringButton.setImageResource(R.drawable.checkbox_unchecked);
        }
        lockButton = findViewById(R.id.btnLock);
        lockButton.setOnClickListener(this);
        if (lockFirstResult) {
            lockButton.setImageResource(R.drawable.ic_action_secure);
        } else {
            lockButton.setImageResource(R.drawable.ic_action_not_secure);
        }

        wifiApButton = findViewById(R.id.btnWifiAp);
        wifiApButton.setOnClickListener(this);
        // wifiManager is set in onCreate before this call. A null result leaves the Wi-Fi-off
        // icon, and onResume then skips the hotspot label.
        wifiHotspot = WifiHotspotController.create(wifiManager);
        if (wifiHotspot != null && wifiHotspot.isHotspotEnabled()) {
            wifiApButton.setImageResource(R.drawable.ic_action_network_wifi);
        } else {
            wifiApButton.setImageResource(R.drawable.ic_action_network_wifi_off);
        }

        settingsButton = findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(this);
        randomModeButton = findViewById(R.id.btnRandomMode);
        randomModeButton.setOnClickListener(this);

        bottomMenu = findViewById(R.id.bottomMenu);

        headerView = findViewById(R.id.header);
        headerIcon = headerView.findViewById(R.id.headerIcon);
        headerText = headerView.findViewById(R.id.headerText);

        messageView = findViewById(R.id.lblMessage);
        playPauseButton = findViewById(R.id.btnPlayPause);
        nextButton = findViewById(R.id.btnNext);
        repeatButton = findViewById(R.id.btnRepeat);
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        audioButton = findViewById(R.id.btnAudio);
        audioButton.setOnClickListener(this);
        dspButton = findViewById(R.id.btnDSP);
        dspButton.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);

        // popup score
        scoreView = findViewById(R.id.score);
        scoreText = findViewById(R.id.lblScore);
        reviewText = findViewById(R.id.lblReview);
        remoteText = findViewById(R.id.lblRemote);
        // Shows "?" until onResume or MESSAGE_UPDATEREMOTEIP has an address.
        remoteText.setText("?");

        selectSongPanel = findViewById(R.id.selectSong);
        numberText = findViewById(R.id.lblNumber);
        matchedSongText = findViewById(R.id.lblMatchedSongName);
        numberImage = findViewById(R.id.imgNumberInput);

        // In box and screen modes these two buttons are removed, and the DPAD handlers stop focus
        // at play/pause on the left and the Wi-Fi button on the right.
        if (ElveRioPlayerApplication.boxMode || ElveRioPlayerApplication.screenMode) {
            settingsButton.setVisibility(View.GONE);
            randomModeButton.setVisibility(View.GONE);
        }

        toolTipText = findViewById(R.id.lblToolTip);

        // The bar's range is 0 to the stream maximum read in initSettings.
        volumeBar = findViewById(R.id.volumeBar);
        volumeBar.setMax(maxVolume);
        volumeBar.setValue(currentVolume);
    }

    /**
     * Lyric updates stop before the adapter is cleared, and the status timer goes too.
     * songFinished turns true and playState becomes STATE_ENDING. Both players stop and the stream
     * server closes. The queue is left alone; resumeIdle is what drops the finished head.
     */
    final void stopPlayback() { // dat player ve trang thai idle
        handler.removeMessages(MESSAGE_UPDATELYRIC);
        lyricView.setAdapter(null);
        lyricView.invalidate();

        handler.removeMessages(MESSAGE_CHANGESTATUS);
        songFinished = true;

        playState = STATE_ENDING;
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        playPauseButton.setImageResource(R.drawable.ic_action_play);
        playbackController.stop();
        // The native player is paused and stopped only if this song used it; the flag is then
        // cleared for the next song.
        if (hasKaraokeTrack) {
            skplayerPlayPause(false);
            skplayerStop();
        }
        hasKaraokeTrack = false;

        if (headerView.getVisibility() == View.VISIBLE) {
            headerView.setVisibility(View.INVISIBLE);
        }

        // Closed and set to null so that the next song's stream starts from nothing.
        if (streamServer != null) {
            streamServer.close();
            streamServer = null;
        }
    }

    /**
     * System bars are hidden again on every toggle. compareAndSet hides an open menu; otherwise
     * the menu opens and a fresh 30 second MESSAGE_HIDEMENU is posted.
     */
    private void toggleMenu() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (menuVisible.compareAndSet(true, false)) {
            hideMenu();
        } else {
            showMenu();
            // reset bo dem auto dong menu
            handler.removeMessages(MESSAGE_HIDEMENU);
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDEMENU), 30000);
        }
    }

    /**
     * Focus goes to play/pause, and its tooltip shows only if the focus request actually landed.
     */
    private void showMenu() {
        menuVisible.set(true);
        bottomMenu.setVisibility(View.VISIBLE);
        bottomMenu.bringToFront();
        rootLayout.requestLayout();
        rootLayout.invalidate();
        playPauseButton.requestFocus();
        if (playPauseButton.isFocused()) {
            showTooltip(R.id.btnPlayPause);
        }
    }

    private void hideMenu() {
        menuVisible.set(false);
        bottomMenu.setVisibility(View.INVISIBLE);
        toolTipText.setVisibility(View.INVISIBLE);
    }

    /**
     * Drops the finished head of the queue, refreshes the list and broadcasts the new queue, then
     * plays the new head if there is one. With an empty queue, box mode checks again 3 seconds
     * later through MESSAGE_RESUMEIDLE, and other modes may hide the controller's video and show
     * the pick hint. The queue panel is refreshed in every case.
     */
    final void resumeIdle() { // xoa bai hien tai khoi queue va xu ly tiep
        SongQueue.getInstance().pollNext();
        if (songListView.getVisibility() == View.VISIBLE) {
            songListPanel.refreshAdapter();
        }
        onQueueChanged();
        if (!SongQueue.getInstance().isEmpty()) {
            playSong(SongQueue.getInstance().peekNext());
        } else {

            if (ElveRioPlayerApplication.boxMode) {
                handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_RESUMEIDLE), 3000);
            } else {
                // With auto mode off and no background player, nothing else uses the surface, so
                // the controller's video is hidden and its surface detached.
                if (!autoMode && mediaPlayer == null) {
                    playbackController.hideVideo();
                    playbackController.detachSurface();
                }
            }
            // The "pick a song" hint is not shown in auto, dual screen or box mode, where songs
            // start without a pick.
            if (!autoMode && !ElveRioPlayerApplication.dualScreenMode && !ElveRioPlayerApplication.boxMode) {
                showSelectHint();
            }
        }
        queuePanel.refresh();
    }

    /**
     * Builds a new local controller rather than using the field. Wi-Fi client and hotspot are kept
     * opposite: turning the hotspot off turns Wi-Fi back on, and turning it on switches Wi-Fi off
     * first. The remote label resets to "?" and MESSAGE_UPDATEREMOTEIP refreshes it 3 seconds
     * later; a null controller changes nothing.
     */
    private void toggleWifiHotspot() {
        WifiHotspotController wifiHotspot = WifiHotspotController.create(wifiManager);
        if (wifiHotspot != null) {
            if (wifiHotspot.isHotspotEnabled()) {
                PlayerUtils.showToast(this, "Tắt chế độ tự phát WiFi.", Toast.LENGTH_LONG);
                wifiHotspot.setHotspotEnabled(wifiHotspot.getHotspotConfiguration(), false);
                wifiApButton.setImageResource(R.drawable.ic_action_network_wifi_off);
                wifiManager.setWifiEnabled(true);
            } else {
                wifiManager.setWifiEnabled(false);
                PlayerUtils.showToast(this, "Bật chế độ tự phát WiFi.", Toast.LENGTH_LONG);
                wifiHotspot.setHotspotEnabled(wifiHotspot.getHotspotConfiguration(), true);
                wifiApButton.setImageResource(R.drawable.ic_action_network_wifi);
            }
            remoteText.setText("?");
            handler.removeMessages(MESSAGE_UPDATEREMOTEIP);
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_UPDATEREMOTEIP), 3000);
        }
    }

    /**
     * Restarts the current song. An smb song is put back with enqueueSong and the current entry is
     * skipped instead of being rewound. Other songs are rewound in place, a paused song resumes,
     * and the native player seeks to 0. With an empty queue (getFirst gives -1), for example
     * during playRandomSong, the rewind still happens.
     */
    final void repeatSong() {
        int lastId = SongQueue.getInstance().getFirst();
        if (lastId != -1) {
            String path = SongManager.getInstance().getKaraokeFileById(lastId);
            // The second argument is true only while the song is playing.
            if (!PlayerUtils.isEmpty(path) && path.startsWith("smb")) { // smb: chen lai bai vao queue
                SongQueue.getInstance().enqueueSong(lastId, playState == STATE_PLAYING);
                skipSong();
            } else {
                playbackController.rewind(playState == STATE_PAUSE);
                if (playState == STATE_PAUSE) {
                    resumePlayback(false);
                }
                if (hasKaraokeTrack) {
                    skplayerSeekTo(0);
                }
            }
        } else {
            playbackController.rewind(playState == STATE_PAUSE);
            if (playState == STATE_PAUSE) {
                resumePlayback(false);
            }
            if (hasKaraokeTrack) {
                skplayerSeekTo(0);
            }
        }
    }

    /**
     * Stops the song and advances the queue. Outside box mode, auto mode then queues a random
     * song, and with an empty queue queueSong starts it at once.
     */
    final void skipSong() {
        stopPlayback();
        resumeIdle();
        if (!ElveRioPlayerApplication.boxMode && autoMode) {
            playNextSong();
        }
    }

    /**
     * Outside box mode nothing happens while the queue is empty, which includes songs started by
     * playRandomSong. In STATE_ENDING the press advances the queue through resumeIdle instead of
     * pausing.
     */
    private void togglePlayPause() {
        if (ElveRioPlayerApplication.boxMode) {
            if (playState == STATE_PAUSE) {
                resumePlayback(false);
            } else if (playState == STATE_PLAYING) {
                pausePlayback(false);
            } else if (playState == STATE_ENDING) {
                resumeIdle();
            }
        } else {
            if (!SongQueue.getInstance().isEmpty()) {
                if (playState == STATE_PAUSE) {
                    resumePlayback(false);
                } else if (playState == STATE_PLAYING) {
                    pausePlayback(false);
                } else if (playState == STATE_ENDING) {
                    resumeIdle();
                }
            }
        }
    }

    /**
     * Same checks as togglePlayPause but never pauses: it resumes a paused song or advances from
     * STATE_ENDING.
     */
    final void playOrSkip() {
        if (ElveRioPlayerApplication.boxMode) {
            if (playState == STATE_PAUSE) {
                resumePlayback(false);
            } else if (playState == STATE_ENDING) {
                resumeIdle();
            }
        } else {
            if (!SongQueue.getInstance().isEmpty()) {
                if (playState == STATE_PAUSE) {
                    resumePlayback(false);
                } else if (playState == STATE_ENDING) {
                    resumeIdle();
                }
            }
        }
    }

    /**
     * Pauses only in STATE_PLAYING; outside box mode the queue must also hold songs.
     */
    final void pauseIfPlaying() {
        if (ElveRioPlayerApplication.boxMode) {
            if (playState == STATE_PLAYING) {
                pausePlayback(false);
            }
        } else {
            if (!SongQueue.getInstance().isEmpty()) {
                if (playState == STATE_PLAYING) {
                    pausePlayback(false);
                }
            }
        }
    }

    /**
     * Adds a song picked in the list, by number or by a remote client. In box mode the stored
     * entry is "prefix|path" and only the path is checked. smb and http sources are accepted
     * without a file check, and local files must exist. The first song in an empty queue starts at
     * once; later songs are announced in the header.
     */
    @Override
    public void onItemChecked(int id, boolean insert) { // chon 1 bai
        String path = SongManager.getInstance().getKaraokeFileById(id);
        if (ElveRioPlayerApplication.boxMode) {
            path = PlayerUtils.splitTrimmed(path, '|')[1];
        }
        String songName = SongManager.getInstance().getTitleById(id); // lay ten bai
        String authorName = SongManager.getInstance().getSingerById(id);

        if (path.startsWith("smb") || path.startsWith("http") || new File(path).exists()) {
            int queueLast = SongQueue.getInstance().getLast(); // bai cuoi
            // Only a repeat of the last queued id is refused: with queue [5, 8], picking 8 shows
            // the duplicate toast and picking 5 is queued.
            if (queueLast != -1 && queueLast == id) { // khong chon 2 bai lien tiep nhau
                PlayerUtils.showToast(this, getString(R.string.song_duplicated), Toast.LENGTH_SHORT);
            } else {
                clearMessage();
                // A singer of "-" counts as no singer, so the toast shows the title alone.
                if (!PlayerUtils.isBlank(authorName) && !authorName.equals("-")) {
                    songName += " - " + authorName;
                }
                // With lockFirstResult set, a request to insert is turned into adding at the end.
                // An inserted song goes behind the head, which is the current song whether it
                // plays, is paused or has just ended.
                if (insert && !lockFirstResult) { // chen hoac khoa chen
                    SongQueue.getInstance().enqueueSong(id, playState != STATE_READY);
                    PlayerUtils.showToast(this, "Đã chèn: " + songName, Toast.LENGTH_LONG);
                } else {
                    SongQueue.getInstance().enqueue(id); // add vao cuoi
                    if (!insert) {
                        PlayerUtils.showToast(this, "Đã chọn: " + songName, Toast.LENGTH_LONG);
                    } else {
                        PlayerUtils.showToast(this, "Đã khóa chèn. Đã chọn: " + songName, Toast.LENGTH_LONG);
                    }
                }
                queuePanel.refresh();
                if (songListView.getVisibility() == View.VISIBLE) {
                    songListPanel.refreshAdapter();
                }
                // A size of 1 means the queue was empty before this pick, so the old player is
                // cleared and the pick starts at once.
                if (SongQueue.getInstance().size() == 1) { // neu la bai dau tien
                    stopPlayback(); // xoa player
                    playSong(id); // play bai
                } else {
                    showHeader(songName, R.drawable.ic_action_add_to_queue_header); // show thong tin bai trong header
                }
                onQueueChanged();
                // Outside box mode a pick made during auto mode ends auto mode and skips the
                // random song at the head, so the pick plays next. Box mode only clears the flag.
                if (!ElveRioPlayerApplication.boxMode) {
                    if (autoMode) {
                        autoMode = false;
                        skipSong();
                    }
                } else {
                    autoMode = false;
                }
            }
        } else {
            PlayerUtils.showToast(this, "Không tìm thấy tập tin nhạc " + songName + ", vui lòng chọn bài hát khác.",
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Used by playNextSong for auto mode: it enqueues without the file and duplicate checks or a
     * toast, refreshes the panels and starts the song when it is the only entry.
     */
    public void queueSong(int id) {
        String songName = SongManager.getInstance().getTitleById(id);
        String authorName = SongManager.getInstance().getSingerById(id);
        if (!PlayerUtils.isBlank(authorName)) {
            songName += " - " + authorName;
        }

        SongQueue.getInstance().enqueue(id);
        queuePanel.refresh();
        if (songListView.getVisibility() == View.VISIBLE) {
            songListPanel.refreshAdapter();
        }
        if (SongQueue.getInstance().size() == 1) {
            playSong(id);
        }
        onQueueChanged();
    }

    /**
     * Resets the first defaultNumber.length() characters of the buffer to defaultNumber, clears
     * any message, hides the menu and the other panels, and shows the number panel.
     */
    private void showNumberInput() {
        // Replacing over the default's own length means the buffer, after its first use, always
        // holds exactly that many digits.
        numberBuffer.replace(0, ElveRioPlayerApplication.defaultNumber.length(),
                ElveRioPlayerApplication.defaultNumber);
        numberText.setText(numberBuffer);
        hideMenu();
        messageView.setText((String) null);
        queueView.setVisibility(View.GONE);
        songListView.setVisibility(View.GONE);
        selectSongPanel.setVisibility(View.VISIBLE);
        dspView.setVisibility(View.GONE);
    }

    /**
     * Shown only while the number panel is hidden; the hide timer is cancelled so the hint stays
     * until clearMessage or another message replaces it.
     */
    protected void showSelectHint() {
        if (selectSongPanel.getVisibility() == View.INVISIBLE) {
            handler.removeMessages(MESSAGE_HIDEMESSAGE);
            messageView.setText("Xin chọn bài hát");
            rootLayout.requestLayout();
            rootLayout.invalidate();
        }
    }

    protected void clearMessage() {
        handler.removeMessages(MESSAGE_HIDEMESSAGE);
        messageView.setText((String) null);
        rootLayout.requestLayout();
        rootLayout.invalidate();
    }

    /**
     * Each call replaces the pending MESSAGE_HIDEMESSAGE with one due 10 seconds later.
     */
    protected void showMessage(String message, int duration) {
        messageView.setText(message);
        rootLayout.requestLayout();
        rootLayout.invalidate();
        handler.removeMessages(MESSAGE_HIDEMESSAGE);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDEMESSAGE), 10000);
    }

    /**
     * A random catalogue index is turned into an id. A result of -1 ends auto mode, so no further
     * random songs are queued.
     */
    private void playNextSong() {
        int next = SongManager.getInstance().getId(SongManager.getInstance().getRandomIndex());
        if (next != -1) {
            queueSong(next);
        } else {
            autoMode = false;
        }
    }

    /**
     * Acts only in STATE_PAUSE, and outside box mode only while the queue has songs. It restarts
     * both players, lyric updates for .mid and .mp3 songs and the status message, and, with no
     * background video, a background change 30 seconds later. onResume passes true for
     * reopenVideo.
     */
    public void resumePlayback(boolean reopenVideo) {
        if (ElveRioPlayerApplication.boxMode) {
            if (playState == STATE_PAUSE) {
                playState = STATE_PLAYING;
                playPauseButton.setImageResource(R.drawable.ic_action_pause);
                playbackController.resume(reopenVideo);
                if (hasKaraokeTrack) {
                    skplayerPlayPause(true);
                }
                int id = SongQueue.getInstance().getFirst();
                String path = SongManager.getInstance().getKaraokeFileById(id);
                // The lyric timer comes back only for songs that loadLyrics handles, the .mid and
                // .mp3 files.
                if (!SongQueue.getInstance().isEmpty() && (path.endsWith(".mid") || path.endsWith(".mp3"))) {
                    handler.obtainMessage(MESSAGE_UPDATELYRIC).sendToTarget();
                }
                handler.obtainMessage(MESSAGE_CHANGESTATUS).sendToTarget();
                if (!hasBackgroundVideo) {
                    // Without a background video, the background photo changes 30 seconds after
                    // resuming.
                    handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_CHANGEBACKGROUND), 30000);
                }
            }
        } else {
            if (!SongQueue.getInstance().isEmpty()) {
                if (playState == STATE_PAUSE) {
                    playState = STATE_PLAYING;
                    playPauseButton.setImageResource(R.drawable.ic_action_pause);
                    playbackController.resume(reopenVideo);
                    if (hasKaraokeTrack) {
                        skplayerPlayPause(true);
                    }
                    int id = SongQueue.getInstance().getFirst();
                    String path = SongManager.getInstance().getKaraokeFileById(id);
                    if (path.endsWith(".mid") || path.endsWith(".mp3")) {
                        handler.obtainMessage(MESSAGE_UPDATELYRIC).sendToTarget();
                    }
                    handler.obtainMessage(MESSAGE_CHANGESTATUS).sendToTarget();
                    if (!hasBackgroundVideo) {
                        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_CHANGEBACKGROUND), 30000);
                    }
                }
            }
        }
    }

    /**
     * Acts only while the controller is playing or the native player is in use, and pauses only
     * from STATE_PLAYING. onPause passes true so the controller can release its video.
     */
    public void pausePlayback(boolean releaseVideo) {
        // Acts only when something is playing. Lyric updates, the status timer and the background
        // photo changes stop with the song.
        if (playbackController.isPlaying() || hasKaraokeTrack) {
            handler.removeMessages(MESSAGE_UPDATELYRIC);
            handler.removeMessages(MESSAGE_CHANGESTATUS);
            handler.removeMessages(MESSAGE_CHANGEBACKGROUND);
            if (ElveRioPlayerApplication.boxMode) {
                if (playState == STATE_PLAYING) {
                    playState = STATE_PAUSE;
                    playPauseButton.setImageResource(R.drawable.ic_action_play);
                    playbackController.pause(releaseVideo);
                    if (hasKaraokeTrack) {
                        skplayerPlayPause(false);
                    }
                }
            } else {
                if (!SongQueue.getInstance().isEmpty()) {
                    if (playState == STATE_PLAYING) {
                        playState = STATE_PAUSE;
                        playPauseButton.setImageResource(R.drawable.ic_action_play);
                        playbackController.pause(releaseVideo);
                        if (hasKaraokeTrack) {
                            skplayerPlayPause(false);
                        }
                    }
                }
            }

        }
    }

    /**
     * Starts the song with this id. The header shows title and singer, playState becomes
     * STATE_PLAYING and the spinner shows. .mid and .mp3 songs get the background video; other
     * files show the audio button and drop that video, because the controller plays them with
     * their own picture. smb songs load through async tasks. Local songs load lyrics and then go
     * to the controller, the native player or both by type and size.
     */
    public void playSong(int id) {
        String path = SongManager.getInstance().getKaraokeFileById(id);
        String title = SongManager.getInstance().getTitleById(id);
        String author = SongManager.getInstance().getSingerById(id);

        pitch = 0;
        hasKaraokeTrack = false;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        handler.removeMessages(MESSAGE_UPDATELYRIC);

        // A blank singer or "-" leaves the header with the title alone.
        showHeader(PlayerUtils.isBlank(author) || author.equals("-") ? title : title + " - " + author,
                R.drawable.ic_action_play_header);
        playState = STATE_PLAYING;
        playPauseButton.setImageResource(R.drawable.ic_action_pause);
        progressBar.setVisibility(View.VISIBLE);
        songFinished = true;

        if (path.endsWith(".mid") || path.endsWith(".mp3")) { // midi/mp3 phat kem video nen
            if (hasBackgroundVideo) {
                // A GONE surface is made visible, and surfaceCreated then opens the video on it;
                // the controller's surface is detached first. A visible surface with no player
                // instead has the controller released and the video opened directly on the current
                // holder.
                if (videoView.getVisibility() == View.GONE) {
                    playbackController.detachSurface();
                    videoView.getHolder().addCallback(this);
                    videoView.setVisibility(View.VISIBLE);
                    rootLayout.requestLayout();
                    rootLayout.invalidate();
                } else {
                    if (mediaPlayer == null) {
                        playbackController.release();
                        surfaceHolder = videoView.getHolder();
                        openVideo();
                    }
                }
            } else {
                if (videoView.getVisibility() == View.VISIBLE) {
                    videoView.setVisibility(View.GONE);
                }
            }
        } else {
            // The focused audio button's tooltip text is set again, since the button was hidden
            // for single-track songs.
            audioButton.setVisibility(View.VISIBLE);
            if (audioButton.isFocused()) {
                toolTipText.setText("Ngắt lời");
            }
            if (vocalTrack == 0) {
                audioButton.setImageResource(R.drawable.ic_action_mic);
            } else {
                audioButton.setImageResource(R.drawable.ic_action_headphones);
            }
            if (videoView.getVisibility() == View.VISIBLE) {
                videoView.getHolder().removeCallback(this);
                surfaceHolder = null;
                stopVideo();
            }
        }
        // smb .mid and .mp3 files only need their lyrics fetched by LyricLoadTask; other smb files
        // go through PlaySongTask.
        if (path.startsWith("smb://")) { // nhac tu server SMB
            if (path.endsWith(".mid") || path.endsWith(".mp3")) {
                new LyricLoadTask(this).execute(id);
            } else {
                new PlaySongTask(this).execute(id);
            }
        } else { // nhac local
            loadLyrics(path);
            String nguon = path;
            if (ElveRioPlayerApplication.boxMode) {
                nguon = PlayerUtils.splitTrimmed(nguon, '|')[1];
            }
            if (nguon.endsWith(".mid")) {
                // A .mid under 2000000 bytes plays on the controller with the audio button hidden,
                // moving focus to play/pause if the button had it: a 1500000 byte file takes this
                // path and a 2500000 byte one goes to openKaraoke.
                if (new File(nguon).length() < 2000000) {
                    if (audioButton.isFocused()) {
                        playPauseButton.requestFocus();
                        if (playPauseButton.isFocused()) {
                            showTooltip(R.id.btnPlayPause);
                        }
                    }
                    audioButton.setVisibility(View.INVISIBLE);
                    playbackController.play(nguon);
                } else {
                    openKaraoke(nguon);
                }
            } else if (nguon.endsWith(".mp3")) {
                openKaraoke(nguon);
            } else {
                // Other files, such as video, play on the controller. The native player runs
                // beside it only when a .kar or .voc sibling exists.
                String phan = nguon.substring(nguon.length() - 4);
                karaokeFile = nguon.replace(phan, ".kar");
                vocalFile = nguon.replace(phan, ".voc");
                File karaoke = new File(karaokeFile);
                File vocal = new File(vocalFile);
                if (karaoke.exists() || vocal.exists()) {
                    hasKaraokeTrack = true;
                    skplayerOpen(karaokeFile, vocalFile);
                    skplayerPlayPause(true);
                }
                playbackController.play(nguon);
            }
            rootLayout.requestLayout();
            rootLayout.invalidate();
        }
    }

    /**
     * Nothing is sent when the server failed to start in onCreate and stayed null.
     */
    private void notifyScoring(boolean enabled) {
        if (remoteServer != null) {
            remoteServer.broadcastBoolean(enabled);
        }
    }

    public void notifyMode(byte mode) {
        if (remoteServer != null) {
            remoteServer.broadcastByte(mode);
        }
    }

    /**
     * Screen-on is flagged before super.onCreate. Native init needs the device's output rate and
     * buffer size, so they are read first. initSettings, initViews and initHandler then run in the
     * order their reads need, followed by the remote server, cache cleanup and the first song.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        helper = new com.a.a.k();

        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Both properties are parsed as integers and passed to skplayerInit below.
        String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        outputSampleRate = Integer.parseInt(sampleRate);
        String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        outputFramesPerBuffer = Integer.parseInt(framesPerBuffer);

        skplayerInit(outputFramesPerBuffer, false, 1, 1, 1,
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/", outputSampleRate);

        // initViews reads scoringEnabled, lockFirstResult and the volume range that initSettings
        // sets, and the remote server below needs the handler that initHandler builds.
        initSettings();
        initViews();
        initHandler();

        try {
            // Listens on port 6789 and is given the handler. If the socket cannot be opened the
            // trace is printed and remoteServer stays null, so notifyScoring, notifyMode and
            // onQueueChanged send nothing.
            remoteServer = new SocketServerThread(6789, handler);
            remoteServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        new CacheCleaner(this).start();

        // SongQueue is a singleton, so songs left in it from before this activity was created
        // resume at once.
        if (!SongQueue.getInstance().isEmpty()) {
            playSong(SongQueue.getInstance().peekNext());
        } else {
            // Box mode with an empty queue starts idle handling in 3 seconds when the catalogue
            // has songs, and otherwise shows the default photo.
            if (ElveRioPlayerApplication.boxMode) {
            	int songCount = SongManager.getInstance().getCount();
            	if(songCount > 0) {
            		handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_RESUMEIDLE), 3000);
            	} else {
            		backgroundPhoto.load(Environment.getExternalStorageDirectory().getAbsolutePath() + getString1(),
                            false, false);
            	}
            }
        }

        // Normal mode opens the song list at start and arms the 30 second menu timer.
        if (!ElveRioPlayerApplication.boxMode && !ElveRioPlayerApplication.screenMode) {
            showSongList();
            handler.removeMessages(MESSAGE_HIDEMENU);
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDEMENU), 30000);
        }
    }

	/**
	 * Loops the background video by resetting the same player and preparing videoPath again.
	 * videoSized is cleared so the new prepare can size the surface, and onPrepared starts each
	 * loop at a new random tenth.
	 */
	@Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer != null) {
            try {
                videoSized = false;
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.prepareAsync();
                videoView.requestLayout();
                videoView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the native player, stops the remote server, removes pending messages and releases
     * the controller. The handler field is then set to null, temporary images are deleted, and the
     * process ends when exitApp set exiting.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        skplayerRelease();

        if (remoteServer != null) {
            remoteServer.stopServer();
        }
        handler.removeMessages(MESSAGE_HIDEMENU);
        handler.removeMessages(101);
        handler.removeMessages(MESSAGE_CHANGESTATUS);
        handler.removeMessages(MESSAGE_HIDEMESSAGE);
        handler.removeMessages(MESSAGE_HIDESYSTEMUI);
        handler.removeMessages(108);
        handler.removeMessages(109);
        handler.removeMessages(MESSAGE_UPDATEREMOTEIP);
        handler.removeMessages(MESSAGE_APPENDCHAR);
        handler.removeMessages(MESSAGE_HIDENUMBERINPUT);
        handler.removeMessages(114);
        handler.removeMessages(MESSAGE_RESUMEVIDEO);

        playbackController.release();

        handler = null;
        clearTempFiles();

        // Only exitApp sets exiting, so leaving through Settings or the system ends just the
        // activity.
        if (exiting) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Pauses with video release and cancels background changes. A running background video is torn
     * down and its surface hidden, and resumeVideo records this so onResume can show the surface
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback(true);
        handler.removeMessages(MESSAGE_CHANGEBACKGROUND);

        // Removing the callback first keeps surface events away from this activity while the video
        // is down.
        if (videoView.getVisibility() == View.VISIBLE && mediaPlayer != null) {
            resumeVideo = true;
            videoView.getHolder().removeCallback(this);
            surfaceHolder = null;
            stopVideo();
            videoView.setVisibility(View.GONE);
        }
    }

    /**
     * The background video is muted because the players carry the song's sound. The surface size
     * is fixed once per open, from the first valid width and height. Playback starts at a random
     * tenth, and MESSAGE_RESUMEVIDEO follows 2 seconds later; stopVideo removes it.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
            int width = mediaPlayer.getVideoWidth();
            int height = mediaPlayer.getVideoHeight();
            if (width > 0 && height > 0) {
                if (!videoSized) {
                    videoSized = true;
                    surfaceHolder.setFixedSize(width, height);
                }
            }
            // bat dau video tu mot vi tri ngau nhien
            int pos = mediaPlayer.getDuration() / 10 * new Random().nextInt(10);
            // The start is duration / 10 times a random 0 to 9, so a 200000 ms video starts at 0,
            // 20000 and so on up to 180000; 0 needs no seek.
            if (pos > 0) {
                mediaPlayer.seekTo(pos);
            }
            mediaPlayer.start();
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_RESUMEVIDEO), 2000);
        }
    }

    @Override
    protected void onResume() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        super.onResume();

        String ip = PlayerUtils.getLocalIpAddress();
        if (!PlayerUtils.isEmpty(ip)) {
            ip = ip.substring(ip.lastIndexOf(".") + 1);
            if (wifiHotspot != null && wifiHotspot.isHotspotEnabled()) {
                String remoteInfo = ip + getString2();
                String user_password = PlayerUtils.getPrefString(this, "ap_password");
                if (!PlayerUtils.isEmpty(user_password)) {
                    remoteInfo += user_password;
                }
                remoteText.setText(remoteInfo);
            } else {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = null;
                if (wifiInfo != null) {
                    ssid = wifiInfo.getSSID();
                }
                if (!PlayerUtils.isEmpty(ssid)) {
                    ssid = ssid.replace("\"", "");
                    ip = ip + " " + ssid;
                    remoteText.setText(ip);
                } else {
                    remoteText.setText(ip);
                }
            }
        } else {
            remoteText.setText("?");
            toggleWifiHotspot();
        }

        // Does nothing unless playState is STATE_PAUSE, so a song that ended while the activity
        // was paused stays ended.
        resumePlayback(true);
        if (resumeVideo) {
            resumeVideo = false;
            // Making the surface visible with the callback in place leads to surfaceCreated, which
            // opens the video again.
            if (videoView.getVisibility() == View.GONE) {
                videoView.getHolder().addCallback(this);
                videoView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any touch restarts the 30 second menu timer; only a press toggles the menu, and not while
     * the score is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handler.removeMessages(MESSAGE_HIDEMENU);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDEMENU), 30000);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!scoreShowing) {
                toggleMenu();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Uses the same once-per-open sizing as onPrepared, whichever of the two sees a valid size
     * first.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width > 0 && height > 0) {
            if (!videoSized) {
                videoSized = true;
                surfaceHolder.setFixedSize(width, height);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Becomes the path back to the background video whenever playSong or onResume makes the
     * surface visible with this callback added.
     */
    @Override
	public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        openVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    /**
     * Every click restarts the 30 second menu timer before the button's action runs.
     */
    @Override
    public void onClick(View v) {
        handler.removeMessages(MESSAGE_HIDEMENU);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDEMENU), 30000);
        switch (v.getId()) {
            case R.id.btnPlayPause:
                togglePlayPause();
                break;
            case R.id.btnNext:
                skipSong();
                break;
            case R.id.btnRepeat:
                repeatSong();
                break;
            case R.id.btnAudio:
                if(hasKaraokeTrack) {
                    // With the native player the vocal track switches only when it reports two
                    // tracks. Otherwise only the controller is switched. Either way the new mode
                    // is broadcast.
                    if(skplayerGetTrackCount() == 2) {
                        if (vocalTrack == 0) {
                            vocalTrack = 1;
                            audioButton.setImageResource(R.drawable.ic_action_headphones);
                        } else {
                            vocalTrack = 0;
                            audioButton.setImageResource(R.drawable.ic_action_mic);
                        }
                        
                        // Example: from mic (0) the value turns 1 and both players get track index
                        // 0.
                        skplayerSelectTrack(vocalTrack == 1 ? 0 : 1);
                        playbackController.setTrackIndex(vocalTrack == 1 ? 0 : 1);
                    }
                } else {
                    if (vocalTrack == 0) {
                        vocalTrack = 1;
                        audioButton.setImageResource(R.drawable.ic_action_headphones);
                    } else {
                        vocalTrack = 0;
                        audioButton.setImageResource(R.drawable.ic_action_mic);
                    }
                    
                    playbackController.selectTrack(vocalTrack == 1 ? 0 : 1);
                }
                notifyMode((byte) vocalTrack);
                break;
            case R.id.btnDSP:
                showDsp();
                break;
            case R.id.btnSongList:
                showSongList();
                break;
            case R.id.btnQueue:
                showQueue();
                break;
            case R.id.btnSettings:
                openSettings();
                break;
            case R.id.btnRandomMode:
                toggleAutoMode();
                break;
            case R.id.btnScoring:
                toggleScoring();
                break;
            case R.id.btnWifiAp:
                toggleWifiHotspot();
                break;
            // Saved under key_lock_1st_res, which initSettings reads back next start.
            case R.id.btnLock:
                lockFirstResult = !lockFirstResult;
                PlayerUtils.setPrefBoolean(this, "key_lock_1st_res", lockFirstResult);
                if (lockFirstResult) {
                    lockButton.setImageResource(R.drawable.ic_action_secure);
                } else {
                    lockButton.setImageResource(R.drawable.ic_action_not_secure);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A non-empty queue first asks for confirmation, and the dialog listeners handle the answer;
     * the system bars are hidden again 2 seconds after the dialog opens. An empty queue goes to
     * settings at once and this activity finishes.
     */
    private void openSettings() {
        if (!SongQueue.getInstance().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name)
                    .setMessage("Tất cả bài hát đã chọn sẽ bị mất hết, bạn có muốn vào cài đặt không?");
            builder.setPositiveButton(R.string.yes, new SettingsDialogListener(this));
            builder.setNegativeButton(R.string.no, new DialogCancelListener(this));
            builder.create().show();
            handler.removeMessages(MESSAGE_HIDESYSTEMUI);
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDESYSTEMUI), 2000);
        } else {
            SongQueue.getInstance().clear();
            stopPlayback();
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        }
    }

    /**
     * Always asks before leaving; ExitDialogListener handles yes. The system bars are hidden again
     * 2 seconds after the dialog opens.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.app_name).setMessage(R.string.exit_confirm);
        dlgAlert.setPositiveButton(R.string.yes, new ExitDialogListener(this));
        dlgAlert.setNegativeButton(R.string.no, new PlayerCancelListener(this));
        dlgAlert.create().show();
        handler.removeMessages(MESSAGE_HIDESYSTEMUI);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDESYSTEMUI), 2000);
    }

    /**
     * The header is brought to the front so it draws above the video and lyrics.
     */
    final void showHeader(String text, int drawable) {
        headerIcon.setBackgroundResource(drawable);
        headerText.setText(text);
        headerView.setVisibility(View.VISIBLE);
        headerView.bringToFront();
        rootLayout.requestLayout();
        rootLayout.invalidate();
    }

    /**
     * Puts the tooltip above the button with the given id. Left = button x minus half the
     * tooltip's current width plus half a menu button width, clamped at 0; top = button y minus
     * the bottom margin. A button at x 400 with a 160 px tooltip and 80 px buttons gives 400 - 80
     * + 40 = 360. An unknown id keeps the location at 0, 0.
     */
    private void showTooltip(int id) {
        int[] location = new int[2];
        switch (id) {
            case R.id.btnPlayPause:
                toolTipText.setText("Phát/Dừng");
                playPauseButton.getLocationOnScreen(location);
                break;
            case R.id.btnNext:
                toolTipText.setText("Qua bài");
                nextButton.getLocationOnScreen(location);
                break;
            case R.id.btnAudio:
                toolTipText.setText("Ngắt lời");
                audioButton.getLocationOnScreen(location);
                break;
            case R.id.btnDSP:
                toolTipText.setText("Âm thanh");
                dspButton.getLocationOnScreen(location);
                break;
            case R.id.btnQueue:
                toolTipText.setText("Đã chọn");
                queueButton.getLocationOnScreen(location);
                break;
            case R.id.btnSongList:
                toolTipText.setText("Danh sách");
                songListButton.getLocationOnScreen(location);
                break;
            case R.id.btnSettings:
                toolTipText.setText("Cài đặt");
                settingsButton.getLocationOnScreen(location);
                break;
            case R.id.btnRandomMode:
                toolTipText.setText("Ngẫu nhiên");
                randomModeButton.getLocationOnScreen(location);
                break;
            case R.id.btnScoring:
                toolTipText.setText("Chấm điểm");
                scoringButton.getLocationOnScreen(location);
                break;
            case R.id.btnRepeat:
                toolTipText.setText("Hát lại");
                repeatButton.getLocationOnScreen(location);
                break;
            case R.id.btnWifiAp:
                toolTipText.setText("Phát WiFi");
                wifiApButton.getLocationOnScreen(location);
                break;
            case R.id.btnLock:
                toolTipText.setText("Khóa chèn");
                lockButton.getLocationOnScreen(location);
                break;
            default:
                break;
        }
        toolTipText.setVisibility(View.VISIBLE);
        int tooltipWidth = this.getResources().getDimensionPixelOffset(R.dimen.tool_tip_width);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tooltipWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // getWidth is the width from the last layout, which is 0 before the tooltip has ever been
        // laid out.
        int left = location[0] - toolTipText.getWidth() / 2 + getResources().getDimensionPixelOffset(R.dimen.bottom_menu_button_width) / 2;
        params.setMargins(left < 0 ? 0 : left, location[1] - this.getResources().getDimensionPixelOffset(R.dimen.tool_tip_margin_bottom), 0, 0);
        toolTipText.setLayoutParams(params);
    }

    /**
     * Supported keys are taken over completely: each one restarts the menu timer and returns true
     * on both press and release, except volume keys, which return false. Other keys go to the
     * default dispatch. Text keys feed the open panel or search, and the rest drive panels, menu
     * focus and playback.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (KeyCodes.isSupportedKey(keyCode)) {
            onInteraction();
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Text keys go to the song list search when it is open, or act as 1 up, 2 to top
                // and 3 remove when the queue is open. With neither open, normal mode opens the
                // list and types. Box and screen modes send digits to the number panel and other
                // text keys to the list.
                if (KeyCodes.isTextKey(keyCode)) { // uu tien neu dang chon list
                    hideMenu();

                    boolean proceed = false;
                    if (songListView.getVisibility() == View.VISIBLE
                            || queueView.getVisibility() == View.VISIBLE) {
                        if (songListView.getVisibility() == View.VISIBLE) { // neu dang chon bai
                            proceed = true;
                        } else if (queueView.getVisibility() == View.VISIBLE) { // dang chon queue
                            if (keyCode == KeyEvent.KEYCODE_1) {
                                queuePanel.moveSelectedUp();
                            }
                            if (keyCode == KeyEvent.KEYCODE_2) {
                                queuePanel.moveSelectedToTop();
                            }
                            if (keyCode == KeyEvent.KEYCODE_3) {
                                queuePanel.removeSelected();
                            }
                        }
                    } else {
                        if (!ElveRioPlayerApplication.boxMode && !ElveRioPlayerApplication.screenMode) {
                            if (songListView.getVisibility() == View.GONE) {
                                showSongList();
                            }
                            proceed = true;
                        } else if (KeyCodes.isDigitKey(keyCode)) { // chon bai theo so
                            hideMenu();
                            if (selectSongPanel.getVisibility() == View.INVISIBLE) {
                                showNumberInput();
                            }

                            // Shifts the field left by one digit so its width stays the same.
                            numberBuffer.deleteCharAt(0);
                            numberBuffer.append(KeyCodes.toChar(keyCode));
                            numberText.setText(numberBuffer);

                            // The whole field is looked up on every digit, so the matched title
                            // updates as the number is typed, and no match clears it.
                            songId = SongManager.getInstance().findNumber(numberBuffer.toString());
                            if (songId == -1) {
                                matchedSongText.setText("");
                            } else {
                                matchedSongText.setText(SongManager.getInstance().getTitleById(songId));
                            }
                            // The number panel hides 30 seconds after the latest digit.
                            handler.removeMessages(MESSAGE_HIDENUMBERINPUT);
                            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDENUMBERINPUT), 30000);

                        } else {
                            if (songListView.getVisibility() == View.GONE) {
                                showSongList();
                            }
                            proceed = true;
                        }
                    }
                    if (proceed) {
                        // A press of the same key while MESSAGE_APPENDCHAR is pending replaces the
                        // last search character; any other key or a 2 second pause adds a new one.
                        // A different key also restarts keyRepeatIndex at 0.
                        if (keyCode >= KeyEvent.KEYCODE_2 && keyCode <= KeyEvent.KEYCODE_9) { // go chu kieu ban phim so
                            if (lastKeyCode != keyCode) {
                                handler.removeMessages(MESSAGE_APPENDCHAR);
                                keyRepeatIndex = 0;
                            }
                            lastKeyCode = keyCode;
                            // Multi-tap text entry. keyCode - KEYCODE_2 indexes keypadLetters
                            // from "abc2". Pressing the 5 key (code 12)
                            // three times within the window gives j, k, l. A fourth press gives 5,
                            // and a fifth wraps back to j.
                            char c = keypadLetters[keyCode - KeyEvent.KEYCODE_2].charAt(keyRepeatIndex);
                            keyRepeatIndex = keyRepeatIndex + 1;
                            if (keyRepeatIndex == keypadLetters[keyCode - KeyEvent.KEYCODE_2].length()) {
                                keyRepeatIndex = 0;
                            }
                            if (handler.hasMessages(MESSAGE_APPENDCHAR)) {
                                songListPanel.replaceLastChar(c);
                            } else {
                                songListPanel.appendChar(c);
                            }
                            // The number image shows while letters are being cycled and hides when
                            // a plain character is typed.
                            if (numberImage.getVisibility() == View.INVISIBLE) {
                                numberImage.setVisibility(View.VISIBLE);
                            }
                            handler.removeMessages(MESSAGE_APPENDCHAR);
                            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_APPENDCHAR), 2000);
                        } else {
                            lastKeyCode = keyCode; // a 0, 1 or letter also ends the letter cycle
                            if (numberImage.getVisibility() == View.VISIBLE) {
                                numberImage.setVisibility(View.INVISIBLE);
                            }
                            songListPanel.appendChar(KeyCodes.toChar(keyCode));
                        }
                    }

                } else {
                    // Any other key also ends the letter cycle, so the next press of a 2 to 9 key
                    // adds a new letter instead of replacing what the last letter has become.
                    lastKeyCode = keyCode;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_ESCAPE:
                            // Back closes every open panel and the menu at once. With nothing open
                            // it asks to exit, unless lockBackKey is set.
                            if (songListView.getVisibility() == View.VISIBLE
                                    || queueView.getVisibility() == View.VISIBLE
                                    || selectSongPanel.getVisibility() == View.VISIBLE
                                    || dspView.getVisibility() == View.VISIBLE
                                    || menuVisible.get()) { // nhan back ra khoi cac panel
                                if (queueView.getVisibility() == View.VISIBLE) {
                                    queueView.setVisibility(View.GONE);
                                }
                                if (songListView.getVisibility() == View.VISIBLE) {
                                    songListView.setVisibility(View.GONE);
                                }
                                if (selectSongPanel.getVisibility() == View.VISIBLE) {
                                    selectSongPanel.setVisibility(View.INVISIBLE);
                                }
                                if (dspView.getVisibility() == View.VISIBLE) {
                                    dspView.setVisibility(View.GONE);
                                }
                                if (menuVisible.get()) {
                                    hideMenu(); // an menu
                                }
                            } else if (!ElveRioPlayerApplication.lockBackKey) {
                                onBackPressed();
                         	}
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (dspView.getVisibility() == View.VISIBLE) {
                                dspPanel.increaseBar();
                            }

                            if (songListView.getVisibility() == View.VISIBLE) {
                                hideMenu();
                                songListPanel.onAction(ListAction.UP);
                            }

                            if (queueView.getVisibility() == View.VISIBLE) {
                                queuePanel.selectPrevious();
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (dspView.getVisibility() == View.VISIBLE) {
                                dspPanel.decreaseBar();
                            }

                            if (songListView.getVisibility() == View.VISIBLE) {
                                hideMenu();
                                songListPanel.onAction(ListAction.DOWN);
                            }

                            if (queueView.getVisibility() == View.VISIBLE) {
                                queuePanel.selectNext();
                            }
                            break;
                        // With the menu open, focus follows nextFocusLeftId. If that button is
                        // hidden, one more hop is tried and no further. Box and screen modes stop
                        // at play/pause. With the menu closed, LEFT moves focus inside the DSP
                        // panel.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (menuVisible.get()) {
                                View view = bottomMenu.findFocus();
                                if (view != null && ((!ElveRioPlayerApplication.boxMode
                                        && !ElveRioPlayerApplication.screenMode)
                                        || (view.getId() != R.id.btnPlayPause))) {
                                    int leftId = view.getNextFocusLeftId();
                                    if (leftId != View.NO_ID) {
                                        View left = bottomMenu
                                                .findViewById(leftId);
                                        if (left != null) {
                                            if (left.getVisibility() == View.VISIBLE) {
                                                left.requestFocus();
                                                showTooltip(left.getId());
                                            } else {
                                                leftId = left.getNextFocusLeftId();
                                                if (leftId != View.NO_ID) {
                                                    left = bottomMenu
                                                            .findViewById(leftId);
                                                    if (left != null) {
                                                        left.requestFocus();
                                                        showTooltip(left.getId());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (dspView.getVisibility() == View.VISIBLE) {
                                    dspPanel.moveFocusUp();
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (menuVisible.get()) {
                                View view = bottomMenu.findFocus();
                                // Mirrors LEFT; box and screen modes stop at the Wi-Fi button.
                                if (view != null && ((!ElveRioPlayerApplication.boxMode
                                        && !ElveRioPlayerApplication.screenMode)
                                        || (view.getId() != R.id.btnWifiAp))) {
                                    int rightId = view.getNextFocusRightId();
                                    if (rightId != View.NO_ID) {
                                        View right = bottomMenu.findViewById(rightId);
                                        if (right.getVisibility() == View.VISIBLE) {
                                            right.requestFocus();
                                            showTooltip(right.getId());
                                        } else {
                                            rightId = right.getNextFocusRightId();
                                            if (rightId != View.NO_ID) {
                                                right = bottomMenu.findViewById(rightId);
                                                if (right != null) {
                                                    right.requestFocus();
                                                    showTooltip(right.getId());
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (dspView.getVisibility() == View.VISIBLE) {
                                    dspPanel.moveFocusDown();
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // With the menu open, the focused audio button switches the vocal
                            // track here and other buttons go through onClick. With the menu
                            // closed, ENTER confirms the list selection or the typed number, and
                            // otherwise toggles the menu.
                            if (menuVisible.get()) {
                                View view = bottomMenu.findFocus();
                                if (view != null) {
                                    if (view.getId() == R.id.btnAudio) {
                                        if (hasKaraokeTrack) {
                                            if (vocalTrack == 0) {
                                                vocalTrack = 1;
                                                audioButton.setImageResource(R.drawable.ic_action_headphones);
                                            } else {
                                                vocalTrack = 0;
                                                audioButton.setImageResource(R.drawable.ic_action_mic);
                                            }
                                            skplayerSelectTrack(vocalTrack == 1 ? 0 : 1);
                                            playbackController.setTrackIndex(vocalTrack == 1 ? 0 : 1);
                                        } else {
                                            if (vocalTrack == 0) {
                                                vocalTrack = 1;
                                                audioButton.setImageResource(R.drawable.ic_action_headphones);
                                            } else {
                                                vocalTrack = 0;
                                                audioButton.setImageResource(R.drawable.ic_action_mic);
                                            }
                                            playbackController.selectTrack(vocalTrack == 1 ? 0 : 1);
                                        }
                                        notifyMode((byte) vocalTrack);
                                    } else {
                                        onClick(view);
                                    }
                                }
                            } else {
                                if (songListView.getVisibility() == View.VISIBLE) {
                                    songListPanel.onAction(ListAction.RES);
                                } else if (selectSongPanel.getVisibility() == View.VISIBLE) {
                                    // The matched number is queued as a normal pick, not an
                                    // insert, and the field and title reset; with no match the
                                    // panel just closes.
                                    if (songId != -1) {
                                        onItemChecked(songId, false);
                                        songId = -1;

                                        numberBuffer.replace(0, ElveRioPlayerApplication.defaultNumber.length(),
                                                ElveRioPlayerApplication.defaultNumber);
                                        matchedSongText.setText("");
                                    }
                                    selectSongPanel.setVisibility(View.INVISIBLE);

                                    // With nothing queued, the pick hint comes back in modes that
                                    // do not start songs by themselves.
                                    if (SongQueue.getInstance().isEmpty()) {
                                        if (!autoMode && !ElveRioPlayerApplication.dualScreenMode
                                                && !ElveRioPlayerApplication.boxMode) {
                                            showSelectHint();
                                        }
                                    }
                                } else {
                                    toggleMenu();
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            // Returning false lets the system change the volume, and the system
                            // bars are hidden again 5 seconds later.
                            handler.removeMessages(MESSAGE_HIDESYSTEMUI);
                            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_HIDESYSTEMUI), 5000);
                            return false;
                        case KeyEvent.KEYCODE_SPACE:
                            toggleMenu();
                            break;
                        case KeyEvent.KEYCODE_DEL:
                            if (songListView.getVisibility() == View.VISIBLE) {
                                songListPanel.onAction(ListAction.DELETE);
                            } else {
                                if (hasKaraokeTrack) {
                                    if(skplayerGetTrackCount() == 2) {
                                        if (vocalTrack == 0) {
                                            vocalTrack = 1;
                                            audioButton.setImageResource(R.drawable.ic_action_headphones);
                                        } else {
                                            vocalTrack = 0;
                                            audioButton.setImageResource(R.drawable.ic_action_mic);
                                        }

                                        skplayerSelectTrack(vocalTrack == 1 ? 0 : 1);
                                        playbackController.setTrackIndex(vocalTrack == 1 ? 0 : 1);
                                    }
                                } else {
                                    if (vocalTrack == 0) {
                                        vocalTrack = 1;
                                        audioButton.setImageResource(R.drawable.ic_action_headphones);
                                    } else {
                                        vocalTrack = 0;
                                        audioButton.setImageResource(R.drawable.ic_action_mic);
                                    }
                                    
                                    playbackController.selectTrack(vocalTrack == 1 ? 0 : 1);
                                }
                                notifyMode((byte) vocalTrack);
                            }
                            break;
                        // Minus and plus step the app's own volume bar through the music stream.
                        case KeyEvent.KEYCODE_MINUS:
                            decreaseVolume();
                            break;
                        case KeyEvent.KEYCODE_PLUS:
                            increaseVolume();
                            break;
                        case KeyEvent.KEYCODE_MENU:
                            if (!scoreShowing) {
                                toggleMenu();
                                if (menuVisible.get()) {
                                    playPauseButton.requestFocus();
                                    showTooltip(playPauseButton.getId());
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            togglePlayPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        // Stop and pause keys both only pause, and only in STATE_PLAYING.
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            if (playState == STATE_PLAYING) {
                                pausePlayback(false);
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_PAGE_DOWN:
                        case KeyEvent.KEYCODE_F2:
                            // Skipping is blocked while the score is shown.
                            if (!scoreShowing) {
                                skipSong();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_PAGE_UP:
                            // With the list open this key clears the search instead of restarting
                            // the song.
                            if (songListView.getVisibility() == View.VISIBLE) {
                                songListPanel.clearSearch(true);
                            } else {
                                repeatSong();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            if (playState == STATE_PAUSE) {
                                resumePlayback(false);
                            }
                            break;
                        case KeyEvent.KEYCODE_F1:
                            togglePlayPause();
                            break;
                        case KeyEvent.KEYCODE_F3:
                            repeatSong();
                            break;
                        // Does the same vocal switch as the audio button, including the two-track
                        // check on the native player.
                        case KeyEvent.KEYCODE_F4:
                        case KeyEvent.KEYCODE_VOLUME_MUTE:
                            if (hasKaraokeTrack) {
                                if(skplayerGetTrackCount() == 2) {
                                    if (vocalTrack == 0) {
                                        vocalTrack = 1;
                                        audioButton.setImageResource(R.drawable.ic_action_headphones);
                                    } else {
                                        vocalTrack = 0;
                                        audioButton.setImageResource(R.drawable.ic_action_mic);
                                    }

                                    skplayerSelectTrack(vocalTrack == 1 ? 0 : 1);
                                    playbackController.setTrackIndex(vocalTrack == 1 ? 0 : 1);
                                }
                            } else {
                                if (vocalTrack == 0) {
                                    vocalTrack = 1;
                                    audioButton.setImageResource(R.drawable.ic_action_headphones);
                                } else {
                                    vocalTrack = 0;
                                    audioButton.setImageResource(R.drawable.ic_action_mic);
                                }
                                
                                playbackController.selectTrack(vocalTrack == 1 ? 0 : 1);
                            }
                            notifyMode((byte) vocalTrack);
                            break;
                        case KeyEvent.KEYCODE_F5:
                            showDsp();
                            break;
                        case KeyEvent.KEYCODE_F6:
                            showSongList();
                            rootLayout.requestLayout();
                            rootLayout.invalidate();
                            break;
                        case KeyEvent.KEYCODE_F7:
                            showQueue();
                            break;
                        case KeyEvent.KEYCODE_SETTINGS:
                            openSettings();
                            break;
                        default:
                            break;
                    }
                }
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onItemMove(int what, int songId) {
        // Debounces list moves. A repeated request for the same song while a message of that
        // kind is still pending is dropped and returns true. Otherwise the message is posted 500
        // ms later.
        if (handler.hasMessages(what) && songId == lastMoveSongId) {
            return true;
        } else {
            lastMoveSongId = songId;
            handler.sendMessageDelayed(handler.obtainMessage(what), 500);
        }
        return false;
    }

    /**
     * Opens the score sound on the native player with an empty second path, clears the old score
     * and review, shows the score view and hides the menu. The score is nextInt(31) + 70, so 70 to
     * 100 inclusive: a draw of 0 gives 70 and 30 gives 100.
     */
    public void showScore() {
        scoreShowing = true;
        skplayerOpen(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/score.mp3", "");
        skplayerPlayPause(true);

        scoreText.setText("");
        reviewText.setText("");

        scoreView.setVisibility(View.VISIBLE);
        hideMenu();

        Random random = new Random();
        int scoreAvg = random.nextInt(31) + 70;
        // arg1 carries 50 and arg2 the drawn score.
        handler.obtainMessage(MESSAGE_SHOWSCORE, 50, scoreAvg).sendToTarget();
    }

    /**
     * Sends the queue as joined ids so remote clients see the same order.
     */
    @Override
    public void onQueueChanged() {
        if (remoteServer != null) {
            remoteServer.broadcastString(SongQueue.getInstance().joinIds());
        }
    }

    /**
     * Deletes the files in the temp folder that JpgFilenameFilter accepts; a missing folder makes
     * listFiles return null and nothing is deleted.
     */
    public static void clearTempFiles() {
        File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.elverio/temp");
        File[] list = temp.listFiles(new JpgFilenameFilter());
        if (list != null) {
            for (File file : list) {
                file.delete();
            }
        }
    }

	/**
	 * Reports a failed song and moves on. 404 means a download failure, 10001 a format that SMB
	 * cannot stream, and other codes a general error. Auto mode is ended, then stopPlayback sets
	 * playState to STATE_ENDING, so STATE_ERROR holds only within this method, and resumeIdle
	 * starts the next queued song.
	 */
	@Override
	public void onError(int code) {
		playState = STATE_ERROR;
        handler.removeMessages(MESSAGE_UPDATELYRIC);
        lyricView.setAdapter(null);
        lyricView.invalidate();
        switch (code) {
            case 404:
                PlayerUtils.showToast(this, "Không tải được bài hát, chuyển qua bài kế tiếp.", Toast.LENGTH_LONG);
                break;
            case 10001:
                PlayerUtils.showToast(this, "Chưa hỗ trợ định dạng này qua SMB.", Toast.LENGTH_LONG);
                break;
            default:
                PlayerUtils.showToast(this, "Có lỗi xảy ra, chuyển qua bài kế tiếp.", Toast.LENGTH_LONG);
                break;
        }
        if (streamServer != null) {
            streamServer.close();
            streamServer = null;
        }
        if (headerView.getVisibility() == View.VISIBLE) {
            headerView.setVisibility(View.INVISIBLE);
        }

        handler.removeMessages(MESSAGE_CHANGESTATUS);
        progressBar.setVisibility(View.INVISIBLE);
        songFinished = true;
        autoMode = false;
        stopPlayback();
        resumeIdle();		
	}

	/**
	 * Hides the spinner. When the native player is in use, pitch resets and vocalTrack follows the
	 * native current track: track 0 means vocalTrack 1 and the headphones icon. The controller
	 * gets the same index, remote clients are told, and MESSAGE_CHECKEND follows 100 ms later.
	 */
	@Override
	public void onReady() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (hasKaraokeTrack) {
            pitch = 0;
            dspPanel.setTone(pitch);
            if (skplayerGetCurrentTrack() == 0) {
                vocalTrack = 1;
                audioButton.setImageResource(R.drawable.ic_action_headphones);
            } else {
                vocalTrack = 0;
                audioButton.setImageResource(R.drawable.ic_action_mic);
            }

            playbackController.setTrackIndex(vocalTrack == 1 ? 0 : 1);
            notifyMode((byte) vocalTrack);
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_CHECKEND), 100);
        }
		
	}

	/**
	 * Clears lyrics, the stream, the header and the status timer when a song ends. Auto mode
	 * advances the queue and, outside box and screen modes, queues another random song. Otherwise
	 * a score is shown only when scoring is on, songFinished is false and the state is not error
	 * or ending; in every other case the queue advances.
	 */
	@Override
	public void onCompleted() {
        handler.removeMessages(MESSAGE_UPDATELYRIC);
        lyricView.setAdapter(null);
        lyricView.invalidate();
        if (streamServer != null) {
            streamServer.close();
            streamServer = null;
        }
        if (headerView.getVisibility() == View.VISIBLE) {
            headerView.setVisibility(View.INVISIBLE);
        }
        handler.removeMessages(MESSAGE_CHANGESTATUS);
        progressBar.setVisibility(View.INVISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_action_play);

        if (autoMode) {
            playState = STATE_READY;
            stopPlayback();
            resumeIdle();
            if (!ElveRioPlayerApplication.boxMode && !ElveRioPlayerApplication.screenMode) {
                playNextSong();
            }
        } else {
            if (scoringEnabled && !songFinished && playState != STATE_ERROR && playState != STATE_ENDING) {
                playState = STATE_READY;
                stopPlayback();
                // The queue is not advanced on this path; the score sound is opened on the native
                // player right after stopPlayback has stopped it.
                showScore();
            } else {
                playState = STATE_READY;
                stopPlayback();
                resumeIdle();
            }
        }
		
	}
}
