package com.helpshift.res.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes drawables of the images in HSImages (by their class-path location) and of the app's
 * drawable resources. Backgrounds stretch to their view, so a plain image serves where a nine-patch
 * is asked for.
 */
public class HSDraw {
	private static Bitmap decode(String image) {
		InputStream in = HSDraw.class.getResourceAsStream(image);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				android.util.Log.d("HelpShiftDebug", "close " + image, e);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static BitmapDrawable getBitmapDrawable(String image) {
		return new BitmapDrawable(decode(image));
	}

	public static BitmapDrawable getBitmapDrawable(Context context, String image) {
		return new BitmapDrawable(context.getResources(), decode(image));
	}

	public static Drawable getNinePatchDrawable(Context context, String image) {
		return getBitmapDrawable(context, image);
	}

	@SuppressWarnings("deprecation")
	public static Drawable getNinePatchDrawable(Context context, int resId) {
		return context.getResources().getDrawable(resId);
	}
}
