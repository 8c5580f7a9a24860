/*
 * Holds one song's fields and writes them as a tab-separated line. The line has eight title and
 * singer fields, then file and path columns whose form depends on server mode, then a trailing "-"
 * column.
 */
package com.elverio.player;

public class SongRecord {

	public String title;
	public String titleKey;
	public String titleKeyNoSpaces;
	public String titleInitials;
	public String singers;
	public String singerKey;
	public String singerKeyNoSpaces;
	public String singerInitials;
	public String number;
	public String fileName;
	public String fullPath;
	public int index;
	
	public String toLine()
	{
		StringBuffer line = new StringBuffer();
		line.append(title).append('\t')
		.append(titleKey).append('\t')
		.append(titleKeyNoSpaces).append('\t')
		.append(titleInitials).append('\t')
		.append(singers).append('\t')
		.append(singerKey).append('\t')
		.append(singerKeyNoSpaces).append('\t')
		.append(singerInitials).append('\t');		
		// In server mode the path column is the number, '|', then a location under the media root.
		// Numbers starting with either type code get mp3 columns; all others get one mkv pair.
		if(ElveRioPlayerApplication.serverMode)
		{					
			if(number.startsWith(ElveRioPlayerApplication.mainTypeCode) || number.startsWith(ElveRioPlayerApplication.subTypeCode))
			{								
				if(ElveRioPlayerApplication.sevenDigitCodes)
				{
					// With seven-digit codes the first two characters of the number are dropped
					// from the file name, so "AB12345" gives "12345.mp3".
					line.append(number.substring(2)).append(".mp3");
					line.append('\t').append(number).append('|').append(ElveRioPlayerApplication.mediaRoot).append("mp3/").append(number.substring(2)).append(".mp3");	
				}
				else
				{
					line.append(number).append(".mp3");
					line.append('\t').append(number).append('|').append(ElveRioPlayerApplication.mediaRoot).append("mp3/").append(number).append(".mp3");
				}								
				// This third column uses the stored file name, so mp3 rows have one more column
				// than mkv or local rows.
				line.append('\t').append(number).append('|').append(ElveRioPlayerApplication.mediaRoot).append("mp3/").append(fileName);
			}
			else
			{				
				line.append(number).append(".mkv").append('\t').append(number).append('|').append(ElveRioPlayerApplication.mediaRoot).append(number).append(".mkv");				
			}
		}
		else	
		{
			// Outside server mode the line ends with the stored file name and full path.
			line.append(fileName).append('\t').append(fullPath);
		}
		line.append('\t').append("-");		
		return line.toString();
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		return buffer.toString();
	}
}
