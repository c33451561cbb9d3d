/*
 * Checks under Robolectric that starting the application stores it in Application.anApplication.
 * It also checks that settings load from the apk's raw sys.txt and from the config zip unpacked
 * into serverFolder. The last test checks that D1 to D5 follow logcat_level and logcat_pid from a
 * reloaded sys.txt.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest
{
	@Test
	public void startLoadsTheApksSettings() throws Exception
	{
		// Robolectric creates the application and runs onCreate before the test, so the two must
		// be the same object.
		assertSame(RuntimeEnvironment.getApplication(), Application.anApplication);
		// res/raw/sys.txt
		assertEquals("cyvotor", Config.getString("android", "logcat_tag", null));
		// config/devices/default_android.ini of the config_zip asset, written to serverFolder
		assertEquals(5, Config.getInt("android", "logcat_oslevel", 0));
		try(ZipFile zip = new ZipFile(new File(Config.serverFolder, "config.zip")))
		{
			assertNotNull(zip.getEntry("config/devices/default_android.ini"));
		}
	}

	@Test
	public void logFollowsTheLogcatSettings() throws Exception
	{
		SdCard.reloadWith("[android]\nlogcat_level = 2\nlogcat_pid = 1\n");
		// Clearing after the reload keeps only the lines logged below, not those the reload itself
		// wrote.
		ShadowLog.clear();
		Application.D1("LogTest", "failed", new IOException("disk gone"));
		Application.D2("LogTest", "warned");
		Application.D3("LogTest", "hidden");
		String pid = " ("+android.os.Process.myPid()+"): ";
		List<LogItem> logs = ShadowLog.getLogsForTag("cyvotor");
		// logcat_level 2 lets D1 and D2 through and drops D3.
		assertEquals(2, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		// startsWith is used because the stack trace lines after the exception line vary.
		assertTrue(logs.get(0).msg.startsWith("LogTest"+pid+"failed\njava.io.IOException: disk gone"));
		assertEquals(Log.WARN, logs.get(1).type);
		assertEquals("LogTest"+pid+"warned", logs.get(1).msg);

		// a later sys.txt turns the pid off again and lets D3 through
		SdCard.reloadWith("[android]\nlogcat_level = 3\nlogcat_pid = 0\n");
		ShadowLog.clear();
		Application.D3("LogTest", "shown");
		Application.D4("LogTest", "hidden");
		logs = ShadowLog.getLogsForTag("cyvotor");
		assertEquals(1, logs.size());
		assertEquals(Log.INFO, logs.get(0).type);
		// With the pid off, the separator shrinks to ": ".
		assertEquals("LogTest: shown", logs.get(0).msg);
	}
}
