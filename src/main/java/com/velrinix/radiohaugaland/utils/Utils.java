package com.velrinix.radiohaugaland.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

	private static final String TAG = "Utils";

	/**
	 * 15 s applies to the connect and the read separately.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 15000;

	/**
	 * A large screen or more counts as a tablet.
	 */
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits, so both large and xlarge screens count.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String downloadUrl(Context context, String url) {
		return downloadUrl(context, url, DEFAULT_TIMEOUT_MS);
	}

	/**
	 * A GET of the url; returns the body, or null on any failure or an answer other than 2xx.
	 */
	public static String downloadUrl(Context context, String url, int timeoutMs) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			int code = connection.getResponseCode();
			// Any status outside 200..299, e.g. 304 or 404, gives null just like a failure.
			if (code < 200 || code >= 300) {
				Log.d(TAG, "download " + url + ": " + code);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server names.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.d(TAG, "download " + url + ": " + e);
			return null;
		} finally {
			// The connection is released on every path, including the early null return.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns a new bitmap, box-blurred with the given radius, horizontally then vertically.
	 */
	public static Bitmap fastblur(Bitmap source, int radius) {
		int w = source.getWidth();
		int h = source.getHeight();
		// Holds one ARGB int per pixel, e.g. 4096 for a 64x64 cover.
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		// The first pass runs along rows (step 1, next row w further on). The second runs down
		// columns (step w, next column 1 further on), with the roles of w and h swapped.
		pixels = blurPass(pixels, w, h, radius, 1, w);
		pixels = blurPass(pixels, h, w, radius, w, 1);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Averages each pixel with its neighbours along one direction: step moves along a line of
	 * length n, and lineStep from one of the lines to the next.
	 */
	private static int[] blurPass(int[] in, int n, int lines, int radius, int step, int lineStep) {
		int[] out = new int[in.length];
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < n; i++) {
				int r = 0, g = 0, b = 0, count = 0;
				// The window is clipped at the edges, so fewer pixels are averaged there. With
				// radius 2, i = 0 averages 3 pixels; with radius 0, the pass copies each pixel.
				for (int k = Math.max(0, i - radius); k <= Math.min(n - 1, i + radius); k++) {
					int c = in[base + k * step];
					r += Color.red(c);
					g += Color.green(c);
					b += Color.blue(c);
					count++;
				}
				// Color.rgb drops the alpha, so the blurred bitmap is fully opaque.
				out[base + i * step] = Color.rgb(r / count, g / count, b / count);
			}
		}
		return out;
	}

	/**
	 * Returns a new bitmap with value added to each colour channel, clamped to 0..255.
	 */
	public static Bitmap changeBrightness(Bitmap source, int value) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// Alpha is kept and each channel is clamped, e.g. red 250 with value 10 gives 255, and
			// 5 with value -10 gives 0.
			pixels[i] = Color.argb(Color.alpha(c), clamp(Color.red(c) + value),
					clamp(Color.green(c) + value), clamp(Color.blue(c) + value));
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	private static int clamp(int channel) {
		return Math.max(0, Math.min(255, channel));
	}
}
