// Stand-in for Minecraft's Entity: id, UUID, level, position, motion, rotation and riding, with the sub-level collision hooks Sable adds; a move stops at a block, the world's or a body's; no other physics.
package net.minecraft.world.entity;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Entity implements EntityMovementExtension {
    private static int nextId = 1;

    private final int id = nextId++;
    private final EntityType<?> type;
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean shiftKeyDown;
    private boolean noGravity;
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable Entity vehicle;
    private @Nullable CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** Sable's answer for every entity; mods may answer otherwise for theirs. */
    @Override
    public boolean sable$ignoresSubLevelCollisions() {
        return false;
    }

    /** The stand-in carries no entity along with a body, so there is no tracked sub-level to keep. */
    @Override
    public void sable$setTrackingSubLevel(@Nullable SubLevel subLevel) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    /** Moves this entity's record to another level (dimension change). */
    protected void setLevel(Level level) {
        this.level = level;
    }

    public @Nullable MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public void tick() {
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /**
     * Moves by the motion as far as collision lets it, taking the entity as its feet and the move
     * as one short step: motion whose end lies in a world block with a collision shape stops, and
     * what is left goes through Sable's sub-level collision, which stops it at a body's block.
     */
    public void move(MoverType type, Vec3 motion) {
        BlockPos end = BlockPos.containing(position.add(motion));
        Vec3 allowed = level.getBlockState(end).getCollisionShape(level, end).isEmpty() ? motion : Vec3.ZERO;
        setPos(position.add(SubLevelEntityCollision.collide(this, allowed, allowed, new LevelReusedVectors()).motion));
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getEyeHeight() {
        return 0.0F;
    }

    public Vec3 getEyePosition() {
        return position.add(0.0D, getEyeHeight(), 0.0D);
    }

    /** No interpolation between ticks: the current eye position. */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    /** Unit view vector from pitch (xRot, down positive) and yaw (yRot, 0 = south). */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    /** Turns the eyes toward target. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        setYRot((float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0D));
        setXRot((float) -Math.toDegrees(Math.atan2(d.y, horizontal)));
    }

    /** Ray from the eyes along the look vector against the level's blocks. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition();
        return level.clip(new ClipContext(eye, eye.add(getLookAngle().scale(distance)), ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public @Nullable Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean startRiding(Entity newVehicle) {
        if (newVehicle == this || vehicle == newVehicle) {
            return false;
        }
        stopRiding();
        vehicle = newVehicle;
        newVehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** NeoForge's per-entity data that mods keep across saves. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public void kill() {
        discard();
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Brings a removed entity back, as a player who logs in again. */
    public void unsetRemoved() {
        removed = false;
    }

    /** Marks the entity removed; its level drops it from lookups at once and from storage on its next tick. */
    public void discard() {
        stopRiding();
        List.copyOf(passengers).forEach(Entity::stopRiding);
        removed = true;
    }
}
