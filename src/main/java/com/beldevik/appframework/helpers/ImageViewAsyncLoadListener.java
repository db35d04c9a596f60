/*
 * Base class for image-load callbacks. Subclasses must implement imageLoadingFinished. The default
 * imageLoadingFailed maps the loader's failure type to a message and logs it as a warning under
 * the tag "ImageViewAsyncLoad".
 */
package com.beldevik.appframework.helpers;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.assist.FailReason;

public abstract class ImageViewAsyncLoadListener {

	public void imageLoadingFailed(Context c, FailReason failReason) {
		String errorString = null;
		switch (failReason.getType()) {
		case DECODING_ERROR:
			errorString = "Decoding error while loading the image"; break;
		case IO_ERROR:
			errorString = "Unable to load image"; break;
		case NETWORK_DENIED:
			errorString = "The operating system has denied access to the internet"; break;
		case OUT_OF_MEMORY:
			errorString = "Out of memory"; break;
		case UNKNOWN:
			errorString = "An error occured while trying to load an image. Please try again later."; break;
		}

		Log.w("ImageViewAsyncLoad", errorString);
	}

	public abstract void imageLoadingFinished();
}
