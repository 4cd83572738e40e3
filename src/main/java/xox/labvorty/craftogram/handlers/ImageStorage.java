/*
 * Keeps size and dimension records for images as four parallel lists held in world saved data,
 * where index i of every list describes the same image. addData appends one entry to all four
 * lists and clearData empties them. Both call setDirty, so the game later calls save, which writes
 * each list under its own NBT key. load rebuilds the lists from those keys in the same order.
 */
package xox.labvorty.craftogram.handlers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.saveddata.SavedData;

public class ImageStorage extends SavedData {
    /**
     * The lists stay aligned only if every change touches all four together. Changing them
     * directly through these public references is not marked dirty unless setDirty is called as
     * well.
     */
    public final List<String> image_id = new ArrayList<>();
    public final List<Integer> image_size = new ArrayList<>();
    public final List<Integer> width = new ArrayList<>();
    public final List<Integer> height = new ArrayList<>();

    public void addData(String id, int size, int width, int height) {
        image_id.add(id);
        image_size.add(size);
        this.width.add(width);
        this.height.add(height);
        // Marking the data dirty makes the game write it at its next save. Without this the
        // appended entry exists only in memory.
        setDirty();
    }

    public void clearData() {
        image_id.clear();
        image_size.clear();
        width.clear();
        height.clear();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag compound, HolderLookup.Provider provider) {
        ListTag imageIdTag = new ListTag();
        for (String id : image_id) {
            imageIdTag.add(StringTag.valueOf(id));
        }
        compound.put("image_id", imageIdTag);

        ListTag imageSizeTag = new ListTag();
        for (int size : image_size) {
            imageSizeTag.add(IntTag.valueOf(size));
        }
        compound.put("image_size", imageSizeTag);

        ListTag widthTag = new ListTag();
        for (int w : width) {
            widthTag.add(IntTag.valueOf(w));
        }
        compound.put("width", widthTag);

        ListTag heightTag = new ListTag();
        for (int h : height) {
            heightTag.add(IntTag.valueOf(h));
        }
        compound.put("height", heightTag);

        return compound;
    }

    /**
     * Type ids 8 and 3 are the NBT string and int tag types. getList returns an empty list when a
     * key is missing or holds another element type, so the list lengths are not checked against
     * each other.
     */
    public static ImageStorage load(CompoundTag compound) {
        ImageStorage data = new ImageStorage();

        ListTag imageIdTag = compound.getList("image_id", 8);
        for (int i = 0; i < imageIdTag.size(); i++) {
            data.image_id.add(imageIdTag.getString(i));
        }
        ListTag imageSizeTag = compound.getList("image_size", 3);
        for (int i = 0; i < imageSizeTag.size(); i++) {
            data.image_size.add(imageSizeTag.getInt(i));
        }
        ListTag widthTag = compound.getList("width", 3);
        for (int i = 0; i < widthTag.size(); i++) {
            data.width.add(widthTag.getInt(i));
        }
        ListTag heightTag = compound.getList("height", 3);
        for (int i = 0; i < heightTag.size(); i++) {
            data.height.add(heightTag.getInt(i));
        }

        return data;
    }
}
