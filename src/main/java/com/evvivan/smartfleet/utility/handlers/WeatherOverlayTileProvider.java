/*
 * Supplies map overlay tiles by fetching a weather layer PNG for each tile coordinate, redrawing
 * it through a translucent paint and handing the re-encoded bytes to the map. buildUrl forms the
 * request from the layer name, zoom, x, y and an environment-dependent key. getTile downloads and
 * decodes the image, draws it onto a 256 by 256 canvas and compresses it back to PNG. The paint's
 * alpha, set by setOpacity, is shared by every tile drawn after it changes.
 */
package com.evvivan.smartfleet.utility.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.IoUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.android.gms.maps.model.Tile;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import com.google.android.gms.maps.model.TileProvider;

public class WeatherOverlayTileProvider implements TileProvider {

    private final String layerName;
    private final Paint paint = new Paint();
    private final int tileX;
    private final int tileY;
    private final String apiKey;

    public WeatherOverlayTileProvider(String layerName, int tileX, int tileY) {
        this.layerName = layerName;
        this.tileX = tileX;
        this.tileY = tileY;
        // Default of 50 percent: 2.55 * 50 = 127.5, which rounds to alpha 128.
        setOpacity(50);
        if (Utils.isProdEnvironment()) {
            apiKey = "YOUR_OPENWEATHERMAP_PROD_API_KEY";
        } else {
            apiKey = "YOUR_OPENWEATHERMAP_DEV_API_KEY";
        }
    }

    private Bitmap drawOnCanvas(Bitmap bitmap) {
        // The output is always 256 by 256 and drawn unscaled at the origin: a larger source is
        // clipped at the right and bottom, and a smaller one leaves a transparent margin.
        Bitmap canvasBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return canvasBitmap;
    }

    private URL buildUrl(int x, int y, int zoom) {
        // Locale.US keeps the numbers in ASCII digits whatever the device locale; the path order
        // is zoom, then x, then y.
        String urlString = String.format(Locale.US, "https://tile.openweathermap.org/map/%s/%d/%d/%d.png" +
                "?appid=%s", layerName, zoom, x, y, apiKey);
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            // MalformedURLException is checked; wrapping it in AssertionError lets buildUrl be
            // called without a throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns NO_TILE when the connection or stream throws IOException or the body is not an
     * image. The Tile takes the constructor's tileX and tileY as its width and height, not this
     * call's x and y.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {

        URL url = buildUrl(x, y, zoom);
        Tile tile = TileProvider.NO_TILE;
        ByteArrayOutputStream out = null;
        Closeable resource = null;

        try {

            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            InputStream in = connection.getInputStream();
            Bitmap bitmap;
            try {
                // decodeStream returns null for a body it cannot decode, and the finally closes
                // the stream whether decoding succeeds or not.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                IoUtils.closeQuietly(in);
            }
            if (bitmap == null) {
                return tile;
            }
            bitmap = drawOnCanvas(bitmap);

            out = new ByteArrayOutputStream();
            // The input stream is closed once decoded; the output stream in finally, once it exists.
            resource = out;
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            byte[] bitmapData = out.toByteArray();

            tile = new Tile(tileX, tileY, bitmapData);

        } catch (IOException e) {
            FileLogger.error("WeatherOverlayTile", "Error getting tile", e);
        } finally {
            IoUtils.closeQuietly(resource);
        }

        return tile;
    }

    public void setOpacity(int opacity) {
        // Maps a percentage to the 0 to 255 alpha range: 100 gives 255, 0 gives 0.
        int alphaIntensity = (int) Math.round(2.55 * opacity);
        paint.setAlpha(alphaIntensity);
    }
}
