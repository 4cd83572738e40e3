/*
 * Holds a chat-style message log as five parallel lists in world saved data, where one index gives
 * a message's timestamp, text, image flag, image id and sender. addData appends to all five lists
 * and clearData empties them, and both mark the data dirty for saving. save writes each list under
 * its own NBT key, with booleans stored as byte tags. load reads the keys back into a fresh
 * instance.
 */
package xox.labvorty.craftogram.handlers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.saveddata.SavedData;

public class MessageStorage extends SavedData {
    public final List<Integer> timeStamps = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<Boolean> is_image = new ArrayList<>();
    public final List<String> image_id = new ArrayList<>();
    public final List<String> senders = new ArrayList<>();

    /**
     * The parameter order differs from the field order. Sender comes third and is_image fourth, so
     * addData(5, "hi", "Steve", false, "") stores "Steve" as the sender and an empty image id.
     * Each call grows every list by one.
     */
    public void addData(int time, String message, String sender, boolean is_image, String id) {
        timeStamps.add(time);
        messages.add(message);
        this.is_image.add(is_image);
        image_id.add(id);
        senders.add(sender);
        setDirty();
    }

    public void clearData() {
        timeStamps.clear();
        messages.clear();
        is_image.clear();
        image_id.clear();
        senders.clear();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag compound, HolderLookup.Provider provider) {
        ListTag timeStamp = new ListTag();
        for (int time : timeStamps) {
            timeStamp.add(IntTag.valueOf(time));
        }
        compound.put("timeStamps", timeStamp);

        ListTag message = new ListTag();
        for (String msg : messages) {
            message.add(StringTag.valueOf(msg));
        }
        compound.put("messages", message);

        ListTag isImageTag = new ListTag();
        for (boolean isimg : is_image) {
            // ByteTag.valueOf(boolean) stores true as 1 and false as 0.
            isImageTag.add(ByteTag.valueOf(isimg));
        }
        compound.put("is_image", isImageTag);

        ListTag imageIdTag = new ListTag();
        for (String id : image_id) {
            imageIdTag.add(StringTag.valueOf(id));
        }
        compound.put("image_id", imageIdTag);

        ListTag sender = new ListTag();
        for (String sndr : senders) {
            sender.add(StringTag.valueOf(sndr));
        }
        compound.put("senders", sender);

        return compound;
    }

    public static MessageStorage load(CompoundTag compound) {
        MessageStorage data = new MessageStorage();

        // Type 3 is the NBT int tag. If the key is missing or holds a different type, the result
        // is an empty list.
        ListTag timeStamp = compound.getList("timeStamps", 3);
        for (int i = 0; i < timeStamp.size(); i++) {
            data.timeStamps.add(timeStamp.getInt(i));
        }
        ListTag message = compound.getList("messages", 8);
        for (int i = 0; i < message.size(); i++) {
            data.messages.add(message.getString(i));
        }
        // Type 1 is the NBT byte tag, which the cast below depends on.
        ListTag isImageTag = compound.getList("is_image", 1);
        for (int i = 0; i < isImageTag.size(); i++) {
            // Only a stored byte of exactly 1 reads back as true; every other value reads as
            // false.
            data.is_image.add(((ByteTag) isImageTag.get(i)).getAsByte() == 1);
        }
        ListTag imageIdTag = compound.getList("image_id", 8);
        for (int i = 0; i < imageIdTag.size(); i++) {
            data.image_id.add(imageIdTag.getString(i));
        }
        ListTag sender = compound.getList("senders", 8);
        for (int i = 0; i < sender.size(); i++) {
            data.senders.add(sender.getString(i));
        }

        return data;
    }
}
