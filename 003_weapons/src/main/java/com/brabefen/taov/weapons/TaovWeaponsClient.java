/*
 * Client-only entry point for the same mod id; because of dist = CLIENT it is loaded only on the
 * physical client, next to the common TaovWeapons constructor. It initializes partial models and
 * client services for info displayers, servos, munitions, rocket trails, naval fire control,
 * secondary cannons and weapon HUD caches, then logs. It also registers entity renderers for two
 * custom projectile types by reusing renderers from the cannon libraries.
 */
package com.brabefen.taov.weapons;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.DualCannonProjectileRenderer;
import com.brabefen.taov.weapons.content.autocannon.client.AutomaticSecondaryCannonDebugClient;
import com.brabefen.taov.weapons.content.autocannon.manager.SecondaryCannonManagerClient;
import com.brabefen.taov.weapons.content.gun.client.GunServoClient;
import com.brabefen.taov.weapons.content.infodisplayer.client.InfoDisplayerClient;
import com.brabefen.taov.weapons.content.navalfirecontrol.client.NavalFireControlClient;
import com.brabefen.taov.weapons.munitions.TaovMunitionsProjectileClient;
import com.brabefen.taov.weapons.munitions.client.rocket.RocketTrailClientService;
import com.brabefen.taov.weapons.registry.TaovWeaponEntityTypes;
import com.brabefen.taov.weapons.registry.TaovWeaponPartialModels;
import com.brabefen.taov.weapons.weaponhud.client.CannonMountHudClientCache;
import com.brabefen.taov.weapons.weaponhud.client.WeaponHudClientExecutors;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import rbasamoyai.createbigcannons.munitions.big_cannon.BigCannonProjectileRenderer;

@Mod(value = TaovWeapons.MOD_ID, dist = Dist.CLIENT)
public final class TaovWeaponsClient {
    /**
     * Some services take the mod event bus to add their own listeners, the others register on
     * their own; the renderer listener must be added here, before the bus fires RegisterRenderers.
     */
    public TaovWeaponsClient(IEventBus modEventBus, ModContainer modContainer) {
        TaovWeaponPartialModels.init();
        InfoDisplayerClient.register();
        GunServoClient.register();
        TaovMunitionsProjectileClient.register();
        RocketTrailClientService.register();
        NavalFireControlClient.register(modEventBus);
        AutomaticSecondaryCannonDebugClient.register();
        SecondaryCannonManagerClient.register(modEventBus);
        CannonMountHudClientCache.registerEvents();
        WeaponHudClientExecutors.register();
        modEventBus.addListener(TaovWeaponsClient::registerEntityRenderers);

        TaovWeapons.LOGGER.info("{} client initialized", TaovWeapons.MOD_NAME);
    }

    /**
     * Calling get() on the entity types is possible because this event fires after registries are
     * filled. Each custom type borrows an existing renderer: the CBC type uses the big cannon
     * renderer and the CBCMS type the dual cannon one.
     */
    private static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(
                TaovWeaponEntityTypes.NBT_CBC_APHE.get(),
                BigCannonProjectileRenderer::new
        );
        event.registerEntityRenderer(
                TaovWeaponEntityTypes.NBT_CBCMS_APHE.get(),
                DualCannonProjectileRenderer::new
        );
    }
}
