/*
 * The song catalogue of libskplayer: LoadingActivity.initData loads songs.idx and writes
 * songs.dat; SongManager's natives read it, filter it and keep the queue flags.
 *
 * songs.idx holds one song a line, tab-separated UTF-8, as SongRecord.toLine() writes it:
 * title, title key, title key without spaces, title initials, singers, singer key, singer key
 * without spaces, singer initials, file name, full path, "-". A song's id is its line number
 * from 0. The number of a song is the part of its full path before '|', where there is one.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum {
	F_TITLE, F_TITLE_KEY, F_TITLE_NOSPACE, F_TITLE_INITIALS,
	F_SINGER, F_SINGER_KEY, F_SINGER_NOSPACE, F_SINGER_INITIALS,
	F_FILE_NAME, F_FULL_PATH, F_COUNT
};

struct song {
	const char *field[F_COUNT];
	char *number;		/* full path before '|', or NULL */
	int in_queue;
	int queue_id;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *data;		/* songs.idx as read, fields cut in place */
static struct song *songs;
static int song_count;
static int *filtered;		/* ids of the filtered list, in id order */
static int filtered_count;

static void free_catalogue(void)
{
	int i;

	for (i = 0; i < song_count; i++)
		free(songs[i].number);
	free(songs);
	free(data);
	free(filtered);
	songs = NULL;
	data = NULL;
	filtered = NULL;
	song_count = 0;
	filtered_count = 0;
}

/* Reads a whole file into a NUL-terminated buffer; NULL when it cannot be read. */
static char *read_file(const char *path, long *size)
{
	FILE *f = fopen(path, "rb");
	char *buf;
	long len;

	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	len = ftell(f);
	fseek(f, 0, SEEK_SET);
	if (len < 0)
		len = 0;
	buf = malloc(len + 1);
	if (buf != NULL) {
		len = (long) fread(buf, 1, len, f);
		buf[len] = '\0';
		*size = len;
	}
	fclose(f);
	return buf;
}

/* Cuts one line (already NUL-terminated) into the song's fields. */
static void parse_line(struct song *s, char *line)
{
	size_t len = strlen(line);
	const char *bar;
	int k;

	if (len > 0 && line[len - 1] == '\r')
		line[len - 1] = '\0';
	for (k = 0; k < F_COUNT; k++) {
		char *tab = strchr(line, '\t');

		s->field[k] = line;
		if (tab != NULL) {
			*tab = '\0';
			line = tab + 1;
		} else {
			/* missing fields read as "" */
			line += strlen(line);
		}
	}
	s->number = NULL;
	bar = strchr(s->field[F_FULL_PATH], '|');
	if (bar != NULL) {
		size_t n = bar - s->field[F_FULL_PATH];

		s->number = malloc(n + 1);
		if (s->number != NULL) {
			memcpy(s->number, s->field[F_FULL_PATH], n);
			s->number[n] = '\0';
		}
	}
	s->in_queue = 0;
	s->queue_id = -1;
}

static void load(const char *idx_path, const char *dat_path, int hint)
{
	long size = 0;
	int capacity = hint > 0 ? hint : 256;
	char *p;
	FILE *out;
	int i;

	free_catalogue();
	data = read_file(idx_path, &size);
	if (data == NULL)
		return;
	songs = malloc(sizeof(struct song) * capacity);
	if (songs == NULL)
		return;
	p = data;
	while (p < data + size) {
		char *nl = strchr(p, '\n');

		if (nl != NULL)
			*nl = '\0';
		if (song_count == capacity) {
			struct song *grown = realloc(songs, sizeof(struct song) * capacity * 2);

			if (grown == NULL)
				break;
			songs = grown;
			capacity *= 2;
		}
		parse_line(&songs[song_count++], p);
		if (nl == NULL)
			break;
		p = nl + 1;
	}

	filtered = malloc(sizeof(int) * (song_count > 0 ? song_count : 1));
	if (filtered != NULL) {
		for (i = 0; i < song_count; i++)
			filtered[i] = i;
		filtered_count = song_count;
	}

	out = fopen(dat_path, "wb");
	if (out != NULL) {
		for (i = 0; i < song_count; i++)
			fprintf(out, "%d\t%s\t%s\n", i, songs[i].field[F_TITLE], songs[i].field[F_SINGER]);
		fclose(out);
	}
}

static int starts_with(const char *s, const char *prefix)
{
	return strncmp(s, prefix, strlen(prefix)) == 0;
}

static int matches(const struct song *s, const char *q)
{
	return strstr(s->field[F_TITLE_NOSPACE], q) != NULL
		|| strstr(s->field[F_SINGER_NOSPACE], q) != NULL
		|| starts_with(s->field[F_TITLE_INITIALS], q)
		|| starts_with(s->field[F_SINGER_INITIALS], q)
		|| (s->number != NULL && starts_with(s->number, q));
}

/* Builds a java.lang.String from UTF-8 through UTF-16, so 4-byte characters survive. */
static jstring new_string(JNIEnv *env, const char *utf8)
{
	const unsigned char *p = (const unsigned char *) utf8;
	size_t len = strlen(utf8);
	jchar *buf = malloc(sizeof(jchar) * (len + 1));
	jsize n = 0;
	jstring result;

	if (buf == NULL)
		return NULL;
	while (*p) {
		unsigned int c = *p, need, min;

		if (c < 0x80) {
			need = 0; min = 0;
		} else if ((c & 0xE0) == 0xC0) {
			c &= 0x1F; need = 1; min = 0x80;
		} else if ((c & 0xF0) == 0xE0) {
			c &= 0x0F; need = 2; min = 0x800;
		} else if ((c & 0xF8) == 0xF0) {
			c &= 0x07; need = 3; min = 0x10000;
		} else {
			buf[n++] = 0xFFFD;
			p++;
			continue;
		}
		p++;
		while (need > 0 && (*p & 0xC0) == 0x80) {
			c = (c << 6) | (*p & 0x3F);
			p++;
			need--;
		}
		if (need > 0 || c < min || c > 0x10FFFF || (c >= 0xD800 && c <= 0xDFFF)) {
			buf[n++] = 0xFFFD;
		} else if (c >= 0x10000) {
			c -= 0x10000;
			buf[n++] = (jchar) (0xD800 | (c >> 10));
			buf[n++] = (jchar) (0xDC00 | (c & 0x3FF));
		} else {
			buf[n++] = (jchar) c;
		}
	}
	result = (*env)->NewString(env, buf, n);
	free(buf);
	return result;
}

/* Field of a song by id; "" when the id is out of range, since callers use the result unchecked. */
static jstring field_by_id(JNIEnv *env, int id, int field)
{
	const char *value = "";
	jstring s;

	pthread_mutex_lock(&lock);
	if (id >= 0 && id < song_count)
		value = songs[id].field[field];
	/* copied into the Java string before another load can free the text */
	s = new_string(env, value);
	pthread_mutex_unlock(&lock);
	return s;
}

/* Field of the song at a row of the filtered list. */
static jstring field_by_row(JNIEnv *env, int num, int field)
{
	const char *value = "";
	jstring s;

	pthread_mutex_lock(&lock);
	if (num >= 0 && num < filtered_count)
		value = songs[filtered[num]].field[field];
	s = new_string(env, value);
	pthread_mutex_unlock(&lock);
	return s;
}

JNIEXPORT void JNICALL Java_com_elverio_player_LoadingActivity_initData(JNIEnv *env, jobject thiz,
		jint songCount, jintArray groupSizes, jint groupCount, jstring idxPath, jstring datPath)
{
	const char *idx_path;
	const char *dat_path;

	(void) thiz;
	(void) groupSizes;
	(void) groupCount;
	if (idxPath == NULL || datPath == NULL)
		return;
	idx_path = (*env)->GetStringUTFChars(env, idxPath, NULL);
	dat_path = (*env)->GetStringUTFChars(env, datPath, NULL);
	if (idx_path != NULL && dat_path != NULL) {
		pthread_mutex_lock(&lock);
		load(idx_path, dat_path, songCount);
		pthread_mutex_unlock(&lock);
	}
	if (idx_path != NULL)
		(*env)->ReleaseStringUTFChars(env, idxPath, idx_path);
	if (dat_path != NULL)
		(*env)->ReleaseStringUTFChars(env, datPath, dat_path);
}

JNIEXPORT jint JNICALL Java_com_elverio_player_SongManager_getCount(JNIEnv *env, jobject thiz)
{
	int count;

	(void) env;
	(void) thiz;
	pthread_mutex_lock(&lock);
	count = filtered_count;
	pthread_mutex_unlock(&lock);
	return count;
}

JNIEXPORT jboolean JNICALL Java_com_elverio_player_SongManager_isInQueueById(JNIEnv *env, jobject thiz, jint id)
{
	int in_queue = 0;

	(void) env;
	(void) thiz;
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < song_count)
		in_queue = songs[id].in_queue;
	pthread_mutex_unlock(&lock);
	return in_queue ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_elverio_player_SongManager_getId(JNIEnv *env, jobject thiz, jint num)
{
	int id = -1;

	(void) env;
	(void) thiz;
	pthread_mutex_lock(&lock);
	if (num >= 0 && num < filtered_count)
		id = filtered[num];
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_SongManager_getTitleById(JNIEnv *env, jobject thiz, jint id)
{
	(void) thiz;
	return field_by_id(env, id, F_TITLE);
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_SongManager_getSingerById(JNIEnv *env, jobject thiz, jint id)
{
	(void) thiz;
	return field_by_id(env, id, F_SINGER);
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_SongManager_getFileName(JNIEnv *env, jobject thiz, jint num)
{
	(void) thiz;
	return field_by_row(env, num, F_FILE_NAME);
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_SongManager_getTitle(JNIEnv *env, jobject thiz, jint num)
{
	(void) thiz;
	return field_by_row(env, num, F_TITLE);
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_SongManager_getSinger(JNIEnv *env, jobject thiz, jint num)
{
	(void) thiz;
	return field_by_row(env, num, F_SINGER);
}

/*
 * Keeps the songs whose title or singer key without spaces contains the query, whose title or
 * singer initials start with it, or whose number starts with it. Keys are already lowercase and
 * without accents (PlayerUtils.normalizeSearchName, SongFileInfo), and the callers send lowercase
 * keypad text, so bytes are compared as they are. None of the keys holds a space, so spaces in
 * the query are skipped.
 */
JNIEXPORT void JNICALL Java_com_elverio_player_SongManager_filter(JNIEnv *env, jobject thiz, jstring query)
{
	const char *text = NULL;
	char *q = NULL;
	int i;

	(void) thiz;
	if (query != NULL) {
		text = (*env)->GetStringUTFChars(env, query, NULL);
		if (text == NULL)
			return;
		q = malloc(strlen(text) + 1);
		if (q != NULL) {
			const char *s;
			char *d = q;

			for (s = text; *s; s++)
				if (*s != ' ')
					*d++ = *s;
			*d = '\0';
		}
		(*env)->ReleaseStringUTFChars(env, query, text);
		if (q == NULL)
			return;
	}
	pthread_mutex_lock(&lock);
	filtered_count = 0;
	if (filtered != NULL) {
		for (i = 0; i < song_count; i++)
			if (q == NULL || q[0] == '\0' || matches(&songs[i], q))
				filtered[filtered_count++] = i;
	}
	pthread_mutex_unlock(&lock);
	free(q);
}

/* SongQueue passes a song id here, not a row of the filtered list. */
JNIEXPORT void JNICALL Java_com_elverio_player_SongManager_setIsInQueue(JNIEnv *env, jobject thiz, jint id, jboolean isInQueue)
{
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < song_count)
		songs[id].in_queue = isInQueue ? 1 : 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elverio_player_SongManager_setInQueueId(JNIEnv *env, jobject thiz, jint id, jint queueId)
{
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < song_count)
		songs[id].queue_id = queueId;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_elverio_player_SongManager_getQueueIdById(JNIEnv *env, jobject thiz, jint id)
{
	int queue_id = -1;

	(void) env;
	(void) thiz;
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < song_count)
		queue_id = songs[id].queue_id;
	pthread_mutex_unlock(&lock);
	return queue_id;
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_SongManager_getKaraokeFileById(JNIEnv *env, jobject thiz, jint id)
{
	(void) thiz;
	return field_by_id(env, id, F_FULL_PATH);
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_SongManager_getFileNameById(JNIEnv *env, jobject thiz, jint id)
{
	(void) thiz;
	return field_by_id(env, id, F_FILE_NAME);
}

/* The id of the first song whose number is exactly the given one, or -1. */
JNIEXPORT jint JNICALL Java_com_elverio_player_SongManager_findNumber(JNIEnv *env, jobject thiz, jstring number)
{
	const char *text;
	int id = -1;
	int i;

	(void) thiz;
	if (number == NULL)
		return -1;
	text = (*env)->GetStringUTFChars(env, number, NULL);
	if (text == NULL)
		return -1;
	pthread_mutex_lock(&lock);
	for (i = 0; i < song_count; i++) {
		if (songs[i].number != NULL && strcmp(songs[i].number, text) == 0) {
			id = i;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, number, text);
	return id;
}
