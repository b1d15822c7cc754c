// Stand-in for com.chibde:audiovisualizer, which no registry serves: a small working view that
// attaches android.media.audiofx.Visualizer to an audio session and draws its waveform as bars.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class LineBarVisualizer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int density = 50;
    private byte[] bytes;
    private Visualizer visualizer;

    public LineBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** The number of bars drawn across the view. */
    public void setDensity(int density) {
        this.density = Math.max(1, density);
    }

    /** Captures the waveform of the given audio session and redraws on each capture. */
    public void setPlayer(int audioSessionId) {
        release();
        visualizer = new Visualizer(audioSessionId);
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(512);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                bytes = waveform;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    public Visualizer getVisualizer() {
        return visualizer;
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        float barWidth = getWidth() / (float) density;
        paint.setStrokeWidth(barWidth * 0.7f);
        float middle = getHeight() / 2f;
        for (int i = 0; i < density; i++) {
            int sample = bytes[i * bytes.length / density] & 0xFF;
            float amplitude = Math.abs(sample - 128) / 128f * middle;
            float x = barWidth * i + barWidth / 2;
            canvas.drawLine(x, middle - amplitude, x, middle + amplitude, paint);
        }
    }
}
