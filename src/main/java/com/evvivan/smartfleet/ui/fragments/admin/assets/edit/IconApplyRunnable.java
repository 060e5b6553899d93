/*
 * Applies a decoded custom icon to the fragment's preview and refreshes its reset button;
 * IconLoadListener posts it to the UI thread.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.edit;

import android.graphics.Bitmap;

class IconApplyRunnable implements Runnable
{
	final IconLoadListener listener;
	final Bitmap bitmap;

	IconApplyRunnable(IconLoadListener listener, Bitmap bitmap)
	{
		this.listener = listener;
		this.bitmap = bitmap;
	}

	@Override
	public void run()
	{
		listener.fragment.customIconPreview.setImageBitmap(bitmap);
		listener.fragment.refreshResetButton();
	}
}
