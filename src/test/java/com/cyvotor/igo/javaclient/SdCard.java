/*
 * Gives each call its own sd card folder holding the given sys.txt. with only points Config there,
 * and reloadWith also reloads.
 */
package com.cyvotor.igo.javaclient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Points Config's sd card folders at a fresh folder under target/ that holds a sys.txt.
 */
final class SdCard
{
	static File with(String systxt) throws IOException
	{
		// target/ has to exist, and each call gets a new folder, so no earlier sys.txt is left in
		// it.
		File dir = Files.createTempDirectory(Paths.get("target"), "sdcard").toFile().getAbsoluteFile();
		Files.writeString(new File(dir, "sys.txt").toPath(), systxt);
		// Both paths end in "/", as the paths found by a reload do.
		Config.sdcardRoot = dir.getParent()+"/";
		Config.sdcardDir = dir+"/";
		return dir;
	}

	static void reloadWith(String systxt) throws IOException
	{
		with(systxt);
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
	}
}
