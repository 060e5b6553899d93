/*
 * Receives the result of Glide's custom icon decode for EditAssetInfoFragment. On success, the
 * bitmap goes into the view model's field map under vehicleIconFile, where validateInputs and
 * refreshResetButton look for it, and an IconApplyRunnable shows it on the UI thread. On failure,
 * only the reset button is refreshed.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.edit;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import app.AppNavigator;

import com.evvivan.framework.util.FileLogger;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class IconLoadListener implements RequestListener<Bitmap>
{
	final EditAssetInfoFragment fragment;

	IconLoadListener(EditAssetInfoFragment fragment)
	{
		this.fragment = fragment;
	}

	/**
	 * Returning true tells Glide the result is handled here, so no target receives it.
	 */
	public boolean onBitmapLoaded(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
	{
		fragment.viewModel.getFieldValues().put("vehicleIconFile", resource);
		AppNavigator.getInstance().runOnUiThread(new IconApplyRunnable(this, resource));

		return true;
	}

	@Override
	public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
	{
		FileLogger.debug("EditAssetInfoFragment", "Error loading selected images");
		// Posted to the UI thread like the success path, as Glide may report this from its own.
		AppNavigator.getInstance().runOnUiThread(fragment::refreshResetButton);

		return true;
	}

	@Override
	public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
	{
		return onBitmapLoaded(resource, model, target, dataSource, isFirstResource);
	}
}
