/*
 * Holds the application's settings as static fields and fills them from layered INI text when the
 * class is initialised. reload reads a sys.txt raw resource and a device ini picked from
 * config.zip, then finds the external content folder, then reads further config.zip and sys.txt
 * copies from storage. loadConfig puts each parsed key=value into the shared mLayeredConfig with a
 * priority. UpdateCache copies those values into the public static fields, each field falling back
 * to its current value, and it runs before and after root detection so that folder settings steer
 * the search. find_libEGL separately resolves an EGL library path from the system egl.cfg.
 */
package com.cyvotor.igo.javaclient;

import android.os.Build;
import android.os.Environment;

import com.cyvotor.igo.javaclient.utils.EncodingDetector;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Config
{
	/**
	 * Log tag passed to this class's Application log calls.
	 */
	private final static String logname="Config";

	/**
	 * Shared store of parsed INI values. The first key=value line that loadConfig parses creates
	 * it, and this class never resets it, so later loads add layers to the same store. The get*
	 * methods use it without a null check, so at least one line must have been parsed before they
	 * are called; UpdateCache instead returns early while it is still null.
	 */
	private static LayeredConfig mLayeredConfig = null;

	public static final String resourceszip = "resources.zip";
	public static final String contentzip = "content.zip";
	public static final String pluginszip = "ui_plugins.zip";
	public static final String licensezip = "license.zip";

	// accepted file extensions for license, language, voice and plugin files
	public static final String[] extlist_license = {".lic", ".lyc"};
	public static final String[] extlist_lang    = {".zip", ".gro"};
	public static final String[] extlist_voice   = {".zip", ".gro"};
	public static final String[] extlist_plugins = {".zip"};

	public static final String[] assets_to_install = {"data.zip", "data.gro", "branding.zip", "branding.gro"};

	public static final String libName = "igo_jni";

	public static final String appname="iGO";

	// package name of this application
	public static final String packageName = Application.anApplication.getApplicationContext().getPackageName();

	public static final String gravis71g_build_model_names[] = {"Gravis 71G", "C_701"};

	// application data folder on internal storage
	public static final String serverFolder =
		Environment.getDataDirectory()+"/data/"+packageName+"/";

	/**
	 * Base that translatePath puts in front of relative names; it starts as serverFolder, which
	 * ends with a slash, so no separator is added there.
	 */
	public static String serverStartDir = serverFolder;

	public static final boolean def_use_last_known_position = false;
	public static final boolean def_sensors_on = false;
	public static boolean def_notify_network_status = true;
	public static final int def_getdeviceid_trycount=5;
	public static final boolean def_register_functors=true;
	public static final int def_wait_for_gdbserver=60000;
	public static final int def_wait_for_sdcard_on_boot=30000;
	public static final int def_startengine_timeout=120000;
	public static final int def_mediascanning_timeout=20000;
	public static final int install_timeout=60000;
	public static final int def_cache_size=20*1000*1000;
	public static final int def_on_low_memory=12*1000*1000;
	public static final boolean def_has_physical_home_button=true;
	public static final boolean def_show_background_notification=true;
	public static final boolean def_interface_vfont_enabled=false;

	/**
	 * "1".equals("") is false, so install_to_sd is true.
	 */
	public static final boolean install_to_sd=!"1".equals("");
	public static boolean create_sdcard_dir = true;

	public static boolean check_folders_after_rebuild = false;


	/**
	 * Evaluates to true, so reload tries sys.txt from sdcardDir as its last file;
	 * sd_config_allowed copies this value and gates reading config.zip from that folder.
	 */
	public static final boolean load_systxt_from_sd=!"1".equals("");
	private static final boolean sd_config_allowed=load_systxt_from_sd;

	public static boolean disable_restart_after_phone_call = false;

	/**
	 * null default for [folders] linked_root_list; when that key is also absent,
	 * detectRootPathsProcedure skips the list step.
	 */
	public static final String def_linked_root_list=null;

	/**
	 * Both compare an empty string with "1", so both are false.
	 */
	public static final boolean is_toolbox="".equals("1");
	public static final boolean is_synctool="".equals("1");
	public static String def_generic_synctool_igo_package_name="com.cyvotor.igo.javaclient";
	public static int def_generic_synctool_kill_igo_trycount=3;
	public static int def_generic_synctool_waiting_time=1000;

	/**
	 * Constant true, since both literals are "1".
	 */
	public static final boolean start_on_GCoor="1".equals("1");

	public static final boolean def_tablet=false;

	public final static boolean isGooglePlay = true;

	public final static boolean useCustomLicensingPolicy = true;
	public final static String licence_lock_hardcoded_to = "android_id";

	/**
	 * Integer.parseInt("0") is 0, so this is false.
	 */
	public final static boolean inAppShopEnabled = Integer.parseInt("0")==1;

	public static final int licencing_validity_period = 30;

	// placeholder for the Play Store public key
	public static byte[] playStorePublicKey = new byte[0];

	public static boolean publicKeyDecodeNeeded = true;

	/**
	 * Zero is named the invalid version; UpdateCache replaces both fields below from [android]
	 * play_main_exp_version and play_patch_exp_version.
	 */
	public static final int PLAY_EXP_INVALID_VERSION = 0;
	public static int play_main_exp_version = PLAY_EXP_INVALID_VERSION;
	public static int play_patch_exp_version = PLAY_EXP_INVALID_VERSION;

	public static final String bipbip_filename = "audio/!bipbip.wav";
	public static final int def_bipbip_timeout = 1400;
	public static final boolean def_bipbip_during_call = true;

	public static final boolean delete_old_solib = true;

	public static final boolean ignore_spoofed_keys = true;

	public static final boolean delete_tahoma = true;
	public static final boolean delete_tuttifrutti = true;
	/**
	 * "1".equals("1") is true, so both install flags are false while both delete flags above are
	 * true.
	 */
	public static final boolean install_tahoma = !"1".equals("1");
	public static final boolean install_tuttifrutti = !"1".equals("1");

	public static final boolean sd_full_on_install_is_fatal = false;

	public static final boolean def_oldViewContactMethod= (false == true);

	public static final int getGpsMinTime = 999;
	public static final int gps_time_treshold = 1471228928;
	public static final boolean googleaddressdecoder = false;

	public final static boolean sdcard_on_notification_bar=(false==true);

	/**
	 * find_libEGL accepts only egl.cfg lines whose first number equals this index and whose second
	 * number is 1, because hardware is true.
	 */
	private final static int egl_display_index = 0; /* EGL_DEFAULT_DISPLAY */
	private final static boolean egl_implementation_hardware = true;
	private static final String egl_cfg = "/system/lib/egl/egl.cfg";
	/// library name patterns tried with the hardware implementation name from egl.cfg
	private static final String egl_variants[] = {
		"/system/lib/egl/libGLES_%s.so",
		"/system/lib/egl/libEGL_%s.so",
		"/system/lib/egl/libGLES_v1_CM_%s.so",
		"/system/lib/egl/libGLES_v2_%s.so",
		};
	/// used when egl.cfg is not found
	private static final String egl_cfg_missing_fallback = "/system/lib/egl/libGLES_android.so";

	/**
	 * Identical string literals are interned, so "" != "" is false, and "" equals neither "DEBUG"
	 * nor "GDB". debug and gdb are therefore false, and logcat_level below starts at Log.DEBUG.
	 */
	public static final boolean debug = ("" != "") || ("".equals("DEBUG")), gdb = ("" != "") || ("".equals("GDB"));

	/**
	 * File name that reload looks for in the raw resource label, in serverFolder and in sdcardDir.
	 */
	private static final String sysTxtName = "sys.txt";
	public static final String oslangcodes_ini = "content/config/oslangcodes.ini";


	/**
	 * First guesses for the external root and content folder. UpdateCache may replace them from
	 * [folders], and detectRootPaths may replace both or set both to null.
	 */
	public static String sdcardRoot=Environment.getExternalStorageDirectory()+"/"+Config.packageName;
	public static String sdcardDir=sdcardRoot+"/iGO_Pal/";
	public static final String link_to_sdcard_igo_dir="android_linked_root";

	/**
	 * Set by UpdateCache from [folders] non_navi_card_path, with an empty string as the fallback.
	 */
	public static String nonNaviRoot;

	/**
	 * Folder name that detectRootPaths searches for under candidate roots before it tries its
	 * fixed second name.
	 */
	public static String dataFolderName=Config.packageName;

	public final static String def_location_log_filename = "LocationManager";
	public final static boolean def_location_log_repeat = true;

	public static String ux_plugin_folder = "ux";

	public static String content_folder = null;

	public static boolean location_gps = true;
	public static boolean location_net = true;
	public static boolean location_nmea = false;
	public static boolean accuracy_workaround = false;
	public static boolean location_log = false;
	/**
	 * NaN means no fixed position; useDefaultLocation needs both coordinates replaced by
	 * configured numbers.
	 */
	public static double default_latitude = Double.NaN;
	public static double default_longitude = Double.NaN;
	public static int network_jelre_fanyalodunk_timeout = 0;

	public static final int audio_mode = 0;
	public static final int def_SOUND_TIMEOUT = 1500;
	public static final boolean def_speakerphone_on = false;
	public static final boolean def_bt_sco_on = false;
	public static final int def_bt_route = 16;

	public static boolean check_gps_timestamp=true;

	public static int horizontal_accuracy_treshold=100;

	static public final boolean def_start_on_boot = Integer.parseInt("0")==1;
	static public final boolean destroy_with_activity = Integer.parseInt("1")==1;
	static public boolean start_service_foreground = false;

	/**
	 * Reasons passed to reload. Only RELOAD_AT_INIT changes which sources are read; the other
	 * values only select the log message.
	 */
	public final static int RELOAD_AT_INIT				= 0;
	public final static int RELOAD_AT_REINIT			= 1;
	public final static int RELOAD_AT_BOOT_RECEIVE		= 2;
	public final static int RELOAD_BEFORE_SD_READY		= 3;
	public final static int RELOAD_ON_MEDIA_CHANGE		= 4;
	public final static int RELOAD_AFTER_REBUILD_DATA			= 5;
	public final static int RELOAD_BEFORE_MEDIA_SCANNING= 6;
	public final static int RELOAD_AFTER_MEDIA_SCANNING	= 7;

	public static String logcat_file = null;
	// These values will be overwritten in Config.reload()
	public static String logcat_tag = "cyvotor";
	public static int logcat_level = debug ? android.util.Log.WARN : android.util.Log.DEBUG;
	public static int logcat_oslevel = android.util.Log.WARN;
	public static boolean logcat_date = true;
	public static boolean logcat_thread = false;
	/**
	 * Separator after the tag. UpdateCache resets it to ": " on every run and adds the process id
	 * when [android] logcat_pid is true.
	 */
	public static String logcat_pid = ": ";
	public static int logcat_file_delay = 0;

	static public int log_fps = 0;

	public static final String def_imei = null;
	public static boolean getdeviceid_gemini = false;
	public static final String def_locked_to = null;
	public static int memorywatcher_timeout_foreground = 30*1000;
	public static long memorywatcher_timeout_background = -1;
	public static int update_denied_timeout_foreground = 5000;
	public static int background_shutdown_timeout = 600000;
	public static int background_shutdown_distance = 100;
	/**
	 * CANVAS_MATRIX_HACK_NONE is a compile-time constant, so declaring it further down does not
	 * affect this initialiser.
	 */
	public static int canvas_matrix_hack = Config.CANVAS_MATRIX_HACK_NONE;
	public static int mouse_matrix_hack = Config.MOUSE_MATRIX_HACK_INVERT;

	public static int navigation_audio_stream = android.media.AudioManager.STREAM_MUSIC;
	public static int dragprocesstime = 20;
	public static boolean upside_down_bug = false;
	public static boolean fourway_orientable_device = false;
	public static int orientationchange_timeout = 4000;
	public static int def_paint_data_unavailable_timeout = 10;
	public static boolean fullscreen = false;

	public static final String def_factory_reset = null;
	public static boolean def_callSystemExit = false;

	public static String def_customMissingContentMessage = "";
	public static boolean check_for_dead_links = false;

	public static boolean def_wait_for_closing_igo = false;
	public static boolean def_recheck_igo_folder_after_restart = false;
	public static boolean enableInsertContactWithNewApi = false;
	public static boolean def_no_zip_if_city_available = false;

	/**
	 * Values chosen in UpdateCache by the [android] canvas_matrix_hack words none, null, identity,
	 * invert, invert-negoffset and invert-zerooffset.
	 */
	public static final int CANVAS_MATRIX_HACK_NONE = 0;
	public static final int CANVAS_MATRIX_HACK_NULL = 1;
	public static final int CANVAS_MATRIX_HACK_IDENTITY = 2;
	public static final int CANVAS_MATRIX_HACK_INVERT = 3;
	public static final int CANVAS_MATRIX_HACK_INVERT_NEGOFFSET = 4;
	public static final int CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET = 5;

	/**
	 * Chosen by the mouse_matrix_hack words none and invert; invert uses 3, the same number as
	 * CANVAS_MATRIX_HACK_INVERT.
	 */
	public static final int MOUSE_MATRIX_HACK_NONE = 0;
	public static final int MOUSE_MATRIX_HACK_INVERT = 3;

	public static final int ANDROID_MUTING_DEVICE_EMPTY = 0;
	public static final int ANDROID_MUTING_DEVICE_ANDROID = 1;
	public static final int ANDROID_MUTING_DEVICE_AUDIOFOCUS = 2;
	public static final int def_android_muting_device = ANDROID_MUTING_DEVICE_AUDIOFOCUS;

	public static final boolean def_disable_volume_changed_action = false;

	static public final String def_additional_assets="";

	public static final boolean def_setup_audio_path = false;

	public static int gps_lost_timeout = 30000;

	public static boolean lock_to_external_sd=false;

	static{
		// Runs reload during class initialisation, after the static fields declared above have
		// their initial values. The only field declared further down is a compile-time constant,
		// so it is already set. reload catches IOExceptions itself.
		reload(RELOAD_AT_INIT);
	}

	/**
	 * True only when all three location sources are off and both default coordinates are numbers.
	 * With the NaN defaults it stays false until config turns off all three sources and sets both
	 * coordinates. accuracy_workaround forces location_nmea on, which also makes this false.
	 */
	public static boolean useDefaultLocation()
	{
		return(!location_gps && !location_net && !location_nmea && !Double.isNaN(Config.default_latitude) && !Double.isNaN(Config.default_longitude));
	}

	/**
	 * A relative name is appended to serverStartDir, so "sys.txt" becomes
	 * serverStartDir+"sys.txt"; a name starting with a slash is returned unchanged. fn must not be
	 * null.
	 */
	public static String translatePath(String fn)
	{
		if(!fn.startsWith("/"))
			return serverStartDir+fn;
		else
			return fn;
	}

	/**
	 * Looks up config/devices/<s>.ini in the zip, so s "default_android" gives
	 * config/devices/default_android.ini. An empty s skips the lookup and returns null, and so
	 * does a missing entry.
	 */
	private static ZipEntry checkDeviceIni(ZipFile zf, String s)
	{
		ZipEntry entry = null;

		Application.D3(logname, "trying to use device config by "+s+".ini");
		if(s.length() > 0)
		{
			entry = zf.getEntry("config/devices/"+s+".ini");
			if(entry != null)
				Application.D3(logname, "using device config by : "+s);
		}

		return entry;
	}

	/**
	 * Finds the device ini inside config.zip and returns a reader over an in-memory copy of it, or
	 * null. With in_apk_folder the zip is first rebuilt into serverFolder from the config_zip
	 * resource; otherwise the copy already in sdcardDir is used. The lookups read mLayeredConfig,
	 * so a layer must already be loaded.
	 */
	private static BufferedReader getDeviceConfig(boolean in_apk_folder)
	{
		BufferedReader reader = null;

		String config_zip = (in_apk_folder ? serverFolder : sdcardDir)+"config.zip";

		if(in_apk_folder)
		{
			try
			{
				// If the zip cannot be rebuilt, the lookup ends with null.
				StreamUtility.unsplitAsset( Application.anApplication.getResources(), "config_zip", config_zip);
			}
			catch ( IOException e )
			{
				return null;
			}
		}
		
		File zipfile = new File(config_zip);
		// A missing zip, such as no config on the sd folder, returns null without logging.
		if( !zipfile.exists() )
			return null;
		
		ZipFile zf = null;
		InputStream is = null;
		IOException exception = null;
		try
		{
			zf = new ZipFile(config_zip);
		}
		catch(Exception e)
		{
			Application.D1(logname, "failed to load config.zip: ", e);
			return null;
		}
		try
		{
			// first try by device type
			ZipEntry entry = checkDeviceIni(zf, getString("device", "type", android.os.Build.DEVICE) );
			if(entry == null)
			{
				// Aliases are loaded only on this branch. The model branch below can run only when
				// entry was still null here, so its alias lookup always finds them loaded.
				loadAliasesIni(in_apk_folder);
				// loadConfig lowercases alias keys, so the device name is lowercased to match. For
				// example, Build.DEVICE "ABC" looks up key "abc" in [aliases], and its value names
				// the ini to try.
				String device = getString("aliases", android.os.Build.DEVICE.toLowerCase(), "");
				Application.D3(logname, "aliases loaded, Build.DEVICE:"+android.os.Build.DEVICE+" device:"+device);
				if(device.length() > 0)
					entry = checkDeviceIni(zf, device);
			}
			// then by build model if requested
			if(entry == null && getBool("device", "devtype_fallback_to_model", false) )
			{
				// If [device] type is set, this repeats the first lookup with the same name;
				// Build.MODEL is used only when that key is absent.
				entry = checkDeviceIni(zf, getString("device", "type", android.os.Build.MODEL) );
				Application.D3(logname, "devtype_fallback_to_model enabled, Build.MODEL:"+android.os.Build.MODEL);
				if(entry == null)
				{
					String device = getString("aliases", android.os.Build.MODEL.toLowerCase(), "");
					if(device.length() > 0)
						entry = checkDeviceIni(zf, device);
				}
			}
			// then try default_android
			if(entry == null)
				entry = checkDeviceIni(zf, "default_android");

			if(entry != null)
			{
				is = zf.getInputStream(entry);
				BufferedInputStream bis = new BufferedInputStream(is);
				String encoding = EncodingDetector.detect(bis);
				Application.D3(logname, "getDeviceConfig(): device ini detected encoding:"+encoding);
				// The whole entry is copied into memory because finally closes the zip and its
				// stream before the caller uses the reader. The returned reader decodes the copy
				// with the detected encoding.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int read;
				while((read = bis.read(buffer)) != -1)
					baos.write(buffer, 0, read);
				byte[] ba = baos.toByteArray();
				InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(ba), encoding);
				reader = new BufferedReader(isr);
			}
			else
				Application.D3(logname, "getDeviceConfig(): device config not found");
		}
		catch(Exception e)
		{
			// The failure is wrapped in an IOException only for logging; the reader is built as
			// the last step, so it is still null here and null is returned.
			exception = new IOException(e.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if(is != null)
					is.close();
				if(zf != null)
					zf.close();
			}
			catch(IOException e)
			{
				// close failures are reported only when no reader was built
				if(exception == null && reader == null)
					exception = e;
			}
		}

		if(exception != null)
			Application.D1(logname, "getDeviceConfig(): ", exception);

		return reader;
	}

	/**
	 * loads the device aliases from !aliases.ini of config.zip
	 */
	private static void loadAliasesIni(boolean in_apk_folder)
	{
		BufferedReader reader = null;
		try
		{
			reader = getAliasesIni(in_apk_folder);
			if(reader != null)
			{
				// Aliases are added at priority 1090, the same as device ini layers, under a label
				// that names the zip and the entry, for example
				// sdcardDir+"config.zip#!aliases.ini" for the sd copy.
				loadConfig((in_apk_folder ? "iGO.apk#" : sdcardDir+"config.zip#")+aliases_ini, reader, 1090);
			}
		}
		catch(IOException e)
		{
			// ignored, the device config lookup goes on without aliases
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
					Application.D1(logname, "", e);
				}
			}
		}
	}

	private static final String aliases_ini = "!aliases.ini";

	/**
	 * Same steps as getDeviceConfig, but for the fixed entry config/devices/!aliases.ini; with
	 * in_apk_folder it rebuilds config.zip in serverFolder again. Returns a reader over an
	 * in-memory copy, so it stays usable after finally closes the zip. Returns null when the zip
	 * or entry is missing or reading fails.
	 */
	private static BufferedReader getAliasesIni(boolean in_apk_folder)
	{
		BufferedReader reader = null;

		String config_zip = (in_apk_folder ? serverFolder : sdcardDir)+"config.zip";

		if(in_apk_folder)
		{
			try
			{
				StreamUtility.unsplitAsset( Application.anApplication.getResources(), "config_zip", config_zip);
			}
			catch ( IOException e )
			{
				return null;
			}
		}
		
		File zipfile = new File(config_zip);
		if( !zipfile.exists() )
			return null;
		
		ZipFile zf = null;
		InputStream is = null;
		IOException exception = null;
		try
		{
			zf = new ZipFile(config_zip);
		}
		catch(Exception e)
		{
			Application.D1(logname, "failed to load config.zip: ", e);
			return null;
		}
		try
		{
			ZipEntry entry = zf.getEntry("config/devices/"+aliases_ini);
			if(entry != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int read;
				is = zf.getInputStream(entry);
				BufferedInputStream bis = new BufferedInputStream(is);
				String encoding = EncodingDetector.detect(bis);
				Application.D3(logname, "getAliasesIni(): "+aliases_ini+" detected encoding:"+encoding);
				while((read = bis.read(buffer)) != -1)
					baos.write(buffer, 0, read);
				byte[] ba = baos.toByteArray();
				InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(ba), encoding);
				reader = new BufferedReader(isr);
			}
			else
				Application.D3(logname, "getAliasesIni(): "+aliases_ini+" not found");
		}
		catch(Exception e)
		{
			exception = new IOException(e.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if(is != null)
					is.close();
				if(zf != null)
					zf.close();
			}
			catch(IOException e)
			{
				// close failures are reported only when no reader was built
				if(exception == null && reader == null)
					exception = e;
			}
		}

		if(exception != null)
			Application.D1(logname, "getAliasesIni(): ", exception);

		return reader;
	}

	/**
	 * Parses a plain file through a buffered reader of 10,000 chars and closes it afterwards. A
	 * missing file throws an IOException naming it, and in reload that skips every later step.
	 */
	private static void loadConfig(String filename, int priority) throws IOException
	{
		BufferedReader reader = null;
		File f = new File( filename );
		if(f.exists())
		{
			try
			{
				reader = new BufferedReader( new FileReader(filename), 10 * 1000);
				loadConfig(filename, reader, priority);
			}
			finally
			{
				if(reader != null)
					reader.close();
			}
		}
		else
		{
			throw new IOException("Missing "+filename);
		}
	}

	/**
	 * Parses INI text line by line into mLayeredConfig at the given priority; filename serves only
	 * as the source label. Blank lines and lines starting with ';' are skipped, a line starting
	 * with '[' sets the current group, and every other line must be key=value. Keys that come
	 * before any header go to group "".
	 */
	private static void loadConfig(String filename, BufferedReader reader, int priority) throws IOException
	{
		String line;
		String group = "";
		int linenr;
		String linetrim;
		String key;
		String value;

		// linenr counts every line read, including blank and comment lines, so the logged number
		// matches the line in the file.
		for( linenr = 0; (line = reader.readLine()) != null; )
		{
			linetrim = line.trim();
			++linenr;
			if(linetrim.matches("^\\s*$"))
				continue;
			if(linetrim.matches("^\\s*;.*"))
				continue;

			if(linetrim.matches("^\\[.*"))
			{
				// For example, "[ Android ] ; x" gives group "android", and text after ']' is
				// dropped. A header with no ']' does not match, so the whole trimmed line,
				// lowercased, becomes the group name.
				group = linetrim.replaceFirst(".*\\[\\s*(.*?)\\s*\\].*", "$1").toLowerCase();
			}
			else if(linetrim.matches("^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*"))
			{
				// The key is the text before the first '=', lowercased. The value is the rest,
				// with one pair of surrounding quotes removed and its case kept. 'Logcat_Tag = "My
				// Tag"' gives key logcat_tag and value My Tag; 'a = b=c' gives value b=c. A value
				// with a quote inside it, such as b"c, fails the match and is logged as a bad
				// line.
				key = linetrim.replaceFirst("^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*", "$1").toLowerCase();
				value = linetrim.replaceFirst("^\\s*(.*?)\\s*=\\s*(\"?)([^\"]*)(\"?)\\s*", "$3");

				if(mLayeredConfig == null)
					mLayeredConfig = new LayeredConfig();

				mLayeredConfig.add(priority, group, key, value, filename);

			}
			else
			{
				Application.D2(logname, "bad line:sys.txt:" + linenr + ":" + linetrim);
			}
		}
	}

	/**
	 * These getters pass defval through to mLayeredConfig as the fallback, and they need
	 * mLayeredConfig to exist already.
	 */
	public static boolean getBool(String section, String key, boolean defval)
	{
		return mLayeredConfig.getBool(section, key, defval);
	}

	public static int getInt(String section, String key, int defval)
	{
		return mLayeredConfig.getInt(section, key, defval);
	}

	public static long getLong(String section, String key, long defval)
	{
		return mLayeredConfig.getLong(section, key, defval);
	}

	public static double getDouble(String section, String key, double defval)
	{
		return mLayeredConfig.getDouble(section, key, defval);
	}

	public static String getString(String section, String key, String defval)
	{
		return mLayeredConfig.getString(section, key, defval);
	}

	/**
	 * update members from mLayeredConfig
	 */
	private static void UpdateCache()
	{
		// Skips the copy when no line has been parsed yet, since the getters need mLayeredConfig.
		if(mLayeredConfig == null)
			return;

		// Each field is read with its own current value as the default. A key missing from every
		// layer leaves the field as the last run or its initialiser set it.
		location_gps = getBool("gps", "location_gps", location_gps);
		location_net = getBool("gps", "location_net", location_net);
		location_log = getBool("gps", "location_log", location_log);
		default_latitude = getDouble("gps", "default_latitude", default_latitude);
		default_longitude = getDouble("gps", "default_longitude", default_longitude);
		location_nmea = getBool("gps", "location_nmea", location_nmea);

		accuracy_workaround = getBool("gps", "accuracy_workaround", accuracy_workaround);
		// The workaround forces location_nmea on even when [gps] location_nmea is false.
		if (accuracy_workaround)
		{
			location_nmea = true;
			Application.D3(logname, "Android accuracy_workaround enabled");
		}
		else
		{
			Application.D3(logname, "Android accuracy_workaround disabled");
		}


		network_jelre_fanyalodunk_timeout = getInt("gps", "network_jelre_fanyalodunk_timeout", network_jelre_fanyalodunk_timeout);
		Application.D3(logname, String.format("network_jelre_fanyalodunk_timeout = %d", network_jelre_fanyalodunk_timeout));
		check_gps_timestamp = getBool("gps", "check_gps_timestamp", check_gps_timestamp);

						  log_fps = getInt("debug", "log_fps",  log_fps);
		logcat_file = getString("android", "logcat_file", logcat_file);
		logcat_tag = getString("android", "logcat_tag", logcat_tag);
		lock_to_external_sd=getBool("android", "lock_to_external_sd", lock_to_external_sd);
							
		logcat_level = getInt("android", "logcat_level", logcat_level);
		logcat_oslevel = getInt("android", "logcat_oslevel", logcat_oslevel);

		logcat_date = getBool("android", "logcat_date", logcat_date);
 		logcat_thread = getBool("android", "logcat_thread", logcat_thread);

		// Reset on every run so that a later layer can turn logcat_pid off; for example, process
		// id 1234 gives " (1234): ".
		logcat_pid = ": ";
		if(getBool("android", "logcat_pid", false))
		{
			logcat_pid = " ("+android.os.Process.myPid()+"): ";
		}

		logcat_file_delay = getInt("android", "logcat_file_delay", logcat_file_delay);

		memorywatcher_timeout_foreground = getInt("android", "memorywatcher_timeout_foreground", memorywatcher_timeout_foreground);
		memorywatcher_timeout_background = getLong("android", "memorywatcher_timeout_background", memorywatcher_timeout_background);

		background_shutdown_timeout = getInt("android", "background_shutdown_timeout", background_shutdown_timeout);
		background_shutdown_distance = getInt("android", "background_shutdown_distance", background_shutdown_distance);

		// The default is the current number as text, such as "0". Only the six words below change
		// the field, so a number such as "3" or an unknown word leaves it unchanged.
		String hack = getString("android", "canvas_matrix_hack", ""+canvas_matrix_hack);
		if(hack.equalsIgnoreCase("none")) canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;
		else if(hack.equalsIgnoreCase("null")) canvas_matrix_hack = CANVAS_MATRIX_HACK_NULL;
		else if(hack.equalsIgnoreCase("identity")) canvas_matrix_hack = CANVAS_MATRIX_HACK_IDENTITY;
		else if(hack.equalsIgnoreCase("invert")) canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT;
		else if(hack.equalsIgnoreCase("invert-negoffset")) canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_NEGOFFSET;
		else if(hack.equalsIgnoreCase("invert-zerooffset")) canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET;

		// Only none and invert are recognised here; any other value keeps the current setting.
		hack = getString("android", "mouse_matrix_hack", ""+mouse_matrix_hack);
		if(hack.equalsIgnoreCase("none")) mouse_matrix_hack = MOUSE_MATRIX_HACK_NONE;
		else if(hack.equalsIgnoreCase("invert")) mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;

		navigation_audio_stream = getInt("android", "navigation_audio_stream", navigation_audio_stream);
		
		dragprocesstime = getInt("android", "dragprocesstime", dragprocesstime);
		upside_down_bug = getBool("android", "upside_down_bug", upside_down_bug);
		// Defaults to true when [device] type is moz in any letter case, and false otherwise; an
		// explicit fourway_orientable_device value overrides either.
		fourway_orientable_device = getBool("android", "fourway_orientable_device", "moz".equalsIgnoreCase(Config.getString("device", "type", "")));
		orientationchange_timeout = getInt("android", "orientationchange_timeout", orientationchange_timeout);
		fullscreen = getBool("android", "fullscreen", fullscreen);
		update_denied_timeout_foreground = getInt("android", "update_denied_timeout_foreground", update_denied_timeout_foreground);
		getdeviceid_gemini = getBool("android", "getdeviceid_gemini", getdeviceid_gemini);
		check_for_dead_links = getBool("android", "check_for_dead_links", check_for_dead_links);
		create_sdcard_dir=getBool("android", "create_sdcard_dir", create_sdcard_dir);
		check_folders_after_rebuild=getBool("android", "check_folders_after_rebuild", check_folders_after_rebuild);

		play_main_exp_version=getInt("android", "play_main_exp_version", play_main_exp_version);
		play_patch_exp_version=getInt("android", "play_patch_exp_version", play_patch_exp_version);

		// Recomputed from scratch instead of defaulting to the current value: true only when
		// show_background_notification is above 1. So 2 gives true, while 1 or a missing key, read
		// as 0, gives false.
		start_service_foreground = getInt("android", "show_background_notification", 0) > 1;

		disable_restart_after_phone_call=getBool("android", "disable_restart_after_phone_call", disable_restart_after_phone_call);

		// Folder keys are applied before reload creates sdcardDir and runs detectRootPaths, so a
		// configured linked_root becomes the first candidate there.
		dataFolderName = getString("folders", "data_folder_name", dataFolderName);
		sdcardRoot = getString("folders", "sdcardpath", sdcardRoot);
		sdcardDir = getString("folders", "linked_root", sdcardDir);
		ux_plugin_folder = getString("folders", "ux_folder",  ux_plugin_folder);
		content_folder = getString("folders", "content",  content_folder);
		String mkdirs = getString("folders", "mkdirs", "");
		nonNaviRoot = getString("folders", "non_navi_card_path", "");

		// mkdirs names one directory to create. A path that exists as a file is logged and left
		// alone, and only a successful creation is logged.
		if(mkdirs.length() > 0)
		{
			File f = new File(mkdirs);
			if( !f.isDirectory() )
			{
				if( f.exists() )
				{
					Application.D2(Config.logname, "non-directory:mkdirs="+mkdirs);
				}
				else
				{
					if(f.mkdirs())
					{
						Application.D3(Config.logname, "Directory created: "+mkdirs);
					}
				}
			}
		}
	}


	/**
	 * Searches egl.cfg for the hardware EGL library of the default display
	 */
	public static String find_libEGL()
	{
		String found = null;
		try
		{
			// Matches lines of three fields, a display index, an implementation flag and a name,
			// such as "0 1 foo"; any other line is treated as a comment line.
			Pattern r = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$");
			// An IOException while reading egl.cfg leads to egl_cfg_missing_fallback in the catch
			// below.
			String cfg[] = StreamUtility.readFile(egl_cfg).split("(?s)\\n");
			for(String line : cfg)
			{
				Matcher m = r.matcher(line);
				if(!m.matches())
				{
					Application.D5(logname, "find_libEGL: comment line:     "+line);
					continue;
				}
				int index = Integer.parseInt( m.group(1) );
				int implementation = Integer.parseInt( m.group(2) );
				String hwi = m.group(3);
				if(index != egl_display_index || implementation != (egl_implementation_hardware ? 1 : 0))
				{
					Application.D5(logname, "find_libEGL: non-matching line: "+line);
					continue;
				}
				// For "0 1 foo" the candidates are libGLES_foo.so, libEGL_foo.so,
				// libGLES_v1_CM_foo.so and libGLES_v2_foo.so under /system/lib/egl, tried in that
				// order; the first one that exists is returned.
				for(String variant : egl_variants)
				{
					File lib = new File( String.format(variant, hwi) );
					found = lib.getAbsolutePath();
					if(lib.exists())
					{
						Application.D5(logname, "find_libEGL: using line:        "+line);
						Application.D4(logname, "find_libEGL: using lib: "+found);
						return found;
					}
					Application.D5(logname, "find_libEGL: not found: "+found);
				}
			}
			// Reached when no matching line names an existing library; the bare name is returned
			// instead of a full path.
			found = "libEGL.so";
		}
		catch (IOException e)
		{
			Application.D2(logname, "find_libEGL:egl.cfg not found", e);
			found = egl_cfg_missing_fallback;
		}
		Application.D2(logname, "find_libEGL: better then nothing: "+found);
		return found;
	}

	/**
	 * Keeps sdcardRoot and sdcardDir when both are existing directories. Otherwise it searches for
	 * a folder named dataFolderName, then for the fixed second name, and sets both fields to null
	 * if both searches fail. An exception is logged and leaves whatever the search had already
	 * set.
	 */
	private static void detectRootPaths()
	{
		try
		{
			if( ! ( sdcardRoot != null && StreamUtility.isDirectory(sdcardRoot)
				  && sdcardDir != null && StreamUtility.isDirectory(sdcardDir) ) )
			{
				Application.D4(logname, "detectRootPaths: "+"searching better than: "
					+"sdcardRoot= "+sdcardRoot+" sdcardDir= "+sdcardDir);

				String linked_root_list = getString("folders", "linked_root_list", def_linked_root_list);
				if( !(
					detectRootPathsProcedure(linked_root_list, dataFolderName)
					  ||
					detectRootPathsProcedure(linked_root_list, "iGO")
				     )
				  )
				{
				sdcardDir = null;
				sdcardRoot = null;
					Application.D2(logname, "detectRootPaths: "+"Content dir not found");
				}
			}
			else
			{
				Application.D3(logname, "detectRootPaths: "+"first guess matches");
			}
		}
		catch(Exception e)
		{
			Application.D1(logname, "detectRootPaths", e);
		}
		finally
		{
			Application.D3(logname, "sdcardRoot= "+sdcardRoot+" sdcardDir= "+sdcardDir);
		}
	}

	/**
	 * Tries the candidate sources in order and stops at the first hit: the current sdcardDir, each
	 * whitespace-separated entry of linked_root_list, mount points whose path contains /sd, and
	 * then every mount point. A hit sets sdcardRoot and sdcardDir through try_sdcardDir. The
	 * parameter hides the static dataFolderName.
	 */
	private static boolean detectRootPathsProcedure(String linked_root_list, String dataFolderName)
	{
		boolean found = true;
		if(sdcardDir != null && try_sdcardDir(sdcardDir, dataFolderName))
		{
			Application.D3(logname, "detectRootPaths: "+"found specified dir");
		}
		else if(linked_root_list != null && try_sdcard_dirlist(linked_root_list.split("\\s+"), dataFolderName))
	{
			Application.D3(logname, "detectRootPaths: "+"found on linked_root_list");
	}
		else if(try_sdcard_dirlist(getMountedDirs(".*/sd.*", null, false), dataFolderName))
	{
			Application.D3(logname, "detectRootPaths: "+"found mounted /sd*");
	}
		else if(try_sdcard_dirlist(getMountedDirs(null, null, false), dataFolderName))
	{
			Application.D3(logname, "detectRootPaths: "+"found in /proc/mounts");
		}
		else
		{
			found = false;
		}

		return found;
	}

	private static String[] getMountedDirs(String regex, String postfix, boolean create)
	{
		String list[] = new String[0];
		try
		{
			ArrayList<String> paths = new ArrayList<String>();
			String buffer = StreamUtility.readFile("/proc/mounts");

			String lines[] = buffer.split("(?s)\\n");
			for(String line : lines)
			{
				String mount[] = line.split("\\s+");
				// Lines with fewer than two fields are skipped.
				if(mount.length > 1 && (regex == null || mount[1].matches(regex)))
				{
					File dir = new File( mount[1] );
					if(dir.isDirectory())
					{
						mount[1].replaceFirst("/*$", "/");
						if( postfix != null )
							dir = new File(dir, postfix);

						paths.add(dir.getAbsolutePath());
						if(create && dir.mkdirs())
							Application.D3(logname, "detectRootPaths: "+"created "+sdcardDir);
	}
}
			}
			list = paths.toArray( new String[paths.size()] );
		}
		catch(IOException e)
		{
			Application.D2(logname, "detectRootPaths:", e);
	}
		return list;
	}

	/**
	 * Stops at the first entry for which try_sdcardDir succeeds, so earlier entries win; an empty
	 * list gives false.
	 */
	private static boolean try_sdcard_dirlist(String[] dirlist, String postfix)
	{
		boolean found = false;
		for(String dir : dirlist)
		{
			if(try_sdcardDir(dir, postfix))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Looks for <sdcardDir>/<postfix>. If that does not exist, it tries each subdirectory of the
	 * base and stops at the first existing <sub>/<postfix> directory; for example, base
	 * /mnt/sdcard and postfix X try /mnt/sdcard/X, then /mnt/sdcard/ext/X and so on. On success it
	 * sets sdcardRoot to the found folder's parent and sdcardDir to the folder, each ending in
	 * '/'.
	 */
	private static boolean try_sdcardDir(String sdcardDir, String postfix)
	{
		String dirname = sdcardDir+"/"+postfix;
		Application.D3(logname, "trying "+dirname );
		File d = new File(dirname);
		if( !d.exists() )
		{
			// The parent of dirname is the base itself, so this lists the base's entries; a
			// missing or unreadable base gives null and no scan.
			File[] dirs = d.getParentFile().listFiles();
			if(dirs != null)
			{
				for(File cd : dirs)
				{
					Application.D3(logname, "trying "+cd+"/"+postfix);
					if(cd.isDirectory())
					{
						d = new File(cd, postfix);
						if(d.exists() && d.isDirectory())
						{
							break;
						}
					}
				}
			}
		}

		boolean found = false;
		if (d.exists())
		{
							sdcardRoot = d.getParentFile().getAbsolutePath()+"/";
							// The Config. prefix is needed because the parameter sdcardDir hides
							// the static field.
							Config.sdcardDir = d.getAbsolutePath()+"/";
			found = true;
						}
		return found;
					}

	/**
	 * Writes cks as eight bytes: the low 32 bits of iwk's length, least significant byte first,
	 * then 0D 00 0A 00. A length of 0x01020304 gives 04 03 02 01 0D 00 0A 00, and a length of
	 * 2^32+5 is stored as 5. An existing cks must be a writable file and is deleted first. Returns
	 * true only when the bytes were written, and false when iwk is missing.
	 */
	private static boolean generateChecksum(File iwk, File cks)
	{
						boolean done = false;
		if( ! iwk.exists() )
		{
		}
		else
		{
			long filelen = iwk.length();
			if( ! cks.exists() )
			{
								done = true;
			}
			else
			{
								if( !cks.canWrite() )
				{
					Application.D2(logname, "cks is read only");
				}
				else
				{
					if( cks.isDirectory() )
					{
						Application.D2(logname, "cks is directory");
					}
					else
					{
						if( !cks.delete() )
						{
							Application.D2(logname, "cks can not be deleted");
						}
						else
						{
							done = true;
						}
					}
				}
			}

			if( done )
							{
								try
								{
					FileOutputStream fos = new FileOutputStream(cks);
									byte lendata[] = new byte[] {
										(byte) (filelen >>> 0),
										(byte) (filelen >>> 8),
										(byte) (filelen >>> 16),
										(byte) (filelen >>> 24)
					};
					byte crlf[] = new byte[] {
										0xD, 0x0, 0xA, 0x0
					};

					fos.write(lendata);
					fos.write(crlf);
					fos.close();
								}
								catch(Exception e)
								{
					done = false;
					Application.D2(logname, "cks can not be written");
				}
			}
		}
		return done;
	}

	/**
	 * synchronized keeps two reloads from running at the same time. Order of steps: the built-in
	 * sys.txt and device ini (init only), UpdateCache, creating sdcardDir (init only),
	 * detectRootPaths, the sd device ini, the serverFolder sys.txt, the sdcardDir sys.txt, then
	 * UpdateCache again. The first IOException skips all later files, but the final UpdateCache
	 * still applies what was loaded.
	 */
	public static synchronized void reload(int when)
	{
		// The switch only selects the log text; an unknown value still reloads.
		switch(when)
		{
			case RELOAD_AT_INIT:
				Application.D3(logname, "reloading configs AT_INIT");
				break;
			case RELOAD_AT_REINIT:
				Application.D3(logname, "reloading configs AT_REINIT");
				break;
			case RELOAD_AT_BOOT_RECEIVE:
				Application.D3(logname, "reloading configs AT_BOOT_RECEIVE");
				break;
			case RELOAD_ON_MEDIA_CHANGE :
				Application.D3(logname, "reloading configs ON_MEDIA_CHANGE");
				break;
			case RELOAD_AFTER_REBUILD_DATA :
				Application.D3(logname, "reloading configs AFTER_REBUILD_DATA");
				break;
			case RELOAD_BEFORE_SD_READY :
				Application.D3(logname, "reloading configs BEFORE_SD_READY");
				break;
			case RELOAD_BEFORE_MEDIA_SCANNING :
				Application.D3(logname, "reloading configs BEFORE_MEDIA_SCANNING");
				break;
			case RELOAD_AFTER_MEDIA_SCANNING :
				Application.D3(logname, "reloading configs AFTER_MEDIA_SCANNING");
				break;
			default:
				Application.D3(logname, "reloading configs DON'T KNOW WHY");
				break;
		}

		BufferedReader systxt = null;
		BufferedReader device_cfg = null;
		try
		{
			if(when == RELOAD_AT_INIT)
			{
				// The raw resource is decoded with the platform default charset, while the zip
				// entries are decoded with a detected encoding.
				systxt = new BufferedReader( new InputStreamReader( Application.anApplication.getResources().openRawResource(R.raw.sys) ), 10 * 1000);
				loadConfig("iGO.apk#"+sysTxtName, systxt, 10);

				// A non-null device_cfg also means the device ini came from the apk copy, which
				// makes reload skip the sd config.zip lookup.
				device_cfg = getDeviceConfig(true);
				if(device_cfg != null)
					loadConfig("iGO.apk#device.ini", device_cfg, 1090);
			}

			// Applied before the folder steps, so [folders] values and create_sdcard_dir from
			// these layers steer them.
			UpdateCache();

			// With the default paths sdcardDir lies under sdcardRoot, so mkdirs creates both, and
			// detectRootPaths then accepts its first guess.
			if( when == RELOAD_AT_INIT && Config.create_sdcard_dir && sdcardDir != null)
			{
				File d = new File(sdcardDir);
				if( ! d.exists() )
				{
					Application.D3(logname, "creating sdcardDir: "+sdcardDir );
					if( ! d.mkdirs() )
						Application.D3(logname, "failed to create sdcardDir: "+sdcardDir );
				}
			}

			detectRootPaths();

			// Outside init, device_cfg is always null here, so every later reload reads the sd
			// config.zip and passes its device ini to loadConfig again.
			if(sd_config_allowed && device_cfg == null)
			{
				device_cfg = getDeviceConfig(false);
				if(device_cfg != null)
					loadConfig(sdcardDir+"config.zip#device.ini", device_cfg, 1090);
			}

			// The serverFolder sys.txt is read only when Application.sentinelMatch returns true.
			// If that file is missing, the IOException also skips the sd sys.txt.
			if(Application.sentinelMatch( Application.anApplication.getResources()) )
			{
				loadConfig(serverFolder+  sysTxtName, 10);
			}

			if(load_systxt_from_sd)
				loadConfig(sdcardDir+	sysTxtName, 10);
		}
		catch(IOException e)
		{
			Application.D2(logname, "reload: "+e.getMessage()+", the remaining config files are skipped");
		}
		finally
		{
			// Both readers are closed here, including after an IOException; the alias reader is
			// closed inside loadAliasesIni.
			if(systxt != null)
			{
				try
				{
					systxt.close();
				}
				catch(IOException e)
				{
					Application.D1(logname, "", e);
				}
			}
			if(device_cfg != null)
			{
				try
				{
					device_cfg.close();
				}
				catch(IOException e)
				{
					Application.D1(logname, "", e);
				}
			}
		}

		// This second pass picks up layers added after the first UpdateCache, such as the sd
		// device ini and the sys.txt files from storage.
		UpdateCache();
	}

}
