/*
 * Relays server-side player events to a Telegram chat: deaths, earned advancements, chat lines,
 * joins and leaves. Each handler builds a new TelegramBot from the configured token. It fills the
 * event's format template from ConfigsHandler using the placeholder helpers below, then sends the
 * result to the configured chat id with the configured topic settings. Chat lines are also written
 * to a MessageStorage saved on the overworld, which getData looks up or creates.
 */
package xox.labvorty.craftogram.events;

import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import xox.labvorty.craftogram.handlers.ConfigsHandler;
import xox.labvorty.craftogram.handlers.MessageStorage;
import xox.labvorty.craftogram.telegram.TelegramBot;

// Player event handler: relays player events to Telegram
@EventBusSubscriber(modid = "craftogram")
public class PlayerEvents {

    /**
     * Fires for every living entity that dies, not only players; the bot is built before the
     * Player check, so other deaths create a bot but send nothing.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        TelegramBot bot = new TelegramBot(ConfigsHandler.getBotToken());
        // The death text is rendered from the damage source for the dying entity, so it matches
        // the line Minecraft itself would show.
        Component deathMessage = event.getSource().getLocalizedDeathMessage(event.getEntity());

        if (event.getEntity() instanceof Player player) {
            bot.sendMessage(ConfigsHandler.getChatId(), handleDeathMessage(ConfigsHandler.
                    getFormattingForType("playerDeath"), deathMessage.getString()),
                    ConfigsHandler.getTopicsEnabled(), ConfigsHandler.getTopicId());
        }
    }

    @SubscribeEvent
    public static void onAdvancementEvent(AdvancementEvent.AdvancementEarnEvent event) {
        TelegramBot bot = new TelegramBot(ConfigsHandler.getBotToken());
        // Only server players are relayed. An advancement with no display info, or with its toast
        // turned off, returns before anything is sent.
        if (event.getEntity() instanceof ServerPlayer player) {
            Advancement advancement = event.getAdvancement().value();
            Optional<DisplayInfo> displayInfoOpt = advancement.display();

            // Ensuring valid advancement display info
            if (displayInfoOpt.isEmpty()) return;

            DisplayInfo displayInfo = displayInfoOpt.get();

            // Ensuring toast display enabled
            if (!displayInfo.shouldShowToast()) return;

            // Plain strings are taken from the display components so they can be spliced into the
            // text template.
            String playerName = player.getDisplayName().getString();
            String title = displayInfo.getTitle().getString();
            String description = displayInfo.getDescription().getString();

            // Handling placeholders into the final message
            String message = handleAdvancementMessage(playerName,
                    ConfigsHandler.getFormattingForType("advancement"),
                    title, description);

            bot.sendMessage(ConfigsHandler.getChatId(), message, ConfigsHandler.getTopicsEnabled(),
                    ConfigsHandler.getTopicId());
        }
    }

    @SubscribeEvent
    public static void onPlayerChat(ServerChatEvent event) {
        // Unlike the other handlers, this one is not gated on a Player check; every
        // ServerChatEvent produces a Telegram message.
        TelegramBot bot = new TelegramBot(ConfigsHandler.getBotToken());
        // Relays the raw typed text, not the decorated chat component, escaped for the HTML parse mode.
        bot.sendMessage(ConfigsHandler.getChatId(), handlePlayerMessage(ConfigsHandler.getFormattingForType("playerMessage"),
                        event.getUsername(), event.getRawText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")), ConfigsHandler.getTopicsEnabled(),
                ConfigsHandler.getTopicId());

        // Storage lives on the overworld whichever dimension the speaker is in, so all chat lands
        // in one saved record.
        MinecraftServer server = event.getPlayer().server;
        Level level = server.getLevel(Level.OVERWORLD);
        MessageStorage data = getData(level);
        // The stored line is "username: text" built from the raw text, without the HTML escaping
        // applied to the Telegram copy above.
        data.addData((int) (System.currentTimeMillis()), event.getUsername() + ": " + event.getRawText(), event.getUsername(), false, "");
    }

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        TelegramBot bot = new TelegramBot(ConfigsHandler.getBotToken());
        if (event.getEntity() instanceof Player player) {
            bot.sendMessage(ConfigsHandler.getChatId(), handleJoinMessage(player.getDisplayName().getString(),
                    ConfigsHandler.getFormattingForType("playerJoin")), ConfigsHandler.getTopicsEnabled(),
                    ConfigsHandler.getTopicId());
        }
    }

    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        TelegramBot bot = new TelegramBot(ConfigsHandler.getBotToken());
        if (event.getEntity() instanceof Player player) {
            bot.sendMessage(ConfigsHandler.getChatId(), handleLeaveMessage(player.getDisplayName().getString(),
                    ConfigsHandler.getFormattingForType("playerLeave")), ConfigsHandler.getTopicsEnabled(),
                    ConfigsHandler.getTopicId());
        }
    }

    /**
     * String.replace swaps every literal "<user>", so "<user> joined, welcome <user>" with "Steve"
     * gives "Steve joined, welcome Steve"; a template without the placeholder is returned
     * unchanged.
     */
    public static String handleJoinMessage(String player, String message) {
        message = message.replace("<user>", player);
        return message;
    }

    public static String handleLeaveMessage(String player, String message) {
        message = message.replace("<user>", player);
        return message;
    }

    /**
     * Placeholders are replaced in sequence (user, then name, then description), so text inserted
     * by an earlier step is itself searched by the later ones.
     */
    public static String handleAdvancementMessage(String player, String message, String advancement_name, String advancement_description) {
        message = message.replace("<user>", player);
        message = message.replace("<advname>", advancement_name);
        message = message.replace("<advdesc>", advancement_description);
        return message;
    }

    /**
     * Only "<deathmessage>" is filled; the death text already names the player, so no "<user>"
     * placeholder is replaced here.
     */
    public static String handleDeathMessage(String message, String deathMessage) {
        message = message.replace("<deathmessage>", deathMessage);
        return message;
    }

    /**
     * The sender is inserted before the message, so with template "<user>: <message>", sender
     * "Alex" and message "hi" the result is "Alex: hi".
     */
    public static String handlePlayerMessage(String message, String sender, String senderMessage) {
        message = message.replace("<user>", sender);
        message = message.replace("<message>", senderMessage);
        return message;
    }

    /**
     * computeIfAbsent returns the MessageStorage already held under "craftogram_message_storage",
     * or loads it from its saved tag, or creates a new empty one. Because the key is fixed, every
     * caller gets the same instance per server level.
     */
    public static MessageStorage getData(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(
                            MessageStorage::new,
                            (tag, registries) -> MessageStorage.load(tag)
                    ),
                    "craftogram_message_storage"
            );
        } else {
            // A non-server Level, such as a client world, has no saved-data storage to look up, so
            // it is refused with this exception.
            throw new IllegalStateException("World data can only be accessed on the server!");
        }
    }
}
