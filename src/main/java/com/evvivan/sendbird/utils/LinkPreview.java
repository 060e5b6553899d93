/*
 * Parses a JSON object string into five immutable string fields (site name, URL, title,
 * description and image) that are only read back through getters.
 */
package com.evvivan.sendbird.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkPreview {

    private final String siteName;
    private final String url;
    private final String title;
    private final String description;
    private final String image;

    /**
     * Each getString call throws JSONException when its key is absent, so a payload lacking any of
     * the five keys yields no object. Malformed text fails earlier, in the JSONObject constructor.
     */
    public LinkPreview(String jsonData) throws JSONException {
        JSONObject json = new JSONObject(jsonData);
        url = json.getString("url");
        siteName = json.getString("site_name");
        title = json.getString("title");
        description = json.getString("description");
        image = json.getString("image");
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

}
