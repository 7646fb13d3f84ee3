/*
 * Holds one shared DisplayImageOptions that caches images in memory and on disk; FeathrRemembered
 * uses it as the loader default and Utility hands it out.
 */
package com.pribeto.misc;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Default display options of the shared image loader: images are kept in memory and on disk.
 */
public class LoadImageCache {
	public static final DisplayImageOptions imageCacheOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
}
