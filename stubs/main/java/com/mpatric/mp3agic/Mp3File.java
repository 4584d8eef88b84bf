// Stand-in for mp3agic's com.mpatric.mp3agic.Mp3File (the changed version the code was written
// against): the MP3 header is read by jaudiotagger's MP3AudioHeader.
package com.mpatric.mp3agic;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;

public class Mp3File
{
	private final MP3AudioHeader header;
	private final long length;
	private final boolean id3v2;

	// Throws InvalidAudioFrameException when no MP3 frame is found.
	public Mp3File(String filename) throws IOException, InvalidAudioFrameException
	{
		File file = new File(filename);
		header = new MP3AudioHeader(file);
		length = file.length();
		id3v2 = AbstractID3v2Tag.getV2TagSizeIfExists(file) > 0;
	}

	/** File length in bytes. */
	public long getLength()
	{
		return length;
	}

	public long getLengthInMilliseconds()
	{
		return Math.round(header.getPreciseTrackLength() * 1000);
	}

	/** Byte position of the first audio frame. */
	public int getStartOffset()
	{
		return (int) header.getMp3StartByte();
	}

	/** Bit rate in kbit/s. */
	public int getBitrate()
	{
		return (int) header.getBitRateAsNumber();
	}

	public int getSampleRate()
	{
		return header.getSampleRateAsNumber();
	}

	public int getChannelNum()
	{
		return "Mono".equals(header.getChannels()) ? 1 : 2;
	}

	public boolean hasId3v2Tag()
	{
		return id3v2;
	}
}
