/*
 * Draws a rectangle as wide as the progress share of the button behind the button's normal
 * drawing. setProgress also writes the percent as the label, setProcessWithoutText leaves the
 * label alone, and setProcessText sets any label without touching progress.
 */
package com.midevio.ads.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button whose background fills from the left with the download progress (0-100).
 */
public class ProgressButton extends AppCompatButton {

    public int progress;
    public final Paint progressPaint = new Paint();

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.parseColor("#FF8F00"));
    }

    public void setProgress(int progress) {
        setProcessWithoutText(progress);
        // Uses the clamped value, so the label never reads above 100%.
        setText(this.progress + "%");
    }

    public void setProcessWithoutText(int progress) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0; invalidate asks for a redraw
        // with the new width.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProcessText(String text) {
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before super.onDraw so the label lands on top; at 40 on a 300-pixel-wide button
        // the fill is 120 pixels wide.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        super.onDraw(canvas);
    }
}
