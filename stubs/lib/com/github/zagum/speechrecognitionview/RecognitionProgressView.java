/* Stand-in for Android-SpeechRecognitionView (com.github.zagum:Android-SpeechRecognitionView, not served by the registry):
 * a view of bars that follow the speech level while playing; it listens to the recognizer and passes every callback on
 * to the app's listener. */
package com.github.zagum.speechrecognitionview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.view.View;

public class RecognitionProgressView extends View implements RecognitionListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private int[] colors = {0xFF3164CE, 0xFF3164CE, 0xFF3164CE, 0xFF3164CE, 0xFF3164CE};
    private int[] barMaxHeights = {60, 76, 58, 80, 55};
    private int circleRadius = 5, spacing = 11, rotationRadius = 25, idleAmplitude = 3;
    private float level;
    private boolean playing, speaking;
    private RecognitionListener listener;
    private SpeechRecognizer recognizer;

    public RecognitionProgressView(Context context) { super(context); }
    public RecognitionProgressView(Context context, AttributeSet attrs) { super(context, attrs); }
    public RecognitionProgressView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setSpeechRecognizer(SpeechRecognizer recognizer) { this.recognizer = recognizer; if (recognizer != null) recognizer.setRecognitionListener(this); }
    public void setRecognitionListener(RecognitionListener listener) { this.listener = listener; }
    public void setColors(int[] colors) { if (colors != null && colors.length > 0) this.colors = colors.clone(); invalidate(); }
    public void setBarMaxHeightsInDp(int[] heights) { if (heights != null && heights.length > 0) barMaxHeights = heights.clone(); invalidate(); }
    public void setCircleRadiusInDp(int radius) { circleRadius = radius; invalidate(); }
    public void setSpacingInDp(int spacing) { this.spacing = spacing; invalidate(); }
    public void setIdleStateAmplitudeInDp(int amplitude) { idleAmplitude = amplitude; invalidate(); }
    public void setRotationRadiusInDp(int radius) { rotationRadius = radius; invalidate(); }
    public void play() { playing = true; invalidate(); }
    public void stop() { playing = false; speaking = false; level = 0; invalidate(); }
    public boolean isPlaying() { return playing; }

    @Override protected void onDraw(Canvas canvas) {
        int n = colors.length;
        float r = circleRadius * density, gap = spacing * density;
        float start = getWidth() / 2f - (n - 1) * (2 * r + gap) / 2f, cy = getHeight() / 2f;
        for (int i = 0; i < n; i++) {
            // While playing but not speaking, each bar stretches by the fixed idleAmplitude
            // instead of the library's moving idle wave, and rotationRadius plays no part in
            // drawing.
            float amp = playing && speaking ? Math.max(idleAmplitude, barMaxHeights[i % barMaxHeights.length] * level) * density / 2 : (playing ? idleAmplitude * density : 0);
            paint.setColor(colors[i]);
            float x = start + i * (2 * r + gap);
            canvas.drawRoundRect(x - r, cy - r - amp, x + r, cy + r + amp, r, r, paint);
        }
    }

    @Override public void onReadyForSpeech(Bundle params) { if (listener != null) listener.onReadyForSpeech(params); }
    @Override public void onBeginningOfSpeech() { speaking = true; invalidate(); if (listener != null) listener.onBeginningOfSpeech(); }
    @Override public void onRmsChanged(float rmsdB) { level = Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f)); invalidate(); if (listener != null) listener.onRmsChanged(rmsdB); }
    @Override public void onBufferReceived(byte[] buffer) { if (listener != null) listener.onBufferReceived(buffer); }
    @Override public void onEndOfSpeech() { speaking = false; invalidate(); if (listener != null) listener.onEndOfSpeech(); }
    @Override public void onError(int error) { speaking = false; invalidate(); if (listener != null) listener.onError(error); }
    @Override public void onResults(Bundle results) { if (listener != null) listener.onResults(results); }
    @Override public void onPartialResults(Bundle partialResults) { if (listener != null) listener.onPartialResults(partialResults); }
    @Override public void onEvent(int eventType, Bundle params) { if (listener != null) listener.onEvent(eventType, params); }
}
