/*
 * An armour-piercing shell projectile that carries an encoded dynamic-properties string on top of
 * the behaviour it inherits from the base shell class. The string is read and written through the
 * carrier accessors. It is saved to entity NBT under the TaovDynamicProperties key, and restored
 * from it, after the parent's own data.
 */
package com.brabefen.taov.weapons.content.dynamicmunition.entity;

import com.brabefen.taov.weapons.content.dynamicmunition.DynamicMunitionCarrier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.big_cannon.ap_shell.APShellProjectile;

public final class DynamicCbcApheProjectile extends APShellProjectile implements DynamicMunitionCarrier {
    private String dynamicPropertiesJson = "";

    public DynamicCbcApheProjectile(EntityType<? extends DynamicCbcApheProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public String taov$getDynamicPropertiesJson() {
        return this.dynamicPropertiesJson;
    }

    @Override
    public void taov$setDynamicPropertiesJson(String encoded) {
        // A null argument is stored as an empty string, so the getter and the NBT write never
        // receive null.
        this.dynamicPropertiesJson = encoded == null ? "" : encoded;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("TaovDynamicProperties", this.dynamicPropertiesJson);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.dynamicPropertiesJson = tag.getString("TaovDynamicProperties");
    }
}
