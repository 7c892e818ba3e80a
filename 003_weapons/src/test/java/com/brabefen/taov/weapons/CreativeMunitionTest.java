/*
 * Checks that a creative munition spec survives a round trip through a held stack, and that
 * loading a saved tag repairs bad fields instead of failing. The first test builds a stack with
 * WeaponsGame.creativeMunition and reads the spec back from it. The second saves a spec, corrupts
 * fields of its tag and compares what load returns.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionCategory;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionFuzeConfig;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionFuzeType;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionType;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class CreativeMunitionTest {
    @Test
    void specSentFromTheEditorIsStoredOnTheHeldStackAndReadBack() {
        CreativeMunitionSpec spec = new CreativeMunitionSpec(CreativeMunitionCategory.ROCKET, CreativeMunitionType.APHE_ROCKET,
                CreativeMunitionFuzeType.TIMED, true, new CreativeMunitionFuzeConfig(35, 90, 7.5));
        assertEquals(spec, CreativeMunitionItem.spec(WeaponsGame.creativeMunition(spec)));
    }

    @Test
    void savedSpecsLoadSafely() {
        // Corrupt the saved tag three ways: a type from another category, TimedTicks of 1000, and
        // a NaN ProximityRadius. The expected spec keeps SMOKE, picks SMOKE_SHELL as its type and
        // holds the fuze values that load has to produce from these faults.
        CompoundTag saved = new CreativeMunitionSpec(CreativeMunitionCategory.SMOKE, null, CreativeMunitionFuzeType.PROXIMITY, false).save();
        saved.putString("Type", "ap_autocannon");
        saved.getCompound("FuzeConfig").putInt("TimedTicks", 1000);
        saved.getCompound("FuzeConfig").putDouble("ProximityRadius", Double.NaN);
        assertEquals(new CreativeMunitionSpec(CreativeMunitionCategory.SMOKE, CreativeMunitionType.SMOKE_SHELL,
                        CreativeMunitionFuzeType.PROXIMITY, false, new CreativeMunitionFuzeConfig(20, 400, 5.0)),
                CreativeMunitionSpec.load(saved), "another category's type, ticks past the limit and a NaN radius");

        // With no Category at all, load falls back to DEFAULT for the whole spec rather than
        // repairing it field by field.
        saved.remove("Category");
        assertEquals(CreativeMunitionSpec.DEFAULT, CreativeMunitionSpec.load(saved));
    }
}
