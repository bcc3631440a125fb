/*
 * Hashes text and loads bitmaps from the app's assets. readAssetBitmapWithoutExt calls
 * readAssetBitmap once for each image extension in turn.
 */
package com.valtavo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtils {

	private static final String[] IMAGE_EXT = { ".png", ".jpg", ".gif" };

	/**
	 * Returns the 32-character lower-case hex form of the MD5 of the text's UTF-8 bytes, or null
	 * if any exception is thrown.
	 */
	public static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// Masking gives an int from 0 to 255, so byte -1 becomes 255 and prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * El bitmap de un fichero de assets, o null si no existe.
	 */
	public static Bitmap readAssetBitmap(Context context, String path) {
		try {
			InputStream is = context.getAssets().open(path);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Prueba el nombre con cada extension de imagen.
	 */
	public static Bitmap readAssetBitmapWithoutExt(Context context, String name) {
		Bitmap bmp = null;
		// Stops at the first extension that decodes, so a .png wins over a .jpg with the same
		// name; returns null if none of the three decodes.
		for (int i = 0; bmp == null && i < IMAGE_EXT.length; i++) {
			bmp = readAssetBitmap(context, name + IMAGE_EXT[i]);
		}
		return bmp;
	}
}
