/*
 * Reusable image-loading listener that ties a spinner and an image view to the load state. The
 * spinner is shown when loading starts and hidden on failure or completion, and completion also
 * reveals the image. Each change checks the current visibility first, so only GONE and VISIBLE
 * views switch and an INVISIBLE view is left alone. Cancellation changes nothing.
 */
package com.bridelin.spa014;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ImageDisplay implements ImageLoadingListener {

	private ImageView img;
	private ProgressBar spinner;
	
	public ImageDisplay(ImageView img, ProgressBar spinner) {
		super();
		this.img = img;
		this.spinner = spinner;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		if (spinner.getVisibility() == View.GONE) {
			spinner.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		if (spinner.getVisibility() == View.VISIBLE) {
			spinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (spinner.getVisibility() == View.VISIBLE) {
			spinner.setVisibility(View.GONE);
		}
		if (img.getVisibility() == View.GONE) {
			img.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}

}
