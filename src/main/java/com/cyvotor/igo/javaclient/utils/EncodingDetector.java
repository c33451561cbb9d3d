/*
 * Sniffs a byte-order mark at the stream's current position to choose between UTF-8, UTF-16LE and
 * UTF-16BE, consuming only the mark.
 */
package com.cyvotor.igo.javaclient.utils;

import java.io.BufferedInputStream;
import java.io.IOException;

public class EncodingDetector
{
	/**
	 * The charset of the text from its byte-order mark, leaving the stream just past the mark.
	 * Without a mark the stream stays where it was and the text is taken as UTF-8.
	 */
	public static String detect(BufferedInputStream bis) throws IOException
	{
		bis.mark(3);
		// read gives -1 past the end, so a stream shorter than a mark matches nothing and is taken
		// as UTF-8.
		int b0 = bis.read(), b1 = bis.read(), b2 = bis.read();
		bis.reset();
		if(b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
		{
			bis.skip(3);
			return "UTF-8";
		}
		if(b0 == 0xFF && b1 == 0xFE)
		{
			bis.skip(2);
			return "UTF-16LE";
		}
		if(b0 == 0xFE && b1 == 0xFF)
		{
			bis.skip(2);
			return "UTF-16BE";
		}
		return "UTF-8";
	}
}
