/*
 * Posted to the UI thread by ImageLoadListener once a bitmap is decoded. It shows the bitmap in
 * the custom icon preview, changes the name field's action to Done since an image now exists, and
 * refreshes the reset button.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import android.graphics.Bitmap;
import android.view.inputmethod.EditorInfo;

/**
 * Runnable to set the bitmap image on the customIconPreview image view
 */
class SetBitmapRunnable implements Runnable {
	final ImageLoadListener imageListener;
	final Bitmap bitmap;

	SetBitmapRunnable(ImageLoadListener imageListener, Bitmap bitmap) {
		this.imageListener = imageListener;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		imageListener.fragment.customIconPreview.setImageBitmap(bitmap);
		imageListener.fragment.customIconName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		imageListener.fragment.updateResetVisibility();
	}
}
