/*
 * Draws a highlight around the union of several labelled target rectangles, with a column of
 * labels to its left. The constructor computes the union, builds one TextView per label and lays
 * out each label's rectangle so that all share the same width and right edge. Labels that start
 * with the dot text get no text and are drawn as dots joined by lines; the others are drawn as
 * filled bubbles holding their text. Every drawn size is scaled by progress.
 */
package com.belnevo.launcher.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevo.launcher.GraphicsUtils;
import com.belnevo.launcher.LauncherDefaults;
import com.belnevo.launcher.ResourceHelper;
import com.takusemba.spotlight.a.b;

import java.util.ArrayList;
import java.util.HashMap;

public class TextBubbleEffect implements b {

    /**
     * Keyed by label text; each value is a target rectangle in screen coordinates.
     */
    HashMap<String, Rect> targets;
    RectF bounds;
    /**
     * Each label's view maps to its on-screen rectangle. Left and right are filled in only after
     * measuring.
     */
    HashMap<TextView, RectF> labelRects;
    ArrayList<Point> dots;
    Paint fillPaint;
    Paint linePaint;
    float padding = 0;
    float margin = 0;
    float dotRadius = 0;
    RectF tempRect;

    private float textScale = 0.0f;

    public TextBubbleEffect(Context context, HashMap<String, Rect> targets) {

        dots = new ArrayList<>();

        fillPaint = new Paint();
        linePaint = new Paint();

        this.targets = targets;
        tempRect = new RectF();

        fillPaint.setColor(context.getResources().getColor(ResourceHelper.getColorId("guide_text_background_color")));
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(GraphicsUtils.dpToPx(2, context));

        // Seeds for a min/max union. With an empty map these seed values remain.
        bounds = new RectF(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        padding = GraphicsUtils.dpToPx(14, context);
        margin = GraphicsUtils.dpToPx(6, context);
        dotRadius = GraphicsUtils.dpToPx(4, context);

        labelRects = new HashMap<>();
        LinearLayout testLayout = new LinearLayout(context);
        testLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Calculate bounds & create views
        String dotText = context.getString(ResourceHelper.getStringId("guide_editor_header_dot"));
        for (String label : targets.keySet()) {
            // Compute bounds
            Rect rect = targets.get(label);
            bounds.left = Math.min(bounds.left, rect.left);
            bounds.top = Math.min(bounds.top, rect.top);
            bounds.right = Math.max(bounds.right, rect.right);
            bounds.bottom = Math.max(bounds.bottom, rect.bottom);

            // Create text view
            TextView view = new TextView(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (!label.startsWith(dotText)) {
                view.setText(label);
                view.setTextSize(14);
                view.setTextColor(Color.BLACK);
            }
            // Each label row is margin + padding tall and centred on its target. With a density of
            // 2 that is 12 + 28 = 40 px, so it spans centerY ± 20.
            labelRects.put(view, new RectF(0, (int)(rect.centerY() - (margin + padding) / 2), 0, (int)(rect.centerY() + (margin + padding) / 2)));
            testLayout.addView(view);
        }
        // Measuring and laying out with the exact screen size gives every TextView a width that
        // fits its text.
        testLayout.measure(View.MeasureSpec.makeMeasureSpec(LauncherDefaults.screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(LauncherDefaults.screenHeight, View.MeasureSpec.EXACTLY));
        testLayout.layout(0, 0, LauncherDefaults.screenWidth, LauncherDefaults.screenHeight);

        // Place labels left of the bounds, all as wide as the widest label
        float maxWidth = 0;
        for (TextView label : labelRects.keySet()) {
            maxWidth = Math.max(maxWidth, label.getWidth());
        }
        // Example: widest label 200 px and margin + padding 40 gives 280. Each label rectangle
        // then runs from bounds.left - 252 to bounds.left - 12, so it is 240 wide, which is the
        // widest text plus margin + padding.
        float leftOfLabels = maxWidth + (margin + padding) * 2;

        for (TextView label : labelRects.keySet()) {
            labelRects.get(label).left = (int)(bounds.left - leftOfLabels + padding);
            labelRects.get(label).right = (int)(bounds.left - margin);
            // Each view is sized to its rectangle and placed at the origin, so drawing it after a
            // canvas translate puts it at the rectangle.
            label.measure(View.MeasureSpec.makeMeasureSpec((int)labelRects.get(label).width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)labelRects.get(label).height(),  View.MeasureSpec.EXACTLY));
            label.layout(0, 0, (int)labelRects.get(label).width(), (int)labelRects.get(label).height());
        }

    }

    @Override
    public int a() {
        // Truncated height of the union of all targets.
        return (int)bounds.height();
    }

    @Override
    public void a(Canvas canvas, PointF point, float progress, Paint paint) {
        tempRect.left = bounds.centerX() - bounds.width() / 2 * progress;
        tempRect.right = bounds.centerX() + bounds.width() / 2 * progress;
        tempRect.top = bounds.centerY() - bounds.height() / 2 * progress;
        tempRect.bottom = bounds.centerY() + bounds.height() / 2 * progress;
        // The corner radius is half the width, so the ends of the highlight are fully rounded.
        canvas.drawRoundRect(tempRect, bounds.width() / 2 * progress, bounds.width() / 2 * progress, paint);
        dots.clear();

        for (TextView label : labelRects.keySet()) {
            if (label.getText().length() == 0) {
                RectF rect = labelRects.get(label);
                Point dot = new Point();
                // This works out to right - (margin + padding) / 2, and every rectangle has the
                // same right edge, so all dots share one x. Since the row height is margin +
                // padding, y is the row centre.
                dot.x = (int)(rect.centerX() + rect.width() / 2 - (margin + padding) / 2);
                dot.y = (int)(rect.centerY() - rect.height() / 2 + (margin + padding) / 2);
                dots.add(dot);
                canvas.drawCircle(dot.x, dot.y, dotRadius * progress, linePaint);
            }
        }

        // Because all dots share one x, each pair gives a vertical segment that grows out of the
        // pair's midpoint. For dots at y 100 and 200 with progress 0.5, it spans 125 to 175; at
        // progress 1 it spans 100 to 200.
        for (int i = 0; i < dots.size() - 1; i++) {
            for (int j = i + 1; j < dots.size(); j++) {
                canvas.drawLine(dots.get(i).x, dots.get(i).y + (dots.get(j).y - dots.get(i).y) / 2.0f - Math.abs(dots.get(i).y - dots.get(j).y) / 2.0f * progress, dots.get(j).x, dots.get(j).y + (dots.get(i).y - dots.get(j).y)/ 2.0f + Math.abs(dots.get(i).y - dots.get(j).y) / 2.0f * progress, linePaint);
            }
        }

        for (TextView label : labelRects.keySet()) {
            if (label.getText().length() != 0) {
                RectF rect = labelRects.get(label);
                // The right edge moves out by (margin + padding) / 2 as progress goes to 1, while
                // the bubble grows leftward from it.
                tempRect.right = rect.right - (margin + padding) / 2 + (margin + padding) / 2 * progress;
                tempRect.left = tempRect.right - rect.width() * progress;
                tempRect.top = rect.centerY() - rect.height() / 2 * progress;
                tempRect.bottom = rect.centerY() + rect.height() / 2 * progress;
                canvas.drawRoundRect(tempRect, (margin + padding) / 2 * progress, (margin + padding) / 2 * progress, fillPaint);
                canvas.save();
                // Text is inset by half of margin + padding and scaled with the bubble. Save and
                // restore keep the translate and scale from affecting later drawing.
                canvas.translate(tempRect.left + (margin + padding) / 2 * progress, tempRect.top);
                canvas.scale(progress, progress);
                label.draw(canvas);
                canvas.restore();
            }
        }
    }
}
