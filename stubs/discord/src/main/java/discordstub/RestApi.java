// Stand-in for Discord's REST API (v10) on loopback: the routes JDA and MineTro's webhook call.
package discordstub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class RestApi {
    private static final Pattern PAYLOAD_JSON = Pattern.compile("name=\"payload_json\"\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n(.*?)\\r?\\n--", Pattern.DOTALL);

    private final DiscordStub discord;
    private final HttpServer server;
    private final Map<String, JsonObject> commands = new ConcurrentHashMap<>();

    RestApi(DiscordStub discord, int port) throws IOException {
        this.discord = discord;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    /** The id of a registered command, or "0" when the bot registered none by that name. */
    String commandId(String name) {
        JsonObject command = commands.get(name);
        return command == null ? "0" : command.get("id").getAsString();
    }

    private record Answer(int status, JsonElement body) {
    }

    private static Answer error(int status, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        return new Answer(status, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api(/v\\d+)?/", "");
            String method = exchange.getRequestMethod();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher multipart = PAYLOAD_JSON.matcher(text);
            String json = multipart.find() ? multipart.group(1) : text;
            JsonElement parsed = json.isBlank() ? new JsonObject() : JsonParser.parseString(json);
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : wrap(parsed);
            // Webhook and interaction callbacks carry their token in the path, not a bot token
            boolean tokenInPath = path.startsWith("webhooks/") || path.startsWith("interactions/");
            // Tokens in webhook and interaction paths are never checked, whereas Discord rejects
            // an unknown one.
            answer = tokenInPath || ("Bot " + discord.token()).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    ? route(method, path, body) : error(401, 0, "401: Unauthorized");
        } catch (RuntimeException e) {
            answer = error(400, 50035, "Invalid Form Body: " + e);
        }
        byte[] bytes = answer.body() == null ? new byte[0] : answer.body().toString().getBytes(StandardCharsets.UTF_8);
        if (answer.body() != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        // No answer is ever a 429 or carries rate-limit headers, so clients never meet the limits
        // that Discord enforces.
        exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON array body (PUT commands) is carried under "items". */
    private static JsonObject wrap(JsonElement items) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("items", items);
        return wrapper;
    }

    private Answer route(String method, String path, JsonObject body) {
        String[] p = path.split("/");
        String route = method + " " + path.replaceAll("\\d{5,}", "{id}").replaceAll("token-\\{id\\}|stub", "{token}");
        JsonObject bot = discord.seed().getAsJsonObject("bot");
        switch (route) {
            case "GET users/@me":
                return new Answer(200, discord.user(bot));
            case "GET gateway", "GET gateway/bot": {
                JsonObject gateway = new JsonObject();
                gateway.addProperty("url", discord.getGatewayUrl());
                gateway.addProperty("shards", 1);
                JsonObject limit = new JsonObject();
                limit.addProperty("total", 1000);
                limit.addProperty("remaining", 1000);
                limit.addProperty("reset_after", 0);
                limit.addProperty("max_concurrency", 1);
                gateway.add("session_start_limit", limit);
                return new Answer(200, gateway);
            }
            case "GET users/{id}": {
                JsonObject user = discord.seedUser(p[1]);
                return user == null ? error(404, 10013, "Unknown User") : new Answer(200, discord.user(user));
            }
            case "GET guilds/{id}/members/{id}": {
                JsonObject user = discord.seedUser(p[3]);
                return user == null || !discord.isMember(user) ? error(404, 10007, "Unknown Member")
                        : new Answer(200, discord.member(user, true));
            }
            case "POST users/@me/channels": {
                JsonObject user = discord.seedUser(body.get("recipient_id").getAsString());
                return user == null ? error(404, 10013, "Unknown User") : new Answer(200, discord.dmChannel(user));
            }
            case "POST channels/{id}/messages": {
                // The message is accepted without Discord's checks, which refuse, for example, an
                // empty message or one the bot lacks permission to send.
                JsonObject message = discord.message(p[1], discord.user(bot), body);
                discord.print(discord.channelName(p[1]) + " <- " + bot.get("username").getAsString() + " (message "
                        + message.get("id").getAsString() + "): " + DiscordStub.describe(body));
                return new Answer(200, message);
            }
            case "GET channels/{id}/messages/{id}": {
                JsonObject message = discord.storedMessage(p[3]);
                return message == null ? error(404, 10008, "Unknown Message") : new Answer(200, message);
            }
            case "PATCH channels/{id}/messages/{id}": {
                JsonObject message = discord.storedMessage(p[3]);
                if (message == null) {
                    return error(404, 10008, "Unknown Message");
                }
                body.entrySet().forEach(entry -> message.add(entry.getKey(), entry.getValue()));
                DiscordStub.typeEmbeds(message);
                discord.print(discord.channelName(p[1]) + " edit (message " + p[3] + "): " + DiscordStub.describe(message));
                return new Answer(200, message);
            }
            case "PUT applications/{id}/commands": {
                // Each call drops all commands and gives every one a new id, whereas Discord keeps
                // the id of a command whose name already exists.
                commands.clear();
                JsonArray registered = new JsonArray();
                for (JsonElement element : body.getAsJsonArray("items")) {
                    JsonObject command = element.getAsJsonObject().deepCopy();
                    command.addProperty("id", discord.newId());
                    command.addProperty("application_id", p[1]);
                    command.addProperty("version", command.get("id").getAsString());
                    commands.put(command.get("name").getAsString(), command);
                    registered.add(command);
                    discord.print("registered command /" + command.get("name").getAsString() + " " + describeOptions(command));
                }
                return new Answer(200, registered);
            }
            case "GET applications/{id}/commands": {
                JsonArray registered = new JsonArray();
                commands.values().forEach(registered::add);
                return new Answer(200, registered);
            }
            case "POST interactions/{id}/{token}/callback":
                return callback(p[1], body);
            case "POST webhooks/{id}/{token}":
                discord.print("webhook " + p[1] + ": " + DiscordStub.describe(body));
                // The query string is never read, so the answer is 204 even with wait=true, where
                // Discord would return the created message.
                return new Answer(204, null);
            case "PATCH webhooks/{id}/{token}/messages/@original", "POST webhooks/{id}/{token}/messages/@original",
                    "POST webhooks/{id}/{token}/messages":
                discord.print("interaction follow-up: " + DiscordStub.describe(body));
                return new Answer(200, discord.message(p[1], discord.user(bot), body));
            default:
                return error(404, 0, "404: Not Found (" + route + ")");
        }
    }

    private static String describeOptions(JsonObject command) {
        StringBuilder text = new StringBuilder();
        if (command.has("options")) {
            for (JsonElement option : command.getAsJsonArray("options")) {
                text.append(text.length() == 0 ? "" : ", ").append(option.getAsJsonObject().get("name").getAsString());
            }
        }
        return "(" + text + ")";
    }

    /** The bot answers an interaction: a reply, a message update, autocomplete choices or a deferral. */
    private Answer callback(String interactionId, JsonObject body) {
        JsonObject interaction = discord.interaction(interactionId);
        if (interaction == null) {
            return error(404, 10062, "Unknown interaction");
        }
        JsonObject data = body.has("data") && !(body.get("data") instanceof JsonNull) ? body.getAsJsonObject("data") : new JsonObject();
        JsonObject user = interaction.has("member") ? interaction.getAsJsonObject("member").getAsJsonObject("user")
                : interaction.getAsJsonObject("user");
        String to = "@" + user.get("username").getAsString() + " in " + discord.channelName(interaction.get("channel_id").getAsString());
        switch (body.get("type").getAsInt()) {
            case 4 -> discord.print("reply to " + to + ": " + DiscordStub.describe(data));
            case 5, 6 -> discord.print("deferred reply to " + to);
            case 7 -> {
                JsonObject message = interaction.getAsJsonObject("message");
                JsonObject stored = discord.storedMessage(message.get("id").getAsString());
                data.entrySet().forEach(entry -> stored.add(entry.getKey(), entry.getValue()));
                discord.print("update of message " + message.get("id").getAsString() + " for " + to + ": " + DiscordStub.describe(stored));
            }
            case 8 -> {
                StringBuilder choices = new StringBuilder();
                for (JsonElement choice : data.getAsJsonArray("choices")) {
                    choices.append(choices.length() == 0 ? "" : ", ").append(choice.getAsJsonObject().get("name").getAsString())
                            .append(" = ").append(choice.getAsJsonObject().get("value").getAsString());
                }
                discord.print("autocomplete for " + to + ": [" + choices + "]");
            }
            default -> discord.print("callback type " + body.get("type") + " for " + to);
        }
        return new Answer(204, null);
    }
}
