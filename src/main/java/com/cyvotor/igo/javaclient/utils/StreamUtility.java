/*
 * Reads whole files and rebuilds an asset, which may be stored in numbered pieces, into a file.
 * openAsset turns a missing asset into null, so unsplitAsset can probe for the whole asset and
 * then for name.1, name.2 and so on until one is missing.
 */
package com.cyvotor.igo.javaclient.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtility
{
	/**
	 * The file's whole text, read to the end: files under /proc report a length of 0.
	 */
	public static String readFile(String path) throws IOException
	{
		try(InputStream is = new FileInputStream(path))
		{
			// The bytes are decoded with the platform's default charset.
			return new String(is.readAllBytes());
		}
	}

	public static boolean isDirectory(String path)
	{
		return new File(path).isDirectory();
	}

	/**
	 * Writes the asset name to the file dest. The asset is shipped whole as name, or in pieces
	 * name.1, name.2, ... that are joined in that order. Throws when there is neither.
	 */
	public static void unsplitAsset(Resources res, String name, String dest) throws IOException
	{
		AssetManager assets = res.getAssets();
		// piece stays 0 when the whole asset exists, and that ends the loop after one pass.
		int piece = 0;
		InputStream is = openAsset(assets, name);
		if(is == null)
			is = openAsset(assets, name+"."+(++piece));
		if(is == null)
			throw new FileNotFoundException("no asset "+name);

		try(OutputStream os = new FileOutputStream(dest))
		{
			while(is != null)
			{
				try
				{
					os.write(is.readAllBytes());
				}
				finally
				{
					// If a read fails, the stream is still closed and dest keeps the pieces
					// already written.
					is.close();
				}
				is = piece > 0 ? openAsset(assets, name+"."+(++piece)) : null;
			}
		}
	}

	/// null when there is no such asset
	private static InputStream openAsset(AssetManager assets, String name) throws IOException
	{
		try
		{
			return assets.open(name);
		}
		catch(FileNotFoundException e)
		{
			return null;
		}
	}
}
