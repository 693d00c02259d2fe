/*
 * Serves bundled script assets by path from one static byte array, which holds the assets back to
 * back, and a fixed map from each path to its offset and length. readAsset finds the range and
 * passes those bytes to a decoding method found by reflection. Both fields are set during class
 * initialisation.
 */
package net.eldavio.tategaki4twitter;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	private static class Range {
		int offset, length;
		public Range(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}
	}
	private static final byte[] assetsBytes;
	static {
		// ISO-8859-1 encodes each char as one byte, so char positions become the byte offsets used
		// by the ranges.
		assetsBytes = Charset.forName("ISO-8859-1").encode(initAssetsBytes()).array();
	}
	private static CharBuffer initAssetsBytes() {
		CharBuffer out = CharBuffer.allocate(21647);
		out.append("");
		((Buffer) out).rewind();
		return out;
	}
	private static final Map<String, Range> assets;
	static {
		assets = initAssets();
	}
	private static Map<String, Range> initAssets() {
		Map<String, Range> out = new HashMap<String, Range>();
		out.put("", new Range(0, 1472));
		out.put("ui/handheld/ApplicationWindow.js", new Range(1472, 3856));
		out.put("ui/handheld/DummyWindow.js", new Range(5328, 80));
		out.put("", new Range(5408, 1984));
		out.put("app.js", new Range(7392, 1584));
		out.put("Ti.Google.Analytics.js", new Range(8976, 5584));
		out.put("lib/hanzenkaku.js", new Range(14560, 4224));
		out.put("", new Range(18784, 2528));
		out.put("ui/common/ApplicationTabGroup.js", new Range(21312, 304));

		return Collections.unmodifiableMap(out);
	}
	public String readAsset(String path) {
		Range range = assets.get(path);
		// Unknown paths give null, and the filtered bytes are decoded with the platform default
		// charset.
		return range == null ? null : new String(filterDataInRange(assetsBytes, range.offset, range.length));
	}

	// Decoding is delegated to TiVerify, looked up by reflection at runtime.
	private static byte[] filterDataInRange(byte[] data, int offset, int length) {
		byte[] out = null;
		try {
			Class<?> tiVerify = Class.forName("org.appcelerator.titanium.TiVerify");
			Method m = tiVerify.getMethod("filterDataInRange", data.getClass(), int.class, int.class);
			out = (byte[]) m.invoke(tiVerify, data, offset, length);
		} catch (Exception e) {
			Log.e("AssetCryptImpl", "Unable to load asset data.", e);
			// Any lookup or invocation failure is logged and yields an empty array, so readAsset
			// returns an empty string instead of throwing.
			out = new byte[0];
		}
		return out;
	}
}
