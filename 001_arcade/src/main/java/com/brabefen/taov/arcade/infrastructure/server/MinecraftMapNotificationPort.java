/*
 * Forwards a map marker to map receivers attached to a physics body. The request's level id is
 * resolved to a loaded server level, paired with the receiver body id, and the body block network
 * service is queried for active receivers on that body. Each receiver gets the same slot,
 * position, color, radius and lifetime. An unknown level or a body with no receivers is reported
 * as a failed PortResult rather than thrown; only a null server or request throws.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.runtime.match.port.MapNotificationPort;
import com.brabefen.taov.arcade.runtime.match.port.MapNotificationRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.core.foundation.map.MapNotificationReceiver;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockNetworkService;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class MinecraftMapNotificationPort implements MapNotificationPort {
    private final MinecraftServer server;

    public MinecraftMapNotificationPort(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public PortResult notify(MapNotificationRequest request) {
        Objects.requireNonNull(request, "request");
        // Null when the level id does not parse as a resource location or names no loaded
        // dimension.
        ServerLevel level = level(request.levelId());
        if (level == null) {
            return PortResult.failure("unknown level " + request.levelId());
        }
        // The dimension comes from the resolved level itself, so the body id matches the key the
        // server uses for that level.
        BodyId bodyId = new BodyId(level.dimension(), request.receiverBodyId());
        List<MapNotificationReceiver> receivers = BodyBlockNetworkService.activeObjects(
                level,
                bodyId,
                MapNotificationReceiver.class
        );
        if (receivers.isEmpty()) {
            return PortResult.failure("no map receivers on body " + request.receiverBodyId());
        }
        // Receivers are notified in the order the service returns them; the success message
        // reports how many were reached, e.g. two receivers give "notified 2 map receiver(s)".
        receivers.forEach(receiver -> receiver.notifyUser(
                request.slot(),
                request.x(),
                request.z(),
                request.color(),
                request.radius(),
                request.ttlTicks()
        ));
        return PortResult.success("notified " + receivers.size() + " map receiver(s)");
    }

    /**
     * Both failure cases collapse to null, which notify turns into an "unknown level" failure.
     */
    private ServerLevel level(String levelId) {
        ResourceLocation id = ResourceLocation.tryParse(levelId);
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }
}
