/*
 * Declares two client view component types for capture mode. Each pairs an identifier with the
 * view scopes it needs and the view slots it reads.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture.client;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureViewScopes;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureViewSlots;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientViewComponentType;
import com.brabefen.taov.arcade.runtime.view.CommonViewScopes;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;

import java.util.List;

public final class CaptureClientComponents {
    /**
     * Needs only the capture-points scope and reads only the capture-points slot.
     */
    public static final ClientViewComponentType DEPLOYMENT_POINTS = new ClientViewComponentType(
        TaovArcade.id("component/capture/deployment_points"),
        ViewScopes.of(CaptureViewScopes.CAPTURE_POINTS),
        List.of(CaptureViewSlots.CAPTURE_POINTS)
    );

    /**
     * Also asks for the core and arena scopes so it can combine the local player and match arena
     * slots with the capture points. The slots are listed in the same order as their scopes.
     */
    public static final ClientViewComponentType CAPTURE_HUD = new ClientViewComponentType(
        TaovArcade.id("component/capture/hud_points"),
        ViewScopes.of(CommonViewScopes.CORE, CommonViewScopes.ARENA, CaptureViewScopes.CAPTURE_POINTS),
        List.of(CommonViewSlots.LOCAL_PLAYER, CommonViewSlots.MATCH_ARENA, CaptureViewSlots.CAPTURE_POINTS)
    );

    private CaptureClientComponents() {
    }
}
