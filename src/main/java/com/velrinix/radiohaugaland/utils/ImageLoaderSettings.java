package com.velrinix.radiohaugaland.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderSettings {

	/**
	 * Sets up the shared ImageLoader once; later calls do nothing.
	 */
	public static void init(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			// The application context keeps the shared loader from holding on to an activity.
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	/**
	 * Options for the favourites list covers: kept in memory and on disc.
	 */
	public static DisplayImageOptions getOptions() {
		// Each call builds new options. No stub or failure images are set, unlike the wiki view's
		// options.
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}
}
