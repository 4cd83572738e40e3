/*
 * One payload type carries the server's stored chat log, as parallel lists of message and image
 * fields, and an instance sent by a client serves as the request for it. On the server, any
 * incoming instance triggers a broadcast to all players of a new one built by of() from the
 * overworld's stored data. On the client, the lists go into PersonalDigitalAssistantScreen on the
 * main thread. Then each listed image not yet on disk is downloaded through the Telegram bot,
 * within the configured per-file and total size limits. The payload is registered during common
 * setup through CraftoGram.addNetworkMessage.
 */
package xox.labvorty.craftogram.handlers;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import xox.labvorty.craftogram.CraftoGram;
import xox.labvorty.craftogram.events.ServerEvents;
import xox.labvorty.craftogram.screens.screen.PersonalDigitalAssistantScreen;
import xox.labvorty.craftogram.telegram.TelegramBot;

/**
 * The message lists (timeStamps, messages, is_image, imageId, senders) line up by message index,
 * and the image lists (image_id_data, width, height, imageSize) line up by image index.
 */
@EventBusSubscriber
public record CraftoGramNetworkMessage(List<Integer> timeStamps,
                                       List<String> messages, List<Boolean> is_image,
                                       List<String> imageId, List<String> image_id_data,
                                       List<Integer> width, List<Integer> height, List<String> senders,
                                       List<Integer> imageSize, String botToken) implements CustomPacketPayload {
    /**
     * Both sides must use the same id for the payload to be matched to this codec.
     */
    public static final CustomPacketPayload.Type<CraftoGramNetworkMessage> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("craftogram", "image_network_message"));
    /**
     * Each list is written with a length prefix, and the reader mirrors the writer's field order
     * exactly; changing the order or an element type on one side only breaks decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftoGramNetworkMessage> STREAM_CODEC = StreamCodec.of(
            (buf, message) -> {
                buf.writeCollection(message.timeStamps(), FriendlyByteBuf::writeInt);
                buf.writeCollection(message.messages(), FriendlyByteBuf::writeUtf);
                buf.writeCollection(message.is_image(), FriendlyByteBuf::writeBoolean);
                buf.writeCollection(message.imageId(), FriendlyByteBuf::writeUtf);
                buf.writeCollection(message.image_id_data(), FriendlyByteBuf::writeUtf);
                buf.writeCollection(message.width(), FriendlyByteBuf::writeInt);
                buf.writeCollection(message.height(), FriendlyByteBuf::writeInt);
                buf.writeCollection(message.senders(), FriendlyByteBuf::writeUtf);
                buf.writeCollection(message.imageSize(), FriendlyByteBuf::writeInt);
                buf.writeUtf(message.botToken());
            },
            buf -> new CraftoGramNetworkMessage(
                    buf.readList(FriendlyByteBuf::readInt),
                    buf.readList(FriendlyByteBuf::readUtf),
                    buf.readList(FriendlyByteBuf::readBoolean),
                    buf.readList(FriendlyByteBuf::readUtf),
                    buf.readList(FriendlyByteBuf::readUtf),
                    buf.readList(FriendlyByteBuf::readInt),
                    buf.readList(FriendlyByteBuf::readInt),
                    buf.readList(FriendlyByteBuf::readUtf),
                    buf.readList(FriendlyByteBuf::readInt),
                    buf.readUtf()
            )
    );

    @Override
    public Type<CraftoGramNetworkMessage> type() {
        return TYPE;
    }

    /**
     * The server's stored chat log as players get it. The bot token stays on the server, so that
     * field is empty.
     */
    public static CraftoGramNetworkMessage of(MessageStorage messageData, ImageStorage imageData) {
        // The message lists come from MessageStorage and the image lists from ImageStorage, so the
        // two groups may differ in length.
        return new CraftoGramNetworkMessage(messageData.timeStamps, messageData.messages, messageData.is_image,
                messageData.image_id, imageData.image_id, imageData.width, imageData.height,
                messageData.senders, imageData.image_size, "");
    }

    public static void handleMessage(final CraftoGramNetworkMessage message, final IPayloadContext context) {
        // The direction of the packet decides the role: serverbound is a request, clientbound is
        // data to apply.
        if (context.flow() == PacketFlow.SERVERBOUND) {
            // Players get the server's stored chat log, never the lists a client put in the payload.
            Level level = ((ServerPlayer) context.player()).server.getLevel(Level.OVERWORLD);
            // The reply goes to every connected player, not only the one who asked.
            PacketDistributor.sendToAllPlayers(of(ServerEvents.getMessageData(level), ServerEvents.getImageData(level)));
        } else if (context.flow() == PacketFlow.CLIENTBOUND) {
            List<Integer> timeStamps = message.timeStamps();
            List<String> messages = message.messages();
            List<Boolean> is_image = message.is_image();
            List<String> imageIds = message.imageId();
            List<String> image_id_data = message.image_id_data();
            List<Integer> width = message.width();
            List<Integer> height = message.height();
            List<String> senders = message.senders();
            List<Integer> imageSize = message.imageSize();

            // The screen and the Minecraft instance are touched here, so the work is queued onto
            // the client's main thread.
            context.enqueueWork(() -> {
                PersonalDigitalAssistantScreen.syncData(timeStamps, messages, is_image, imageIds, image_id_data, width, height, senders);
                Minecraft mc = Minecraft.getInstance();
                Path gameDirectory = mc.gameDirectory.toPath();
                File outputDirectory = gameDirectory.resolve("craftogram").resolve("images").toFile();
                Path imagesDirectory = gameDirectory.resolve("craftogram").resolve("images").normalize();
                // The bot token comes from this side's own config; the server never sends it.
                String botToken = ConfigsHandler.getBotToken();
                TelegramBot bot = new TelegramBot(botToken);
                // Converts to bytes: the default 2048 KB gives 2,097,152 and 100 MB gives
                // 104,857,600. The total stays within int range only up to 2047 MB.
                int fileSizeLimit = ConfigsHandler.getFileSizeLimit() * 1024;
                int totalSizeLimit = ConfigsHandler.getTotalSizeLimit() * 1024 * 1024;
                int totalSize = 0;
                // Stops at the shorter of the two lists, so a size missing for an id means that id
                // is not downloaded.
                for (int i = 0; i < image_id_data.size() && i < imageSize.size(); i++) {
                    // Skips ids whose "<id>.png" would not land directly in the images folder,
                    // such as ones containing "/" or "..".
                    if (!isInsideDirectory(imagesDirectory, image_id_data.get(i) + ".png")) {
                        continue;
                    }
                    // Both checks are strict: a file of exactly 2,097,152 bytes is skipped under
                    // the default limit. The size is added before checking whether the file is
                    // already saved, so cached images still use up the total budget. With sizes
                    // 1,500,000 then 1,000,000, both pass and the total reaches 2,500,000.
                    if (imageSize.get(i) < fileSizeLimit && totalSize + imageSize.get(i) < totalSizeLimit) {
                        totalSize += imageSize.get(i);
                        TelegramBot.TelegramPhoto photo = new TelegramBot.TelegramPhoto().setFileId(image_id_data.get(i));
                        File imageFile = gameDirectory.resolve("craftogram").resolve("images").resolve(image_id_data.get(i) + ".png").toFile();
                        // downloadPhoto adds the file's own extension, so a saved "<id>.png.<ext>" counts.
                        File[] downloaded = outputDirectory.listFiles((dir, name) -> name.startsWith(imageFile.getName() + "."));
                        // listFiles returns null when the folder does not exist, so a download is
                        // attempted in that case as well.
                        if (downloaded == null || downloaded.length == 0) {
                            try {
                                bot.downloadPhoto(photo, botToken, outputDirectory, image_id_data.get(i) + ".png");
                            } catch (Exception e) {
                                // A failed download is printed and the loop moves on to the next
                                // image.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Normalizing removes "." and ".." segments, and the parent must then equal the directory
     * itself. So "abc.png" passes, while "../x.png" (normalized to the parent folder) and
     * "sub/x.png" (parent is images/sub) fail. The directory passed in must already be normalized
     * for the equals check to match.
     */
    private static boolean isInsideDirectory(Path directory, String fileName) {
        try {
            Path resolved = directory.resolve(fileName).normalize();
            return resolved.startsWith(directory) && directory.equals(resolved.getParent());
        } catch (java.nio.file.InvalidPathException e) {
            // A name the file system cannot express as a path counts as outside.
            return false;
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        // The same handler serves both directions; handleMessage tells them apart by the packet's
        // flow.
        CraftoGram.addNetworkMessage(
                CraftoGramNetworkMessage.TYPE,
                STREAM_CODEC,
                (payload, context) -> handleMessage(payload, context));
    }
}
