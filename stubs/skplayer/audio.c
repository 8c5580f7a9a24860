/*
 * Stand-in for the audio engine part of the app's native library skplayer (not the real one).
 * It decodes and plays nothing, but keeps the state MainActivity and MainHandler read back:
 * up to two open tracks (file1 is track 0, file2 track 1), which of them loaded and how many
 * failed, play and pause, a position in ms that runs with CLOCK_MONOTONIC while playing, seek,
 * track selection, pitch and the 3-band EQ. A track's duration is its file size read at
 * 128 kbit/s (size * 8 / 128 ms); the end is reached when the position gets there.
 * Calls come from several threads, so all state is kept under one mutex.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* skplayerInit settings */
static int bufferSize;
static int sampleRate;
static int trace;
static char *logFolder;

static float lowGain = 1, midGain = 1, highGain = 1;
static int eqEnabled;
static int pitch;

static int loadMask;		/* bit 0: track 0 loaded, bit 1: track 1 loaded */
static int errorCount;		/* files given to skplayerOpen that did not load */
static int currentTrack;
static long long durationMs[2];

static int playing;
static long long basePos;	/* position when last paused, sought or started */
static long long startedAt;	/* clock when playing last started */

static long long now_ms(void)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Caller holds the lock. Stops at the current track's end. */
static long long position(void)
{
	long long pos = basePos;

	if (playing)
		pos += now_ms() - startedAt;
	if (loadMask && pos > durationMs[currentTrack])
		pos = durationMs[currentTrack];
	return pos;
}

/* Caller holds the lock. */
static void close_tracks(void)
{
	loadMask = 0;
	errorCount = 0;
	currentTrack = 0;
	durationMs[0] = durationMs[1] = 0;
	playing = 0;
	basePos = 0;
}

/* Caller holds the lock. A null name is skipped; otherwise the file loads when it is a regular
 * file that can be opened for reading, and counts as an error when not. An empty name counts as
 * an error too: the single-file opens pass "" as file2, and MainHandler's 120 takes an error
 * count of 2 as the file having failed. */
static void open_track(JNIEnv *env, jstring file, int index)
{
	const char *path;
	struct stat st;
	int fd;

	if (file == NULL)
		return;
	path = (*env)->GetStringUTFChars(env, file, NULL);
	if (path[0] != '\0') {
		fd = open(path, O_RDONLY);
		if (fd >= 0 && fstat(fd, &st) == 0 && S_ISREG(st.st_mode)) {
			loadMask |= 1 << index;
			durationMs[index] = (long long) st.st_size * 8 / 128;
		} else {
			errorCount++;
		}
		if (fd >= 0)
			close(fd);
	} else {
		errorCount++;
	}
	(*env)->ReleaseStringUTFChars(env, file, path);
}

JNIEXPORT void JNICALL Java_com_elverio_player_MainActivity_skplayerInit(JNIEnv *env, jobject self,
		jint bufSize, jboolean traceFlag, jfloat low, jfloat mid, jfloat high, jstring folder, jint rate)
{
	const char *s;

	pthread_mutex_lock(&lock);
	bufferSize = bufSize;
	trace = traceFlag;
	lowGain = low;
	midGain = mid;
	highGain = high;
	eqEnabled = 0;
	sampleRate = rate;
	free(logFolder);
	logFolder = NULL;
	if (folder != NULL) {
		s = (*env)->GetStringUTFChars(env, folder, NULL);
		logFolder = strdup(s);
		(*env)->ReleaseStringUTFChars(env, folder, s);
	}
	close_tracks();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_elverio_player_MainActivity_skplayerRelease(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	close_tracks();
	free(logFolder);
	logFolder = NULL;
	lowGain = midGain = highGain = 1;
	eqEnabled = 0;
	pitch = 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

/* Replaces whatever was open. Starts paused at 0 on the first track that loaded. */
JNIEXPORT void JNICALL Java_com_elverio_player_MainActivity_skplayerOpen(JNIEnv *env, jobject self,
		jstring file1, jstring file2)
{
	pthread_mutex_lock(&lock);
	close_tracks();
	open_track(env, file1, 0);
	open_track(env, file2, 1);
	currentTrack = (loadMask == 2) ? 1 : 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elverio_player_MainActivity_skplayerSet3BandEQ(JNIEnv *env, jobject self,
		jfloat low, jfloat mid, jfloat high)
{
	pthread_mutex_lock(&lock);
	lowGain = low;
	midGain = mid;
	highGain = high;
	pthread_mutex_unlock(&lock);
}

/* Returns the EQ's state after the call. */
JNIEXPORT jboolean JNICALL Java_com_elverio_player_MainActivity_skplayerEnableEQ(JNIEnv *env, jobject self,
		jboolean flag)
{
	pthread_mutex_lock(&lock);
	eqEnabled = flag ? 1 : 0;
	pthread_mutex_unlock(&lock);
	return flag ? JNI_TRUE : JNI_FALSE;
}

/* true plays, false pauses. Nothing plays while no track is loaded. */
JNIEXPORT void JNICALL Java_com_elverio_player_MainActivity_skplayerPlayPause(JNIEnv *env, jobject self,
		jboolean flag)
{
	pthread_mutex_lock(&lock);
	if (flag && !playing && loadMask) {
		startedAt = now_ms();
		playing = 1;
	} else if (!flag && playing) {
		basePos = position();
		playing = 0;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elverio_player_MainActivity_skplayerSetPitch(JNIEnv *env, jobject self, jint p)
{
	pthread_mutex_lock(&lock);
	pitch = p;
	pthread_mutex_unlock(&lock);
}

/* Stops and closes the tracks; settings (init, EQ, pitch) stay. */
JNIEXPORT void JNICALL Java_com_elverio_player_MainActivity_skplayerStop(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	close_tracks();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elverio_player_MainActivity_skplayerSeekTo(JNIEnv *env, jobject self, jint pos)
{
	pthread_mutex_lock(&lock);
	basePos = pos < 0 ? 0 : pos;
	startedAt = now_ms();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_elverio_player_MainActivity_skplayerGetCurrentPosition(JNIEnv *env, jobject self)
{
	long long pos;

	pthread_mutex_lock(&lock);
	pos = position();
	pthread_mutex_unlock(&lock);
	return pos > 0x7fffffff ? 0x7fffffff : (jint) pos;
}

/* The number of tracks that loaded. */
JNIEXPORT jint JNICALL Java_com_elverio_player_MainActivity_skplayerGetTrackCount(JNIEnv *env, jobject self)
{
	jint n;

	pthread_mutex_lock(&lock);
	n = (loadMask & 1) + ((loadMask >> 1) & 1);
	pthread_mutex_unlock(&lock);
	return n;
}

/* Switches to a loaded track, keeping the position; other indexes are ignored. */
JNIEXPORT void JNICALL Java_com_elverio_player_MainActivity_skplayerSelectTrack(JNIEnv *env, jobject self,
		jint index)
{
	pthread_mutex_lock(&lock);
	if ((index == 0 || index == 1) && (loadMask & (1 << index))) {
		basePos = position();
		startedAt = now_ms();
		currentTrack = index;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_elverio_player_MainActivity_skplayerIsEnd(JNIEnv *env, jobject self)
{
	jboolean end;

	pthread_mutex_lock(&lock);
	end = (loadMask && position() >= durationMs[currentTrack]) ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&lock);
	return end;
}

/* A bitmask, as MainHandler reads it: 1 track 0 loaded, 2 track 1, 3 both. */
JNIEXPORT jint JNICALL Java_com_elverio_player_MainActivity_skplayerGetLoadSuccessCount(JNIEnv *env, jobject self)
{
	jint mask;

	pthread_mutex_lock(&lock);
	mask = loadMask;
	pthread_mutex_unlock(&lock);
	return mask;
}

/* A count: 2 means both files given failed. */
JNIEXPORT jint JNICALL Java_com_elverio_player_MainActivity_skplayerGetErrorCount(JNIEnv *env, jobject self)
{
	jint n;

	pthread_mutex_lock(&lock);
	n = errorCount;
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_elverio_player_MainActivity_skplayerGetCurrentTrack(JNIEnv *env, jobject self)
{
	jint t;

	pthread_mutex_lock(&lock);
	t = currentTrack;
	pthread_mutex_unlock(&lock);
	return t;
}

JNIEXPORT jboolean JNICALL Java_com_elverio_player_MainActivity_skplayerIsError(JNIEnv *env, jobject self)
{
	jboolean e;

	pthread_mutex_lock(&lock);
	e = errorCount > 0 ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&lock);
	return e;
}

/* Read back by the tests (src/test/java/com/elverio/player/AudioEngineState.java): MainActivity
 * sets the pitch and the EQ through natives but has none that reads them. */
JNIEXPORT jint JNICALL Java_com_elverio_player_AudioEngineState_pitch(JNIEnv *env, jclass cls)
{
	jint p;

	pthread_mutex_lock(&lock);
	p = pitch;
	pthread_mutex_unlock(&lock);
	return p;
}

/* {enabled (0 or 1), low, mid, high} */
JNIEXPORT jfloatArray JNICALL Java_com_elverio_player_AudioEngineState_eq(JNIEnv *env, jclass cls)
{
	jfloat v[4];
	jfloatArray a = (*env)->NewFloatArray(env, 4);

	pthread_mutex_lock(&lock);
	v[0] = eqEnabled;
	v[1] = lowGain;
	v[2] = midGain;
	v[3] = highGain;
	pthread_mutex_unlock(&lock);
	(*env)->SetFloatArrayRegion(env, a, 0, 4, v);
	return a;
}
