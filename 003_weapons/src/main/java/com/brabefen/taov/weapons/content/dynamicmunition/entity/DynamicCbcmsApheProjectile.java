/*
 * A dual-cannon armour-piercing shell whose ballistic, damage and dual-cannon launch values come
 * from an encoded properties string rather than fixed config. The string is resolved through
 * DynamicMunitionResolver into a DualCannonShellProperties, which is cached. The three property
 * getters read that cached value and repackage its fields into the component objects the parent
 * shell class expects, narrowing doubles to float where a component needs it. Setting the string,
 * whether directly or while loading NBT, clears the cache, so the next getter call resolves again.
 */
package com.brabefen.taov.weapons.content.dynamicmunition.entity;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.config.DualCannonPropertiesComponent;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.normal_ap_shell.NormalAPShellProjectile;
import com.brabefen.shaolib.munitions.config.properties.DualCannonShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.taov.weapons.content.dynamicmunition.DynamicMunitionCarrier;
import com.brabefen.taov.weapons.munitions.DynamicMunitionResolver;
import com.brabefen.taov.weapons.munitions.TaovMunitionPropertyTypes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

public final class DynamicCbcmsApheProjectile extends NormalAPShellProjectile implements DynamicMunitionCarrier {
    private String dynamicPropertiesJson = "";
    /**
     * Lazily filled cache of the resolved properties; null means the current string has not been
     * resolved yet.
     */
    private DualCannonShellProperties resolved;

    public DynamicCbcmsApheProjectile(EntityType<? extends DynamicCbcmsApheProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public String taov$getDynamicPropertiesJson() {
        return this.dynamicPropertiesJson;
    }

    @Override
    public void taov$setDynamicPropertiesJson(String encoded) {
        this.dynamicPropertiesJson = encoded == null ? "" : encoded;
        // Dropping the cache here stops the getters from returning values resolved from an earlier
        // string.
        this.resolved = null;
    }

    /**
     * Combines launch values and impact values from the resolved properties with the runtime
     * terminal TTL in ticks, passed in the component constructor's positional order.
     */
    protected DualCannonPropertiesComponent getDualCannonProjectileProperties() {
        MunitionPropertyComponents.DualCannonLaunchProperties value = this.properties().dualCannon();
        MunitionPropertyComponents.DualCannonImpactProperties impact = this.properties().dualImpact();

        return new DualCannonPropertiesComponent(
                (float) value.addedChargePower(),
                (float) value.minimumChargePower(),
                value.canSquib(),
                (float) value.addedRecoil(),
                (float) value.initialVelocity(),
                (float) value.projectileSpread(),
                (float) value.minimumSpread(),

                (float) impact.smashToughness(),
                this.properties().runtime().terminalTtlTicks(),
                (float) impact.maximumMomentum(),

                (float) value.reloadTimeCoefficient(),
                (float) value.cooldownReductionRate()
        );
    }

    protected BallisticPropertiesComponent getBallisticProperties() {
        MunitionPropertyComponents.BallisticsProperties value = this.properties().ballistics();
        return new BallisticPropertiesComponent(
                value.gravity(),
                value.drag(),
                value.quadraticDrag(),
                (float) value.durabilityMass(),
                (float) value.penetration(),
                (float) value.toughness(),
                (float) value.deflection()
        );
    }

    public EntityDamagePropertiesComponent getDamageProperties() {
        MunitionPropertyComponents.EntityDamageProperties value = this.properties().damage();
        return new EntityDamagePropertiesComponent(
                value.entityDamage(),
                value.rendersInvulnerable(),
                value.ignoresInvulnerability(),
                value.ignoresEntityArmor(),
                value.knockback()
        );
    }

    /**
     * Resolves only on first use after construction or after the setter has cleared the cache;
     * later calls return the cached value.
     */
    private DualCannonShellProperties properties() {
        if (this.resolved != null) return this.resolved;
        this.resolved = DynamicMunitionResolver.resolve(
                TaovMunitionPropertyTypes.CBCMS_NORMAL_AP_SHELL,
                this.dynamicPropertiesJson
        );
        return this.resolved;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("TaovDynamicProperties", this.dynamicPropertiesJson);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Going through the setter instead of assigning the field discards any properties cached
        // before the load.
        this.taov$setDynamicPropertiesJson(tag.getString("TaovDynamicProperties"));
    }
}
