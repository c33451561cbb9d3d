/*
 * Drives Config through sys.txt files written by SdCard and checks the parsing rules, the typed
 * getters, the settings Config derives on reload and path translation. Several tests reload twice
 * to show what a later sys.txt changes.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
	@Test
	public void sysTxtIsParsedIntoTypedSettings() throws Exception
	{
		SdCard.reloadWith("top = level\n"
			+"[ Maps ]\n"
			+"; Skipped = yes\n"
			+"Name = \"Quoted Value\"\n"
			+"this line is bad\n"
			+"[typed]\n"
			+"flag = Yes\n"
			+"off = 0\n"
			+"count = 42\n"
			+"big = 5000000000\n"
			+"ratio = 1.5\n");
		// A key before any section header lands in section "".
		assertEquals("level", Config.getString("", "top", null));
		// Sections are trimmed, quotes around a value are dropped, and "[ Maps ]" and "Name" are
		// found as "maps" and "name".
		assertEquals("Quoted Value", Config.getString("maps", "name", null));
		// A line starting with ";" is a comment, not a key.
		assertNull(Config.getString("maps", "; skipped", null));
		// The bad line is reported with the file and its 1-based number: top, [ Maps ], the
		// comment and Name come first, so this line is 5.
		assertTrue(ShadowLog.getLogsForTag("cyvotor").stream().anyMatch(l -> l.msg.endsWith("bad line:sys.txt:5:this line is bad")));
		// "Yes" matches whatever its case, and "0" reads as false.
		assertTrue(Config.getBool("typed", "flag", false));
		assertFalse(Config.getBool("typed", "off", true));
		assertEquals(42, Config.getInt("typed", "count", 0));
		// 5000000000 is beyond int range, so it is read through getLong.
		assertEquals(5000000000L, Config.getLong("typed", "big", 0));
		assertEquals(1.5, Config.getDouble("typed", "ratio", 0), 0);
		assertEquals(7, Config.getInt("typed", "absent", 7));
	}

	@Test
	public void laterFilesWinAndMalformedValuesFallBack() throws Exception
	{
		SdCard.reloadWith("[rules]\nvalue = first\nnumber = 12\nflag = yes\n");
		SdCard.reloadWith("[rules]\nvalue = second\nnumber = 12x\nflag = maybe\n");
		assertEquals("second", Config.getString("rules", "value", null));
		// "12x" parses neither as int nor as double, so both getters give the default rather than
		// the first file's 12.
		assertEquals(-1, Config.getInt("rules", "number", -1));
		assertEquals(-1.0, Config.getDouble("rules", "number", -1.0), 0);
		// "maybe" is neither a word nor a number, so the default false wins over the first file's
		// "yes".
		assertFalse(Config.getBool("rules", "flag", false));
	}

	@Test
	public void updateCacheAppliesItsOwnRules() throws Exception
	{
		// The path is unique and does not yet exist, so isDirectory proves the reload created it.
		File made = new File("target/mkdirs"+System.nanoTime()+"/made").getAbsoluteFile();
		SdCard.reloadWith("[android]\ncanvas_matrix_hack = Invert\nshow_background_notification = 2\n"
			+"[folders]\nmkdirs = "+made+"\n");
		// The name "Invert" maps onto its constant, and 2 is above 1, so the service starts in the
		// foreground.
		assertEquals(Config.CANVAS_MATRIX_HACK_INVERT, Config.canvas_matrix_hack);
		assertTrue(Config.start_service_foreground);
		assertTrue(made.isDirectory());

		// a number is no name and leaves the hack as it was; 1 is not above 1
		SdCard.reloadWith("[android]\ncanvas_matrix_hack = 1\nshow_background_notification = 1\n");
		assertEquals(Config.CANVAS_MATRIX_HACK_INVERT, Config.canvas_matrix_hack);
		assertFalse(Config.start_service_foreground);
	}

	@Test
	public void defaultLocationOnlyWithEveryProviderOff() throws Exception
	{
		// 0, no and false are three spellings that getBool reads as false, and together they turn
		// every provider off.
		SdCard.reloadWith("[gps]\nlocation_gps = 0\nlocation_net = no\nlocation_nmea = false\n"
			+"default_latitude = 47.5\ndefault_longitude = 19.04\naccuracy_workaround = 0\n");
		assertTrue(Config.useDefaultLocation());
		assertEquals(47.5, Config.default_latitude, 0);

		// accuracy_workaround forces NMEA on, whatever location_nmea says
		SdCard.reloadWith("[gps]\naccuracy_workaround = 1\n");
		assertTrue(Config.location_nmea);
		assertFalse(Config.useDefaultLocation());

		// The NMEA forced on by the previous reload does not outlast it.
		SdCard.reloadWith("[gps]\naccuracy_workaround = 0\n");
		assertTrue(Config.useDefaultLocation());
	}

	@Test
	public void relativePathsLieInTheServerStartDir()
	{
		assertEquals(Config.serverStartDir+"sys.txt", Config.translatePath("sys.txt"));
		// Absolute paths pass through unchanged.
		assertEquals("/sdcard/sys.txt", Config.translatePath("/sdcard/sys.txt"));
	}
}
