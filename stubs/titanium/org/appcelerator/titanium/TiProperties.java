/*
 * Stand-in for the script framework's property store (the framework is not here): keeps the
 * values that are set, so that they can be read back.
 */
package org.appcelerator.titanium;

import java.util.HashMap;
import java.util.Map;

public class TiProperties
{
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void setString(String key, String value)
	{
		values.put(key, value);
	}

	public String getString(String key, String def)
	{
		Object value = values.get(key);
		return value instanceof String ? (String) value : def;
	}

	public void setBool(String key, boolean value)
	{
		values.put(key, value);
	}

	public boolean getBool(String key, boolean def)
	{
		Object value = values.get(key);
		return value instanceof Boolean ? (Boolean) value : def;
	}
}
