/*
 * Draws everything in onDraw from its fields. It fits a square circle into the padded area,
 * strokes the rim, then draws either the progress arc or a spinning segment, then centres the text
 * lines. Setters that change appearance invalidate at once, while setBarLength and setSpinSpeed
 * only store their value and show on the next frame. setProgress clamps its value and replaces the
 * text, so an earlier setText is overwritten.
 */
package com.alibaba.mobileim.fundamental.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: a rim circle and a bar arc over it, with a text in the middle.
 * setProgress (0 to 100) draws the bar that far round and shows the percentage as the text; while
 * the progress is 0 a short bar spins round the rim. The length is the total size of the transfer
 * the wheel stands for, as its sender reported it.
 */
public class ProgressWheel extends View {

    /**
     * Delay in ms between spin frames, about 60 frames a second.
     */
    private static final int FRAME_DELAY = 16;

    private int barColor = Color.WHITE;
    private int barLength = 20;
    private int barWidth = 4;
    private int rimColor = 0x33FFFFFF;
    private int rimWidth = 4;
    private int spinSpeed = 2;
    private int textColor = Color.BLACK;
    private int textSize = 20;
    /**
     * Each line is drawn centred on its own row; an empty array draws no text.
     */
    private String[] textLines = new String[0];
    private int progress;
    private int spinAngle;
    /**
     * Only stored and returned; nothing in this view draws or reads it.
     */
    private Object length;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    public ProgressWheel(Context context) {
        super(context);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        invalidate();
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
        invalidate();
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        invalidate();
    }

    public void setSpinSpeed(int spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public void setText(String text) {
        textLines = text == null ? new String[0] : text.split("\n");
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, e.g. 150 becomes 100 and the text becomes "100%".
        this.progress = Math.max(0, Math.min(100, progress));
        setText(this.progress + "%");
    }

    public void setLength(String length) {
        this.length = length;
    }

    public Object getLength() {
        return length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The thicker stroke is subtracted so half of it on each side stays inside the view: a
        // 100x80 view with no padding and stroke 4 gives size 76, left 12 and top 2.
        int stroke = Math.max(barWidth, rimWidth);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        circleBounds.set(left, top, left + size, top + size);

        rimPaint.setColor(rimColor);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);
        canvas.drawArc(circleBounds, 0, 360, false, rimPaint);

        barPaint.setColor(barColor);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        if (progress > 0) {
            // Starts at the top and sweeps clockwise: progress 25 sweeps 90 degrees.
            canvas.drawArc(circleBounds, -90, 360 * progress / 100f, false, barPaint);
        } else {
            // Each frame moves the segment spinSpeed degrees and schedules the next frame, so the
            // loop runs only while progress is 0 and stops on the first draw after progress rises.
            canvas.drawArc(circleBounds, spinAngle - 90, barLength, false, barPaint);
            spinAngle = (spinAngle + spinSpeed) % 360;
            postInvalidateDelayed(FRAME_DELAY);
        }

        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        float lineHeight = textPaint.descent() - textPaint.ascent();
        // Centres the block of lines vertically; ascent is negative, so subtracting it moves the
        // first baseline down from the top of the block.
        float y = circleBounds.centerY() - lineHeight * textLines.length / 2 - textPaint.ascent();
        for (String line : textLines) {
            canvas.drawText(line, circleBounds.centerX() - textPaint.measureText(line) / 2, y, textPaint);
            y += lineHeight;
        }
    }
}
