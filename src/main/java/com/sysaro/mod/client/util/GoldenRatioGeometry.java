/*
 * Splits a width-by-height rectangle centred on the origin into a chain of squares, the
 * construction behind a golden spiral. build works inward, cutting each square off one side in the
 * rotation left, top, right, bottom, then narrowing the remaining bounds. For each step it records
 * the dividing line and a quarter-circle arc inside the cut square. It stops at the requested
 * depth, when the remainder shrinks below 1e-7, or when the next square would not fit, and returns
 * one Line and one Arc per step, in step order.
 */
package com.sysaro.mod.client.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoldenRatioGeometry {
    /**
     * The golden ratio, about 1.618.
     */
    public static final double PHI = (1.0D + Math.sqrt(5.0D)) * 0.5D;

    private GoldenRatioGeometry() {
    }

    public static Construction build(double width, double height, int requestedDepth) {
        if (width <= 0.0D || height <= 0.0D || requestedDepth <= 0) {
            return new Construction(List.of(), List.of());
        }

        int depth = Math.max(1, requestedDepth);
        List<Line> divisions = new ArrayList<>(depth);
        List<Arc> arcs = new ArrayList<>(depth);

        double left = -width * 0.5D;
        double right = width * 0.5D;
        double top = -height * 0.5D;
        double bottom = height * 0.5D;
        // A landscape or square rectangle is cut first from the left and a portrait one from the
        // top, so the first square's side is the shorter dimension.
        Side cutSide = width >= height ? Side.LEFT : Side.TOP;

        for (int i = 0; i < depth; i++) {
            double remainingWidth = right - left;
            double remainingHeight = bottom - top;

            // 1e-7 is also the tolerance for the fit checks in each case below.
            if (remainingWidth <= 1.0E-7D || remainingHeight <= 1.0E-7D) {
                break;
            }

            switch (cutSide) {
                case LEFT -> {
                    double square = remainingHeight;

                    // Proportions that are not golden end the construction here, keeping what was
                    // built so far. Example: width 3 and height 1 cut a square of 1 from the left,
                    // leaving 2 by 1; the TOP step then needs a square of 2 in a height of 1 and
                    // returns one division.
                    if (square > remainingWidth + 1.0E-7D) {
                        return immutable(divisions, arcs);
                    }

                    // Worked example: width 1.618 and height 1 give left -0.809 and dividerX
                    // 0.191; the TOP step then puts dividerY at 0.5 - 0.618 = -0.118, leaving
                    // 0.618 by 0.382.
                    double dividerX = left + square;
                    divisions.add(new Line(dividerX, top, dividerX, bottom));
                    arcs.add(new Arc(dividerX, top, square, Math.PI, Math.PI * 0.5D));
                    left = dividerX;
                    cutSide = Side.TOP;
                }
                case TOP -> {
                    double square = remainingWidth;

                    if (square > remainingHeight + 1.0E-7D) {
                        return immutable(divisions, arcs);
                    }

                    double dividerY = bottom - square;
                    divisions.add(new Line(left, dividerY, right, dividerY));
                    arcs.add(new Arc(left, dividerY, square, Math.PI * 0.5D, 0.0D));
                    bottom = dividerY;
                    cutSide = Side.RIGHT;
                }
                case RIGHT -> {
                    double square = remainingHeight;

                    if (square > remainingWidth + 1.0E-7D) {
                        return immutable(divisions, arcs);
                    }

                    double dividerX = right - square;
                    divisions.add(new Line(dividerX, top, dividerX, bottom));
                    arcs.add(new Arc(dividerX, bottom, square, 0.0D, -Math.PI * 0.5D));
                    right = dividerX;
                    cutSide = Side.BOTTOM;
                }
                case BOTTOM -> {
                    double square = remainingWidth;

                    if (square > remainingHeight + 1.0E-7D) {
                        return immutable(divisions, arcs);
                    }

                    double dividerY = top + square;
                    divisions.add(new Line(left, dividerY, right, dividerY));
                    arcs.add(new Arc(right, dividerY, square, -Math.PI * 0.5D, -Math.PI));
                    top = dividerY;
                    cutSide = Side.LEFT;
                }
            }
        }

        return immutable(divisions, arcs);
    }

    /**
     * The copies are wrapped so callers cannot modify the lists of the returned Construction.
     */
    private static Construction immutable(List<Line> divisions, List<Arc> arcs) {
        return new Construction(
                Collections.unmodifiableList(new ArrayList<>(divisions)),
                Collections.unmodifiableList(new ArrayList<>(arcs))
        );
    }

    private enum Side {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    public record Line(double x0, double y0, double x1, double y1) {
    }

    public record Arc(double centerX, double centerY, double radius, double startRadians, double endRadians) {
    }

    public record Construction(List<Line> divisions, List<Arc> arcs) {
    }
}
