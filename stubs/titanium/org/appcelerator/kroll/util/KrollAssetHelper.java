/*
 * Stand-in for the script framework's asset helper (the framework is not here): it keeps the
 * AssetCrypt that the application sets, through which the framework would read its scripts.
 */
package org.appcelerator.kroll.util;

public class KrollAssetHelper
{
	public interface AssetCrypt
	{
		String readAsset(String path);
	}

	private static AssetCrypt assetCrypt;

	public static void setAssetCrypt(AssetCrypt crypt)
	{
		assetCrypt = crypt;
	}

	public static AssetCrypt getAssetCrypt()
	{
		return assetCrypt;
	}
}
