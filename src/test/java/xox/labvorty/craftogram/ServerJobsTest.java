/*
 * Tests the server side end to end: a started host with one joined player exchanges messages with
 * a local Telegram server. Each test checks what reaches Telegram, what lands in the overworld's
 * message and image storage, and what files and payloads the client side gets. All tests share one
 * host and the same config files, so a test that changes the bot, language or client config
 * restores it in finally, and tests that inspect storage clear it first. awaitSent removes each
 * matched body from the shared received list, so a later test cannot match the same body again.
 */
package xox.labvorty.craftogram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xox.labvorty.craftogram.Harness.awaitSent;
import static xox.labvorty.craftogram.Harness.command;
import static xox.labvorty.craftogram.Harness.post;
import static xox.labvorty.craftogram.Harness.tickUntil;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xox.labvorty.craftogram.events.ServerEvents;
import xox.labvorty.craftogram.handlers.ConfigsHandler;
import xox.labvorty.craftogram.handlers.CraftoGramNetworkMessage;
import xox.labvorty.craftogram.handlers.ImageStorage;
import xox.labvorty.craftogram.handlers.MessageStorage;
import xox.labvorty.craftogram.items.PersonalDigitalAssistant;

/** J1 to J9, J11, J12 and J15 through the stand-in host and the Telegram stand-in. */
class ServerJobsTest {
    @BeforeAll
    static void startServer() throws Exception {
        Harness.host();
        command("start", "join Alex");
    }

    /**
     * Storage is looked up on each call rather than cached, so it follows whichever server the
     * host is running after a restart.
     */
    private static MessageStorage messages() {
        return ServerEvents.getMessageData(Harness.host.server.getLevel(Level.OVERWORLD));
    }

    private static ImageStorage images() {
        return ServerEvents.getImageData(Harness.host.server.getLevel(Level.OVERWORLD));
    }

    /**
     * Checks the results of loading: the PDA item with a stack size of one, its menu type, the
     * payload type, the three config files, the image folder, and a creative tab titled CraftoGram
     * that holds exactly that one item.
     */
    @Test
    void modLoadsRegistersAndWritesConfigs() {
        ResourceLocation pda = ResourceLocation.fromNamespaceAndPath("craftogram", "personal_digital_assistant");
        Item item = (Item) Harness.host.registry(Registries.ITEM).get(pda);
        assertInstanceOf(PersonalDigitalAssistant.class, item);
        assertEquals(1, item.getMaxStackSize());
        assertTrue(Harness.host.registry(Registries.MENU).containsKey(ResourceLocation.fromNamespaceAndPath("craftogram", "personal_digital_assistant_menu")));
        assertTrue(Harness.host.payloads.containsKey(CraftoGramNetworkMessage.TYPE));
        for (String config : List.of("language_config", "telegram_bot_config", "client_config")) {
            assertTrue(Files.exists(Path.of("craftogram/configs/" + config + ".json")), config);
        }
        assertTrue(Files.isDirectory(Path.of("craftogram/images")));

        CreativeModeTab tab = (CreativeModeTab) Harness.host.registry(Registries.CREATIVE_MODE_TAB)
                .get(ResourceLocation.fromNamespaceAndPath("craftogram", "craftogram_tab"));
        assertEquals("CraftoGram", tab.getDisplayName().getString());
        assertEquals(1, tab.getDisplayItems().size());
        assertEquals(item, tab.getDisplayItems().get(0).getItem());
    }

    /**
     * Storage is seeded with one message and one image, then the server stops. A post to another
     * chat answers the poll that was waiting, and the poll count must stay unchanged over half a
     * second, which shows polling has halted. After restart the started notice is sent, both
     * stores are empty, and a new post gets stored, which shows polling resumed.
     */
    @Test
    void restartSendsNoticesAndClearsTheStoredLog() throws Exception {
        messages().addData(1, "old", "Ann", false, "");
        images().addData("old", 1, 1, 1);
        command("stop");
        awaitSent("Server stopped!");
        int polls = Harness.telegram.polls.get();
        post("{\"chat\":{\"id\":-5},\"text\":\"ends the poll in flight\"}");
        Thread.sleep(500);
        assertEquals(polls, Harness.telegram.polls.get());
        command("start", "join Alex");
        awaitSent("Server started!");
        assertTrue(messages().messages.isEmpty());
        assertTrue(images().image_id.isEmpty());
        post("{\"text\":\"polling again\"}");
        tickUntil(() -> !messages().messages.isEmpty());
    }

    /**
     * Outgoing chat is HTML-escaped, so a<b & c goes out as a&lt;b &amp; c. Join and leave notices
     * are sent as well. The language file is rewritten before the next join and the Russian
     * template appears, so the language is read when each message is formatted; finally writes the
     * English defaults back.
     */
    @Test
    void chatJoinLeaveAndLanguageReachTelegram() throws Exception {
        command("chat Alex hello");
        awaitSent("Alex: hello");
        // The sent line is also appended to the stored log.
        assertEquals("Alex: hello", messages().messages.getLast());
        command("chat Alex a<b & c");
        awaitSent("Alex: a&lt;b &amp; c");
        command("join Bob", "leave Bob");
        awaitSent("Bob joined the game!");
        awaitSent("Bob left the game!");

        JsonObject russian = ConfigsHandler.createDefaultLangConfig();
        russian.addProperty("language", "ru_ru");
        Files.writeString(Path.of("craftogram/configs/language_config.json"), russian.toString());
        try {
            command("join Cid");
            awaitSent("Cid присоединился к игре!");
        } finally {
            Files.writeString(Path.of("craftogram/configs/language_config.json"), ConfigsHandler.createDefaultLangConfig().toString());
        }
    }

    /**
     * A mob death, an advancement marked not to toast and an advancement with no display data come
     * before a player death and a shown advancement, and only the last two may be sent. The chat
     * line goes last, so the check runs after the earlier events were handled. The regex rejects
     * any body holding Zombie, Hidden, or the double space an empty advancement name would leave.
     */
    @Test
    void onlyPlayerDeathsAndToastAdvancementsAreSent() throws Exception {
        command("mobdie", "advance Alex Hidden | secret notoast");
        // This event is posted straight on the bus with an advancement built with no display info.
        Harness.host.bus.post(new AdvancementEvent.AdvancementEarnEvent(Harness.host.server.getPlayerList().getPlayers().get(0),
                new AdvancementHolder(ResourceLocation.withDefaultNamespace("recipes/x"), new Advancement(Optional.empty()))));
        command("die Alex Alex fell from a high place", "advance Alex Stone Age | Mine stone");
        awaitSent("Alex fell from a high place");
        // The description follows the title after a space and a newline.
        awaitSent("Alex received advancement Stone Age \nMine stone");
        command("chat Alex done");
        awaitSent("Alex: done");
        Harness.RECEIVED.forEach(sent -> assertFalse(sent.toString().matches(".*(Zombie|Hidden|advancement  ).*"), sent.toString()));
    }

    /**
     * Each message kind is posted once, plus one post from another chat that must be dropped and
     * one video-chat invitation that adds no entry, so fifteen posts give thirteen stored lines.
     * Standard output is captured because the player's chat shows up there, prefixed by the player
     * name in brackets.
     */
    @Test
    void telegramMessagesOfEachKindReachPlayersAndStorage() throws Exception {
        Harness.botConfig(false, true);
        messages().clearData();
        images().clearData();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            post("{\"text\":\"hi\"}");
            // Of the two sizes, the last one, p at 400x200, is the one stored as the image.
            post("{\"photo\":[{\"file_id\":\"thumb\",\"file_size\":90,\"width\":40,\"height\":20},{\"file_id\":\"p\",\"file_size\":900,\"width\":400,\"height\":200}]}");
            post("{\"audio\":{\"duration\":3,\"file_size\":1000}}");
            post("{\"document\":{\"file_name\":\"r.pdf\",\"file_size\":10}}");
            post("{\"document\":{\"file_size\":11}}");
            post("{\"sticker\":{\"emoji\":\"*\",\"is_video\":false,\"is_animated\":true}}");
            post("{\"video\":{\"duration\":5,\"file_size\":20}}");
            post("{\"video_note\":{\"duration\":6,\"file_size\":30}}");
            post("{\"voice\":{\"duration\":7,\"file_size\":40}}");
            post("{\"poll\":{\"question\":\"?\"}}");
            post("{\"pinned_message\":{\"from\":{\"first_name\":\"Bob\"},\"text\":\"rules\"}}");
            post("{\"new_chat_members\":[{\"first_name\":\"Cid\"},{\"first_name\":\"Dee\",\"last_name\":\"Ray\"}]}");
            post("{\"video_chat_participants_invited\":{\"users\":[]}}");
            post("{\"chat\":{\"id\":-5},\"text\":\"other chat\"}");
            post("{\"left_chat_member\":{\"first_name\":\"Eve\"}}");
            tickUntil(() -> messages().messages.size() >= 13);
        } finally {
            System.setOut(out);
            Harness.botConfig(false, false);
        }
        // Sizes print as doubles, so 1000 bytes show as 1000.0. A document without a name leaves
        // its name placeholder empty, and the photo's log entry is an empty string.
        assertEquals(List.of("Ann: hi", "", "Ann sent audio with size: 1000.0 Bytes and duration: 3",
                "Ann sent document with size: 10.0 Bytes and name: r.pdf", "Ann sent document with size: 11.0 Bytes and name: ",
                "Ann sent sticker with emoji: * is video: false is animated: true",
                "Ann sent video with size: 20.0 Bytes and duration: 5 seconds",
                "Ann sent video note with size: 30.0 Bytes and duration 6 seconds",
                "Ann sent voice with size: 40.0 Bytes and duration: 7 seconds", "Ann sent poll",
                "Ann pinned message: \"Bob: rules\"", "Cid, Dee Ray joined the chat", "Eve left the chat"), messages().messages);
        // Only the second entry, the photo, is flagged as an image.
        assertEquals(List.of(false, true), messages().is_image.subList(0, 2));
        assertEquals(List.of("p"), images().image_id);
        assertEquals(List.of(400, 200), List.of(images().width.get(0), images().height.get(0)));
        // The player's chat still receives a photo line with the 900-byte size, even though the
        // stored log entry is empty.
        assertTrue(seen.toString().contains("[Alex] Ann: hi\n[Alex] Ann sent photo with size: 900.0 Bytes\n"), seen.toString());
    }

    /**
     * Topics are on and the config's topic id is 7. Posts with no topic and posts in thread 8 are
     * dropped, only thread 7 is stored, and outgoing chat carries message_thread_id 7.
     */
    @Test
    void topicsFilterIncomingAndRouteOutgoing() throws Exception {
        Harness.botConfig(true, false);
        messages().clearData();
        try {
            post("{\"text\":\"no topic\"}");
            post("{\"is_topic_message\":true,\"message_thread_id\":8,\"text\":\"other topic\"}");
            post("{\"is_topic_message\":true,\"message_thread_id\":7,\"text\":\"our topic\"}");
            tickUntil(() -> !messages().messages.isEmpty());
            assertEquals(List.of("Ann: our topic"), messages().messages);
            command("chat Alex to topic");
            assertEquals(7, awaitSent("Alex: to topic").get("message_thread_id").getAsInt());
        } finally {
            Harness.botConfig(false, false);
        }
    }

    /**
     * The client limit of 1 KB means a 5000-byte photo is refused and a 500-byte one is
     * downloaded, and a file id containing ../ must not write outside the image folder. The
     * payload handler is wrapped so every payload the client receives is recorded before being
     * passed on.
     */
    @Test
    @SuppressWarnings("unchecked")
    void clientDownloadsPhotosWithinLimitsAndClearsThemOnDisconnect() throws Exception {
        Files.writeString(Path.of("craftogram/configs/client_config.json"), "{\"version\":1,\"fileSizeLimitKB\":1,\"totalSizeLimitMB\":100}");
        Files.write(Path.of("craftogram-files/small.png"), new byte[]{1, 2, 3});
        Files.write(Path.of("craftogram-files/big.png"), new byte[]{4, 5, 6});
        List<CraftoGramNetworkMessage> synced = new ArrayList<>();
        var registration = (PayloadRegistrar.Registration<CraftoGramNetworkMessage>) Harness.host.payloads.get(CraftoGramNetworkMessage.TYPE);
        Harness.host.payloads.put(CraftoGramNetworkMessage.TYPE, new PayloadRegistrar.Registration<>(registration.codec(), (payload, context) -> {
            synced.add(payload);
            registration.handler().handle(payload, context);
        }));
        Harness.botConfig(false, true);
        images().clearData();
        try {
            post("{\"photo\":[{\"file_id\":\"big\",\"file_size\":5000,\"width\":1,\"height\":1}]}");
            post("{\"photo\":[{\"file_id\":\"../escaped\",\"file_size\":10,\"width\":1,\"height\":1}]}");
            post("{\"photo\":[{\"file_id\":\"small\",\"file_size\":500,\"width\":1,\"height\":1}]}");
            // The saved name is the served file name with .png added, so small.png becomes
            // small.png.png.
            tickUntil(() -> Files.exists(Path.of("craftogram/images/small.png.png")));
            // The source shrinks to one byte, yet after three more ticks the saved file still
            // holds three bytes, so a file already downloaded is not fetched again.
            Files.write(Path.of("craftogram-files/small.png"), new byte[]{9});
            Harness.host.tick(3);
        } finally {
            Harness.botConfig(false, false);
        }
        assertEquals(3, Files.size(Path.of("craftogram/images/small.png.png")));
        assertFalse(Files.exists(Path.of("craftogram/images/big.png.png")));
        assertFalse(Files.exists(Path.of("craftogram/escaped.png.png")));
        // The payload sent to the client carries an empty bot token.
        assertEquals("", synced.getLast().botToken());

        // A client's message makes the server send its own log on, not the client's lists or token.
        Files.delete(Path.of("craftogram/images/small.png.png"));
        Files.write(Path.of("craftogram-files/forged.png"), new byte[]{7});
        // The context reports the first server player as the sender and runs queued work
        // immediately. The deleted small image coming back shows that the server's own log was
        // sent in reply.
        CraftoGramNetworkMessage.handleMessage(new CraftoGramNetworkMessage(List.of(1), List.of("forged"), List.of(true), List.of("forged"),
                List.of("forged"), List.of(1), List.of(1), List.of("Eve"), List.of(10), "123:FORGED"), new IPayloadContext() {
            public PacketFlow flow() {
                return PacketFlow.SERVERBOUND;
            }

            public Player player() {
                return Harness.host.server.getPlayerList().getPlayers().get(0);
            }

            public void enqueueWork(Runnable task) {
                task.run();
            }
        });
        tickUntil(() -> Files.exists(Path.of("craftogram/images/small.png.png")));
        assertFalse(Files.exists(Path.of("craftogram/images/forged.png.png")));
        assertFalse(synced.getLast().messages().contains("forged"));

        // Disconnecting must leave the image folder empty.
        command("disconnect");
        try (var left = Files.list(Path.of("craftogram/images"))) {
            assertEquals(0, left.count());
        }
    }
}
