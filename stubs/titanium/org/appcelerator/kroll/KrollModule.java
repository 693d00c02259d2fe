/*
 * Stand-in for the script framework's module base class (the framework is not here, and no
 * script engine runs): fireEvent hands an event to the listeners that the host registered, and
 * the custom module infos that applications add are kept in a list.
 */
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.titanium.TiContext;

public class KrollModule
{
	public interface EventListener
	{
		void onEvent(String eventName, Object data);
	}

	private static final List<KrollModuleInfo> customModuleInfos = new ArrayList<KrollModuleInfo>();

	private final TiContext tiContext;
	private final List<String> listenerEvents = new ArrayList<String>();
	private final List<EventListener> listeners = new ArrayList<EventListener>();

	public KrollModule(TiContext tiContext)
	{
		this.tiContext = tiContext;
	}

	public static void addCustomModuleInfo(KrollModuleInfo info)
	{
		customModuleInfos.add(info);
	}

	public static List<KrollModuleInfo> getCustomModuleInfos()
	{
		return customModuleInfos;
	}

	public void addEventListener(String eventName, EventListener listener)
	{
		listenerEvents.add(eventName);
		listeners.add(listener);
	}

	public void fireEvent(String eventName, Object data)
	{
		for (int i = 0; i < listeners.size(); i++) {
			if (listenerEvents.get(i).equals(eventName)) {
				listeners.get(i).onEvent(eventName, data);
			}
		}
	}
}
