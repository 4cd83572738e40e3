/*
 * Wraps the Telegram Bot API over HTTP. A Retrofit interface built in the constructor sends
 * messages, long-polls for updates and resolves file ids, while sendDocument posts multipart form
 * data through OkHttp directly. The many inner classes mirror the API's JSON, which Gson fills by
 * matching the snake_case field names. Downloads take two blocking steps: getFile returns a
 * file_path, which is then fetched from API/file/bot<token>/ and streamed to disk. One static
 * OkHttpClient backs the Retrofit calls of every instance.
 */
package xox.labvorty.craftogram.telegram;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import xox.labvorty.craftogram.CraftoGram;
import xox.labvorty.shaded.okhttp3.MediaType;
import xox.labvorty.shaded.okhttp3.MultipartBody;
import xox.labvorty.shaded.okhttp3.OkHttpClient;
import xox.labvorty.shaded.okhttp3.Request;
import xox.labvorty.shaded.okhttp3.RequestBody;
import xox.labvorty.shaded.okhttp3.ResponseBody;
import xox.labvorty.shaded.retrofit2.Call;
import xox.labvorty.shaded.retrofit2.Callback;
import xox.labvorty.shaded.retrofit2.Response;
import xox.labvorty.shaded.retrofit2.Retrofit;
import xox.labvorty.shaded.retrofit2.converter.gson.GsonConverterFactory;
import xox.labvorty.shaded.retrofit2.http.Body;
import xox.labvorty.shaded.retrofit2.http.GET;
import xox.labvorty.shaded.retrofit2.http.POST;
import xox.labvorty.shaded.retrofit2.http.Query;
import xox.labvorty.shaded.retrofit2.http.Streaming;
import xox.labvorty.shaded.retrofit2.http.Url;

public class TelegramBot {
    /**
     * The Bot API base; the JVM system property craftogram.telegramApi points it elsewhere.
     */
    private static final String API = System.getProperty("craftogram.telegramApi", "https://api.telegram.org");

    /**
     * Shared by all Retrofit instances built here. The 35 second read timeout bounds a getUpdates
     * long poll, so a timeout query near or above 35 lets the socket read expire first. That
     * surfaces as an IOException, which getUpdates turns into an empty array.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .readTimeout(35, TimeUnit.SECONDS)
        .build();

    /**
     * Proxy that Retrofit generates in the constructor; every endpoint path in TelegramApi
     * resolves relative to the token-specific base URL.
     */
    private final TelegramApi api;

    /**
     * Endpoint declarations that Retrofit turns into HTTP calls; relative names such as
     * sendMessage resolve under /bot<token>/ because the base URL ends in a slash.
     */
    public interface TelegramApi {
        @POST("sendMessage")
        Call<TelegramResponse> sendMessage(@Body TelegramSendMessageRequest request);

        /**
         * Same endpoint as sendMessage; only the body differs, adding message_thread_id so the
         * text goes to a forum topic.
         */
        @POST("sendMessage")
        Call<TelegramResponse> sendThreadMessage(@Body TelegramSendThreadMessageRequest request);

        /**
         * Retrofit omits a query parameter whose argument is null, so passing null for any of
         * these leaves Telegram's default for it.
         */
        @GET("getUpdates")
        Call<TelegramUpdatesResponse> getUpdates(
            @Query("offset") Integer offset,
            @Query("limit") Integer limit,
            @Query("timeout") Integer timeout
        );

        @Streaming
        @GET
        Call<ResponseBody> downloadFile(@Url String fileUrl);

        @GET("getFile")
        Call<TelegramResponse<TelegramDocument>> getDocument(@Query("file_id") String fileId);
    }

    /**
     * One item from getUpdates; Telegram treats a later poll whose offset is update_id + 1 as
     * confirming this update. message is optional and stays null for other update kinds.
     */
    public class TelegramUpdate {
        public int update_id;
        public TelegramMessage message;
    }

    public enum TelegramEntityType {
        @SerializedName("mention") MENTION,
        @SerializedName("hashtag") HASHTAG,
        @SerializedName("cashtag") CASHTAG,
        @SerializedName("bot_command") BOT_COMMAND,
        @SerializedName("url") URL,
        @SerializedName("email") EMAIL,
        @SerializedName("phone_number") PHONE_NUMBER,
        @SerializedName("bold") BOLD,
        @SerializedName("italic") ITALIC,
        @SerializedName("underline") UNDERLINE,
        @SerializedName("strikethrough") STRIKETHROUGH,
        @SerializedName("spoiler") SPOILER,
        @SerializedName("blockquote") BLOCKQUOTE,
        @SerializedName("expandable_blockquote") EXPANDABLE_BLOCKQUOTE,
        @SerializedName("code") CODE,
        @SerializedName("pre") PRE,
        @SerializedName("text_link") TEXT_LINK,
        @SerializedName("text_mention") TEXT_MENTION,
        @SerializedName("custom_emoji") CUSTOM_EMOJI
    }

    /**
     * Has no fields, so after Gson parsing an instance only marks that the JSON carried the field;
     * its content is dropped.
     */
    public class TelegramAny {
    }

    public class TelegramVideoNote {
        public int duration;
        public String file_id;
        public int file_size;
    }

    public class TelegramVideo {
        public int duration;
        public String file_id;
        public int file_size;
    }

    public class TelegramVoice {
        public int duration;
        public String file_id;
        public int file_size;
    }

    public class TelegramAudio {
        public int duration;
        public String file_id;
        public int file_size;
    }

    /**
     * Unlike the other data classes it is static, so it can be created without a TelegramBot
     * instance; setFileId returns this for chaining, as in new TelegramPhoto().setFileId(id).
     */
    public static class TelegramPhoto {
        public String file_id;
        public int file_size;
        public int width;
        public int height;

        public TelegramPhoto setFileId(String id) {
            this.file_id = id;
            return this;
        }
    }

    public class TelegramSticker {
        public String type;
        public boolean is_video;
        public boolean is_animated;
        public String file_id;
        public String emoji;
    }

    public class TelegramDocument {
        public String file_name;
        public String file_path;
        public int file_size;
        public String file_id;

        /**
         * Returns the text after the final dot of file_name without the dot, or "" when file_name
         * is null or has no usable dot; "photo.tar.gz" gives "gz".
         */
        public String getFileExtension() {
            if (this.file_name == null) return "";
            int lastDot = this.file_name.lastIndexOf('.');
            int lastSeparator = Math.max(this.file_name.lastIndexOf('/'), this.file_name.lastIndexOf('\\'));
            // The dot must lie after the last slash or backslash, so a dot in a folder name is
            // ignored. For "v1.2/readme", lastDot is 2 and lastSeparator is 4, giving "".
            // ".bashrc" yields "bashrc".
            if (lastDot > lastSeparator) {
                return this.file_name.substring(lastDot + 1);
            }
            return "";
        }
    }

    public class TelegramPoll {
        public String question;
    }

    public class TelegramVideoChatInvite {
        public List<TelegramUser> users;
    }

    /**
     * Flattened form of Telegram's message origin variants; which fields are set depends on
     * whether the origin was a user, a user known only by name, or a chat.
     */
    public class TelegramMessageOrigin {
        public TelegramUser sender_user;
        public String sender_user_name;
        public TelegramChat sender_chat;
        public TelegramChat chat;
    }

    /**
     * Describes a replied-to message that may come from another chat or topic; its media fields
     * and getters match TelegramMessage's, so callers can read either the same way.
     */
    public class TelegramExternalReplyInfo {
        public TelegramMessageOrigin origin;
        public TelegramChat chat;
        public TelegramAny animation;
        public List<TelegramPhoto> photo;
        public TelegramAudio audio;
        public TelegramDocument document;
        public TelegramSticker sticker;
        public TelegramVideo video;
        public TelegramVideoNote video_note;
        public TelegramVoice voice;
        public TelegramPoll poll;
        public TelegramMessage pinned_message;
        public List<TelegramUser> new_chat_members;
        public TelegramUser left_chat_member;
        public TelegramVideoChatInvite video_chat_participants_invited;

        /**
         * Tries the origin's user, then a bare sender name, then the sender chat's title, then the
         * origin chat's title. Returns "" when origin is absent or none of them is set.
         */
        public String getSenderName() {
            if (this.origin == null) return "";
            if (this.origin.sender_user != null) {
                return this.origin.sender_user.getFullName();
            } else if (this.origin.sender_user_name != null) {
                return this.origin.sender_user_name;
            } else if (this.origin.sender_chat != null) {
                return this.origin.sender_chat.title;
            } else if (this.origin.chat != null) {
                return this.origin.chat.title;
            } else {
                return "";
            }
        }

        public TelegramAny getAnimation() {
            return this.animation;
        }

        public List<TelegramPhoto> getPhoto() {
            return this.photo;
        }

        public TelegramAudio getAudio() {
            return this.audio;
        }

        public TelegramDocument getDocument() {
            return this.document;
        }

        public TelegramSticker getSticker() {
            return this.sticker;
        }

        public TelegramVideo getVideo() {
            return this.video;
        }

        public TelegramVideoNote getVideoNote() {
            return this.video_note;
        }

        public TelegramVoice getVoice() {
            return this.voice;
        }

        public TelegramPoll getPoll() {
            return this.poll;
        }

        public TelegramMessage getPinnedMessage() {
            return this.pinned_message;
        }

        public List<TelegramUser> getNewChatMembers() {
            return this.new_chat_members;
        }

        public TelegramUser getLeftChatMember() {
            return this.left_chat_member;
        }

        public TelegramVideoChatInvite getVideoChatInvite() {
            return this.video_chat_participants_invited;
        }
    }

    /**
     * Fields absent from the JSON keep Java defaults: null for objects, 0 for message_thread_id
     * and date, and false for is_topic_message.
     */
    public class TelegramMessage {
        public TelegramChat chat;
        public long message_id;
        public TelegramUser from;
        public TelegramChat sender_chat;
        public TelegramUser forward_from;
        public TelegramChat forward_from_chat;
        public TelegramMessage reply_to_message;
        public TelegramExternalReplyInfo external_reply;
        public int message_thread_id;
        public boolean is_topic_message;
        public String author_signature;
        public long date;
        public String text;
        public List<TelegramEntity> entities;
        public String caption;
        public List<TelegramEntity> caption_entities;

        public TelegramAny animation;
        /**
         * Telegram sends one entry per available size of the same image.
         */
        public List<TelegramPhoto> photo;
        public TelegramAudio audio;
        public TelegramDocument document;
        public TelegramSticker sticker;
        public TelegramVideo video;
        public TelegramVideoNote video_note;
        public TelegramVoice voice;
        public TelegramPoll poll;
        public TelegramMessage pinned_message;
        public List<TelegramUser> new_chat_members;
        public TelegramUser left_chat_member;
        public TelegramVideoChatInvite video_chat_participants_invited;

        /**
         * Prefers the post's author signature, then the chat that posted on behalf of a group or
         * channel, then the user's full name; returns "" if none is set.
         */
        public String getSenderName() {
            if (this.author_signature != null) {
                return this.author_signature;
            } else if (this.sender_chat != null) {
                return this.sender_chat.title;
            } else if (this.from != null) {
                return this.from.getFullName();
            } else {
                return "";
            }
        }

        /**
         * Media messages carry their text in caption instead of text, so this returns whichever is
         * set, text first, or null when neither is.
         */
        public String getEffectiveText() {
            return this.text != null ? this.text : this.caption;
        }

        public List<TelegramEntity> getEntities() {
            // Never returns null: it uses entities first, then caption_entities, and otherwise an
            // empty immutable List.of().
            return this.entities != null ? this.entities : (this.caption_entities != null ? this.caption_entities : List.of());
        }

        public TelegramAny getAnimation() {
            return this.animation;
        }

        public List<TelegramPhoto> getPhoto() {
            return this.photo;
        }

        public TelegramAudio getAudio() {
            return this.audio;
        }

        public TelegramDocument getDocument() {
            return this.document;
        }

        public TelegramSticker getSticker() {
            return this.sticker;
        }

        public TelegramVideo getVideo() {
            return this.video;
        }

        public TelegramVideoNote getVideoNote() {
            return this.video_note;
        }

        public TelegramVoice getVoice() {
            return this.voice;
        }

        public TelegramPoll getPoll() {
            return this.poll;
        }

        public TelegramMessage getPinnedMessage() {
            return this.pinned_message;
        }

        public List<TelegramUser> getNewChatMembers() {
            return this.new_chat_members;
        }

        public TelegramUser getLeftChatMember() {
            return this.left_chat_member;
        }

        public TelegramVideoChatInvite getVideoChatInvite() {
            return this.video_chat_participants_invited;
        }
    }

    /**
     * Envelope of every Bot API reply: ok says whether the call succeeded, result carries the
     * payload, and description holds the error text when ok is false.
     */
    public class TelegramResponse<T> {
        public boolean ok;
        public T result;
        public String description;
    }

    /**
     * Body for a plain sendMessage. HTML parse mode makes Telegram interpret tags in text, so a
     * literal <, > or & in the text must be written as an HTML entity.
     */
    public class TelegramSendMessageRequest {
        public long chat_id;
        public String text;
        public String parse_mode = "HTML"; //Enforce html mode

        public TelegramSendMessageRequest(long chatId, String text) {
            this.chat_id = chatId;
            this.text = text;
        }
    }

    public class TelegramSendThreadMessageRequest {
        public long chat_id;
        public String text;
        public String parse_mode = "HTML"; //Enforce html mode
        /**
         * Forum topic id; Gson always writes a primitive long, so the field goes out even when it
         * is 0.
         */
        public long message_thread_id;

        public TelegramSendThreadMessageRequest(long chatId, String text, long message_thread_id) {
            this.text = text;
            this.chat_id = chatId;
            this.message_thread_id = message_thread_id;
        }
    }

    public class TelegramUpdatesResponse {
        public boolean ok;
        public TelegramUpdate[] result;
        public String description;
    }

    /**
     * offset and length count UTF-16 code units, which match Java String indexing, so
     * text.substring(offset, offset + length) extracts the entity. Telegram sets url for text_link
     * entities.
     */
    public class TelegramEntity {
        public TelegramEntityType type;
        public int offset;
        public int length;
        public String url;
    }

    public class TelegramUser {
        public long id;
        public String first_name;
        public String last_name;
        public String username;

        /**
         * A missing last name becomes "", and trim drops the trailing space, so first name "Ann"
         * with no last name gives "Ann" rather than "Ann ".
         */
        public String getFullName() {
            String lastName = (last_name == null) ? "" : last_name;
            return (first_name + " " + lastName).trim();
        }
    }

    public class TelegramChat {
        public long id;
        public String title = "";
        public String username = null;
    }

    public class TelegramTextQuote {
        public String text;
        public List<TelegramEntity> entities;
    }


    public TelegramBot(String botToken) {
        // The token becomes part of the path, giving API/bot<token>/. Retrofit rejects a base URL
        // without the trailing slash, and that slash lets endpoint names append rather than
        // replace the last segment.
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(API + "/bot" + botToken + "/")
            .client(CLIENT)
            .addConverterFactory(GsonConverterFactory.create())
            .build();


        this.api = retrofit.create(TelegramApi.class);
    }

    /**
     * threadMessage picks the body type; thread_id is only read when threadMessage is true.
     */
    public boolean sendMessage(long chatId, String text, boolean threadMessage, long thread_id) {
        Call<TelegramResponse> call;
        if (threadMessage) {
            var request = new TelegramSendThreadMessageRequest(chatId, text, thread_id);
            call = api.sendThreadMessage(request);
        } else {
            var request = new TelegramSendMessageRequest(chatId, text);
            call = api.sendMessage(request);
        }

        // The request is queued and the method returns without waiting, so its return value says
        // nothing about delivery. Transport failures reach onFailure and HTTP error replies arrive
        // in onResponse; both are logged.
        call.enqueue(new Callback<>() {
            @Override
            public void onResponse(Call<TelegramResponse> call, Response<TelegramResponse> response) {
                // Only the HTTP status is checked here; a 2xx reply whose body has ok false is not
                // examined.
                if (!response.isSuccessful()) {
                    CraftoGram.LOGGER.error("Telegram send failed: {} {}", response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<TelegramResponse> call, Throwable t) {
                CraftoGram.LOGGER.error("Telegram send failed", t);
            }
        });

        return false;
    }

    /**
     * Blocks the calling thread for up to timeout seconds while Telegram holds the long poll open.
     */
    public TelegramUpdate[] getUpdates(Integer offset, Integer limit, Integer timeout) {
        try {
            Call<TelegramUpdatesResponse> call = api.getUpdates(offset, limit, timeout);
            Response<TelegramUpdatesResponse> response = call.execute();
            // An HTTP error, an empty body or ok false all yield the same empty array as having no
            // updates, so callers never receive null and cannot tell these cases apart.
            if (response.isSuccessful() && response.body() != null && response.body().ok) {
                var body = response.body();
                return (body.result != null) ? body.result : new TelegramUpdate[0];
            }
        } catch (IOException e) {
            CraftoGram.LOGGER.error("Failed to get updates", e);
        }
        return new TelegramUpdate[0];
    }

    /**
     * Posts multipart form data straight to sendDocument, outside the Retrofit interface, and
     * blocks until the reply; true means only an HTTP 2xx status. The URL uses the botToken
     * argument, not the constructor's token.
     */
    public boolean sendDocument(long chatId, File file, String caption, String botToken) {
        OkHttpClient client = new OkHttpClient();
        // The upload is sent as generic binary data; Telegram sees it under the name from
        // file.getName().
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));

        MultipartBody requestBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("chat_id", String.valueOf(chatId))
            .addFormDataPart("document", file.getName(), fileBody)
            .addFormDataPart("caption", caption)
            .build();

        Request request = new Request.Builder()
            .url(API + "/bot" + botToken + "/sendDocument")
            .post(requestBody)
            .build();

        // try-with-resources closes the response, which releases its connection even though only
        // the status is read.
        try (var response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes two blocking requests: getFile turns file_id into file_path, then the bytes are
     * streamed from the file endpoint. The saved name is fileName plus the extension from
     * visualDocument.file_name, so an extensionless name "log" is saved as "log." with a trailing
     * dot.
     */
    public File downloadDocument(TelegramDocument visualDocument, String botToken, long chatId, String fileName, File outputDir) throws Exception {
        Call<TelegramResponse<TelegramDocument>> fileCall = api.getDocument(visualDocument.file_id);
        Response<TelegramResponse<TelegramDocument>> fileResponse = fileCall.execute();

        if (!fileResponse.isSuccessful() || fileResponse.body() == null || !fileResponse.body().ok) {
            throw new IOException("Failed to get file info from Telegram: " + fileResponse.errorBody());
        }

        // The getFile reply reuses TelegramDocument, and only its file_path is read here.
        TelegramDocument document = fileResponse.body().result;

        String filePath = document.file_path;
        if (filePath == null) {
            throw new Exception("File path was null in Telegram response!");
        }

        // Downloads sit under /file/bot<token>/ rather than /bot<token>/, so this absolute URL
        // goes through @Url instead of a relative path.
        String fileUrl = API + "/file/bot" + botToken + "/" + filePath;
        Call<ResponseBody> downloadCall = api.downloadFile(fileUrl);
        Response<ResponseBody> downloadResponse = downloadCall.execute();

        if (!downloadResponse.isSuccessful() || downloadResponse.body() == null) {
            throw new IOException("Failed to download file from Telegram: " + downloadResponse.errorBody());
        }

        // exists is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new IOException("Output directory could not be created: " + outputDir.getAbsolutePath());
        }

        // FileOutputStream below truncates any existing file with this name.
        File outputFile = new File(outputDir, fileName + "." + visualDocument.getFileExtension());

        // Copies 8 KB at a time so the file never sits whole in memory; closing the stream also
        // closes the streaming body.
        try (InputStream inputStream = downloadResponse.body().byteStream();
             FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }

        return outputFile;
    }

    /**
     * Follows the same two-step flow as downloadDocument, but photos carry no file name, so the
     * extension comes from the server's file_path.
     */
    public File downloadPhoto(TelegramPhoto photo, String botToken, File outputDir, String fileName) throws Exception {
        Call<TelegramResponse<TelegramDocument>> fileCall = api.getDocument(photo.file_id);
        Response<TelegramResponse<TelegramDocument>> fileResponse = fileCall.execute();

        if (!fileResponse.isSuccessful() || fileResponse.body() == null || !fileResponse.body().ok) {
            throw new IOException("Failed to get file info from Telegram: " + fileResponse.errorBody());
        }

        TelegramDocument fileInfo = fileResponse.body().result;
        // Unlike downloadDocument, a missing result object is also reported as an IOException
        // here, rather than failing on access.
        if (fileInfo == null || fileInfo.file_path == null) {
            throw new IOException("File path was null in Telegram response!");
        }

        String fileUrl = API + "/file/bot" + botToken + "/" + fileInfo.file_path;
        Call<ResponseBody> downloadCall = api.downloadFile(fileUrl);
        Response<ResponseBody> downloadResponse = downloadCall.execute();

        if (!downloadResponse.isSuccessful() || downloadResponse.body() == null) {
            throw new IOException("Failed to download photo: " + downloadResponse.errorBody());
        }

        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new IOException("Output directory could not be created: " + outputDir.getAbsolutePath());
        }

        String extension = "";
        // Keeps the dot: "photos/file_7.jpg" gives ".jpg". A path without any dot falls back to
        // ".jpg".
        int lastDot = fileInfo.file_path.lastIndexOf('.');
        if (lastDot != -1) {
            extension = fileInfo.file_path.substring(lastDot);
        } else {
            extension = ".jpg";
        }

        // FileOutputStream truncates an existing file of this name.
        File outputFile = new File(outputDir, fileName + extension);

        try (InputStream inputStream = downloadResponse.body().byteStream();
             FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }

        return outputFile;
    }

}
