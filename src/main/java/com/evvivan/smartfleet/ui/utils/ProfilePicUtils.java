/*
 * Loads profile picture URLs through Glide with the application context, into an ImageView, into a
 * crop view or as a background load, and keeps a database record of each URL Glide has delivered.
 * Those ProfilePicCache rows are the shared state: displayImageWithTransforms and loadImage add to
 * them, and removeStaleProfilePics compares them with the URLs still held by Score rows, deletes
 * those no longer referenced and clears Glide's memory and disk caches. Every loader ignores a
 * blank URL, except that displayImageWithTransforms can show its fallback drawable instead.
 */
package com.evvivan.smartfleet.ui.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.ProfilePicCache;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.utility.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.canhub.cropper.CropImageView;

import database.DatabaseManager;

import java.util.Arrays;
import java.util.stream.Collectors;

import java.util.ArrayList;

public class ProfilePicUtils
{
	public static void clearGlideCache()
	{
		// Memory cache is cleared on the main thread, disk cache on a background thread
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			Glide.get(BaseApplication.getAppContext()).clearMemory();
			// Glide rejects clearDiskCache on the main thread because it does file work, so a
			// throwaway thread runs it and this method returns at once.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Glide.get(BaseApplication.getAppContext()).clearDiskCache();
				}
			}).start();
		}
		else
		{
			// Off the main thread, the memory clear is handed to AppNavigator's executor while the
			// disk clear runs right here and blocks the caller until it finishes.
			AppNavigator.getExecutor().post(new Runnable()
			{
				@Override
				public void run()
				{
					Glide.get(BaseApplication.getAppContext()).clearMemory();
				}
			});
			Glide.get(BaseApplication.getAppContext()).clearDiskCache();
		}
	}

	public static void loadCropImage(final CropImageView imageView, final String url)
	{
		if (AppUtils.isBlankString(url))
		{
			return;
		}

		imageView.setImageUriAsync(Uri.parse(url));
	}

	public static void displayImage(final ImageView imageView, final String url, final int errorDrawableId)
	{
		displayImageWithTransforms(imageView, url, errorDrawableId);
	}

	/**
	 * With a blank URL and no positive errorDrawableId there is nothing to show, so the call is
	 * dropped. With a blank URL and a drawable id, that drawable is loaded as the main image. A
	 * positive id is also used as the placeholder and the error image.
	 */
	public static void displayImageWithTransforms(final ImageView imageView, final String url, final int errorDrawableId, final Transformation<Bitmap>... transformation)
	{
		if (imageView == null || (AppUtils.isBlankString(url) && errorDrawableId <= 0))
		{
			return;
		}

		RequestBuilder requestBuilder;

		if (!AppUtils.isBlankString(url))
		{
			requestBuilder = Glide.with(BaseApplication.getAppContext()).load(url);
		}
		else
		{
			requestBuilder = Glide.with(BaseApplication.getAppContext()).load(errorDrawableId);
		}

		if (errorDrawableId > 0)
		{
			requestBuilder = (RequestBuilder) requestBuilder.placeholder(errorDrawableId).error(errorDrawableId);
		}

		// Null entries in the varargs are dropped by NonNullPredicate. The remaining
		// transformations are chained in the given order as one MultiTransformation, but only when
		// at least one remains.
		if (transformation != null && transformation.length > 0 && !Arrays.stream(transformation).filter(new NonNullPredicate()).collect(Collectors.toList()).isEmpty())
		{
			requestBuilder.transform(new MultiTransformation(Arrays.stream(transformation).filter(new NonNullPredicate()).collect(Collectors.toList())));
		}

		// Both callbacks return false, so Glide still does its default work of putting the result
		// or the error drawable into the ImageView.
		requestBuilder.listener(new RequestListener<Drawable>()
		{
			@Override
			public boolean onLoadFailed(final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource)
			{
				FileLogger.error("ProfilePicUtils", "displayImage Failed...", e);
				return false;
			}

			@Override
			public boolean onResourceReady(final Drawable drawable, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource)
			{
				// Only real URL loads are recorded, not the fallback drawable, so
				// removeStaleProfilePics can later find which remote images were cached.
				if (!AppUtils.isBlankString(url))
				{
					DatabaseManager.getDatabase().save(new ProfilePicCache(url));
				}

				return false;
			}
		}).into(imageView);
	}

	public static void loadImage(final String url)
	{
		if (AppUtils.isBlankString(url))
		{
			return;
		}

		// Loads into an off-screen target only to warm Glide's caches, and records the URL once
		// the image arrives. The drawable itself is discarded.
		Glide.with(BaseApplication.getAppContext()).load(url).into(new CustomTarget<Drawable>()
		{
			@Override
			public void onResourceReady(final @NonNull Drawable resource, final @Nullable Transition<? super Drawable> transition)
			{
				DatabaseManager.getDatabase().save(new ProfilePicCache(url));
			}

			@Override
			public void onLoadCleared(final @Nullable Drawable placeholder)
			{

			}

			@Override
			public void onLoadFailed(final @Nullable Drawable errorDrawable)
			{
				FileLogger.debug("ProfilePicUtils", "loadImage Failed...");
			}
		});
	}

	public static void loadImageWithCallback(final String url, final ImageLoadListener listener)
	{
		if (AppUtils.isBlankString(url))
		{
			return;
		}

		// Returning true marks each event as handled, so the preload target is not notified. Only
		// the caller's listener, when not null, hears the outcome.
		Glide.with(BaseApplication.getAppContext()).load(url).listener(new RequestListener<Drawable>()
		{
			@Override
			public boolean onLoadFailed(@Nullable final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource)
			{
				if (listener != null)
				{
					listener.onFailure(e);
				}

				return true;
			}

			@Override
			public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource)
			{
				if (listener != null)
				{
					listener.onSuccess();
				}

				return true;
			}
		}).preload();
	}

	public static void removeStaleProfilePics()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				ArrayList<Score> scoreList = DatabaseManager.getDatabase().query(Score.class, "PROFILE_PIC_URL IS NOT NULL");

				// When no Score holds a URL, every cached picture is stale, so Glide's caches are
				// cleared and ProfilePicCache rows are deleted with no condition.
				if (scoreList.isEmpty())
				{
					ProfilePicUtils.clearGlideCache();
					DatabaseManager.getDatabase().delete(ProfilePicCache.class, null);
				}
				else
				{
					StringBuilder sb = new StringBuilder();
					StringBuilder urlSB = new StringBuilder();

					for (int i = 0; i < scoreList.size(); i++)
					{
						// Each URL is wrapped in single quotes with inner quotes doubled for SQL,
						// so a'b becomes 'a''b', and two URLs join as 'u1', 'u2'.
						urlSB.append("'").append(String.valueOf((scoreList.get(i)).profilePicture).replace("'", "''")).append("'");
						if (i < scoreList.size() - 1)
						{
							urlSB.append(", ");
						}
					}

					sb.append("URL").append(" NOT IN (").append(urlSB).append(")");

					// Finds the cache rows whose URL no Score references any more. The same
					// quoting then builds an IN list of exactly those URLs for the delete.
					ArrayList<ProfilePicCache> urlCacheList = DatabaseManager.getDatabase().query(ProfilePicCache.class, sb.toString());

					sb = new StringBuilder();

					urlSB = new StringBuilder();

					for (int i = 0; i < urlCacheList.size(); i++)
					{
						urlSB.append("'").append(String.valueOf((urlCacheList.get(i)).getUrl()).replace("'", "''")).append("'");
						if (i < urlCacheList.size() - 1)
						{
							urlSB.append(", ");
						}
					}

					sb.append("URL").append(" IN (").append(urlSB).append(")");
					DatabaseManager.getDatabase().delete(ProfilePicCache.class, sb.toString());

					// The whole Glide cache is cleared, not just the stale URLs, so current
					// pictures are fetched again the next time they are shown.
					ProfilePicUtils.clearGlideCache();
				}
			}
		}).start();
	}

	public interface ImageLoadListener
	{
		void onFailure(Exception e);

		void onSuccess();
	}
}
