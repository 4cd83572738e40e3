/*
 * Saves a level's message and image records, rebuilds a level over the same saved map and compares
 * every list, then round-trips the client payload through an unpooled buffer. Both records are
 * reached only through ServerEvents' getters.
 */
package xox.labvorty.craftogram.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.junit.jupiter.api.Test;

import xox.labvorty.craftogram.events.ServerEvents;

/** J17: the world's chat log and image records survive a save, and the client payload its codec. */
class StorageTest {
    @Test
    void storagesSaveAndLoadBackEqualThroughTheLevelsDataStorage() {
        // Both levels are built over this one map, and the reloaded level reads the records from
        // it.
        Map<String, CompoundTag> saved = new HashMap<>();
        DimensionDataStorage storage = new DimensionDataStorage(saved);
        ServerLevel level = new ServerLevel(storage);
        MessageStorage messages = ServerEvents.getMessageData(level);
        // The order is timestamp, text, sender, image flag, image id; a text entry has an empty
        // image id, and an image entry has empty text.
        messages.addData(5, "Ann: hi", "Ann", false, "");
        messages.addData(6, "", "Bob", true, "photo1");
        ImageStorage images = ServerEvents.getImageData(level);
        // Id first, then size, width and height: 900, 400 and 200 here.
        images.addData("photo1", 900, 400, 200);
        storage.save();

        ServerLevel reloaded = new ServerLevel(new DimensionDataStorage(saved));
        MessageStorage loaded = ServerEvents.getMessageData(reloaded);
        // Each record is one position across the parallel lists, so order must survive: index 1 of
        // every list is Bob's image entry.
        assertEquals(List.of(5, 6), loaded.timeStamps);
        assertEquals(List.of("Ann: hi", ""), loaded.messages);
        assertEquals(List.of(false, true), loaded.is_image);
        assertEquals(List.of("", "photo1"), loaded.image_id);
        assertEquals(List.of("Ann", "Bob"), loaded.senders);
        ImageStorage loadedImages = ServerEvents.getImageData(reloaded);
        assertEquals(List.of("photo1"), loadedImages.image_id);
        assertEquals(List.of(900), loadedImages.image_size);
        assertEquals(List.of(400), loadedImages.width);
        assertEquals(List.of(200), loadedImages.height);
    }

    @Test
    void networkMessageCodecRoundTrip() {
        CraftoGramNetworkMessage message = new CraftoGramNetworkMessage(List.of(1, 2), List.of("Ann: hi", ""),
                List.of(false, true), List.of("", "p"), List.of("p"), List.of(400), List.of(200),
                List.of("Ann", "Bob"), List.of(900), "123:TOKEN");
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        CraftoGramNetworkMessage.STREAM_CODEC.encode(buffer, message);
        // The decoded payload is a new object, so this holds only if its equals compares the field
        // values.
        assertEquals(message, CraftoGramNetworkMessage.STREAM_CODEC.decode(buffer));
    }
}
