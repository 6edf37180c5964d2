// Stand-in for Discord: one guild from seed.json, a REST API and a gateway on loopback that JDA talks to,
// and a console that plays Discord users. Everything the bot does is printed.
package discordstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Run: {@code java -jar discord-stub.jar [restPort] [gatewayPort] [seed.json]}. Console lines:
 * <pre>
 * post &lt;channel&gt; &lt;user&gt; &lt;text&gt;          a user posts in a guild channel
 * edit &lt;messageId&gt; &lt;text&gt;                 its author edits a message
 * dm &lt;user&gt; &lt;text&gt;                         a user DMs the bot
 * slash &lt;user&gt; &lt;channel&gt; link &lt;sub&gt; [name=value ...]     a slash command
 * complete &lt;user&gt; &lt;channel&gt; link &lt;sub&gt; [name=value ...] autocomplete; the last option is focused
 * click &lt;user&gt; &lt;messageId&gt; &lt;customId&gt;      a button press on a bot message
 * </pre>
 * Users and channels are named as in the seed (or by id).
 */
public class DiscordStub {
    private static final Map<String, String> USAGE = Map.of(
            "post", "post <channel> <user> <text>",
            "edit", "edit <messageId> <text>",
            "dm", "dm <user> <text>",
            "slash", "slash <user> <channel> link <sub> [name=value ...]",
            "complete", "complete <user> <channel> link <sub> [name=value ...]",
            "click", "click <user> <messageId> <customId>");

    private final JsonObject seed;
    private final AtomicLong lastId = new AtomicLong();
    private final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    private final Map<String, String> dmChannels = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> interactions = new ConcurrentHashMap<>();
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final RestApi rest;
    private final Gateway gateway;

    public DiscordStub(JsonObject seed, int restPort, int gatewayPort) throws IOException {
        this.seed = seed;
        this.gateway = new Gateway(this, gatewayPort);
        this.rest = new RestApi(this, restPort);
    }

    /** The seed packed in this module. */
    public static JsonObject defaultSeed() throws IOException {
        try (InputStream in = DiscordStub.class.getResourceAsStream("/seed.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static void main(String[] args) throws Exception {
        JsonObject seed = args.length > 2 ? JsonParser.parseString(Files.readString(Path.of(args[2]))).getAsJsonObject() : defaultSeed();
        DiscordStub stub = new DiscordStub(seed, args.length > 0 ? Integer.parseInt(args[0]) : 8787,
                args.length > 1 ? Integer.parseInt(args[1]) : 8788);
        stub.start();
        System.out.println("[discord] REST at " + stub.getRestUrl() + ", gateway at " + stub.getGatewayUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!line.isBlank()) {
                    stub.handle(line.trim());
                }
            } catch (RuntimeException e) {
                System.out.println("[discord] " + e.getMessage());
            }
        }
        Thread.currentThread().join();
    }

    public void start() throws InterruptedException {
        gateway.start();
        rest.start();
        while (gateway.getPort() <= 0) {
            Thread.sleep(10);
        }
    }

    public void stop() throws InterruptedException {
        rest.stop();
        gateway.stop(1000);
    }

    public String getRestUrl() {
        return "http://127.0.0.1:" + rest.getPort() + "/api/v10/";
    }

    public String getGatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort();
    }

    public String getWebhookUrl() {
        return getRestUrl() + "webhooks/900000000000000900/stub";
    }

    JsonObject seed() {
        return seed;
    }

    String token() {
        return seed.get("token").getAsString();
    }

    String guildId() {
        return seed.getAsJsonObject("guild").get("id").getAsString();
    }

    String botId() {
        return seed.getAsJsonObject("bot").get("id").getAsString();
    }

    /** A new snowflake: milliseconds since Discord's epoch, then a counter. */
    String newId() {
        long id = (System.currentTimeMillis() - 1420070400000L) << 22;
        // Discord fills the low 22 bits of a snowflake with worker, process and increment fields;
        // here those bits hold only a counter, so a second id made in the same millisecond is the
        // first plus 1.
        return Long.toString(lastId.updateAndGet(last -> Math.max(last + 1, id)));
    }

    /** Prints a line and keeps it for {@link #getPrinted}. */
    void print(String line) {
        printed.add(line);
        System.out.println("[discord] " + line);
    }

    public List<String> getPrinted() {
        return printed;
    }

    // ----- seed lookups and payloads -----

    private JsonObject find(String list, String nameOrId) {
        for (JsonElement element : seed.getAsJsonArray(list)) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("id").getAsString().equals(nameOrId) || entry.get(list.equals("channels") ? "name" : "username").getAsString().equals(nameOrId)) {
                return entry;
            }
        }
        if (list.equals("users") && nameOrId.equals(botId())) {
            return seed.getAsJsonObject("bot");
        }
        return null;
    }

    JsonObject seedUser(String nameOrId) {
        return find("users", nameOrId);
    }

    JsonObject seedChannel(String nameOrId) {
        return find("channels", nameOrId);
    }

    private JsonObject require(JsonObject entry, String what, String name) {
        if (entry == null) {
            throw new IllegalArgumentException("Unknown " + what + ": " + name);
        }
        return entry;
    }

    boolean isMember(JsonObject seedUser) {
        return !seedUser.has("member") || seedUser.get("member").getAsBoolean();
    }

    JsonObject user(JsonObject seedUser) {
        JsonObject user = new JsonObject();
        user.addProperty("id", seedUser.get("id").getAsString());
        user.addProperty("username", seedUser.get("username").getAsString());
        // Discord sends the user's own display name as global_name, or null when none is set; here
        // the username is repeated, and the avatar is always null.
        user.addProperty("global_name", seedUser.get("username").getAsString());
        user.addProperty("discriminator", "0");
        user.add("avatar", null);
        user.addProperty("bot", seedUser == seed.getAsJsonObject("bot"));
        user.addProperty("public_flags", 0);
        return user;
    }

    /** A guild member; with the user object unless partial (as in a message). */
    JsonObject member(JsonObject seedUser, boolean withUser) {
        JsonObject member = new JsonObject();
        if (withUser) {
            member.add("user", user(seedUser));
        }
        member.add("roles", seedUser.has("roles") ? seedUser.getAsJsonArray("roles") : new JsonArray());
        // Every member gets the same fixed join time and no nickname, where Discord reports each
        // member's own.
        member.addProperty("joined_at", "2024-01-01T00:00:00.000000+00:00");
        member.add("nick", null);
        member.addProperty("deaf", false);
        member.addProperty("mute", false);
        member.addProperty("pending", false);
        member.addProperty("flags", 0);
        return member;
    }

    private JsonObject textChannel(JsonObject seedChannel, int position) {
        JsonObject channel = new JsonObject();
        channel.addProperty("id", seedChannel.get("id").getAsString());
        channel.addProperty("type", 0);
        channel.addProperty("guild_id", guildId());
        channel.addProperty("name", seedChannel.get("name").getAsString());
        channel.addProperty("position", position);
        channel.add("topic", null);
        channel.addProperty("nsfw", false);
        channel.add("last_message_id", null);
        channel.addProperty("rate_limit_per_user", 0);
        channel.add("parent_id", null);
        // Every seeded channel is sent as a plain text channel (type 0) with no permission
        // overwrites, so the bot sees none of the per-channel permission rules Discord would send.
        channel.add("permission_overwrites", new JsonArray());
        channel.addProperty("flags", 0);
        return channel;
    }

    /** The GUILD_CREATE payload: the whole guild with roles, channels and members. */
    JsonObject guild() {
        JsonObject seedGuild = seed.getAsJsonObject("guild");
        JsonObject guild = new JsonObject();
        guild.addProperty("id", guildId());
        guild.addProperty("name", seedGuild.get("name").getAsString());
        guild.addProperty("owner_id", seedGuild.get("owner_id").getAsString());
        guild.addProperty("afk_timeout", 300);
        // Verification, notification, content filter, MFA, NSFW and boost settings are always 0
        // here, where Discord sends each guild's own values.
        for (String zero : new String[] {"verification_level", "default_message_notifications", "explicit_content_filter",
                "mfa_level", "nsfw_level", "premium_tier", "premium_subscription_count"}) {
            guild.addProperty(zero, 0);
        }
        guild.addProperty("premium_progress_bar_enabled", false);
        guild.addProperty("preferred_locale", "en-US");
        guild.addProperty("large", false);
        guild.addProperty("unavailable", false);
        guild.addProperty("joined_at", "2024-01-01T00:00:00.000000+00:00");
        JsonArray roles = new JsonArray();
        int position = 0;
        for (JsonElement element : seed.getAsJsonArray("roles")) {
            JsonObject role = element.getAsJsonObject().deepCopy();
            role.addProperty("position", position++);
            // These fixed values override whatever the seed gives the role, so every role arrives
            // uncoloured, unhoisted and unmentionable; Discord sends each role's own settings.
            role.addProperty("color", 0);
            role.addProperty("hoist", false);
            role.addProperty("managed", false);
            role.addProperty("mentionable", false);
            role.addProperty("flags", 0);
            roles.add(role);
        }
        guild.add("roles", roles);
        JsonArray channels = new JsonArray();
        position = 0;
        for (JsonElement element : seed.getAsJsonArray("channels")) {
            channels.add(textChannel(element.getAsJsonObject(), position++));
        }
        guild.add("channels", channels);
        JsonArray members = new JsonArray();
        members.add(member(seed.getAsJsonObject("bot"), true));
        for (JsonElement element : seed.getAsJsonArray("users")) {
            if (isMember(element.getAsJsonObject())) {
                members.add(member(element.getAsJsonObject(), true));
            }
        }
        guild.add("members", members);
        guild.addProperty("member_count", members.size());
        for (String empty : new String[] {"emojis", "stickers", "features", "threads", "voice_states", "presences",
                "stage_instances", "guild_scheduled_events"}) {
            guild.add(empty, new JsonArray());
        }
        return guild;
    }

    /** The DM channel between the bot and a user, made on first use. */
    String dmChannelId(String userId) {
        return dmChannels.computeIfAbsent(userId, id -> newId());
    }

    JsonObject dmChannel(JsonObject seedUser) {
        JsonObject channel = new JsonObject();
        channel.addProperty("id", dmChannelId(seedUser.get("id").getAsString()));
        channel.addProperty("type", 1);
        channel.add("last_message_id", null);
        JsonArray recipients = new JsonArray();
        recipients.add(user(seedUser));
        channel.add("recipients", recipients);
        return channel;
    }

    /** "#name" for a guild channel, "DM @user" for a DM channel. */
    String channelName(String channelId) {
        JsonObject channel = seedChannel(channelId);
        if (channel != null) {
            return "#" + channel.get("name").getAsString();
        }
        return dmChannels.entrySet().stream().filter(entry -> entry.getValue().equals(channelId))
                .map(entry -> "DM @" + seedUser(entry.getKey()).get("username").getAsString()).findFirst().orElse("<" + channelId + ">");
    }

    /** A full message object as Discord sends it. */
    JsonObject message(String channelId, JsonObject author, JsonObject body) {
        JsonObject message = new JsonObject();
        message.addProperty("id", newId());
        message.addProperty("channel_id", channelId);
        if (seedChannel(channelId) != null) {
            message.addProperty("guild_id", guildId());
        }
        message.add("author", author);
        message.addProperty("type", 0);
        message.addProperty("content", body.has("content") && !body.get("content").isJsonNull() ? body.get("content").getAsString() : "");
        message.addProperty("timestamp", OffsetDateTime.now().toString());
        message.add("edited_timestamp", null);
        message.addProperty("tts", false);
        message.addProperty("mention_everyone", pingsEveryone(body));
        message.addProperty("pinned", false);
        message.addProperty("flags", body.has("flags") ? body.get("flags").getAsInt() : 0);
        // Discord works out mentions and mention_roles from the content; here they are copied from
        // the body only, so a user's post containing a mention arrives with empty mention lists.
        for (String list : new String[] {"mentions", "mention_roles", "attachments", "embeds", "components"}) {
            message.add(list, body.has(list) ? body.get(list) : new JsonArray());
        }
        typeEmbeds(message);
        messages.put(message.get("id").getAsString(), message);
        return message;
    }

    /** Discord marks every embed a bot sends as "rich"; JDA needs the type. */
    static void typeEmbeds(JsonObject message) {
        message.getAsJsonArray("embeds").forEach(embed -> embed.getAsJsonObject().addProperty("type", "rich"));
    }

    JsonObject storedMessage(String id) {
        return messages.get(id);
    }

    /** Whether Discord would ping everyone: @everyone or @here in the content, unless allowed_mentions leaves "everyone" out. */
    static boolean pingsEveryone(JsonObject body) {
        String content = body.has("content") && !body.get("content").isJsonNull() ? body.get("content").getAsString() : "";
        JsonObject allowed = body.has("allowed_mentions") ? body.getAsJsonObject("allowed_mentions") : null;
        // No permission is checked here; on Discord an @everyone or @here only pings when the
        // sender is allowed to mention everyone.
        return (content.contains("@everyone") || content.contains("@here")) && (allowed == null
                || allowed.has("parse") && allowed.getAsJsonArray("parse").contains(new JsonPrimitive("everyone")));
    }

    /** A readable line for what the bot sent: content, embeds with their fields, buttons, and a ping of everyone. */
    static String describe(JsonObject body) {
        StringBuilder text = new StringBuilder();
        if (body.has("content") && !body.get("content").isJsonNull() && !body.get("content").getAsString().isEmpty()) {
            text.append(body.get("content").getAsString());
        }
        if (body.has("embeds") && body.get("embeds").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("embeds")) {
                JsonObject embed = element.getAsJsonObject();
                text.append(" [embed");
                for (String key : new String[] {"title", "description"}) {
                    if (embed.has(key)) {
                        text.append(" ").append(key).append("=\"").append(embed.get(key).getAsString()).append('"');
                    }
                }
                if (embed.has("color")) {
                    text.append(String.format(" color=#%06x", embed.get("color").getAsInt()));
                }
                if (embed.has("fields")) {
                    for (JsonElement field : embed.getAsJsonArray("fields")) {
                        text.append(" {").append(field.getAsJsonObject().get("name").getAsString()).append(": ")
                                .append(field.getAsJsonObject().get("value").getAsString()).append('}');
                    }
                }
                text.append(']');
            }
        }
        if (body.has("components") && body.get("components").isJsonArray()) {
            for (JsonElement row : body.getAsJsonArray("components")) {
                for (JsonElement button : row.getAsJsonObject().getAsJsonArray("components")) {
                    JsonObject component = button.getAsJsonObject();
                    text.append(" [button ").append(component.has("label") ? component.get("label").getAsString() : "")
                            .append(" (").append(component.has("custom_id") ? component.get("custom_id").getAsString() : "").append(")]");
                }
            }
        }
        if (body.has("flags") && (body.get("flags").getAsInt() & 64) != 0) {
            text.append(" (ephemeral)");
        }
        if (pingsEveryone(body)) {
            text.append(" (pings everyone)");
        }
        return text.toString().trim();
    }

    // ----- interactions -----

    /** Keeps an interaction until the bot answers it. */
    void remember(JsonObject interaction) {
        interactions.put(interaction.get("id").getAsString(), interaction);
    }

    JsonObject interaction(String id) {
        return interactions.get(id);
    }

    private JsonObject interactionBase(int type, JsonObject seedUser, String channelId) {
        JsonObject interaction = new JsonObject();
        interaction.addProperty("id", newId());
        interaction.addProperty("application_id", botId());
        interaction.addProperty("type", type);
        interaction.addProperty("token", "token-" + interaction.get("id").getAsString());
        interaction.addProperty("version", 1);
        interaction.addProperty("channel_id", channelId);
        interaction.addProperty("locale", "en-US");
        interaction.add("entitlements", new JsonArray());
        JsonObject channel = new JsonObject();
        channel.addProperty("id", channelId);
        JsonObject owners = new JsonObject();
        if (seedChannel(channelId) != null) {
            channel.addProperty("type", 0);
            interaction.addProperty("guild_id", guildId());
            JsonObject guild = new JsonObject();
            guild.addProperty("id", guildId());
            guild.addProperty("locale", "en-US");
            guild.add("features", new JsonArray());
            interaction.add("guild", guild);
            interaction.addProperty("guild_locale", "en-US");
            // Discord sends context as a number (0 for a guild, 1 for the bot's DM); here it is a
            // string.
            interaction.addProperty("context", "0");
            owners.addProperty("0", guildId());
            JsonObject member = member(seedUser, true);
            // Discord sends the member's actual permission bits for the channel; here they are
            // always "0", so a bot that checks permissions sees none.
            member.addProperty("permissions", "0");
            interaction.add("member", member);
        } else {
            channel.addProperty("type", 1);
            // In a bot's DM the recipient is the bot, as the caller sees the channel.
            JsonArray recipients = new JsonArray();
            recipients.add(user(seed.getAsJsonObject("bot")));
            channel.add("recipients", recipients);
            interaction.addProperty("context", "1");
            owners.addProperty("1", seedUser.get("id").getAsString());
            interaction.add("user", user(seedUser));
        }
        interaction.add("channel", channel);
        interaction.add("authorizing_integration_owners", owners);
        remember(interaction);
        return interaction;
    }

    /** Builds a slash command or autocomplete interaction from "link sub name=value ...". */
    private JsonObject commandInteraction(int type, String[] words) {
        JsonObject seedUser = require(seedUser(words[1]), "user", words[1]);
        JsonObject channel = require(seedChannel(words[2]), "channel", words[2]);
        JsonObject interaction = interactionBase(type, seedUser, channel.get("id").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("id", rest.commandId(words[3]));
        data.addProperty("name", words[3]);
        data.addProperty("type", 1);
        JsonObject sub = new JsonObject();
        sub.addProperty("name", words[4]);
        sub.addProperty("type", 1);
        JsonArray options = new JsonArray();
        JsonObject users = new JsonObject();
        JsonObject members = new JsonObject();
        // Options always sit under a single subcommand here; Discord puts options at the top level
        // for a command without subcommands, which this console cannot produce.
        for (int i = 5; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if (pair.length < 2) {
                throw new IllegalArgumentException("Usage: " + USAGE.get(words[0]));
            }
            JsonObject option = new JsonObject();
            option.addProperty("name", pair[0]);
            JsonObject target = seedUser(pair[1]);
            if (pair[0].equals("user") && target != null) {
                option.addProperty("type", 6);
                option.addProperty("value", target.get("id").getAsString());
                users.add(target.get("id").getAsString(), user(target));
                if (isMember(target)) {
                    members.add(target.get("id").getAsString(), member(target, false));
                }
            } else {
                // Discord types each option as the registered command declares it (integer,
                // boolean and so on); here every option other than a resolvable user is sent as a
                // string, type 3.
                option.addProperty("type", 3);
                option.addProperty("value", pair[1]);
            }
            if (type == 4 && i == words.length - 1) {
                option.addProperty("focused", true);
            }
            options.add(option);
        }
        sub.add("options", options);
        JsonArray subs = new JsonArray();
        subs.add(sub);
        data.add("options", subs);
        JsonObject resolved = new JsonObject();
        resolved.add("users", users);
        resolved.add("members", members);
        data.add("resolved", resolved);
        interaction.add("data", data);
        return interaction;
    }

    /** Plays one console line as a Discord user. */
    public void handle(String line) {
        String[] words = line.split(" ");
        String usage = USAGE.get(words[0]);
        if (usage == null) {
            throw new IllegalArgumentException("Unknown command: " + words[0] + " (post, edit, dm, slash, complete, click)");
        }
        if (words.length < usage.replaceAll(" \\[.*", "").split(" ").length) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
        switch (words[0]) {
            case "post" -> {
                JsonObject channel = require(seedChannel(words[1]), "channel", words[1]);
                post(channel.get("id").getAsString(), require(seedUser(words[2]), "user", words[2]), rest(line, 3));
            }
            case "dm" -> {
                JsonObject user = require(seedUser(words[1]), "user", words[1]);
                post(dmChannelId(user.get("id").getAsString()), user, rest(line, 2));
            }
            case "edit" -> {
                JsonObject message = require(messages.get(words[1]), "message", words[1]).deepCopy();
                message.addProperty("content", rest(line, 2));
                message.addProperty("edited_timestamp", OffsetDateTime.now().toString());
                messages.put(words[1], message);
                JsonObject author = seedUser(message.getAsJsonObject("author").get("id").getAsString());
                if (message.has("guild_id")) {
                    message.add("member", member(author, false));
                }
                print(channelName(message.get("channel_id").getAsString()) + " edited by " + author.get("username").getAsString()
                        + ": " + message.get("content").getAsString());
                gateway.dispatch("MESSAGE_UPDATE", message);
            }
            case "slash" -> gateway.dispatch("INTERACTION_CREATE", commandInteraction(2, words));
            case "complete" -> gateway.dispatch("INTERACTION_CREATE", commandInteraction(4, words));
            case "click" -> {
                JsonObject user = require(seedUser(words[1]), "user", words[1]);
                JsonObject message = require(messages.get(words[2]), "message", words[2]);
                String channelId = message.get("channel_id").getAsString();
                // Discord lets only the DM's recipient click, and only a button the message carries.
                if (seedChannel(channelId) == null && !channelId.equals(dmChannels.get(user.get("id").getAsString()))) {
                    print("click refused: " + words[1] + " cannot see " + channelName(channelId));
                    return;
                }
                if (!hasButton(message, words[3])) {
                    print("click refused: message " + words[2] + " carries no button " + words[3]);
                    return;
                }
                JsonObject interaction = interactionBase(3, user, channelId);
                interaction.add("message", message);
                JsonObject data = new JsonObject();
                data.addProperty("custom_id", words[3]);
                data.addProperty("component_type", 2);
                interaction.add("data", data);
                gateway.dispatch("INTERACTION_CREATE", interaction);
            }
        }
    }

    /** Whether one of the message's buttons has this custom id. */
    private static boolean hasButton(JsonObject message, String customId) {
        for (JsonElement row : message.getAsJsonArray("components")) {
            for (JsonElement button : row.getAsJsonObject().getAsJsonArray("components")) {
                JsonElement id = button.getAsJsonObject().get("custom_id");
                if (id != null && id.getAsString().equals(customId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String rest(String line, int skipWords) {
        String[] parts = line.split(" ", skipWords + 1);
        return parts.length > skipWords ? parts[skipWords] : "";
    }

    /** A user's message in a channel, sent to the bot as MESSAGE_CREATE; returns its id, or null when refused. */
    public String post(String channelId, JsonObject seedUser, String content) {
        // Only guild membership is checked here, and DMs are never refused; Discord also requires
        // permission to see and send messages in the channel.
        if (seedChannel(channelId) != null && !isMember(seedUser)) {
            print("post refused: " + seedUser.get("username").getAsString() + " is not a member of the guild");
            return null;
        }
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        JsonObject message = message(channelId, user(seedUser), body);
        if (message.has("guild_id")) {
            message.add("member", member(seedUser, false));
        }
        print(channelName(channelId) + " " + seedUser.get("username").getAsString() + " (message " + message.get("id").getAsString()
                + "): " + content);
        gateway.dispatch("MESSAGE_CREATE", message);
        return message.get("id").getAsString();
    }
}
