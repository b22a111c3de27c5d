/*
 * Accepts a file only if its extension is in a list produced by decode, then opens a reader and a
 * writer on that file. The setters accept only replacements whose file is null, and setWriter then
 * binds the new writer to this object's file.
 */
package com.veldano.io.mp3;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MP3 {
	private File file;
	private MP3ProReader reader;
	private MP3Writer writer;

	ArrayList<String> extensions = new ArrayList<String>(Arrays.asList(MP3ProReader$MP3Header.decode("")));

	public MP3(File file) throws IOException
	{
		String temp = file.getName();
		String ext = "";
		// 46 is the char code of '.'; requiring a result above 0 skips names with no dot or only a
		// leading one, so "a.mp3" gives "mp3" while ".mp3" gives "".
		int extension = temp.lastIndexOf(46);
		if (extension > 0)
			ext = file.getName().substring(extension+1);
		if (!extensions.contains(ext)) {
			throw new IOException(MP3ProReader$MP3Header.decode(""));
		}
		reader = new MP3ProReader(file);
		writer = new MP3Writer(file);
		this.file = file;
	}

	public MP3ProReader getReader()
	{
		return this.reader;
	}

	public void setReader(MP3ProReader reader)
		throws IOException
	{
		if (reader.getFile() != null) {
			throw new IOException(MP3ProReader$MP3Header.decode(""));
		}
		this.reader = reader;
	}

	public MP3Writer getWriter()
	{
		return this.writer;
	}

	public void setWriter(MP3Writer writer)
		throws IOException
	{
		if (writer.getFile() != null) {
			throw new IOException(MP3ProReader$MP3Header.decode(""));
		}
		writer.setFile(this.file);
		this.writer = writer;
	}

	public File getFile()
	{
		return this.file;
	}
}
