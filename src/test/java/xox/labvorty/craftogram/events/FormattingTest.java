/*
 * Calls the formatting helpers directly on messages parsed from JSON with Gson, checking how each
 * placeholder is filled and how the sender name is chosen. The configs are recreated once before
 * the tests because the pinned-message case reads its template from the language config.
 */
package xox.labvorty.craftogram.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xox.labvorty.craftogram.Harness;
import xox.labvorty.craftogram.handlers.ConfigsHandler;
import xox.labvorty.craftogram.telegram.TelegramBot;

/** The templates' placeholders as ServerEvents and PlayerEvents fill them, and who a message is from. */
class FormattingTest {
    private static final Gson GSON = new Gson();

    @BeforeAll
    static void configs() throws Exception {
        Harness.clear(Path.of("craftogram"));
        ConfigsHandler.initConfigs();
    }

    private static TelegramBot.TelegramMessage message(String json) {
        return GSON.fromJson(json, TelegramBot.TelegramMessage.class);
    }

    /**
     * 3145728 bytes print as 3145728.0. Divided by 1024 that is 3072.00 kilobytes, and by 1024
     * again 3.00 megabytes. 2048 bytes give 2.00 kilobytes and 0.00 megabytes, since 2048/1048576
     * rounds to zero at two places.
     */
    @Test
    void sizesDurationsAndNamesFillTheirPlaceholders() {
        TelegramBot.TelegramMessage message = message("{\"photo\":[{\"file_size\":3145728}],\"audio\":{\"duration\":61,\"file_size\":2048},"
                + "\"document\":{\"file_name\":\"a.txt\",\"file_size\":1}}");
        String sizes = "<filesize_bytes>|<filesize_kilobytes>|<filesize_megabytes>";
        assertEquals("Ann 3145728.0|3072.00|3.00", ServerEvents.handlePhotoMessage(message.photo.getLast(), "<user> " + sizes, "Ann").getString());
        assertEquals("2048.0|2.00|0.00 61", ServerEvents.handleAudioMessage(message.audio, sizes + " <duration>", "Ann").getString());
        assertEquals("a.txt 1.0", ServerEvents.handleDocumentMessage(message.document, "<filename> <filesize_bytes>", "Ann").getString());
        // A null text leaves the text placeholder empty.
        assertEquals("Ann: ", ServerEvents.handleBaseMessage("<user>: <text>", "Ann", null).getString());
        assertEquals("Cid, Dee Ray joined", ServerEvents.handleNewMembersMessage(
                message("{\"new_chat_members\":[{\"first_name\":\"Cid\"},{\"first_name\":\"Dee\",\"last_name\":\"Ray\"}]}").new_chat_members,
                "<users> joined").getString());
    }

    @Test
    void stickerWithoutEmojiGivesNothingAndPinnedMessagesNestTheirContent() {
        // A sticker with no emoji gives an empty result for the whole template, not just for the
        // placeholder.
        assertEquals("", ServerEvents.handleStickerMessage(message("{\"sticker\":{\"is_video\":true}}").sticker, "<user> <emoji>", "Ann").getString());
        TelegramBot.TelegramMessage pin = message("{\"pinned_message\":{\"from\":{\"first_name\":\"Bob\"},"
                + "\"sticker\":{\"emoji\":\"!\",\"is_video\":true,\"is_animated\":false}}}");
        // The pinned template quotes the nested message, formatted with the sticker template under
        // that message's own sender.
        assertEquals("Ann pinned message: \"Bob sent sticker with emoji: ! is video: true is animated: false\"",
                ServerEvents.handlePinnedMessage(pin.pinned_message, ConfigsHandler.getFormattingForType("pinnedMessage"), "Ann").getString());
    }

    @Test
    void playerTemplatesReplaceInOrder() {
        // The user is replaced before the advancement name, so the <user> inside the name stays
        // literal.
        assertEquals("Alex got Stone <user> / Mine", PlayerEvents.handleAdvancementMessage("Alex", "<user> got <advname> / <advdesc>", "Stone <user>", "Mine"));
        // The message text goes in as given; <b> is not escaped by this helper.
        assertEquals("Alex: <b>", PlayerEvents.handlePlayerMessage("<user>: <message>", "Alex", "<b>"));
        // Every occurrence of a placeholder is replaced, not just the first.
        assertEquals("Alex and Alex", PlayerEvents.handleJoinMessage("Alex", "<user> and <user>"));
        assertEquals("died", PlayerEvents.handleDeathMessage("<deathmessage>", "died"));
    }

    /**
     * A signature wins over the sender chat title, which wins over first and last name. With none
     * of them present, the name is empty.
     */
    @Test
    void senderNamePrefersSignatureThenChatThenUser() {
        String from = "\"from\":{\"first_name\":\"Ann\",\"last_name\":\"Lee\"}";
        String chat = "\"sender_chat\":{\"title\":\"News\"}";
        assertEquals(List.of("Sig", "News", "Ann Lee", ""), List.of(
                message("{\"author_signature\":\"Sig\"," + chat + "," + from + "}").getSenderName(),
                message("{" + chat + "," + from + "}").getSenderName(),
                message("{" + from + "}").getSenderName(),
                message("{}").getSenderName()));
    }
}
