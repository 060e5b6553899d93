package com.evvivan.smartfleet.ui.fragments.equipment;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * Extends GlideUrl and returns the URL without its query part as the key.
 */
public class QueryStrippedUrl extends GlideUrl {

    public QueryStrippedUrl(String url) {
        super(url);
    }

    /**
     * Cuts at the last '?', so "a?b?c" gives "a?b" and "img.png" is returned unchanged.
     */
    @Override
    public String getCacheKey() {
        String str = toStringUrl();

        if (str.contains("?")) {
            // return string until the last occurrence of '?'
            return str.substring(0, str.lastIndexOf("?"));
        }

        return str;
    }
}
