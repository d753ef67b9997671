/*
 * Stand-in for an outside icon-font library that no registry serves. It keeps the library's
 * calls (new IconDrawable(context).setIcon(icon).setColor(color).setSizeDp(dp)) and draws a plain
 * filled circle in the colour with the glyph's character on it; it holds no font and no artwork.
 */
package icons.drawable.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import ve.jmtsolutiontechnologyca.veqr.utilities.IconResources;

/**
 * A square icon drawable. Its size (24 dp until setSizeDp) is its intrinsic width and height.
 */
public class IconDrawable extends Drawable {
    private static final int DEFAULT_SIZE_DP = 24;

    private final float density;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IconResources.Icon icon;
    private int color = Color.BLACK;
    private int alpha = 255;
    private int sizePx;

    public IconDrawable(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        shapePaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setSizeDp(DEFAULT_SIZE_DP);
    }

    public IconDrawable setIcon(IconResources.Icon icon) {
        this.icon = icon;
        invalidateSelf();
        return this;
    }

    public IconDrawable setColor(int color) {
        this.color = color;
        invalidateSelf();
        return this;
    }

    public IconDrawable setSizeDp(int sizeDp) {
        sizePx = Math.max(1, Math.round(sizeDp * density));
        setBounds(0, 0, sizePx, sizePx);
        invalidateSelf();
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        return sizePx;
    }

    @Override
    public int getIntrinsicHeight() {
        return sizePx;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        int shownAlpha = Color.alpha(color) * alpha / 255;

        shapePaint.setColor(color);
        shapePaint.setAlpha(shownAlpha);
        canvas.drawCircle(cx, cy, radius, shapePaint);

        if (icon != null) {
            textPaint.setColor(contrastColor(color));
            textPaint.setAlpha(shownAlpha);
            textPaint.setTextSize(radius * 1.2f);
            // Centres the character vertically on the circle.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(String.valueOf(icon.getCharacter()), cx, baseline, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    private static int contrastColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }
}
