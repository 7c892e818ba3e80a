// Stand-in for Minecraft's ListTag: an ordered list of NBT tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * add and set take any tag type, where Minecraft rejects one unlike the list's; getString gives ""
 * for a non-string element, not its text form.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return tags.isEmpty() ? TAG_END : tags.getFirst().getId();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        tags.forEach(tag -> copy.tags.add(tag.copy()));
        return copy;
    }

    @Override
    public Tag get(int index) {
        return tags.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return tags.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        tags.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return tags.remove(index);
    }

    @Override
    public int size() {
        return tags.size();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String getString(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof StringTag tag ? tag.getAsString() : "";
    }

    @Override
    public String toString() {
        return tags.stream().map(Tag::toString).collect(java.util.stream.Collectors.joining(",", "[", "]"));
    }
}
