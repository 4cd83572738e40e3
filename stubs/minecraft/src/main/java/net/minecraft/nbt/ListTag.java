// Stand-in for Minecraft 1.21.1 / NeoForge 21.1, not the real class: only what CraftoGram calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public boolean add(Tag tag) {
        if (!list.isEmpty() && tag.getId() != getElementType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        }
        return list.add(tag);
    }

    public byte getElementType() {
        return list.isEmpty() ? 0 : list.get(0).getId();
    }

    public int size() {
        return list.size();
    }

    public Tag get(int index) {
        return list.get(index);
    }

    /**
     * Out-of-range indexes throw here; the game's returns an empty string, or 0 from getInt.
     */
    public String getString(int index) {
        return list.get(index) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public int getInt(int index) {
        return list.get(index) instanceof IntTag tag ? tag.getAsInt() : 0;
    }

    public byte getId() {
        return 9;
    }
}
