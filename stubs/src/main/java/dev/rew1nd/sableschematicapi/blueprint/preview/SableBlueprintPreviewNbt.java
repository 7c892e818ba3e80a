// Stand-in for the Sable schematic API's blueprint byte codec: blueprint files are gzipped NBT.
package dev.rew1nd.sableschematicapi.blueprint.preview;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public final class SableBlueprintPreviewNbt {
    private SableBlueprintPreviewNbt() {
    }

    public static CompoundTag read(byte[] data) throws IOException {
        return NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.unlimitedHeap());
    }

    public static byte[] write(CompoundTag root) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, out);
        return out.toByteArray();
    }
}
