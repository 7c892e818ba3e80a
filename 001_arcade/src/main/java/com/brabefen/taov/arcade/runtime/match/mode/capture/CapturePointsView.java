/*
 * List of point views; null becomes empty and the list is copied as unmodifiable.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import java.util.List;

public record CapturePointsView(List<CapturePointView> points) {
    public CapturePointsView {
        points = points == null ? List.of() : List.copyOf(points);
    }
}
