/*
 * Connects a Telegram chat to the Minecraft server. On server start it announces the start, clears
 * the overworld's message and image saved data, and submits one background task that polls the bot
 * and pushes each update onto a concurrent queue. Every server tick advances a counter, and when
 * it fires, the server thread drains the queue. It drops updates from other chats or topics,
 * formats each kept message with the handle method for its first non-null content kind, and
 * records it in storage. When the legacy-connector setting is on, the formatted components go to
 * players and both storages are broadcast. On stop it announces the stop and cancels polling.
 */
package xox.labvorty.craftogram.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import xox.labvorty.craftogram.CraftoGram;
import xox.labvorty.craftogram.handlers.ConfigsHandler;
import xox.labvorty.craftogram.handlers.CraftoGramNetworkMessage;
import xox.labvorty.craftogram.handlers.ImageStorage;
import xox.labvorty.craftogram.handlers.MessageStorage;
import xox.labvorty.craftogram.telegram.TelegramBot;

@EventBusSubscriber
public class ServerEvents {
    /**
     * Tick counter for the drain throttle; it counts up from 1 and is reset to 1 each time the
     * queue is drained.
     */
    private static int serverTick = 1;
    /**
     * Highest Telegram update id seen so far. It starts at -1 so the first poll starts from 0.
     * Both the polling thread and the tick handler raise it with an atomic max, so it never
     * decreases.
     */
    private static final AtomicInteger lastUpdateId = new AtomicInteger(-1);
    private static boolean isFetching = false;
    /**
     * Guards against submitting a second polling task if the start event fires again before a
     * stop. It is reset on stop so a later start in the same JVM polls again.
     */
    private static boolean started = false;
    /**
     * One daemon platform thread, so polling runs one request at a time and does not keep the JVM
     * alive on shutdown.
     */
    private static final ExecutorService TELEGRAM_EXECUTOR = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().factory());
    /**
     * Handle to the running poll task, kept so the stop handler can interrupt it.
     */
    private static Future<?> polling;
    /**
     * Hand-off between the polling thread (producer) and the server thread (consumer), so updates
     * are only turned into game messages on the server thread.
     */
    private static final ConcurrentLinkedQueue<TelegramBot.TelegramUpdate> UPDATE_QUEUE = new ConcurrentLinkedQueue<>();

    @SubscribeEvent
    public static void onServerStart(ServerStartingEvent event) {
        // A fresh bot is built from the configured token. The same instance is captured by the
        // polling task below and used for its whole life.
        TelegramBot bot = new TelegramBot(ConfigsHandler.getBotToken());
        bot.sendMessage(
                ConfigsHandler.getChatId(), ConfigsHandler.getFormattingForType("serverStart"),
                ConfigsHandler.getTopicsEnabled(), ConfigsHandler.getTopicId()
        );

        MinecraftServer server = event.getServer();
        Level level = server.getLevel(Level.OVERWORLD);
        MessageStorage messageData = getMessageData(level);
        ImageStorage imageData = getImageData(level);

        // Both storages are wiped at every start, so messages recorded in an earlier run are gone
        // before any client receives the storage packet.
        messageData.clearData();
        imageData.clearData();

        if (!started) {
            started = true;
            // Background long-polling until the server stops; updates are consumed on the server thread
            polling = TELEGRAM_EXECUTOR.submit(() -> {
                while (true) {
                    try {
                        // Asks for updates starting one past the highest id seen. With
                        // lastUpdateId at 41 the request starts at 42, so updates already queued
                        // are not fetched again.
                        TelegramBot.TelegramUpdate[] updates = bot.getUpdates(lastUpdateId.get() + 1, 100, 30);
                        for (TelegramBot.TelegramUpdate update : updates) {
                            UPDATE_QUEUE.add(update);
                            // Raised per update as it is queued, so the next request's starting
                            // point already accounts for this batch even before the server thread
                            // consumes it.
                            lastUpdateId.accumulateAndGet(update.update_id, Math::max);
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException stopped) {
                        return;
                    } catch (Exception e) {
                        CraftoGram.LOGGER.error("Polling error", e);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException stopped) {
                            return;
                        }
                    }
                }
            });
        }
    }

    @SubscribeEvent
    public static void onServerStop(ServerStoppingEvent event) {
        TelegramBot bot = new TelegramBot(ConfigsHandler.getBotToken());
        bot.sendMessage(
                ConfigsHandler.getChatId(), ConfigsHandler.getFormattingForType("serverStop"),
                ConfigsHandler.getTopicsEnabled(), ConfigsHandler.getTopicId()
        );
        if (started) {
            started = false;
            // cancel(true) interrupts the polling thread; the shared executor itself stays alive
            // for a later start.
            polling.cancel(true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Pre event) {
        MinecraftServer server = event.getServer();
        Level level = server.getLevel(Level.OVERWORLD);
        MessageStorage messageData = getMessageData(level);
        ImageStorage imageData = getImageData(level);
        int updateTime = ConfigsHandler.getTimePerUpdate();

        // Throttle trace with updateTime 3: the counter goes 1→2, 2→3, 3→4 over three ticks. On
        // the fourth tick 4 > 3, so the queue drains and the counter resets. Draining therefore
        // happens every updateTime+1 ticks. A value of 0 (or a negative one) drains every tick.
        if (serverTick <= updateTime && updateTime != 0) {
            serverTick++;
        } else {
            serverTick = 1;
            List<Component> sendMessages = new ArrayList<>();
            // Drains everything queued so far. The null check below covers poll() finding the
            // queue empty.
            while (!UPDATE_QUEUE.isEmpty()) {
                TelegramBot.TelegramUpdate update = UPDATE_QUEUE.poll();
                if (update == null) continue;

                // Keeps the shared id at least as high as any update consumed here.
                lastUpdateId.accumulateAndGet(update.update_id, Math::max);

                TelegramBot.TelegramMessage message;
                // Updates without a message are discarded without further handling.
                if (update.message == null) continue;
                else message = update.message;

                // Only the configured chat is relayed.
                if (message.chat.id != ConfigsHandler.getChatId()) continue;
                // With topics enabled, a message must also be a topic message in the configured
                // thread; plain chat messages are skipped.
                if (ConfigsHandler.getTopicsEnabled())
                    if (!message.is_topic_message || message.message_thread_id != ConfigsHandler.getTopicId())
                        continue;

                List<TelegramBot.TelegramPhoto> photos = message.photo;
                TelegramBot.TelegramAudio audio = message.audio;
                TelegramBot.TelegramDocument document = message.document;
                TelegramBot.TelegramSticker sticker = message.sticker;
                TelegramBot.TelegramVideo video = message.video;
                TelegramBot.TelegramVideoNote videoNote = message.video_note;
                TelegramBot.TelegramVoice voice = message.voice;
                TelegramBot.TelegramPoll poll = message.poll;
                TelegramBot.TelegramMessage pinnedMessage = message.pinned_message;
                List<TelegramBot.TelegramUser> newMembers = message.new_chat_members;
                TelegramBot.TelegramUser leftMember = message.left_chat_member;
                TelegramBot.TelegramVideoChatInvite videoChatInvite = message.video_chat_participants_invited;

                // Content kinds are tested in this fixed order, and only the first non-null one is
                // formatted and stored. Plain text is the fallback when none is set.
                if (photos != null) {
                    // Uses the last entry of the photo list, for both the chat line and the stored
                    // image record.
                    sendMessages.add(handlePhotoMessage(photos.getLast(), ConfigsHandler.getFormattingForType("photo"), message.getSenderName()));
                    // Photo entries store empty text, the image flag set to true and the file id.
                    // The id links the entry to the image record added next.
                    messageData.addData(
                            (int)System.currentTimeMillis(), "",
                            message.getSenderName(), true, photos.getLast().file_id
                    );
                    imageData.addData(photos.getLast().file_id, photos.getLast().file_size, photos.getLast().width, photos.getLast().height);
                } else if (audio != null) {
                    sendMessages.add(handleAudioMessage(audio, ConfigsHandler.getFormattingForType("audio"), message.getSenderName()));
                    // Stored text is the plain string of the same formatted component, so storage
                    // and chat show identical wording.
                    messageData.addData(
                            (int)System.currentTimeMillis(), handleAudioMessage(audio, ConfigsHandler.getFormattingForType("audio"), message.getSenderName()).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (document != null) {
                    sendMessages.add(handleDocumentMessage(document, ConfigsHandler.getFormattingForType("document"), message.getSenderName()));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handleDocumentMessage(document, ConfigsHandler.getFormattingForType("document"), message.getSenderName()).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (sticker != null) {
                    sendMessages.add(handleStickerMessage(sticker, ConfigsHandler.getFormattingForType("sticker"), message.getSenderName()));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handleStickerMessage(sticker, ConfigsHandler.getFormattingForType("sticker"), message.getSenderName()).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (video != null) {
                    sendMessages.add(handleVideoMessage(video, ConfigsHandler.getFormattingForType("video"), message.getSenderName()));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handleVideoMessage(video, ConfigsHandler.getFormattingForType("video"), message.getSenderName()).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (videoNote != null) {
                    sendMessages.add(handleVideoNoteMessage(videoNote, ConfigsHandler.getFormattingForType("videoNote"), message.getSenderName()));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handleVideoNoteMessage(videoNote, ConfigsHandler.getFormattingForType("videoNote"), message.getSenderName()).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (voice != null) {
                    sendMessages.add(handleVoiceMessage(voice, ConfigsHandler.getFormattingForType("voice"), message.getSenderName()));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handleVoiceMessage(voice, ConfigsHandler.getFormattingForType("voice"), message.getSenderName()).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (poll != null) {
                    sendMessages.add(handlePollMessage(poll, ConfigsHandler.getFormattingForType("poll"), message.getSenderName()));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handlePollMessage(poll, ConfigsHandler.getFormattingForType("poll"), message.getSenderName()).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (pinnedMessage != null) {
                    sendMessages.add(handlePinnedMessage(pinnedMessage, ConfigsHandler.getFormattingForType("pinnedMessage"), message.getSenderName()));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handlePinnedMessage(pinnedMessage, ConfigsHandler.getFormattingForType("pinnedMessage"), message.getSenderName()).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (newMembers != null) {
                    // Join notices substitute member names rather than a sender, but the entry is
                    // still stored under the message's sender name.
                    sendMessages.add(handleNewMembersMessage(newMembers, ConfigsHandler.getFormattingForType("newMembers")));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handleNewMembersMessage(newMembers, ConfigsHandler.getFormattingForType("newMembers")).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (leftMember != null) {
                    sendMessages.add(handleLeftMemberMessage(leftMember, ConfigsHandler.getFormattingForType("leftMember")));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handleLeftMemberMessage(leftMember, ConfigsHandler.getFormattingForType("leftMember")).getString(),
                            message.getSenderName(), false, ""
                    );
                } else if (videoChatInvite != null) {
                    // Video chat invitations produce neither a chat line nor a stored entry.
                    continue;
                } else {
                    // Fallback for plain messages; a null text becomes an empty string inside
                    // handleBaseMessage.
                    sendMessages.add(handleBaseMessage(ConfigsHandler.getFormattingForType("baseMessage"), message.getSenderName(), message.text));
                    messageData.addData(
                            (int)System.currentTimeMillis(), handleBaseMessage(ConfigsHandler.getFormattingForType("baseMessage"), message.getSenderName(), message.text).getString(),
                            message.getSenderName(), false, ""
                    );
                }
            }

            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            // Every online player receives each formatted line in arrival order, only when the
            // legacy-connector setting is on.
            for (ServerPlayer player : players) for (Component message : sendMessages) if (ConfigsHandler.getLegacyConnector()) player.sendSystemMessage(message);
            if (ConfigsHandler.getLegacyConnector()) {
                // Sends both storages to all players once per drain, even when no new lines
                // arrived.
                PacketDistributor.sendToAllPlayers(CraftoGramNetworkMessage.of(messageData, imageData));
            }
        }
    }

    /**
     * Replaces <user> first, then <text>; a null text yields an empty substitution rather than the
     * word null.
     */
    public static Component handleBaseMessage(String message, String sender, String text) {
        message = message.replace("<user>", sender);
        message = message.replace("<text>", text == null ? "" : text);
        return Component.literal(message);
    }

    public static Component handlePhotoMessage(TelegramBot.TelegramPhoto photo, String message, String sender) {
        // Size trace: 1572864 bytes gives 1536.00 for kilobytes and 1.50 for megabytes. The bytes
        // placeholder uses String.valueOf on a double, giving 1572864.0. String.format uses the
        // default locale, so the decimal separator can differ.
        double bytes = photo.file_size;
        double kilobytes =  (bytes / 1024);
        double megabytes = (kilobytes / 1024);

        message = message.replace("<user>", sender);
        message = message.replace("<filesize_bytes>", String.valueOf(bytes));
        message = message.replace("<filesize_kilobytes>", String.format("%.2f", kilobytes));
        message = message.replace("<filesize_megabytes>", String.format("%.2f", megabytes));

        return Component.literal(message);
    }

    public static Component handleAudioMessage(TelegramBot.TelegramAudio audio, String message, String sender) {
        double bytes = audio.file_size;
        double kilobytes =  (bytes / 1024);
        double megabytes = (kilobytes / 1024);
        int duration = audio.duration;

        message = message.replace("<user>", sender);
        message = message.replace("<filesize_bytes>", String.valueOf(bytes));
        message = message.replace("<filesize_kilobytes>", String.format("%.2f", kilobytes));
        message = message.replace("<filesize_megabytes>", String.format("%.2f", megabytes));
        // Duration is inserted as the raw integer from the audio object, without unit conversion.
        message = message.replace("<duration>", String.valueOf(duration));

        return Component.literal(message);
    }

    public static Component handleDocumentMessage(TelegramBot.TelegramDocument document, String message, String sender) {
        double bytes = document.file_size;
        double kilobytes =  (bytes / 1024);
        double megabytes = (kilobytes / 1024);

        message = message.replace("<user>", sender);
        // A missing file name becomes an empty substitution.
        message = message.replace("<filename>", document.file_name == null ? "" : document.file_name);
        message = message.replace("<filesize_bytes>", String.valueOf(bytes));
        message = message.replace("<filesize_kilobytes>", String.format("%.2f", kilobytes));
        message = message.replace("<filesize_megabytes>", String.format("%.2f", megabytes));

        return Component.literal(message);
    }

    public static Component handleStickerMessage(TelegramBot.TelegramSticker sticker, String message, String sender) {
        boolean isanimated = sticker.is_animated;
        boolean isvideo = sticker.is_video;
        // A sticker without an emoji yields an empty component, which the tick handler still adds
        // to the chat list and storage.
        String emoji = sticker.emoji; if (emoji == null) return Component.empty();

        message = message.replace("<user>", sender);
        message = message.replace("<isvideo>", String.valueOf(isvideo));
        message = message.replace("<isanimated>", String.valueOf(isanimated));
        message = message.replace("<emoji>", emoji);

        return Component.literal(message);
    }

    public static Component handleVideoMessage(TelegramBot.TelegramVideo video, String message, String sender) {
        double bytes = video.file_size;
        double kilobytes =  (bytes / 1024);
        double megabytes = (kilobytes / 1024);
        int duration = video.duration;

        message = message.replace("<user>", sender);
        message = message.replace("<filesize_bytes>", String.valueOf(bytes));
        message = message.replace("<filesize_kilobytes>", String.format("%.2f", kilobytes));
        message = message.replace("<filesize_megabytes>", String.format("%.2f", megabytes));
        message = message.replace("<duration>", String.valueOf(duration));

        return Component.literal(message);
    }

    public static Component handleVideoNoteMessage(TelegramBot.TelegramVideoNote video, String message, String sender) {
        double bytes = video.file_size;
        double kilobytes =  (bytes / 1024);
        double megabytes = (kilobytes / 1024);
        int duration = video.duration;

        message = message.replace("<user>", sender);
        message = message.replace("<filesize_bytes>", String.valueOf(bytes));
        message = message.replace("<filesize_kilobytes>", String.format("%.2f", kilobytes));
        message = message.replace("<filesize_megabytes>", String.format("%.2f", megabytes));
        message = message.replace("<duration>", String.valueOf(duration));

        return Component.literal(message);
    }

    public static Component handleVoiceMessage(TelegramBot.TelegramVoice voice, String message, String sender) {
        double bytes = voice.file_size;
        double kilobytes =  (bytes / 1024);
        double megabytes = (kilobytes / 1024);
        int duration = voice.duration;

        message = message.replace("<user>", sender);
        message = message.replace("<filesize_bytes>", String.valueOf(bytes));
        message = message.replace("<filesize_kilobytes>", String.format("%.2f", kilobytes));
        message = message.replace("<filesize_megabytes>", String.format("%.2f", megabytes));
        message = message.replace("<duration>", String.valueOf(duration));

        return Component.literal(message);
    }

    /**
     * Polls only substitute the user; no poll contents reach the text.
     */
    public static Component handlePollMessage(TelegramBot.TelegramPoll poll, String message, String sender) {
        message = message.replace("<user>", sender);
        return Component.literal(message);
    }

    /**
     * Renders the pinned message with the same dispatch order as the tick handler, using the
     * pinned message's own sender, then inserts the result into <message>. Nested pins recurse
     * until a message has no pinned_message.
     */
    public static Component handlePinnedMessage(TelegramBot.TelegramMessage tmessage, String message, String sender) {
        List<TelegramBot.TelegramPhoto> photos = tmessage.photo;
        TelegramBot.TelegramAudio audio = tmessage.audio;
        TelegramBot.TelegramDocument document = tmessage.document;
        TelegramBot.TelegramSticker sticker = tmessage.sticker;
        TelegramBot.TelegramVideo video = tmessage.video;
        TelegramBot.TelegramVideoNote videoNote = tmessage.video_note;
        TelegramBot.TelegramVoice voice = tmessage.voice;
        TelegramBot.TelegramPoll poll = tmessage.poll;
        TelegramBot.TelegramMessage pinnedMessage = tmessage.pinned_message;
        List<TelegramBot.TelegramUser> newMembers = tmessage.new_chat_members;
        TelegramBot.TelegramUser leftMember = tmessage.left_chat_member;
        TelegramBot.TelegramVideoChatInvite videoChatInvite = tmessage.video_chat_participants_invited;

        // Stays empty when the pinned message is a video chat invitation.
        String pinnedText = "";

        if (photos != null) {
            pinnedText = handlePhotoMessage(photos.getLast(), ConfigsHandler.getFormattingForType("photo"), tmessage.getSenderName()).getString();
        } else if (audio != null) {
            pinnedText = handleAudioMessage(audio, ConfigsHandler.getFormattingForType("audio"), tmessage.getSenderName()).getString();
        } else if (document != null) {
            pinnedText = handleDocumentMessage(document, ConfigsHandler.getFormattingForType("document"), tmessage.getSenderName()).getString();
        } else if (sticker != null) {
            pinnedText = handleStickerMessage(sticker, ConfigsHandler.getFormattingForType("sticker"), tmessage.getSenderName()).getString();
        } else if (video != null) {
            pinnedText = handleVideoMessage(video, ConfigsHandler.getFormattingForType("video"), tmessage.getSenderName()).getString();
        } else if (videoNote != null) {
            pinnedText = handleVideoNoteMessage(videoNote, ConfigsHandler.getFormattingForType("videoNote"), tmessage.getSenderName()).getString();
        } else if (voice != null) {
            pinnedText = handleVoiceMessage(voice, ConfigsHandler.getFormattingForType("voice"), tmessage.getSenderName()).getString();
        } else if (poll != null) {
            pinnedText = handlePollMessage(poll, ConfigsHandler.getFormattingForType("poll"), tmessage.getSenderName()).getString();
        } else if (pinnedMessage != null) {
            pinnedText = handlePinnedMessage(pinnedMessage, ConfigsHandler.getFormattingForType("pinnedMessage"), tmessage.getSenderName()).getString();
        } else if (newMembers != null) {
            pinnedText = handleNewMembersMessage(newMembers, ConfigsHandler.getFormattingForType("newMembers")).getString();
        } else if (leftMember != null) {
            pinnedText = handleLeftMemberMessage(leftMember, ConfigsHandler.getFormattingForType("leftMember")).getString();
        } else if (videoChatInvite != null) {
            // Do nothing
        } else {
            pinnedText = handleBaseMessage(ConfigsHandler.getFormattingForType("baseMessage"), tmessage.getSenderName(), tmessage.text).getString();
        }

        // <user> here is the person who pinned, not the author of the pinned message.
        message = message.replace("<user>", sender);
        message = message.replace("<message>", pinnedText);

        return Component.literal(message);
    }

    /**
     * Joins full names with ", ": two users named Ann Lee and Bo give "Ann Lee, Bo". An empty list
     * gives an empty substitution.
     */
    public static Component handleNewMembersMessage(List<TelegramBot.TelegramUser> users, String message) {
        StringBuilder theUsers = new StringBuilder();
        for (int i = 0; i < users.size(); i++) {
            if (i > 0) theUsers.append(", ");
            theUsers.append(users.get(i).getFullName());
        }

        String finalMessage = message.replace("<users>", theUsers.toString());
        return Component.literal(finalMessage);
    }

    public static Component handleLeftMemberMessage(TelegramBot.TelegramUser user, String message) {
        message = message.replace("<user>", user.getFullName());
        return Component.literal(message);
    }

    /**
     * Returns the saved data stored under this key, loading it from disk or creating an empty one
     * on first use. Any non-server level, including null, throws instead.
     */
    public static MessageStorage getMessageData(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(
                            MessageStorage::new,
                            (tag, registries) -> MessageStorage.load(tag)
                    ),
                    "craftogram_message_storage"
            );
        } else {
            throw new IllegalStateException("World data can only be accessed on the server!");
        }
    }

    /**
     * Same lookup as getMessageData but for image records, under a separate key, so the two
     * storages are saved independently.
     */
    public static ImageStorage getImageData(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(ImageStorage::new, (tag, registries) -> ImageStorage.load(tag)),
                    "craftogram_image_storage"
            );
        } else {
            throw new IllegalStateException("World data can only be accessed on the server!");
        }
    }
}
