/*
 * Loads remote or local images into ImageViews with Glide and reads the EXIF rotation of image
 * files. Every loader first builds a RequestOptions with the caller's placeholder and display
 * flags, then starts one Glide request bound to the given Context that ends in the target view.
 * loadImageSimple only forwards to loadImageWithListener with no listener. The class keeps no
 * state, so the calls can be made in any order.
 */
package com.evvivan.sendbird.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;

import com.evvivan.framework.util.FileLogger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.IOException;

public class ImageUtils
{
    /**
     * Private so the class is used only through its static methods.
     */
    private ImageUtils()
    {

    }

    /**
     * drawable goes to placeholder in every variant. The listener is attached only when it is non-null, so
     * passing null just skips listener.
     */
    public static void loadImage(Context context, String imageUrl, ImageView imageView, Drawable drawable,
                                 RequestListener listener)
    {
        // Unlike the other loaders, this one sets neither dontAnimate nor centerCrop, so Glide's
        // default transition and scaling apply.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).
                placeholder(drawable);

        if(listener != null)
        {
            Glide.with(context).asDrawable().load(imageUrl).apply(options).listener(listener).into(imageView);
        }
        else
        {
            Glide.with(context).asDrawable().load(imageUrl).apply(options).into(imageView);
        }
    }

    public static void loadImageWithThumbnail(Context context, String imageUrl, ImageView imageView,
                                              String thumbnailUrl, Drawable drawable)
    {
        RequestOptions options = new RequestOptions().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).
                placeholder(drawable);

        // Without a thumbnail url the request is built from asBitmap() instead of asDrawable(), and thumbnail is not
        // used.
        if(thumbnailUrl != null)
        {
            Glide.with(context).asDrawable().load(imageUrl).apply(options).thumbnail(Glide.with(context).
                    asDrawable().load(thumbnailUrl)).into(imageView);
        }
        else
        {
            Glide.with(context).asBitmap().load(imageUrl).apply(options).into(imageView);
        }
    }

    /**
     * Because it forwards here, it also gets centerCrop and dontAnimate, which loadImage does not
     * apply.
     */
    public static void loadImageSimple(Context context, String imageUrl, ImageView imageView, Drawable drawable)
    {
        loadImageWithListener(context, imageUrl, imageView, drawable, null);
    }

    public static void loadImageWithListener(Context context, String imageUrl, ImageView imageView, Drawable drawable,
                                             RequestListener listener)
    {
        // centerCrop fills the whole view and cuts off any overflow instead of letting the image
        // sit inside the view with empty margins.
        RequestOptions options = new RequestOptions().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).
                placeholder(drawable).centerCrop();

        if(listener != null)
        {
            // Calling load() without asDrawable() or asBitmap() uses Glide's default drawable
            // request, so the result matches the asDrawable() branches in loadImage.
            Glide.with(context).load(imageUrl).apply(options).listener(listener).into(imageView);
        }
        else
        {
            Glide.with(context).load(imageUrl).apply(options).into(imageView);
        }
    }

    /**
     * No placeholder and no disk cache strategy are set here, so Glide's defaults apply to both.
     */
    public static void loadCircularImage(Context context, String imageUrl, ImageView imageView)
    {
        RequestOptions options = new RequestOptions().centerCrop().dontAnimate();

        // The custom BitmapImageViewTarget replaces the default display step, so the decoded
        // bitmap is shown only through the rounded drawable built in setResource.
        Glide.with(context).asBitmap().apply(options).
                load(imageUrl).into(new BitmapImageViewTarget(imageView)
        {
            @Override
            protected void setResource(Bitmap resource)
            {
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                // Circular mode clips the bitmap to a circle, which the centerCrop above keeps
                // from being distorted.
                circularBitmapDrawable.setCircular(true);
                imageView.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    /**
     * Get image rotation angle
     */
    public static int getImageRotation(String imagePath)
    {
        // Stays 0 for normal orientation, for flip or transpose values the switch does not match,
        // and when reading fails.
        int rotate = 0;
        try
        {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotation tags map to an angle, for example
            // ORIENTATION_ROTATE_270 gives 270.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e)
        {
            // The error is logged and swallowed, so callers cannot tell a failed read from an
            // unrotated image.
            FileLogger.error("SBImageUtils", "getImageRotation image IOException", e);
        }

        return rotate;
    }
}
