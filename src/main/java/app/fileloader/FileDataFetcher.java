package app.fileloader;

import java.io.File;

import app.resource.FileFetcher;

/**
 * Glide resource that wraps a File.
 */
public class FileDataFetcher extends FileFetcher
{

    /**
     * All behaviour comes from FileFetcher; this class only passes the file through.
     */
    public FileDataFetcher(File model)
    {
        super(model);
    }
}
