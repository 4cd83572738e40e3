/*
 * Tests config creation and template lookup against the real configs folder, which is deleted
 * before each test so every case starts with no files. The written JSON is read back directly to
 * check versions, defaults and the language choice.
 */
package xox.labvorty.craftogram.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xox.labvorty.craftogram.Harness;

/** J1's configs and J15's language templates. */
class ConfigsHandlerTest {
    private static final Path CONFIGS = Path.of("craftogram/configs");

    @BeforeEach
    void clean() throws Exception {
        Harness.clear(Path.of("craftogram"));
    }

    /**
     * An existing bot config at version 0 is moved aside as old_telegram_bot_config.json with its
     * token kept, and a version 1 default replaces it. Configs that did not exist are only
     * created, so no old language file appears.
     */
    @Test
    void initCreatesConfigsAndKeepsAnOutdatedOneAsOld() throws Exception {
        Files.createDirectories(CONFIGS);
        Files.writeString(CONFIGS.resolve("telegram_bot_config.json"), "{\"version\":0,\"bot_token\":\"mine\"}");
        ConfigsHandler.initConfigs();

        assertTrue(Files.isDirectory(Path.of("craftogram/images")));
        assertEquals("mine", read("old_telegram_bot_config.json").get("bot_token").getAsString());
        assertEquals(1, read("telegram_bot_config.json").get("version").getAsInt());
        assertEquals("REPLACE THIS WITH BOT TOKEN", ConfigsHandler.getBotToken());
        assertEquals("en_us", read("language_config.json").get("language").getAsString());
        assertEquals(2048, read("client_config.json").get("fileSizeLimitKB").getAsInt());
        assertTrue(Files.notExists(CONFIGS.resolve("old_language_config.json")));
    }

    /**
     * Templates follow the language file at each lookup: Russian text for ru_ru, an empty string
     * for audio under ru_ru, and English for an unknown language such as de_de.
     */
    @Test
    void formattingFollowsTheLanguageAndFallsBackToEnglish() throws Exception {
        ConfigsHandler.initConfigs();
        assertEquals("Server started!", ConfigsHandler.getFormattingForType("serverStart"));
        setLanguage("ru_ru");
        assertEquals("Сервер запущен!", ConfigsHandler.getFormattingForType("serverStart"));
        assertEquals("", ConfigsHandler.getFormattingForType("audio"));
        setLanguage("de_de");
        assertEquals("<user> joined the game!", ConfigsHandler.getFormattingForType("playerJoin"));
    }

    /**
     * Only the language key changes; the rest of the file is written back as read.
     */
    private static void setLanguage(String language) throws Exception {
        JsonObject config = read("language_config.json");
        config.addProperty("language", language);
        Files.writeString(CONFIGS.resolve("language_config.json"), config.toString());
    }

    private static JsonObject read(String name) throws Exception {
        return JsonParser.parseString(Files.readString(CONFIGS.resolve(name))).getAsJsonObject();
    }
}
