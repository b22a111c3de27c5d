/*
 * Extends the library MP3Reader so each tag read loses the first byte of its body, and hasVideo
 * returns false. main opens a file named by decode, reads every tag and logs any IOException.
 */
package com.veldano.io.mp3;

import java.io.File;
import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.ITag;
import org.red5.io.ITagReader;
import org.red5.io.mp3.impl.MP3Reader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An MP3 reader that returns each tag with the first byte of its body removed.
 */
public class MP3ProReader extends MP3Reader implements ITagReader{

	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory.getLogger(MP3ProReader.class);

	public MP3ProReader(File f) throws IOException 
	{
		super(f);
	}

	@Override
	public ITag readTag()
	{
		ITag tag = super.readTag();
		IoBuffer body = tag.getBody();
		int limit = body.limit();
		// drop the first byte of the body
		body.position(1);
		// compact moves the bytes after position 1 to the front; rewinding and cutting the limit
		// by one leaves exactly those, so a 10-byte body becomes 9 bytes. The body needs at least
		// one byte for position(1) to be accepted.
		body.compact();
		body.rewind();
		body.limit(limit - 1);
		return tag;
	}

	@Override
	public boolean hasVideo()
	{
		return false;
	}

	public static void main(String[] args)
	{
		try {
			File file = new File(MP3ProReader$MP3Header.decode(""));
			if (!file.exists())
			{

			}
			MP3ProReader r = new MP3ProReader(file);
			ITag t = r.readTag();


			while (r.hasMoreTags())
			{
				t = r.readTag();
				IoBuffer b = t.getBody();
				byte f = b.get();
			}
		} catch (IOException e)
		{
			log.warn(MP3ProReader$MP3Header.decode(""), e);
		}
	}
}
