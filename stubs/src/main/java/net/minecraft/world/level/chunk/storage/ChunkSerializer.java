// Stand-in for Minecraft's ChunkSerializer: writes a chunk's blocks, block entities and ticks to NBT in the chunk-file layout.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;

public final class ChunkSerializer {
    private ChunkSerializer() {
    }

    /**
     * {xPos, zPos, yPos, Status, LastUpdate, sections:[{Y, block_states}], block_entities,
     * block_ticks, fluid_ticks}; all-air sections carry no block_states.
     */
    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        CompoundTag tag = NbtUtils.addCurrentDataVersion(new CompoundTag());
        tag.putInt("xPos", pos.x);
        tag.putInt("yPos", level.getMinBuildHeight() >> 4);
        tag.putInt("zPos", pos.z);
        tag.putLong("LastUpdate", level.getGameTime());
        tag.putString("Status", chunk.getPersistedStatus().toString());
        var codec = PalettedContainer.codecRW(Block.BLOCK_STATE_REGISTRY, BlockState.CODEC,
                PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());
        // Only block states go into each section; Minecraft also writes biomes and block and sky
        // light, plus the chunk's height maps and structure data.
        ListTag sections = new ListTag();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int sectionY = level.getMinBuildHeight() >> 4; sectionY < level.getMaxBuildHeight() >> 4; sectionY++) {
            PalettedContainer<BlockState> states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                    Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
            boolean empty = true;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = chunk.getBlockState(cursor.set(pos.x * 16 + x, sectionY * 16 + y, pos.z * 16 + z));
                        if (!state.isAir()) {
                            states.set(x, y, z, state);
                            empty = false;
                        }
                    }
                }
            }
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) sectionY);
            // All-air sections get no block_states here; Minecraft writes one holding just air.
            if (!empty) {
                section.put("block_states", codec.encodeStart(NbtOps.INSTANCE, states).getOrThrow());
            }
            sections.add(section);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        // Chunks other than LevelChunk get an empty block_entities list and no tick lists;
        // Minecraft saves both for every kind of chunk.
        if (chunk instanceof LevelChunk levelChunk) {
            for (BlockEntity blockEntity : levelChunk.getBlockEntities().values()) {
                blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
            }
            long gameTime = level.getGameTime();
            tag.put("block_ticks", levelChunk.getBlockTicks().save(gameTime, block -> String.valueOf(BuiltInRegistries.BLOCK.getKey(block))));
            tag.put("fluid_ticks", levelChunk.getFluidTicks().save(gameTime, fluid -> String.valueOf(BuiltInRegistries.FLUID.getKey(fluid))));
        }
        tag.put("block_entities", blockEntities);
        return tag;
    }
}
