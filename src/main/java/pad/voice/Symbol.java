/*
 * Draws one of a fixed set of line icons, chosen by the id string, using a shared stroke paint and
 * a 24×24 design grid. The draw method centres the grid in the bounds and scales it by bounds
 * height, then issues the glyph's strokes, mostly through the polyline helper. An unknown id draws
 * nothing.
 */
package pad.voice;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Hand-drawn 24×24 stroke glyphs. */
final class Symbol extends Drawable {
    final String id;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Symbol(String id, int color, int width, int height) {
        this.id = id;
        setBounds(0, 0, width, height);
        // Stroke width is in grid units, so it grows with the same scale as the glyph.
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.85f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Points are x,y pairs: the first pair starts the path and each later pair adds a segment, so
     * an odd count throws on the missing y.
     */
    void line(Canvas canvas, float... points) {
        Path path = new Path(); path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save(); canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        // Scale comes from height alone, so extra width is spare room at the sides; the final
        // translate puts grid point (12,12) on the bounds centre.
        float scale = bounds.height() / 24f; canvas.scale(scale, scale); canvas.translate(-12, -12);
        switch (id) {
            case "mic" -> {
                int[] bars = {2, 6, 10, 5, 3, 8, 14, 18, 10, 5, 8, 12, 6, 3, 7, 5, 2}; int alpha = paint.getAlpha();
                // Bars mirror outward from 22 grid units off centre, outside the 24-unit square,
                // so they show only when bounds are wider than tall. With height 24 and width 100,
                // bar i fits while 23 + 3.25i ≤ 50, giving nine bars per side.
                for (int side : new int[]{1, -1}) for (int i = 0; i < 17; i++) {
                    float x = 12 + side * (22 + i * 3.25f);
                    // Skip bars that would fall outside the drawable's width.
                    if ((Math.abs(x - 12) + 1) * scale > bounds.width() / 2f) continue;
                    // Alpha fades from 190 to 62 at the outermost bar, scaled by the alpha set on
                    // the icon.
                    paint.setAlpha((190 - i * 8) * alpha / 255); line(canvas, x, 12 - bars[i] * .5f, x, 12 + bars[i] * .5f);
                }
                // Alpha is reset to the icon's because the paint still holds the last drawn
                // bar's fade.
                paint.setAlpha(alpha); canvas.drawRoundRect(8.5f, 2, 15.5f, 14, 4, 4, paint);
                // A 0 to 180 degree arc sweeps the lower half, since Android angles run clockwise
                // from the right with y pointing down.
                canvas.drawArc(5, 4, 19, 18, 0, 180, false, paint); line(canvas, 12, 18, 12, 22);
            }
            case "brand" -> { paint.setStrokeWidth(2.9f); int[] bars = {5, 13, 20, 10, 5}; for (int i = 0; i < 5; i++) { float x = 2 + i * 5; line(canvas, x, 12 - bars[i] * .5f, x, 12 + bars[i] * .5f); } }
            case "settings" -> { for (int i = 0; i < 3; i++) { float y = 5 + i * 7, knob = i == 1 ? 16 : 8; line(canvas, 3, y, knob - 2.4f, y); line(canvas, knob + 2.4f, y, 21, y); canvas.drawCircle(knob, y, 2.4f, paint); } }
            case "mac" -> { canvas.drawRoundRect(2, 3, 22, 17, 2, 2, paint); line(canvas, 12, 17, 12, 21); line(canvas, 8, 21, 16, 21); }
            case "edit" -> { line(canvas, 3, 21, 4, 16, 17, 3, 21, 7, 8, 20, 3, 21); line(canvas, 14, 6, 18, 10); }
            case "undo" -> { line(canvas, 8, 4, 3, 9, 8, 14); line(canvas, 3, 9, 15, 9); canvas.drawArc(10, 9, 21, 20, 270, 180, false, paint); line(canvas, 15, 20, 10, 20); }
            case "return" -> { line(canvas, 20, 5, 20, 14, 4, 14); line(canvas, 9, 9, 4, 14, 9, 19); }
            case "send" -> { line(canvas, 3, 10, 21, 3, 14, 21, 11, 13, 3, 10); line(canvas, 11, 13, 21, 3); }
            case "cancel" -> { canvas.drawCircle(12, 12, 9, paint); line(canvas, 9, 9, 15, 15); line(canvas, 9, 15, 15, 9); }
            case "plus" -> { canvas.drawRoundRect(3, 3, 21, 21, 5, 5, paint); line(canvas, 8, 12, 16, 12); line(canvas, 12, 8, 12, 16); }
            case "paste" -> { canvas.drawRoundRect(8, 2, 16, 6, 1, 1, paint); line(canvas, 8, 4, 4, 4, 4, 21, 20, 21, 20, 4, 16, 4); line(canvas, 8, 11, 16, 11); line(canvas, 8, 15, 13, 15); }
            case "swap" -> { line(canvas, 3, 8, 20, 8, 16, 4); line(canvas, 21, 16, 4, 16, 8, 20); }
            case "phrase" -> { line(canvas, 3, 4, 21, 4, 21, 17, 10, 17, 5, 21, 5, 17, 3, 17, 3, 4); line(canvas, 7, 9, 17, 9); line(canvas, 7, 12, 13, 12); }
            // Each pass draws one corner bracket and turns the canvas a quarter about the centre;
            // four turns come back to the start before the square is drawn.
            case "all" -> { for (int i = 0; i < 4; i++) { line(canvas, 3, 8, 3, 3, 8, 3); canvas.rotate(90, 12, 12); } canvas.drawRoundRect(8, 8, 16, 16, 1, 1, paint); }
            case "key" -> { canvas.drawRoundRect(3, 4, 21, 20, 4, 4, paint); line(canvas, 8, 15, 16, 15); }
            case "down" -> line(canvas, 7, 10, 12, 15, 17, 10);
        }
        // Undoes the translate, scale and any rotations.
        canvas.restore();
    }

    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
}
