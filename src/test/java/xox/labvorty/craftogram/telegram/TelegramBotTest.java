/*
 * Checks TelegramBot's requests against the TelegramServer from Harness.telegram(), which records
 * messages in its sent queue and uploads in its documents queue. One server and one bot, made
 * once, serve all tests. A ten-second poll gives null for a request that never arrives, so the
 * test fails instead of hanging.
 */
package xox.labvorty.craftogram.telegram;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.telegram.TelegramServer;
import xox.labvorty.craftogram.Harness;

/** J16: TelegramBot's calls against the Telegram stand-in. */
class TelegramBotTest {
    private static TelegramServer telegram;
    private static TelegramBot bot;

    @BeforeAll
    static void start() throws Exception {
        telegram = Harness.telegram();
        bot = new TelegramBot(Harness.TOKEN);
    }

    @Test
    void sendMessageGoesToTheChatOrItsTopic() throws Exception {
        assertFalse(bot.sendMessage(-100, "<b>plain</b>", false, 0));
        JsonObject plain = telegram.sent.poll(10, TimeUnit.SECONDS);
        assertEquals(-100, plain.get("chat_id").getAsLong());
        assertEquals("<b>plain</b>", plain.get("text").getAsString());
        assertEquals("HTML", plain.get("parse_mode").getAsString());
        // With the topic flag false, no thread id is sent at all, not even the 0 that was passed.
        assertFalse(plain.has("message_thread_id"));

        bot.sendMessage(-100, "topic", true, 7);
        assertEquals(7, telegram.sent.poll(10, TimeUnit.SECONDS).get("message_thread_id").getAsInt());
    }

    @Test
    void getUpdatesReturnsPostedMessagesUntilConfirmed() {
        JsonObject message = new JsonObject();
        message.addProperty("text", "hi");
        // The new update's id is used as the offset, so it is the first update returned.
        int id = telegram.post(message).get("update_id").getAsInt();
        TelegramBot.TelegramUpdate[] updates = bot.getUpdates(id, 100, 0);
        assertEquals(1, updates.length);
        assertEquals("hi", updates[0].message.text);
        // A wrong token gives an empty array rather than an exception.
        assertEquals(0, new TelegramBot("123:WRONG").getUpdates(id, 100, 0).length);
        // An offset past the update confirms it, so it is not returned again.
        assertEquals(0, bot.getUpdates(id + 1, 100, 0).length);
    }

    @Test
    void downloadsWriteTheServedBytesWithTheirExtensions() throws Exception {
        Files.write(Path.of("craftogram-files/photo9.png"), new byte[]{1, 2});
        Files.write(Path.of("craftogram-files/doc9.bin"), new byte[]{3, 4, 5});
        File out = Files.createDirectories(Path.of("downloads")).toFile();

        // The extension comes from the served file: photo9.png saved as shot gives shot.png.
        File photo = bot.downloadPhoto(new TelegramBot.TelegramPhoto().setFileId("photo9"), Harness.TOKEN, out, "shot");
        assertEquals("shot.png", photo.getName());
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(photo.toPath()));

        TelegramBot.TelegramDocument document = new Gson().fromJson("{\"file_id\":\"doc9\",\"file_name\":\"report.v2.pdf\"}", TelegramBot.TelegramDocument.class);
        // The name keeps only the last extension of file_name: report.v2.pdf saved as copy gives
        // copy.pdf, not the .bin of the served file.
        File saved = bot.downloadDocument(document, Harness.TOKEN, -100, "copy", out);
        assertEquals("copy.pdf", saved.getName());
        assertArrayEquals(new byte[]{3, 4, 5}, Files.readAllBytes(saved.toPath()));
    }

    @Test
    void sendDocumentDeliversNameAndCaption() throws Exception {
        Path file = Files.writeString(Path.of("log.txt"), "12345");
        assertTrue(bot.sendDocument(-100, file.toFile(), "server log", Harness.TOKEN));
        JsonObject document = telegram.documents.poll(10, TimeUnit.SECONDS);
        // Read as a string here, where sendMessage's chat_id was read as a number.
        assertEquals("-100", document.get("chat_id").getAsString());
        assertEquals("log.txt", document.get("name").getAsString());
        assertEquals(5, document.get("size").getAsInt());
        assertEquals("server log", document.get("caption").getAsString());
    }
}
