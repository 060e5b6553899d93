package com.evvivan.smartfleet.utility;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * {@link MediaMetadataRetriever} that releases itself on {@link #close()}, so it can be used with the try with resources syntax.
 */
public class VideoMetadataRetriever extends MediaMetadataRetriever implements AutoCloseable {
    /**
     * close() declares no checked exception, so try-with-resources needs no catch. An IOException
     * from release() is ignored.
     */
    @Override
    public void close() {
        try {
            release();
        } catch (IOException e) {
            // Nothing to do.
        }
    }
}
