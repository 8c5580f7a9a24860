/*
 * Drives LyricsPlayer through a parse, then measureLines, then updateProgress at chosen times. It
 * then reads the primary and secondary lines, singers, colours, fading and countdown. at moves the
 * player to a time in milliseconds and returns it so a getter can be chained. Three formats are
 * parsed: millisecond word lyrics, minute:second timed lyrics, and a pre-measured layout.
 */
package com.elverio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LyricsPlayer's rules for singers, sections and the countdown to a section. */
@RunWith(RobolectricTestRunner.class)
public class LyricsPlayerTest {

	private static LyricsPlayer at(LyricsPlayer lyrics, int time) {
		lyrics.updateProgress(time);
		return lyrics;
	}

	@Test
	public void singerMarksColourLinesAndBlankLinesEndSections() {
		LyricsPlayer lyrics = new LyricsPlayer();
		// The empty line between "[1500]ơi" and "[20000]@Anh" is the blank line that ends the
		// first section.
		assertTrue(lyrics.parseWordLyrics("[1000]-Em [1500]ơi\n\n[20000]@Anh [20500]đây\n[21000]về"));
		// Every test measures right after parsing and before any updateProgress.
		lyrics.measureLines(new Paint(), new Paint());
		at(lyrics, 1200);
		assertEquals("Em ơi", lyrics.getPrimaryText());
		assertEquals(2, lyrics.getPrimarySinger());
		assertEquals(color(R.color.lyric_female_color), lyrics.getPrimaryColor());
		// The blank line ends the section 2500 ms after its last word; its lines then fade.
		assertTrue(at(lyrics, 5000).isPrimaryFaded());
		// Between sections no singer is active, so -1 is returned.
		assertEquals(-1, lyrics.getActiveSinger());
		// 3 s before the next section: three notes, its first two lines
		at(lyrics, 17000);
		assertEquals(3, lyrics.getCountdown());
		assertEquals("Anh đây", lyrics.getPrimaryText());
		assertEquals("về", lyrics.getSecondaryText());
		// An unmarked line keeps the colour of the line before it.
		at(lyrics, 21200);
		assertEquals(2, lyrics.getActiveSinger());
		assertEquals(0, lyrics.getSecondarySinger());
		assertEquals(color(R.color.lyric_mix_color), lyrics.getSecondaryColor());
	}

	@Test
	public void onlyTimedLyricsStartASectionAfterAPauseOf30Seconds() {
		LyricsPlayer timed = new LyricsPlayer();
		assertTrue(timed.parseWordLyricsTimed("[00:01.00]Một [00:01.50]hai\n[00:40.00]ba [00:40.50]bốn"));
		timed.measureLines(new Paint(), new Paint());
		// In timed lyrics the gap from 1.5 s to 40 s starts a new section. At 37500, 2500 ms
		// before it, the countdown is 3 and the section's line is shown.
		assertEquals(3, at(timed, 37500).getCountdown());
		assertEquals("ba bốn", timed.getPrimaryText());
		LyricsPlayer words = new LyricsPlayer();
		assertTrue(words.parseWordLyrics("[1000]Một [1500]hai\n[40000]ba [40500]bốn"));
		words.measureLines(new Paint(), new Paint());
		// The same gap in millisecond word lyrics starts no section, so the countdown stays 0.
		assertEquals(0, at(words, 37500).getCountdown());
	}

	@Test
	public void blankLinesAndLongPausesEndASectionOnce() {
		// Two blank lines (words, timed) or a blank line and a 30 s pause (timed) between sections.
		String[] sources = {"[1000]Một\n\n\n[20000]hai", "[00:01.00]Một\n\n\n[00:20.00]hai", "[00:01.00]Một\n\n[00:40.00]hai"};
		for (int i = 0; i < sources.length; i++) {
			LyricsPlayer lyrics = new LyricsPlayer();
			assertTrue(i == 0 ? lyrics.parseWordLyrics(sources[i]) : lyrics.parseWordLyricsTimed(sources[i]));
			lyrics.measureLines(new Paint(), new Paint());
			assertEquals(3, at(lyrics, (i == 2 ? 40000 : 20000) - 3000).getCountdown());
			assertEquals("hai", lyrics.getPrimaryText());
		}
	}

	@Test
	public void preMeasuredLyricsParse() {
		LyricsPlayer lyrics = new LyricsPlayer();
		// Only the outcome is checked: the text at the end shows as the primary line at 1200 ms.
		assertTrue(lyrics.parseLyrics("1000 3500 1 2 1\n1000\n3500\n0 3\n2 5\n1000 1500\n1500 3500\n1000\n3500\n0 0\nEm ơi"));
		lyrics.measureLines(new Paint(), new Paint());
		assertEquals("Em ơi", at(lyrics, 1200).getPrimaryText());
	}

	/**
	 * Resolves a colour resource id to its value from the application's resources.
	 */
	private static int color(int id) {
		return RuntimeEnvironment.getApplication().getColor(id);
	}
}
