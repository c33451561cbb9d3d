/*
 * Holds the running Android application for static access and sends all logging through one
 * filter. D1 to D5 map levels 1 (error) to 5 (verbose) onto android.util.Log priorities and drop
 * any level above Config.logcat_level. onCreate must store anApplication before it first touches
 * Config, because the first Config access loads the settings. sentinelMatch compares the apk's raw
 * sentinel with the copy in Config.serverFolder to tell whether that folder's data belongs to this
 * apk.
 */
package com.cyvotor.igo.javaclient;

import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Application extends android.app.Application
{
	private final static String logname="Application";

	/// the running application, set before Config is brought up
	public static Application anApplication = null;

	/// android.util.Log priorities of D1 ... D5
	private static final int priorities[] = {Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE};

	@Override
	public void onCreate()
	{
		super.onCreate();
		anApplication = this;
		// the first use of Config runs its static block, which loads the settings
		D3(logname, "started, serverFolder: "+Config.serverFolder);
	}

	/**
	 * True when serverFolder holds a copy of the apk's sentinel, so that the data there was put
	 * there for this apk.
	 */
	public static boolean sentinelMatch(Resources res)
	{
		// The path is built by plain concatenation, so serverFolder has to end in a separator.
		File copy = new File(Config.serverFolder+"sentinel.txt");
		if( !copy.exists() )
			return false;
		// Both streams are read whole and compared byte for byte, and a missing copy returns
		// before the raw resource is opened.
		try(InputStream apk = res.openRawResource(R.raw.sentinel); InputStream folder = new FileInputStream(copy))
		{
			return Arrays.equals(apk.readAllBytes(), folder.readAllBytes());
		}
		catch(IOException e)
		{
			D2(logname, "sentinelMatch: sentinel not readable", e);
			return false;
		}
	}

	/**
	 * Writes level 1 (error) ... 5 (verbose) when it is at most Config.logcat_level, under the tag
	 * Config.logcat_tag, as "tag: msg" or with logcat_pid "tag (pid): msg".
	 */
	private static void log(int level, String tag, String msg, Throwable tr)
	{
		// Example: with logcat_level 2, D1 and D2 are written and D3 to D5 return here.
		if(level > Config.logcat_level)
			return;
		// logcat_pid holds the whole separator, ": " or " (pid): ", so nothing else is added
		// between tag and message.
		String text = tag+Config.logcat_pid+msg;
		if(tr != null)
			text += "\n"+Log.getStackTraceString(tr);
		Log.println(priorities[level-1], Config.logcat_tag, text);
	}

	public static void D1(String tag, String msg, Throwable tr)
	{
		log(1, tag, msg, tr);
	}

	public static void D2(String tag, String msg)
	{
		log(2, tag, msg, null);
	}

	public static void D2(String tag, String msg, Throwable tr)
	{
		log(2, tag, msg, tr);
	}

	public static void D3(String tag, String msg)
	{
		log(3, tag, msg, null);
	}

	public static void D4(String tag, String msg)
	{
		log(4, tag, msg, null);
	}

	public static void D5(String tag, String msg)
	{
		log(5, tag, msg, null);
	}
}
