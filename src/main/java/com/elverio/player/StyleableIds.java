/*
 * Holds attribute id arrays for two styleables, plus index constants into each one. Every constant
 * is a position in its group's array. For example, StrokeTextView_sText = 4 selects
 * StrokeTextView[4], which is 0x7f01000e.
 */
package com.elverio.player;

public final class StyleableIds {
	/**
	 * Ten entries, addressed at positions 0 to 9 by the KaraokeLyric_ constants below.
	 */
	public final static int[] KaraokeLyric = {
		0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 
		0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 
		0x7f010008, 0x7f010009 
	};
	
	/**
	 * Six entries, addressed at positions 0 to 5 by the StrokeTextView_ constants below.
	 */
	public final static int[] StrokeTextView = {
		0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 
		0x7f01000e, 0x7f01000f 
	};
	
	public final static int StrokeTextView_sAlignCenter = 5;
	
	public final static int StrokeTextView_sText = 4;
	
	public final static int StrokeTextView_sTextColor = 3;
	
	public final static int StrokeTextView_sBorderColor = 2;
	
	public final static int StrokeTextView_sBorderSize = 1;
	
	public final static int StrokeTextView_sTextSize = 0;
	
	
	/**
	 * Index 9 is the last entry, 0x7f010009.
	 */
	public final static int KaraokeLyric_lyricMarginRight = 9;
	
	public final static int KaraokeLyric_lyricMarginLeft = 8;
	
	public final static int KaraokeLyric_lyricMarginTop2 = 7;
	
	public final static int KaraokeLyric_lyricMarginTop1 = 6;
	
	public final static int KaraokeLyric_lyricBorderFillColor = 5;
	
	public final static int KaraokeLyric_lyricBorderColor = 4;
	
	public final static int KaraokeLyric_lyricFillColor = 3;
	
	public final static int KaraokeLyric_lyricColor = 2;
	
	public final static int KaraokeLyric_lyricBorderSize = 1;
	
	public final static int KaraokeLyric_lyricSize = 0;
	
	
}
