/*
 * Checks how a reload finds the sd card content folder, the one named by Config.dataFolderName,
 * once the known folders are gone. It is looked for first on the linked_root_list of sys.txt, then
 * in a folder such as java.io.tmpdir. Otherwise it is not found, which leaves both paths null. The
 * fallback path of the EGL library is checked as well.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootPathsTest
{
	/// the sd card folders that Config had are gone
	private static void forget(String dataFolderName)
	{
		Config.dataFolderName = dataFolderName;
		Config.sdcardRoot = "/gone/root/";
		Config.sdcardDir = "/gone/root/dir/";
	}

	@Test
	public void contentFolderIsFoundOnTheLinkedRootList() throws Exception
	{
		File root = Files.createTempDirectory(Paths.get("target"), "linked").toFile().getAbsoluteFile();
		// The name is unique, so only the folder made here can match.
		String name = "linked"+System.nanoTime();
		new File(root, name).mkdir();
		// /gone/first does not exist and is passed over, and the list is split on spaces.
		SdCard.reloadWith("[folders]\nlinked_root_list = /gone/first "+root+"\n");
		// forget runs after the reload that read the list, so the next reload has to search with
		// it.
		forget(name);
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		assertEquals(root+"/", Config.sdcardRoot);
		assertEquals(root+"/"+name+"/", Config.sdcardDir);
	}

	@Test
	public void contentFolderIsFoundUnderAMountPointOrNowhere() throws Exception
	{
		// The canonical form is used because sdcardRoot is compared as a string.
		File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		String name = "mounted"+System.nanoTime();
		File content = new File(tmp, name);
		content.mkdir();
		try
		{
			forget(name);
			Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
			assertEquals(tmp+"/", Config.sdcardRoot);
			assertEquals(content+"/", Config.sdcardDir);
		}
		finally
		{
			content.delete();
		}

		forget(name);
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		// With the folder deleted, nothing matches and both paths become null.
		assertNull(Config.sdcardRoot);
		assertNull(Config.sdcardDir);
	}

	@Test
	public void eglLibraryFallsBackWithoutEglCfg()
	{
		assertEquals("/system/lib/egl/libGLES_android.so", Config.find_libEGL());
	}
}
