/*
 * Keeps, for each section and key, only the value with the highest priority seen so far, and a
 * later add at an equal priority replaces the earlier one. The typed getters read that value as
 * text and convert it. They fall back to the caller's default when the key is absent or the text
 * does not parse.
 */
package com.cyvotor.igo.javaclient;

import java.util.HashMap;
import java.util.function.Function;

/**
 * Settings read from several files, each at a priority. For one section and key the value added
 * at the highest priority wins, and among the same priority the one added last.
 */
public class LayeredConfig
{
	private final static String logname="LayeredConfig";

	private static class Layer
	{
		final int priority;
		final String value;

		Layer(int priority, String value)
		{
			this.priority = priority;
			this.value = value;
		}
	}

	/// the winning layer of each section and key, under section+"\n"+key
	private final HashMap<String, Layer> layers = new HashMap<String, Layer>();

	public void add(int priority, String section, String key, String value, String filename)
	{
		// A newline joins section and key, so section "ab" with key "c" and section "a" with key
		// "bc" stay apart.
		String name = section+"\n"+key;
		Layer old = layers.get(name);
		// The >= lets a later file at the same priority override. Example: add(1,…,"x"),
		// add(2,…,"y"), add(1,…,"z") keeps "y", and a further add(2,…,"w") keeps "w".
		if(old == null || priority >= old.priority)
		{
			layers.put(name, new Layer(priority, value));
			Application.D5(logname, "["+section+"] "+key+" = "+value+" from "+filename+" at "+priority);
		}
	}

	public String getString(String section, String key, String defval)
	{
		Layer layer = layers.get(section+"\n"+key);
		return layer != null ? layer.value : defval;
	}

	/**
	 * A number is true unless it is 0; true/yes and false/no in any case.
	 */
	public boolean getBool(String section, String key, boolean defval)
	{
		String value = getString(section, key, "").trim();
		if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
			return true;
		if(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"))
			return false;
		// When the value is neither word, whole numbers go through Long, so "0" is false and
		// "5000000000" is true, while "1.5", "maybe" or an absent key give defval.
		return parse(value, defval, number -> Long.parseLong(number) != 0);
	}

	public int getInt(String section, String key, int defval)
	{
		// A value beyond int range, such as 5000000000, throws NumberFormatException and gives
		// defval.
		return parse(getString(section, key, ""), defval, Integer::parseInt);
	}

	public long getLong(String section, String key, long defval)
	{
		return parse(getString(section, key, ""), defval, Long::parseLong);
	}

	public double getDouble(String section, String key, double defval)
	{
		return parse(getString(section, key, ""), defval, Double::parseDouble);
	}

	/// value, trimmed, through parser; not a number (or "" for an absent key) gives defval
	private static <T> T parse(String value, T defval, Function<String, T> parser)
	{
		try
		{
			// Only NumberFormatException is caught, the failure the Integer, Long and Double
			// parsers throw on bad text.
			return parser.apply(value.trim());
		}
		catch(NumberFormatException e)
		{
			return defval;
		}
	}
}
