/*
 * Maps a camera reply that lists file objects under data.file and flattens them into plain name
 * strings.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FileNamesResponse extends BaseResponse {
    @SerializedName("data")
    private FileNamesData data;

    /**
     * Builds a new list with each entry's name in reply order. It returns null, not an empty list,
     * when data or its file list is absent.
     */
    public List getFileNames() {
        if (data != null && data.files != null) {
            List files = new ArrayList<>();
            for (FileName file : data.files) {
                files.add(file.name);
            }
            return files;
        }

        return null;
    }

    private class FileNamesData {
        @SerializedName("file")
        List<FileName> files;
    }
}
