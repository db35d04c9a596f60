/*
 * Loads images from URLs into ImageViews through the Universal Image Loader singleton and passes
 * the loader's callbacks on to an optional ImageViewAsyncLoadListener. The loader is configured
 * once, on first use, with memory and disk caching; loadImageAsync runs that setup itself before
 * each display. The disk cache's save is wrapped so that an attempt which fails before reading any
 * bytes gets a second try through a temporary file. cancelCurrentDisplay does nothing until the
 * loader has been set up.
 */
package com.beldevik.appframework.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.io.input.CountingInputStream;

public class ImageViewAsyncLoad {

	/**
	 * The listener may be null, because each callback checks it; imageView must not be null,
	 * because its context is read before loading starts.
	 */
	public static void loadImageAsync(final ImageView imageView, String url, final ImageViewAsyncLoadListener listener) {

		initIfNotInited(imageView.getContext());

		ImageLoader.getInstance().displayImage(url, imageView, new SimpleImageLoadingListener() {

			// Routing through onLoadingFailed means a cancelled load reaches the listener's
			// imageLoadingFailed, not imageLoadingFinished.
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				// report a cancelled load as a network-denied failure
				onLoadingFailed(imageUri, view, new FailReason(FailReason.FailType.NETWORK_DENIED, null));
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (listener != null) {
					listener.imageLoadingFailed(view.getContext(), failReason);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (listener != null) {
					listener.imageLoadingFinished();
				}
			}
		});

	}

	/**
	 * The loader is a process-wide singleton, so only the first call builds a configuration; later
	 * calls return at the isInited check.
	 */
	public static void initIfNotInited(Context c) {
		if (isInited())
			return;

		// These become the default options for every display: keep decoded images in memory and on
		// disk, and apply EXIF orientation.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
		
		// The configuration is built from the application context. Images up to 3000x3000 pixels
		// are kept in the memory cache, and the disk cache has no size limit and lives in a
		// "uil-cache" folder under the app's cache directory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c.getApplicationContext())
				.memoryCacheExtraOptions(3000, 3000)
				.defaultDisplayImageOptions(options)
				.diskCache(new UnlimitedDiskCache(new File(StorageUtils.getCacheDirectory(c), "uil-cache")) {
					@Override
					public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
						// The counter records whether the first attempt consumed any bytes. The
						// close shield stops super.save from closing imageStream, so the fallback
						// can still read it.
						CountingInputStream counted = new CountingInputStream(imageStream);
						boolean saved = super.save(imageUri, new CloseShieldInputStream(counted), listener);
						// A stream that the first attempt has partly read would be cached cut short.
						if (!saved && counted.getByteCount() == 0) {
							// fall back to copying the stream into a temp file and renaming it
							File file = getFile(imageUri);
							// The copy goes to a sibling ".tmp" file, and the cache file is only
							// replaced by renaming once that copy is complete.
							File tempFile = new File(file.getAbsolutePath() + ".tmp");
							// try-with-resources closes the output even when the copy throws; the
							// IOException then leaves save without a result.
							try (FileOutputStream out = new FileOutputStream(tempFile)) {
								// The first save attempt read nothing, so this copies the whole
								// stream.
								IOUtils.copy(imageStream, out);
							}
							// An empty copy is not renamed, so saved stays false and the loader
							// treats the image as not cached.
							if (tempFile.length() > 0)
								saved = tempFile.renameTo(file);
						}
						return saved;
					}
				})
				.build();

		// After this call, isInited reports true, which turns the later initIfNotInited and
		// cancelCurrentDisplay checks into their normal paths.
		ImageLoader.getInstance().init(config);
	}

	private static boolean isInited() {
		return ImageLoader.getInstance().isInited();
	}

	public static void cancelCurrentDisplay(ImageView imageView, boolean shouldBeInited) {
		// Returning here avoids calling cancelDisplayTask on a loader that was never set up.
		if (!isInited()) {
			return;
		}

		ImageLoader.getInstance().cancelDisplayTask(imageView);
	}
}
