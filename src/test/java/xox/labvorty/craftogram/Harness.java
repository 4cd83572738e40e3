package xox.labvorty.craftogram;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.host.Host;
import standin.telegram.TelegramServer;

/** The Telegram stand-in on a free loopback port, and the mod loaded in the stand-in host. */
public final class Harness {
    public static final String TOKEN = "123:TEST";
    public static final long CHAT = -100123;
    public static TelegramServer telegram;
    public static Host host;
    public static final List<JsonObject> RECEIVED = new ArrayList<>();

    /** Clears craftogram/ and starts the Telegram stand-in, with TelegramBot pointed at it. */
    public static TelegramServer telegram() throws Exception {
        clear(Path.of("craftogram"));
        telegram = new TelegramServer(0, TOKEN, Files.createDirectories(Path.of("craftogram-files")));
        System.setProperty("craftogram.telegramApi", "http://127.0.0.1:" + telegram.port());
        return telegram;
    }

    /** Also writes the bot config and loads the mod in the host. */
    public static Host host() throws Exception {
        telegram();
        botConfig(false, false);
        host = new Host();
        host.load(Path.of(CraftoGram.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        return host;
    }

    public static void botConfig(boolean topics, boolean legacyConnector) throws Exception {
        Files.createDirectories(Path.of("craftogram/configs"));
        Files.writeString(Path.of("craftogram/configs/telegram_bot_config.json"), "{\"version\":1,\"bot_token\":\"" + TOKEN
                + "\",\"chat_id\":" + CHAT + ",\"updateInTicks\":0,\"topicsEnabled\":" + topics + ",\"topicId\":7,\"legacyConnector\":" + legacyConnector + "}");
    }

    public static void command(String... lines) throws Exception {
        for (String line : lines) host.command(line);
    }

    /** A message to the bot, in the configured chat unless the JSON names one. */
    public static void post(String json) {
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        if (!message.has("chat")) message.add("chat", JsonParser.parseString("{\"id\":" + CHAT + "}"));
        if (!message.has("from")) message.add("from", JsonParser.parseString("{\"first_name\":\"Ann\"}"));
        telegram.post(message);
    }

    /** A sendMessage body with this text, taken out of those that arrived in any order. */
    public static JsonObject awaitSent(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            telegram.sent.drainTo(RECEIVED);
            for (JsonObject sent : RECEIVED) {
                if (sent.get("text").getAsString().equals(text) && RECEIVED.remove(sent)) return sent;
            }
            Thread.sleep(20);
        }
        return fail("Not sent: " + text + ", only " + RECEIVED);
    }

    /** Ticks the host until the condition holds. */
    public static void tickUntil(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            host.tick(1);
        }
    }

    public static void clear(Path folder) throws Exception {
        if (!Files.exists(folder)) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
