/*
 * Checks how a reload picks device-specific ini files from a config.zip placed in the sd card
 * folder. An ini for the build beats sys.txt. The name is looked up by [device] type, then the
 * aliases, then the model when allowed, then default_android.ini. ShadowBuild sets the device and
 * model names the lookup sees.
 */
package com.cyvotor.igo.javaclient;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest
{
	/// writes dir/config.zip, its entries given as a name under config/devices/ followed by its text, and reloads
	private static void reloadWithConfigZip(File dir, Charset charset, String... entries) throws IOException
	{
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "config.zip"))))
		{
			// Entries must come in name/text pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for(int i = 0; i < entries.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry("config/devices/"+entries[i]));
				zip.write(entries[i+1].getBytes(charset));
			}
		}
		// Each call overwrites config.zip, so only these entries take part in this reload.
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
	}

	private static String reloadedFrom(File dir, String... entries) throws IOException
	{
		reloadWithConfigZip(dir, UTF_8, entries);
		return Config.getString("lookup", "from", null);
	}

	@Test
	public void deviceIniOfTheBuildWinsOverSysTxt() throws Exception
	{
		File dir = SdCard.with("[devtest]\nwinner = sys.txt\n");
		// Robolectric reports the device as robolectric, so robolectric.ini is the ini for this
		// build.
		reloadWithConfigZip(dir, UTF_8, "robolectric.ini", "[devtest]\nwinner = device ini\n");
		assertEquals("device ini", Config.getString("devtest", "winner", null));
	}

	@Test
	public void lookupGoesTypeAliasModelDefault() throws Exception
	{
		File dir = SdCard.with("");
		ShadowBuild.setDevice("Aliased");
		// The device name Aliased is found as aliased in [aliases], which points to target.ini,
		// and that beats default_android.ini.
		assertEquals("alias", reloadedFrom(dir, "!aliases.ini", "[aliases]\naliased = target\n",
			"target.ini", "[lookup]\nfrom = alias\n", "default_android.ini", "[lookup]\nfrom = default\n"));

		ShadowBuild.setDevice("nomatch");
		ShadowBuild.setModel("ModelX");
		String[] inis = {"ModelX.ini", "[lookup]\nfrom = model\n", "default_android.ini", "[lookup]\nfrom = default\n"};
		// ModelX.ini is present, but the model is not tried without devtype_fallback_to_model.
		assertEquals("default", reloadedFrom(dir, inis));
		// With the fallback on, ModelX.ini wins, and default_android.ini is absent here, so the
		// result cannot come from it.
		assertEquals("model", reloadedFrom(dir, "!aliases.ini", "[device]\ndevtype_fallback_to_model = 1\n", inis[0], inis[1]));
		// Setting the fallback to 0 turns it off, so default wins even though ModelX.ini is there.
		assertEquals("default", reloadedFrom(dir, "!aliases.ini", "[device]\ndevtype_fallback_to_model = 0\n", inis[0], inis[1], inis[2], inis[3]));

		// [device] type, read from sys.txt by one reload, steers the next one
		dir = SdCard.with("[device]\ntype = typed\n");
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		// typed.ini beats nomatch.ini, the ini for the device name.
		assertEquals("type", reloadedFrom(dir, "typed.ini", "[lookup]\nfrom = type\n", "nomatch.ini", "[lookup]\nfrom = device\n"));
		// This sets type back to the build's device name, so "typed" does not steer later reloads.
		SdCard.reloadWith("[device]\ntype = robolectric\n");
	}

	@Test
	public void utf16DeviceIniKeepsItsFirstSection() throws Exception
	{
		// UTF-16LE with a leading U+FEFF writes the bytes FF FE first, and the first line must
		// still read as the [utf16] header.
		reloadWithConfigZip(SdCard.with(""), UTF_16LE, "robolectric.ini", "\uFEFF[utf16]\nkept = yes\n");
		assertEquals("yes", Config.getString("utf16", "kept", null));
	}

	@Test
	public void missingAssetWritesNothing() throws Exception
	{
		File dest = new File(SdCard.with(""), "none.zip");
		assertThrows(IOException.class, () -> StreamUtility.unsplitAsset(Application.anApplication.getResources(), "no_such_asset", dest.getPath()));
		// unsplitAsset throws before opening dest, so no empty file is created.
		assertFalse(dest.exists());
	}
}
