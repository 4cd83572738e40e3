/*
 * Creates and reads three JSON config files under a relative "craftogram/configs" directory:
 * language strings, Telegram bot settings, and client download limits. initConfigs must run before
 * any getter: it makes the directories and writes defaults for missing files. When a file's
 * "version" is below the constant in code, it saves that file as an "old_" copy and writes fresh
 * defaults. Each getter re-reads and parses its file on every call, so hand edits take effect
 * without a restart. A read or parse failure is printed and answered with a fixed fallback, which
 * for every numeric and boolean getter equals the default that the create methods write.
 */
package xox.labvorty.craftogram.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

public class ConfigsHandler {
    /**
     * Pretty printing keeps the written files readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Raising one of these constants makes initConfigs replace that file on the next run: a file
     * holding "version": 1 while the constant is 2 is backed up and rewritten. A file with a
     * version equal or higher is kept as is.
     */
    private static final int LANG_CONFIG_VERSION = 1;
    private static final int BOT_CONFIG_VERSION = 1;
    private static final int CLIENT_CONFIG_VERSION = 1;
    /**
     * A relative path, so it resolves against the process's working directory, not the game
     * directory.
     */
    private static final Path MOD_DIR = Paths.get("craftogram");
    private static final Path CONFIG_DIR = MOD_DIR.resolve("configs");
    private static final Path LANG_CONFIG = CONFIG_DIR.resolve("language_config.json");
    private static final Path BOT_CONFIG = CONFIG_DIR.resolve("telegram_bot_config.json");
    private static final Path CLIENT_CONFIG = CONFIG_DIR.resolve("client_config.json");

    /**
     * Each of the three config blocks has its own try, so a broken language file does not stop the
     * bot or client files from being created or upgraded.
     */
    public static void initConfigs() {
        Path OLD_LANG_CONFIG = CONFIG_DIR.resolve("old_language_config.json");
        Path OLD_BOT_CONFIG = CONFIG_DIR.resolve("old_telegram_bot_config.json");
        Path OLD_CLIENT_CONFIG = CONFIG_DIR.resolve("old_client_config.json");
        // The images folder is created only at the end of the third try, so an exception while
        // handling the client config skips it for this run.
        Path PHOTO_PATH = MOD_DIR.resolve("images");
        try {
            if (!Files.exists(MOD_DIR)) {
                Files.createDirectories(MOD_DIR);
            }
            if (!Files.exists(CONFIG_DIR)) {
                Files.createDirectories(CONFIG_DIR);
            }
            if (!Files.exists(LANG_CONFIG)) {
                JsonObject config = createDefaultLangConfig();
                Files.writeString(LANG_CONFIG, GSON.toJson(config));
            }
            // This also runs right after a fresh default was written; the versions then match and
            // nothing more happens.
            if (Files.exists(LANG_CONFIG)) {
                JsonObject config = GSON.fromJson(Files.readString(LANG_CONFIG), JsonObject.class);
                // A file without "version" makes get return null, and the NullPointerException is
                // caught and printed, leaving the file untouched.
                int fileVersion = config.get("version").getAsInt();
                if (LANG_CONFIG_VERSION > fileVersion) {
                    // Copying before deleting keeps the user's old settings in the "old_" file;
                    // REPLACE_EXISTING overwrites any backup left by an earlier upgrade.
                    Files.copy(LANG_CONFIG, OLD_LANG_CONFIG, StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(LANG_CONFIG);
                    JsonObject newconfig = createDefaultLangConfig();
                    Files.writeString(LANG_CONFIG, GSON.toJson(newconfig));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!Files.exists(BOT_CONFIG)) {
                JsonObject config = createDefaultBotConfig();
                Files.writeString(BOT_CONFIG, GSON.toJson(config));
            }
            if (Files.exists(BOT_CONFIG)) {
                JsonObject config = GSON.fromJson(Files.readString(BOT_CONFIG), JsonObject.class);
                int fileVersion = config.get("version").getAsInt();
                if (BOT_CONFIG_VERSION > fileVersion) {
                    Files.copy(BOT_CONFIG, OLD_BOT_CONFIG, StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(BOT_CONFIG);
                    JsonObject newconfig = createDefaultBotConfig();
                    Files.writeString(BOT_CONFIG, GSON.toJson(newconfig));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!Files.exists(CLIENT_CONFIG)) {
                JsonObject config = createClientConfig();
                Files.writeString(CLIENT_CONFIG, GSON.toJson(config));
            }
            if (Files.exists(CLIENT_CONFIG)) {
                JsonObject config = GSON.fromJson(Files.readString(CLIENT_CONFIG), JsonObject.class);
                int fileVersion = config.get("version").getAsInt();
                if (CLIENT_CONFIG_VERSION > fileVersion) {
                    Files.copy(CLIENT_CONFIG, OLD_CLIENT_CONFIG, StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(CLIENT_CONFIG);
                    JsonObject newconfig = createClientConfig();
                    Files.writeString(CLIENT_CONFIG, GSON.toJson(newconfig));
                }
            }
            if (!Files.exists(PHOTO_PATH)) {
                Files.createDirectories(PHOTO_PATH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the object with its version, the selected "language" code, and one section per
     * language keyed by that code. Each section maps a message type to a template whose
     * angle-bracket placeholders are left for callers to fill in.
     */
    public static JsonObject createDefaultLangConfig() {
        JsonObject config = new JsonObject();

        config.addProperty("version", LANG_CONFIG_VERSION);

        // Добавляем язык по умолчанию
        config.addProperty("language", "en_us");

        // Добавляем секцию для английского языка
        JsonObject en_us = new JsonObject();
        en_us.addProperty("serverStart", "Server started!");
        en_us.addProperty("serverStop", "Server stopped!");
        en_us.addProperty("playerJoin", "<user> joined the game!");
        en_us.addProperty("playerLeave", "<user> left the game!");
        en_us.addProperty("playerDeath", "<deathmessage>");
        en_us.addProperty("advancement", "<user> received advancement <advname> \n<advdesc>");
        en_us.addProperty("playerMessage", "<user>: <message>");
        en_us.addProperty("baseMessage", "<user>: <text>");
        en_us.addProperty("photo", "<user> sent photo with size: <filesize_bytes> Bytes");
        en_us.addProperty("audio", "<user> sent audio with size: <filesize_bytes> Bytes and duration: <duration>");
        en_us.addProperty("document", "<user> sent document with size: <filesize_bytes> Bytes and name: <filename>");
        en_us.addProperty("sticker", "<user> sent sticker with emoji: <emoji> is video: <isvideo> is animated: <isanimated>");
        en_us.addProperty("video", "<user> sent video with size: <filesize_bytes> Bytes and duration: <duration> seconds");
        en_us.addProperty("videoNote", "<user> sent video note with size: <filesize_bytes> Bytes and duration <duration> seconds");
        en_us.addProperty("voice", "<user> sent voice with size: <filesize_bytes> Bytes and duration: <duration> seconds");
        en_us.addProperty("poll", "<user> sent poll");
        en_us.addProperty("pinnedMessage", "<user> pinned message: \"<message>\"");
        en_us.addProperty("newMembers", "<users> joined the chat");
        en_us.addProperty("leftMember", "<user> left the chat");
        en_us.addProperty("videoChatInvite", "<user> sent video chat invite");

        config.add("en_us", en_us);

        // Добавляем секцию для русского языка
        JsonObject ru_ru = new JsonObject();
        ru_ru.addProperty("serverStart", "Сервер запущен!");
        ru_ru.addProperty("serverStop", "Сервер остановлен");
        ru_ru.addProperty("playerJoin", "<user> присоединился к игре!");
        ru_ru.addProperty("playerLeave", "<user> покинул игру!");
        ru_ru.addProperty("playerDeath", "<deathmessage>");
        ru_ru.addProperty("advancement", "<user> получил достижение <advname> \n<advdesc>");
        ru_ru.addProperty("playerMessage", "<user>: <message>");
        ru_ru.addProperty("baseMessage", "<user>: <text>");
        ru_ru.addProperty("photo", "<user> отправил фото с размером: <filesize_bytes> Байт");
        ru_ru.addProperty("document", "<user> отправил файл с размером: <filesize_bytes> Байт и именем: <filename>");
        ru_ru.addProperty("sticker", "<user> отправил стикер с эмодзи: <emoji> видео: <isvideo> анимирован: <isanimated>");
        ru_ru.addProperty("video", "<user> отправил видео с размером: <filesize_bytes> Байт и длинной: <duration> секунд");
        ru_ru.addProperty("videoNote", "<user> отправил кружок с размером: <filesize_bytes> Байт и длинной <duration> секунд");
        ru_ru.addProperty("voice", "<user> отправил голосовое сообщение с размером: <filesize_bytes> Байт и длинной <duration> секунд");
        ru_ru.addProperty("poll", "<user> отправил опрос");
        ru_ru.addProperty("pinnedMessage", "<user> закрепил сообщение: \"<message>\"");
        ru_ru.addProperty("newMembers", "<users> присоединился/лись к чату");
        ru_ru.addProperty("leftMember", "<user> покинул/ла чат");
        ru_ru.addProperty("videoChatInvite", "<user> отправил приглашение в видео чат");

        config.add("ru_ru", ru_ru);

        return config;
    }

    /**
     * Returns the template for one message type in the configured language, or "" when the key is
     * absent or the file can't be read. If "language" names no section, en_us is used. For
     * example, "de_de" with type "poll" gives "<user> sent poll". There is no per-key fallback, so
     * a type missing from an existing section still yields "".
     */
    public static String getFormattingForType(String type) {
        try {
            JsonObject config = GSON.fromJson(Files.readString(LANG_CONFIG), JsonObject.class);
            String language = config.get("language").getAsString();
            if (!config.has(language)) {
                language = "en_us";
            }
            // Scans the entries for the one whose key equals the chosen language, then reads the
            // type from that section only.
            for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
                if (entry.getKey().equals(language)) {
                    JsonObject langObj = entry.getValue().getAsJsonObject();
                    if (langObj.has(type)) {
                        return langObj.get(type).getAsString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * chat_id and topicId start at 0 and bot_token at a placeholder text, so the user must edit
     * the file before the bot can reach a chat.
     */
    public static JsonObject createDefaultBotConfig() {
        JsonObject config = new JsonObject();

        config.addProperty("version", BOT_CONFIG_VERSION);
        config.addProperty("bot_token", "REPLACE THIS WITH BOT TOKEN");
        config.addProperty("chat_id", 0);
        config.addProperty("updateInTicks", 100);
        config.addProperty("topicsEnabled", false);
        config.addProperty("topicId", 0);
        config.addProperty("legacyConnector", false);

        return config;
    }

    /**
     * Parses the bot file on each call; returns 100 on any failure, the same as the written
     * default.
     */
    public static int getTimePerUpdate() {
        try {
            JsonObject config = GSON.fromJson(Files.readString(BOT_CONFIG), JsonObject.class);
            return config.get("updateInTicks").getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 100;
    }

    /**
     * Read as a long, so chat ids outside int range are kept intact; 0 on failure.
     */
    public static long getChatId() {
        try {
            JsonObject config = GSON.fromJson(Files.readString(BOT_CONFIG), JsonObject.class);
            return config.get("chat_id").getAsLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean getTopicsEnabled() {
        try {
            JsonObject config = GSON.fromJson(Files.readString(BOT_CONFIG), JsonObject.class);
            // A missing key or a non-boolean value throws inside the try and yields false.
            return config.get("topicsEnabled").getAsBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getTopicId() {
        try {
            JsonObject config = GSON.fromJson(Files.readString(BOT_CONFIG), JsonObject.class);
            // Read as an int, unlike the chat id; 0 on failure matches the default.
            return config.get("topicId").getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * On failure this returns "", not the placeholder text that the default file holds.
     */
    public static String getBotToken() {
        try {
            JsonObject config = GSON.fromJson(Files.readString(BOT_CONFIG), JsonObject.class);
            return config.get("bot_token").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean getLegacyConnector() {
        try {
            JsonObject config = GSON.fromJson(Files.readString(BOT_CONFIG), JsonObject.class);
            return config.get("legacyConnector").getAsBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The file limit is in kilobytes and the total in megabytes; callers convert both to bytes.
     */
    public static JsonObject createClientConfig() {
        JsonObject config = new JsonObject();

        config.addProperty("version", CLIENT_CONFIG_VERSION);
        config.addProperty("fileSizeLimitKB", 2048);
        config.addProperty("totalSizeLimitMB", 100);

        return config;
    }

    /**
     * Kilobytes per file; 2048 on failure, the same as the default.
     */
    public static int getFileSizeLimit() {
        try {
            JsonObject config = GSON.fromJson(Files.readString(CLIENT_CONFIG), JsonObject.class);
            return config.get("fileSizeLimitKB").getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2048;
    }

    /**
     * Megabytes over all downloads; 100 on failure, the same as the default.
     */
    public static int getTotalSizeLimit() {
        try {
            JsonObject config = GSON.fromJson(Files.readString(CLIENT_CONFIG), JsonObject.class);
            return config.get("totalSizeLimitMB").getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 100;
    }
}
