package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import android.graphics.Bitmap;

import app.AppNavigator;

import com.evvivan.framework.util.FileLogger;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * RequestListener implementation to read the bitmap from image selection.
 */
class ImageLoadListener implements RequestListener<Bitmap> {
	final CreateAssetInfoFragment fragment;

	ImageLoadListener(CreateAssetInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
		return onBitmapReady(resource, model, target, dataSource, isFirstResource);
	}

	public boolean onBitmapReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource,
								 boolean isFirstResource) {
		// Stored even if the fragment has gone, so a recreated view can show it. Views are touched
		// only while the fragment is attached and not being removed.
		fragment.viewModel.getAsset().iconBitmap = bitmap;
		if (fragment.getActivity() != null && !fragment.isDetached() && !fragment.isRemoving()) {
			AppNavigator.getNavigator().runOnUiThread(new SetBitmapRunnable(this, bitmap));
		}
		// True marks the result as handled, so Glide does not deliver it to the target.
		return true;
	}

	@Override
	public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
		FileLogger.debug("CreateAssetInfoFragment", "Error loading selected images");
		// Any earlier bitmap stays in place; only the reset button is refreshed, on the UI thread
		// as Glide may report this from its own.
		AppNavigator.getNavigator().runOnUiThread(fragment::updateResetVisibility);
		return true;
	}
}
