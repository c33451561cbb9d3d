/*
 * Checks that the sys.txt in Config.serverFolder is loaded at reinit only when the folder's
 * sentinel.txt equals the apk's raw sentinel, the comparison Application.sentinelMatch makes. The
 * sys.txt on the sd card is read either way.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SentinelTest
{
	private static File inServerFolder(String name)
	{
		return new File(Config.serverFolder, name);
	}

	@After
	public void removeServerFiles()
	{
		inServerFolder("sentinel.txt").delete();
		inServerFolder("sys.txt").delete();
	}

	@Test
	public void matchingSentinelLoadsTheServerSysTxt() throws Exception
	{
		try(InputStream apk = Application.anApplication.getResources().openRawResource(R.raw.sentinel))
		{
			// The file is a byte-for-byte copy of the apk's sentinel.
			Files.write(inServerFolder("sentinel.txt").toPath(), apk.readAllBytes());
		}
		Files.writeString(inServerFolder("sys.txt").toPath(), "[sentinel]\nserver = loaded\n");
		Config.reload(Config.RELOAD_AT_REINIT);
		assertEquals("loaded", Config.getString("sentinel", "server", null));
	}

	@Test
	public void otherSentinelKeepsTheServerSysTxtOut() throws Exception
	{
		// Any other content fails the comparison.
		Files.writeString(inServerFolder("sentinel.txt").toPath(), "another build\n");
		Files.writeString(inServerFolder("sys.txt").toPath(), "[sentinel]\nother = loaded\n");
		// The sd card sys.txt shows that the reload still ran and read it despite the differing
		// sentinel.
		SdCard.with("[sentinel]\nsdcard = loaded\n");
		Config.reload(Config.RELOAD_AT_REINIT);
		assertNull(Config.getString("sentinel", "other", null));
		assertEquals("loaded", Config.getString("sentinel", "sdcard", null));
	}
}
