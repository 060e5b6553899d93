/*
 * Decodes a File model into a FileDataFetcher that wraps that same file. The untyped overloads
 * cast the model to File, so any other model type throws ClassCastException. Every File is
 * accepted, and the width, height and options are ignored.
 */
package app.fileloader;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

/**
 * Decodes a File into a Glide resource that wraps the file itself.
 */
public class FileModelLoader implements ResourceDecoder
{

    @Override
    public boolean handles(Object model, Options options)
    {
        return handles((File) model, options);
    }

    @Override
    public Resource decode(Object model, int width, int height, Options options)
    {
        return buildFetcher((File) model, width, height, options);
    }

    public Resource buildFetcher(File model, int width, int height, Options options)
    {
        return new FileDataFetcher(model);
    }

    public boolean handles(File model, Options options)
    {
        return true;
    }
}
