/*
 * Rectangle geometry over RectF: a strict overlap test, trimming one rectangle back from another
 * with the axis order picked from a reference point, and finding the largest free rectangle left
 * in a base area after a set of occupied rectangles is removed. cutByPrimaryDirection runs the two
 * private cut passes, each only while overlapsStrictly still holds; findLargestFreeRect takes
 * candidate strips from subtractRects and keeps the biggest. None of the methods changes its
 * arguments.
 */
package com.belnevo.launcher;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class RectUtils {

    /**
     * Needs a real intersection and no edge of r1 equal to either parallel edge of r2; (0, 0, 10,
     * 10) and (5, 0, 15, 10) overlap in area but share top 0, so this returns false.
     */
    public static boolean overlapsStrictly(RectF r1, RectF r2) {
        if (RectF.intersects(r1, r2) && !(r1.left == r2.right || r1.left == r2.left || r1.right == r2.left || r1.right == r2.right ||
                r1.top == r2.bottom || r1.top == r2.top || r1.bottom == r2.bottom || r1.bottom == r2.top)) {
            return true;
        }
        return false;
    }

    /**
     * Bit 0x2 pulls the right edge back to the cutter's left when toCut straddles it, bit 0x1
     * pushes the left edge to the cutter's right; each needs toCut's top or bottom inside the
     * cutter's vertical span. Both tests read the unmodified toCut, so one call can trim both
     * sides. With hint 0x2, (0, 0, 100, 50) cut by (60, 0, 120, 40) becomes (0, 0, 60, 50).
     */
    private static RectF cutHorizontally(RectF toCut, RectF cuttingRect, int hints) {
        RectF newRect = new RectF(toCut.left, toCut.top, toCut.right, toCut.bottom);
        if ((hints & 0x2) > 0 && toCut.right > cuttingRect.left && toCut.left < cuttingRect.left) {
            if (toCut.top <= cuttingRect.bottom && toCut.top >= cuttingRect.top ||
                    toCut.bottom <= cuttingRect.bottom && toCut.bottom >= cuttingRect.top) {
                newRect.right = cuttingRect.left;
                Logger.log("GroupChange", "right cutted:" + toCut + " cutting:" + cuttingRect + " result:" + newRect);
            }
        }
        if ((hints & 0x1) > 0 && toCut.left < cuttingRect.right && toCut.right > cuttingRect.right) {
            if (toCut.top <= cuttingRect.bottom && toCut.top >= cuttingRect.top || toCut.bottom <= cuttingRect.bottom && toCut.bottom >= cuttingRect.top) {
                newRect.left = cuttingRect.right;
                Logger.log("GroupChange", "left cutted:" + toCut + " cutting:" + cuttingRect + " result:" + newRect);
            }
        }
        return newRect;
    }

    /**
     * Vertical counterpart: bit 0x4 moves the top down to the cutter's bottom, bit 0x8 moves the
     * bottom up to its top, each needing toCut's left or right edge within the cutter's horizontal
     * span.
     */
    private static RectF cutVertically(RectF toCut, RectF cuttingRect, int hints) {
        RectF newRect = new RectF(toCut.left, toCut.top, toCut.right, toCut.bottom);
        if ((hints & 0x4) > 0 && toCut.top < cuttingRect.bottom && toCut.bottom > cuttingRect.bottom) {
            if (toCut.left <= cuttingRect.right && toCut.left >= cuttingRect.left || toCut.right >= cuttingRect.left && toCut.right <= cuttingRect.right) {
                newRect.top = cuttingRect.bottom;
                Logger.log("GroupChange", "top cutted:" + toCut + " cutting:" + cuttingRect + " result:" + newRect);
            }
        }
        if ((hints & 0x8) > 0 && toCut.bottom > cuttingRect.top && toCut.top < cuttingRect.top) {
            if (toCut.left <= cuttingRect.right && toCut.left >= cuttingRect.left || toCut.right >= cuttingRect.left && toCut.right <= cuttingRect.right) {
                newRect.bottom = cuttingRect.top;
                Logger.log("GroupChange", "bottom cutted:" + toCut + " cutting:" + cuttingRect + " result:" + newRect);
            }
        }
        return newRect;
    }

    public static RectF cutByPrimaryDirection(RectF srcRect, RectF cuttingRect, PointF primaryDirection,
                                              int hints) {

        RectF newRect = new RectF(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
        // A negative hints value enables every cut direction.
        if (hints < 0)
            hints = 0x1F;
        // Vertical cuts go first when the point's vertical distance from the cutter's center is
        // not larger than its horizontal one; center (50, 50) and point (80, 55) give dy 5 against
        // dx 30, so vertical first. A null point takes the horizontal-first branch.
        if (primaryDirection != null && !(Math.abs(cuttingRect.centerY() - primaryDirection.y) > Math.abs(cuttingRect.centerX() - primaryDirection.x))) {
            Logger.log("GroupChange", "Vertical primary");
            if (overlapsStrictly(cuttingRect, newRect)) {
                newRect = cutVertically(newRect, cuttingRect, hints);
            }
            // The first cut may already end the overlap, so the second axis is trimmed only if it
            // remains.
            if (overlapsStrictly(cuttingRect, newRect)) {
                newRect = cutHorizontally(newRect, cuttingRect, hints);
            }
        } else {
            Logger.log("GroupChange", "Horizontal primary");
            if (overlapsStrictly(cuttingRect, newRect)) {
                newRect = cutHorizontally(newRect, cuttingRect, hints);
            }
            if (overlapsStrictly(cuttingRect, newRect)) {
                newRect = cutVertically(newRect, cuttingRect, hints);
            }
        }
        return newRect;
    }

    /**
     * For each subtracted rect, builds up to four strips of baseRect lying left of it, above,
     * right and below, trims each against every other subtracted rect, and drops any whose width
     * or height reaches minResultSize or less. A null or empty list gives null, which
     * findLargestFreeRect reads as nothing to subtract.
     */
    private static ArrayList<RectF> subtractRects(RectF baseRect, ArrayList<RectF> rectsToSubtract, float minResultSize) {

        ArrayList<RectF> result = null;
        ArrayList<RectF> resultRects = new ArrayList<>();
        RectF mainRect = baseRect;

        if (rectsToSubtract != null && rectsToSubtract.size() != 0) {
            for (RectF curSubtractedRect : rectsToSubtract) {
                RectF tempRect1 = null;
                RectF tempRect2 = null;
                RectF tempRect3 = null;
                RectF tempRect4 = null;

                if (curSubtractedRect.left > mainRect.left)
                    tempRect1 = new RectF(mainRect.left, mainRect.top, curSubtractedRect.left, mainRect.bottom);
                if (curSubtractedRect.top > mainRect.top) {
                    tempRect2 = new RectF(mainRect.left, mainRect.top, mainRect.right, curSubtractedRect.top);
                    // An obstacle starting below the base would stretch this strip past it, so the
                    // bottom is held at the base's bottom.
                    if (curSubtractedRect.top > mainRect.bottom)
                        tempRect2.bottom = mainRect.bottom;
                }
                if (curSubtractedRect.right < mainRect.right)
                    tempRect3 = new RectF(curSubtractedRect.right, mainRect.top, mainRect.right, mainRect.bottom);
                if (curSubtractedRect.bottom < mainRect.bottom)
                    tempRect4 = new RectF(mainRect.left, curSubtractedRect.bottom, mainRect.right, mainRect.bottom);
                for (RectF curSubtractedRect2 : rectsToSubtract) {
                    if (curSubtractedRect != curSubtractedRect2) {

                        // The left strip is trimmed only when the other rect's left edge lies more
                        // than minResultSize inside its right end. If the other rect's right edge
                        // also reaches within minResultSize of that end, the strip is shortened
                        // from above or below depending on where the other rect sits against the
                        // current one; otherwise its left edge moves to the other rect's right.
                        if (tempRect1 != null && (tempRect1.right - curSubtractedRect2.left) > minResultSize) {
                            if (curSubtractedRect.bottom > curSubtractedRect2.bottom && (tempRect1.right - curSubtractedRect2.right) < minResultSize)
                                tempRect1.top = Math.max(tempRect1.top, curSubtractedRect2.bottom);
                            else if (curSubtractedRect.top < curSubtractedRect2.top && (tempRect1.right - curSubtractedRect2.right) < minResultSize)
                                tempRect1.bottom = Math.min(tempRect1.bottom, curSubtractedRect2.top);
                            else
                                tempRect1.left = Math.max(tempRect1.left, curSubtractedRect2.right);
                            if (tempRect1.right - tempRect1.left <= minResultSize || tempRect1.bottom - tempRect1.top <= minResultSize)
                                tempRect1 = null;
                        }

                        // Mirror of the left-strip rule for the right strip, measured from its
                        // left end.
                        if (tempRect3 != null && (curSubtractedRect2.right - tempRect3.left) > minResultSize) {
                            if (curSubtractedRect.bottom > curSubtractedRect2.bottom && (curSubtractedRect2.left - tempRect3.left) < minResultSize)
                                tempRect3.top = Math.max(tempRect3.top, curSubtractedRect2.bottom);
                            else if (curSubtractedRect.top < curSubtractedRect2.top && (curSubtractedRect2.left - tempRect3.left) < minResultSize)
                                tempRect3.bottom = Math.min(tempRect3.bottom, curSubtractedRect2.top);
                            else
                                tempRect3.right = Math.min(tempRect3.right, curSubtractedRect2.left);
                            if (tempRect3.right - tempRect3.left <= minResultSize || tempRect3.bottom - tempRect3.top <= minResultSize)
                                tempRect3 = null;
                        }

                        // The top strip follows the same rule with axes swapped: a rect near its
                        // bottom shortens it from the left or right, otherwise its top moves below
                        // that rect.
                        if (tempRect2 != null && (tempRect2.bottom - curSubtractedRect2.top) > minResultSize) {
                            if (curSubtractedRect.right > curSubtractedRect2.right && (tempRect2.bottom - curSubtractedRect2.bottom) < minResultSize)
                                tempRect2.left = Math.max(tempRect2.left, curSubtractedRect2.right);
                            else if (curSubtractedRect.left < curSubtractedRect2.left && (tempRect2.bottom - curSubtractedRect2.bottom) < minResultSize)
                                tempRect2.right = Math.min(tempRect2.right, curSubtractedRect2.left);
                            else
                                tempRect2.top = Math.max(tempRect2.top, curSubtractedRect2.bottom);
                            if (tempRect2.right - tempRect2.left <= minResultSize || tempRect2.bottom - tempRect2.top <= minResultSize)
                                tempRect2 = null;
                        }
                        // Mirror of the top-strip rule for the bottom strip.
                        if (tempRect4 != null && (curSubtractedRect2.bottom - tempRect4.top) > minResultSize) {
                            if (curSubtractedRect.right > curSubtractedRect2.right && (curSubtractedRect2.top - tempRect4.top) < minResultSize)
                                tempRect4.left = Math.max(tempRect4.left, curSubtractedRect2.right);
                            else if (curSubtractedRect.left < curSubtractedRect2.left && (curSubtractedRect2.top - tempRect4.top) < minResultSize)
                                tempRect4.right = Math.min(tempRect4.right, curSubtractedRect2.left);
                            else
                                tempRect4.bottom = Math.min(tempRect4.bottom, curSubtractedRect2.top);
                            if (tempRect4.right - tempRect4.left <= minResultSize || tempRect4.bottom - tempRect4.top <= minResultSize)
                                tempRect4 = null;
                        }
                    }
                }

                // Strips are listed left, right, top, bottom, and findLargestFreeRect keeps the
                // first of equal areas, so this order breaks ties.
                if (tempRect1 != null)
                    resultRects.add(tempRect1);
                if (tempRect3 != null)
                    resultRects.add(tempRect3);
                if (tempRect2 != null)
                    resultRects.add(tempRect2);
                if (tempRect4 != null)
                    resultRects.add(tempRect4);
            }

            // RectF.contains also holds for equal rects, so only strictly larger containers remove
            // a strip, and an exact duplicate is dropped only once a copy is already kept, leaving
            // one.
            result = new ArrayList<RectF>();
            for (int i = 0; i < resultRects.size(); i++) {
                boolean remove = false;
                for (int k = 0; k < resultRects.size(); k++) {
                    if (i != k && resultRects.get(k).contains(resultRects.get(i)) && !resultRects.get(k).equals(resultRects.get(i)))
                        remove = true;
                }
                for (int j = 0; j < result.size(); j++) {
                    if (result.get(j).equals(resultRects.get(i)))
                        remove = true;
                }
                if (!remove)
                    result.add(resultRects.get(i));
            }
        }

        return result;
    }

    /**
     * Returns baseRect itself with nothing to subtract, null when every strip was filtered out,
     * else the largest strip, the earlier on ties. Base (0, 0, 100, 100) with obstacle (40, 40,
     * 60, 60) and minimum 5 yields four strips of area 4000, and the left one, (0, 0, 40, 100),
     * wins.
     */
    public static RectF findLargestFreeRect(RectF baseRect, ArrayList<RectF> rectsToSubtract, float minResultSize) {
        RectF result = baseRect;
        ArrayList<RectF> subResult = subtractRects(baseRect, rectsToSubtract, minResultSize);

        if (subResult != null) {
            float maxSq = 0;
            result = null;
            for (RectF rect : subResult) {
                if (maxSq < (rect.right - rect.left) * (rect.bottom - rect.top)) {
                    maxSq = (rect.right - rect.left) * (rect.bottom - rect.top);
                    result = rect;
                }
            }
        }
        return result;
    }
}
