/*
 * Runs integration tests against a running game world. The tests place blocks, issue block entity
 * commands as the test player, advance ticks and assert on controller state, mount angles, plant
 * port outputs and fired projectiles. Two kinds of controller are covered. The player cannon
 * controller aims from the player's look and fires a linked mount. The automatic secondary
 * controller takes a target through its circuit port, and its mode decides whether it ignores,
 * tracks or fires at it. Each test uses its own coordinates, so blocks from one test do not sit on
 * another's.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.taov.core.cannon.mount.CannonMountAccess;
import com.brabefen.taov.weapons.content.autocannon.AutomaticSecondaryCannonControllerBlockEntity;
import com.brabefen.taov.weapons.content.dynamicmunition.entity.DynamicCbcApheProjectile;
import com.brabefen.taov.weapons.content.playercannon.PlayerCannonControllerBlockEntity;
import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.index.CBCBlocks;
import rbasamoyai.createbigcannons.index.CBCItems;

class CannonControllersTest {
    @Test
    void playerCannonControllerAimFollowsTheControllingPlayersLook() {
        // Uses its own position to stay clear of the other tests' blocks.
        PlayerCannonControllerBlockEntity controller = WeaponsGame.place("player_cannon_controller", new BlockPos(100, 80, 200), Direction.SOUTH);
        // Control is taken first and running is switched on second; the controller then tracks the
        // player's look.
        controller.executeCommand(WeaponsGame.PLAYER, PlayerCannonControllerBlockEntity.TAKE_CONTROL, Unit.INSTANCE);
        controller.executeCommand(WeaponsGame.PLAYER, PlayerCannonControllerBlockEntity.TOGGLE_RUNNING, Unit.INSTANCE);
        WeaponsGame.PLAYER.teleportTo(100.5, 81.0, 200.5);
        Vec3 eye = WeaponsGame.PLAYER.getEyePosition();

        // Yaw counts from south (0) toward west (90); pitch is the look's elevation.
        WeaponsGame.PLAYER.lookAt(eye.add(-10.0, 10.0 * Math.sqrt(2.0), 10.0));
        WeaponsGame.tick(1);
        assertEquals(45.0, controller.targetYaw(), 1e-6);
        assertEquals(45.0, controller.targetPitch(), 1e-6);
        // Offset (10, 0, 10) points south-east with no rise: yaw -45, wrapped to 315, with pitch
        // 0.
        WeaponsGame.PLAYER.lookAt(eye.add(10.0, 0.0, 10.0));
        WeaponsGame.tick(1);
        assertEquals(315.0, controller.targetYaw(), 1e-6);
        assertEquals(0.0, controller.targetPitch(), 1e-6);
        assertEquals("TRACKING", controller.controlState());
        // A second TOGGLE_RUNNING stops tracking, and the state shows IDLE after one tick.
        controller.executeCommand(WeaponsGame.PLAYER, PlayerCannonControllerBlockEntity.TOGGLE_RUNNING, Unit.INSTANCE);
        WeaponsGame.tick(1);
        assertEquals("IDLE", controller.controlState());
    }

    /** A mount facing south with a two-barrel cannon on it, linked to the controller with the linker as a player does. */
    static CannonMountAccess mountLinkedTo(BlockPos controller, BlockPos mount) {
        // The mount faces south. Two barrels sit two blocks above it, one behind the other along
        // the south axis.
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_MOUNT, mount, Direction.SOUTH);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_BARREL, mount.above(2), null);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_BARREL, mount.above(2).south(), null);
        // Uses the linker on the controller first and the mount second. The returned message must
        // contain the "linker.linked" key.
        WeaponsGame.give("player_cannon_controller_linker");
        WeaponsGame.use(controller);
        assertTrue(WeaponsGame.use(mount).contains("linker.linked"));
        // The mount block entity is cast to CannonMountAccess, the interface the tests use for
        // angles, reloading and fire state.
        return (CannonMountAccess) WeaponsGame.LEVEL.getBlockEntity(mount);
    }

    /** A powder charge, then an NBT APHE shell, loaded into the assembled cannon through the mount. */
    static void load(CannonMountAccess mount) {
        // reload returns what it could not take, so an empty stack means the whole item was
        // loaded. The charge must go in before the shell.
        assertTrue(mount.reload(new ItemStack(CBCBlocks.POWDER_CHARGE), false).isEmpty());
        assertTrue(mount.reload(new ItemStack(BuiltInRegistries.ITEM.get(TaovWeapons.id("nbt_cbc_aphe_shell"))), false).isEmpty());
        // Ready only once both charge and shell are in.
        assertTrue(mount.fireControlState().ready());
    }

    /** The controller over its portal, turned by a creative motor; the player takes control and looks up to the south-west. */
    @Test
    void playerCannonControllerTurnsItsMountToTheLookAndFiresTheLoadedShell() {
        BlockPos base = new BlockPos(100, 80, 230);
        // The creative motor sits north of the portal, facing south, to drive the controller above
        // it.
        WeaponsGame.PLAYER.placeBlock(AllBlocks.CREATIVE_MOTOR, base.north(), Direction.SOUTH);
        WeaponsGame.place("player_cannon_controller_kinetic_portal", base, Direction.NORTH);
        PlayerCannonControllerBlockEntity controller = WeaponsGame.place("player_cannon_controller", base.above(), Direction.SOUTH);
        // The mount is four blocks east of the portal base and linked to the controller above the
        // portal.
        CannonMountAccess mount = mountLinkedTo(base.above(), base.offset(4, 0, 0));
        controller.executeCommand(WeaponsGame.PLAYER, PlayerCannonControllerBlockEntity.TAKE_CONTROL, Unit.INSTANCE);
        controller.executeCommand(WeaponsGame.PLAYER, PlayerCannonControllerBlockEntity.TOGGLE_RUNNING, Unit.INSTANCE);
        WeaponsGame.PLAYER.teleportTo(100.5, 82.0, 230.5);
        // Example: offset (-5, 5, 10) has horizontal length √125 ≈ 11.18, so pitch ≈ atan(5/11.18)
        // ≈ 24.1. Yaw from south toward west is atan(5/10) ≈ 26.6.
        WeaponsGame.PLAYER.lookAt(WeaponsGame.PLAYER.getEyePosition().add(-5.0, 5.0, 10.0));
        // 80 ticks leaves time for the mount to assemble and turn to the look angles.
        WeaponsGame.tick(80);

        assertTrue(mount.taov$isAssembled());
        // The mount must be within 0.5 degrees of the controller's target angles.
        assertEquals(controller.targetYaw(), mount.yawDegrees(), 0.5);
        assertEquals(controller.targetPitch(), mount.pitchDegrees(), 0.5);
        load(mount);
        controller.executeCommand(WeaponsGame.PLAYER, PlayerCannonControllerBlockEntity.FIRE_ONCE, Unit.INSTANCE);
        // getFirst throws on an empty list, so the test fails here if no shell was spawned near
        // the base.
        DynamicCbcApheProjectile shell = WeaponsGame.LEVEL.getEntitiesOfClass(DynamicCbcApheProjectile.class, new AABB(base).inflate(8.0)).getFirst();
        // Pitch is negated because directionFromRotation takes the game's pitch, where up is
        // negative.
        Vec3 aim = Vec3.directionFromRotation((float) -mount.pitchDegrees(), (float) mount.yawDegrees());
        // A dot product of 1 between unit vectors means the shell flies along the barrel's aim.
        assertEquals(1.0, shell.getDeltaMovement().normalize().dot(aim), 1e-6);
        assertFalse(shell.taov$getDynamicPropertiesJson().isEmpty(), "the shell leaves with its munition spec");
        assertFalse(mount.fireControlState().ready(), "the charge and shell are spent");
    }

    /** On a one-block ship; the circuit hands the target in through the plant port and it lives 20 ticks. */
    @Test
    void automaticSecondaryControllerModeDecidesWhatItTracks() {
        BlockPos base = new BlockPos(104, 80, 200);
        WeaponsGame.place("automatic_secondary_cannon_controller", base, Direction.NORTH);
        // The ship is built from the single controller block. The block entity then lives at the
        // plot's center block, not at base.
        ServerSubLevel ship = WeaponsGame.HOST.assemble(base, base);
        WeaponsGame.tick(1);
        var controller = (AutomaticSecondaryCannonControllerBlockEntity) WeaponsGame.LEVEL.getBlockEntity(ship.getPlot().getCenterBlock());
        // The port is found in the level runtime by the controller's endpoint id and cast so
        // physics inputs can be written.
        var port = (PhysicsSafePlantPort) CimulinkWorldRuntimes.forLevel(WeaponsGame.LEVEL).plantPort(controller.plantEndpointId()).orElseThrow();
        // Target (104.5, 90.0, 150.0): same X center as the controller, 50 blocks north, 10 blocks
        // up.
        Runnable target = () -> port.writePhysicsInput("target_position", new SignalValue.Vec3(104.5, 90.0, 150.0), WeaponsGame.LEVEL.getGameTime());

        target.run();
        WeaponsGame.tick(1);
        // In the starting "off" mode the target is ignored and target_valid stays false.
        assertEquals("off", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DIAGNOSTIC));
        assertEquals(new SignalValue.Bool(false), port.readPhysicsOutput("target_valid"));

        cycleMode(controller, "track");
        target.run();
        WeaponsGame.tick(1);
        assertEquals(new SignalValue.Bool(true), port.readPhysicsOutput("target_valid"));
        assertEquals("lua", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.TARGET_SOURCE));
        // Straight ahead (north) and above.
        assertEquals(0.0, ((SignalValue.Real) port.readPhysicsOutput("raw_yaw")).value(), 1e-6);
        assertTrue(((SignalValue.Real) port.readPhysicsOutput("raw_pitch")).value() > 0.0);

        // 30 ticks is longer than the 20-tick target life, so the target is gone.
        WeaponsGame.tick(30);
        assertEquals("NO_TARGET", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DIAGNOSTIC));
        // Modes cycle off, track, fire, external. External then asks for an external target.
        cycleMode(controller, "fire");
        cycleMode(controller, "external");
        WeaponsGame.tick(1);
        assertEquals("EXTERNAL_TARGET_REQUIRED", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DIAGNOSTIC));
    }

    /** On the ground the muzzle is the world frame at rest, so a target gives an aim. */
    @Test
    void automaticSecondaryControllerOnTheGroundTracks() {
        BlockPos base = new BlockPos(108, 80, 200);
        var controller = (AutomaticSecondaryCannonControllerBlockEntity) WeaponsGame.place("automatic_secondary_cannon_controller", base, Direction.NORTH);
        WeaponsGame.tick(1);
        // Fetched after one tick, once the port is in the runtime.
        var port = (PhysicsSafePlantPort) CimulinkWorldRuntimes.forLevel(WeaponsGame.LEVEL).plantPort(controller.plantEndpointId()).orElseThrow();
        cycleMode(controller, "track");
        port.writePhysicsInput("target_position", new SignalValue.Vec3(108.5, 90.0, 150.0), WeaponsGame.LEVEL.getGameTime());
        WeaponsGame.tick(1);
        assertEquals(new SignalValue.Bool(true), port.readPhysicsOutput("target_valid"));
        // Yaw 0 again, because the target is due north on the controller's X column.
        assertEquals(0.0, ((SignalValue.Real) port.readPhysicsOutput("raw_yaw")).value(), 1e-6);
    }

    /** The controller and a loaded cannon on one ship, in fire mode; the circuit keeps handing in a target up to the south. */
    @Test
    void automaticSecondaryControllerAimsItsMountAtTheTargetAndFires() {
        BlockPos base = new BlockPos(120, 80, 240);
        WeaponsGame.place("automatic_secondary_cannon_controller", base, Direction.SOUTH);
        // The mount is three blocks east, and its two barrels run south from two blocks above it.
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_MOUNT, base.offset(3, 0, 0), Direction.SOUTH);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_BARREL, base.offset(3, 2, 0), null);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_BARREL, base.offset(3, 2, 1), null);
        // The assembly box spans from the controller to the far barrel, so all four blocks move to
        // the ship.
        ServerSubLevel ship = WeaponsGame.HOST.assemble(base, base.offset(3, 2, 1));
        BlockPos center = ship.getPlot().getCenterBlock();
        WeaponsGame.tick(1);
        WeaponsGame.give("player_cannon_controller_linker");
        // Linking is done on the ship's plot positions, where the blocks now are, not at their old
        // world positions.
        WeaponsGame.use(center);
        assertTrue(WeaponsGame.use(center.offset(3, 0, 0)).contains("linker.linked"));
        var controller = (AutomaticSecondaryCannonControllerBlockEntity) WeaponsGame.LEVEL.getBlockEntity(center);
        var mount = (CannonMountAccess) WeaponsGame.LEVEL.getBlockEntity(center.offset(3, 0, 0));
        var port = (PhysicsSafePlantPort) CimulinkWorldRuntimes.forLevel(WeaponsGame.LEVEL).plantPort(controller.plantEndpointId()).orElseThrow();
        cycleMode(controller, "track");
        // Track comes before fire, following the fixed mode order.
        cycleMode(controller, "fire");
        WeaponsGame.tick(1);
        load(mount);

        // The shell leaves the ship at its world position, by the cannon.
        AABB nearCannon = new AABB(base).inflate(8.0);
        // Loops until a shell appears or 100 ticks pass. The target is written each tick because
        // each one lives only 20 ticks.
        for (int i = 0; i < 100 && WeaponsGame.LEVEL.getEntitiesOfClass(DynamicCbcApheProjectile.class, nearCannon).isEmpty(); i++) {
            // Target (123.5, 100, 300) is on the mount's X column, due south and above.
            port.writePhysicsInput("target_position", new SignalValue.Vec3(123.5, 100.0, 300.0), WeaponsGame.LEVEL.getGameTime());
            WeaponsGame.tick(1);
        }
        // The diagnostic state is the failure message, to show why no shell was fired.
        assertEquals(1, WeaponsGame.LEVEL.getEntitiesOfClass(DynamicCbcApheProjectile.class, nearCannon).size(),
                controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DIAGNOSTIC));
        assertFalse(mount.fireControlState().ready());
    }

    /** On the ground, an autocannon with three rounds linked to the controller; single fire mode, the target up to the south. */
    @Test
    void automaticSecondaryControllerInSingleModeFiresOneAutocannonRoundAndLetsGo() {
        BlockPos base = new BlockPos(120, 80, 260);
        var controller = (AutomaticSecondaryCannonControllerBlockEntity) WeaponsGame.place("automatic_secondary_cannon_controller", base, Direction.SOUTH);
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.CANNON_MOUNT, base.offset(3, 0, 0), Direction.SOUTH);
        // The autocannon breech sits two blocks above the mount.
        WeaponsGame.PLAYER.placeBlock(CBCBlocks.AUTOCANNON_BREECH, base.offset(3, 2, 0), null);
        var breech = (AbstractAutocannonBreechBlockEntity) WeaponsGame.LEVEL.getBlockEntity(base.offset(3, 2, 0));
        // Three rounds are loaded by hand, each by using a round on the breech.
        for (int i = 0; i < 3; i++) {
            WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CBCItems.AP_AUTOCANNON_ROUND));
            WeaponsGame.use(base.offset(3, 2, 0));
        }
        WeaponsGame.give("player_cannon_controller_linker");
        WeaponsGame.use(base);
        assertTrue(WeaponsGame.use(base.offset(3, 0, 0)).contains("linker.linked"));
        WeaponsGame.tick(1);
        var port = (PhysicsSafePlantPort) CimulinkWorldRuntimes.forLevel(WeaponsGame.LEVEL).plantPort(controller.plantEndpointId()).orElseThrow();
        cycleMode(controller, "track");
        cycleMode(controller, "fire");
        // One cycle of the fire mode, from the mode reached by the two cycleMode calls, gives
        // "single".
        controller.executeCommand(WeaponsGame.PLAYER, AutomaticSecondaryCannonControllerBlockEntity.CYCLE_FIRE_MODE, Unit.INSTANCE);
        assertEquals("single", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.FIRE_MODE));

        // 60 ticks of fresh targets leaves time to aim and fire.
        for (int i = 0; i < 60; i++) {
            port.writePhysicsInput("target_position", new SignalValue.Vec3(123.5, 100.0, 320.0), WeaponsGame.LEVEL.getGameTime());
            WeaponsGame.tick(1);
        }
        // Two rounds left out of three means exactly one shot was fired.
        assertEquals(2, breech.getInputBuffer().size(), controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DIAGNOSTIC));
        // A fire rate of zero shows the breech is no longer being triggered.
        assertEquals(0, breech.getActualFireRate(), "the trigger is let go");
    }

    /** Its settings screen ticks with the client, so the mode button shows the mode, and pressing it cycles the mode. */
    @Test
    void automaticSecondaryControllerScreenCaptionsItsModeButton() {
        BlockPos pos = new BlockPos(112, 80, 200);
        var controller = (AutomaticSecondaryCannonControllerBlockEntity) WeaponsGame.place("automatic_secondary_cannon_controller", pos, Direction.NORTH);
        // An empty hand makes the use open the settings screen rather than act on an item.
        WeaponsGame.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        WeaponsGame.use(pos);
        // The tick lets the screen update its caption before the button is looked up by text.
        WeaponsGame.tick(1);
        // The caption shows the current mode; pressing it moves the mode to the next one.
        WeaponsGame.HOST.press("Mode: OFF");
        assertEquals("track", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.MODE));
        WeaponsGame.tick(1);
        WeaponsGame.HOST.press("Mode: TRACK");
        assertEquals("fire", controller.getState(AutomaticSecondaryCannonControllerBlockEntity.MODE));
        // Closes the screen so later tests start without it open.
        WeaponsGame.HOST.escape();
    }

    /**
     * Each cycle is checked at once, so a wrong starting mode fails at the step where it goes
     * wrong.
     */
    private static void cycleMode(AutomaticSecondaryCannonControllerBlockEntity controller, String expected) {
        controller.executeCommand(WeaponsGame.PLAYER, AutomaticSecondaryCannonControllerBlockEntity.CYCLE_MODE, Unit.INSTANCE);
        assertEquals(expected, controller.getState(AutomaticSecondaryCannonControllerBlockEntity.MODE));
    }
}
