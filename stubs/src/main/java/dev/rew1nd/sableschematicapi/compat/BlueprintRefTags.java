// Stand-in for the Sable schematic API's BlueprintRefTags: block refs as {sub_level, pos} compounds under a key.
package dev.rew1nd.sableschematicapi.compat;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class BlueprintRefTags {
    private BlueprintRefTags() {
    }

    public static CompoundTag write(BlueprintBlockRef ref) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("sub_level", ref.subLevelId());
        tag.putIntArray("pos", new int[]{ref.localPos().getX(), ref.localPos().getY(), ref.localPos().getZ()});
        return tag;
    }

    /** The ref stored under key in parent; empty when absent or malformed. */
    public static Optional<BlueprintBlockRef> read(CompoundTag parent, String key) {
        if (!parent.contains(key, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        CompoundTag tag = parent.getCompound(key);
        int[] pos = tag.getIntArray("pos");
        if (!tag.contains("sub_level", Tag.TAG_INT) || pos.length != 3) {
            return Optional.empty();
        }
        return Optional.of(new BlueprintBlockRef(tag.getInt("sub_level"), new BlockPos(pos[0], pos[1], pos[2])));
    }
}
