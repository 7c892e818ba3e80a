/*
 * A piecewise-linear lookup over points sorted by input when the curve is built. sample holds the
 * first or last output outside the range and interpolates between neighbouring points inside it.
 */
package com.brabefen.taov.arcade.acoustic.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public record AcousticCurve(List<Point> points) {
    /**
     * A null or empty list is rejected, so sample can always read a first and last point.
     */
    public AcousticCurve {
        List<Point> copy = new ArrayList<>(points == null ? List.of() : points);
        copy.sort(Comparator.comparingDouble(Point::input));
        if (copy.isEmpty()) {
            throw new IllegalArgumentException("curve requires at least one point");
        }
        points = List.copyOf(copy);
    }

    /**
     * Example: with points (0, 1) and (10, 0), an input of 4 returns 0.6, and an input of 15
     * returns 0.
     */
    public double sample(double input) {
        if (input <= points.getFirst().input()) {
            return points.getFirst().output();
        }
        for (int index = 1; index < points.size(); index++) {
            Point right = points.get(index);
            if (input <= right.input()) {
                Point left = points.get(index - 1);
                double span = right.input() - left.input();
                // When two points share an input, the later point's output is returned instead of
                // dividing by zero.
                if (span <= 1.0E-9D) {
                    return right.output();
                }
                double alpha = (input - left.input()) / span;
                return left.output() + (right.output() - left.output()) * alpha;
            }
        }
        return points.getLast().output();
    }

    public record Point(double input, double output) {
        public Point {
            if (!Double.isFinite(input) || !Double.isFinite(output)) {
                throw new IllegalArgumentException("curve values must be finite");
            }
        }
    }
}
