// Stand-in for com.hedgehog.ratingbar.RatingBar (that library cannot be had here): a row of five
// stars drawn as shapes, filled up to the value given to setStar (parts of a star for fractions).
// When an OnRatingChangeListener is set, tapping the k-th star sets k stars and reports k; with
// none set the bar only shows its value and lets touches pass. It reads no XML attributes.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * setStar clamps its value to 0..5 and redraws. onDraw splits the padded width into five cells,
 * rebuilds the star path for each, fills it clipped to the rated fraction and strokes the outline
 * over it, so a rating of 2.5 fills the left half of the third star. On release, a tap picks its
 * cell: with 40-pixel cells and no padding, x = 95 gives 95 / 40 = 2, plus one, which makes three
 * stars.
 */
public class RatingBar extends View {
    private static final int STARS = 5;

    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private final float density;
    private float rating;
    private OnRatingChangeListener listener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        fill.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        fill.setStyle(Paint.Style.FILL);
        outline.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(1.5f * density);
    }

    public void setStar(float starCount) {
        rating = Math.max(0f, Math.min(STARS, starCount));
        invalidate();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
        listener = onRatingChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(24 * density);
        int gap = Math.round(4 * density);
        int width = STARS * size + (STARS - 1) * gap + getPaddingLeft() + getPaddingRight();
        int height = size + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STARS;
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(cellWidth, height);
        for (int i = 0; i < STARS; i++) {
            float cx = getPaddingLeft() + cellWidth * (i + 0.5f);
            float cy = getPaddingTop() + height / 2f;
            makeStar(cx, cy, size / 2f - outline.getStrokeWidth());
            float part = Math.max(0f, Math.min(1f, rating - i));
            if (part > 0f) {
                canvas.save();
                canvas.clipRect(cx - size / 2f, cy - size / 2f, cx - size / 2f + size * part, cy + size / 2f);
                canvas.drawPath(star, fill);
                canvas.restore();
            }
            canvas.drawPath(star, outline);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null || !isEnabled()) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STARS;
            int count = cellWidth <= 0 ? STARS : (int) ((event.getX() - getPaddingLeft()) / cellWidth) + 1;
            count = Math.max(1, Math.min(STARS, count));
            setStar(count);
            performClick();
            listener.onRatingChange(count);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** A five-pointed star of outer radius r around (cx, cy) into the path. */
    private void makeStar(float cx, float cy, float r) {
        star.reset();
        float inner = r * 0.4f;
        for (int k = 0; k < 10; k++) {
            double angle = Math.PI / 5 * k - Math.PI / 2;
            float radius = k % 2 == 0 ? r : inner;
            float x = cx + (float) (Math.cos(angle) * radius);
            float y = cy + (float) (Math.sin(angle) * radius);
            if (k == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
    }
}
