/*
 * Asks a list of ImageHeaderParser instances for an image's orientation or type and returns the
 * first definite answer, reading from a file descriptor, an InputStream or a ByteBuffer. Each
 * public overload wraps its source in a small reader that runs one parser and then restores the
 * source in a finally block, so the next parser sees the data from the start. The readers feed one
 * of two shared loops, runParsers for orientation with -1 as no answer, and runTypeParsers for
 * type with UNKNOWN as no answer. Parser order decides the result when several parsers could
 * answer.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {
    private ImageHeaderParserUtils() {
    }

    /**
     * Before each parser, opens a fresh buffered stream over the descriptor returned by
     * rewindAndGet, so parsers never share a read position; calling rewindAndGet again in finally
     * hands the descriptor on for the next parser or the caller.
     */
    public static int getOrientation(List parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        OrientationReader orientationReader = new OrientationReader() {

            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.OrientationReader
            public int read(ImageHeaderParser parser) throws IOException {
                // Declared outside the try so that finally can release it; it stays null if
                // opening the stream throws, which is why finally checks for null.
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getOrientation(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        is.m();
                    }
                    rewinder.rewindAndGet();
                }
            }
        };
        return runParsers(parsers, orientationReader);
    }

    /**
     * A null stream returns -1, the same no-answer value the loop uses, without consulting any
     * parser.
     */
    public static int getOrientation(List parsers, InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }
        // The reset in the reader needs mark support, so a stream without it is wrapped in a
        // RecyclableBufferedInputStream that draws buffers from byteArrayPool.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // Mark so every parser can reset to the start of the stream.
        is.mark(5242880);
        // An effectively final copy, needed because is may have been reassigned above, so the
        // anonymous reader can capture the possibly wrapped stream.
        final InputStream wrapped = is;
        OrientationReader orientationReader = new OrientationReader() {

            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.OrientationReader
            public int read(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(wrapped, byteArrayPool);
                } finally {
                    // Runs even when a parser throws; the exception still propagates, which ends
                    // the loop for the remaining parsers.
                    wrapped.reset();
                }
            }
        };
        return runParsers(parsers, orientationReader);
    }

    /**
     * A null buffer returns -1 without consulting any parser; otherwise each parser gets the same
     * buffer, and ByteBufferUtil.d runs after each one whether or not it throws.
     */
    public static int getOrientation(List parsers, final ByteBuffer byteBuffer, final ArrayPool byteArrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        OrientationReader orientationReader = new OrientationReader() {

            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.OrientationReader
            public int read(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(byteBuffer, byteArrayPool);
                } finally {
                    ByteBufferUtil.d(byteBuffer);
                }
            }
        };
        return runParsers(parsers, orientationReader);
    }

    /**
     * Asks parsers in list order and returns the first result other than -1, so earlier parsers
     * win. For example, results -1, 6, 3 return 6, and the third parser is never called. An empty
     * list, or -1 from every parser, gives -1.
     */
    private static int runParsers(List parsers, OrientationReader reader) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            int result = reader.read((ImageHeaderParser) parsers.get(i));
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    /**
     * Mirrors the descriptor-based getOrientation, but getType takes only the stream, so
     * byteArrayPool is used only for buffering.
     */
    public static ImageHeaderParser.ImageType getType(List parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        TypeReader typeReader = new TypeReader() {

            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.TypeReader
            public ImageHeaderParser.ImageType read(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        is.m();
                    }
                    rewinder.rewindAndGet();
                }
            }
        };
        return runTypeParsers(parsers, typeReader);
    }

    /**
     * A null stream gives UNKNOWN; the wrapping, mark and per-parser reset work as in the
     * stream-based getOrientation.
     */
    public static ImageHeaderParser.ImageType getType(List parsers, InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // Mark so every parser can reset to the start of the stream.
        is.mark(5242880);
        final InputStream wrapped = is;
        TypeReader typeReader = new TypeReader() {

            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.TypeReader
            public ImageHeaderParser.ImageType read(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(wrapped);
                } finally {
                    wrapped.reset();
                }
            }
        };
        return runTypeParsers(parsers, typeReader);
    }

    /**
     * Takes no pool: the buffer goes straight to each parser, and a null buffer gives UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getType(List parsers, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        TypeReader typeReader = new TypeReader() {

            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.TypeReader
            public ImageHeaderParser.ImageType read(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(byteBuffer);
                } finally {
                    ByteBufferUtil.d(byteBuffer);
                }
            }
        };
        return runTypeParsers(parsers, typeReader);
    }

    /**
     * Uses the same first-answer loop as runParsers, with UNKNOWN as the no-answer value; if the
     * first parser gives UNKNOWN and the second a real type, that type is returned and later
     * parsers are skipped.
     */
    private static ImageHeaderParser.ImageType runTypeParsers(List parsers, TypeReader reader) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType result = reader.read((ImageHeaderParser) parsers.get(i));
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Each reader binds one input source into a call that runs one parser, which keeps both loops
     * independent of the source kind.
     */
    private interface OrientationReader {
        int read(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    private interface TypeReader {
        ImageHeaderParser.ImageType read(ImageHeaderParser imageHeaderParser) throws IOException;
    }
}
