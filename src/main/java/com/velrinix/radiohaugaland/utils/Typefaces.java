/*
 * Applies asset fonts to text views, creating each Typeface once per asset path and caching it in
 * a static map shared by all callers.
 */
package com.velrinix.radiohaugaland.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Loads each asset font once and keeps it for later views.
 */
public class Typefaces {

	private static final String TAG = "Typefaces";

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static void setCustomFont(Context context, TextView view, String assetPath) {
		Typeface typeface;
		// The lock covers both lookup and creation, so two threads asking for the same path create
		// it only once.
		synchronized (cache) {
			typeface = cache.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
					cache.put(assetPath, typeface);
				} catch (Exception e) {
					// Nothing is cached on failure, so a later call tries again, and the view
					// keeps its current font.
					Log.e(TAG, "Could not load typeface " + assetPath, e);
					return;
				}
			}
		}
		view.setTypeface(typeface);
	}
}
