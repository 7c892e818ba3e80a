/*
 * Before a container contents packet goes out, runs every slot stack and the carried stack through
 * the body-snapshot stripper, and logs a warning when any were stripped. Other packet types pass
 * through untouched.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArcadeBodyClusterSnapshot;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerContainerSnapshotSanitizerMixin {
    /**
     * Running at the head means the stripping happens before send handles the packet.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"))
    private void taov$stripSnapshotFromContainerPacket(Packet<?> packet, CallbackInfo ci) {
        if (!(packet instanceof ClientboundContainerSetContentPacket containerPacket)) {
            return;
        }

        // Counts stacks the helper reports as stripped; for example two slots plus the carried
        // stack give a count of 3.
        int count = 0;
        for (ItemStack stack : containerPacket.getItems()) {
            if (ArcadeBodyClusterSnapshot.stripFromItemStack(stack)) {
                count++;
            }
        }
        // The carried (cursor) stack is sent outside the slot list, so it is checked separately.
        if (ArcadeBodyClusterSnapshot.stripFromItemStack(containerPacket.getCarriedItem())) {
            count++;
        }
        // The warning is logged only when something was stripped, naming the count and the
        // container id.
        if (count > 0) {
            TaovArcade.LOGGER.warn(
                "Stripped body snapshots from {} item(s) in container {} sync",
                count,
                containerPacket.getContainerId()
            );
        }
    }
}
