/*
 * Applies a fixed, ordered list of transformations as one, feeding each step's output into the
 * next and recycling intermediate results. Equality, hash code and the disk cache key all follow
 * the ordered list.
 */
package com.bumptech.glide.load;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

public class MultiTransformation implements Transformation {
    private final Collection<Transformation> transformations;

    /**
     * An empty list is rejected. Arrays.asList keeps the caller's array as its backing store, so
     * later writes to that array change this instance.
     */
    public MultiTransformation(Transformation... transformations) {
        if (transformations.length == 0) {
            throw new IllegalArgumentException("MultiTransformation must contain at least one Transformation");
        }
        this.transformations = Arrays.asList(transformations);
    }

    @Override // com.bumptech.glide.load.Transformation
    public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
        Resource previous = resource;
        for (Transformation transformation : this.transformations) {
            Resource transformed = transformation.transform(context, previous, outWidth, outHeight);
            // Recycles the previous step's output once it has been replaced, but never the
            // caller's input and never when a step returned an equal resource; for input A with
            // steps giving B then C, only B is recycled.
            if (!(previous == null || previous.equals(resource) || previous.equals(transformed))) {
                previous.recycle();
            }
            previous = transformed;
        }
        return previous;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MultiTransformation) {
            // List equality depends on order, so the same transformations in a different order are
            // not equal.
            return this.transformations.equals(((MultiTransformation) o).transformations);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.transformations.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Each transformation writes its key into the digest in list order, so order also changes
        // the cache key.
        for (Transformation<?> transformation : this.transformations) {
            transformation.updateDiskCacheKey(messageDigest);
        }
    }
}
