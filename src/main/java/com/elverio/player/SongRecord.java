package com.elverio.player;

public class SongRecord {

	public String title;
	public String artist;
	public String album;
	public String language;
	public String year;
	public String genre;
	public String singer;
	public String lyricist;
	public String path;
	public String remoteUrl;
	public String remoteAltUrl;
	public int index;
	
	public String toLine()
	{
		StringBuffer line = new StringBuffer();
		line.append(title).append('\t')
		.append(artist).append('\t')
		.append(album).append('\t')
		.append(language).append('\t')
		.append(year).append('\t')
		.append(genre).append('\t')
		.append(singer).append('\t')
		.append(lyricist).append('\t');		
		if(ElveRioPlayerApplication.serverMode)
		{					
			if(path.startsWith(ElveRioPlayerApplication.mainTypeCode) || path.startsWith(ElveRioPlayerApplication.subTypeCode))
			{								
				if(ElveRioPlayerApplication.sevenDigitCodes)
				{
					line.append(path.substring(2)).append(".mp3");
					line.append('\t').append(path).append('|').append(ElveRioPlayerApplication.mediaRoot).append("mp3/").append(path.substring(2)).append(".mp3");	
				}
				else
				{
					line.append(path).append(".mp3");
					line.append('\t').append(path).append('|').append(ElveRioPlayerApplication.mediaRoot).append("mp3/").append(path).append(".mp3");
				}								
				line.append('\t').append(path).append('|').append(ElveRioPlayerApplication.mediaRoot).append("mp3/").append(remoteUrl);
			}
			else
			{				
				line.append(path).append(".mkv").append('\t').append(path).append('|').append(ElveRioPlayerApplication.mediaRoot).append(path).append(".mkv");				
			}
		}
		else	
		{
			line.append(remoteUrl).append('\t').append(remoteAltUrl);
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
