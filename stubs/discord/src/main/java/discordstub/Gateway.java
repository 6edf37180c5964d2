// Stand-in for Discord's gateway: HELLO, heartbeat ACKs, IDENTIFY -> READY and GUILD_CREATE, then the
// dispatches the console plays, as plain JSON text frames.
package discordstub;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class Gateway extends WebSocketServer {
    private final DiscordStub discord;
    private final Set<WebSocket> identified = ConcurrentHashMap.newKeySet();
    /**
     * One counter numbers the events of every connection, whereas Discord keeps a separate
     * sequence for each session.
     */
    private final AtomicInteger sequence = new AtomicInteger();

    Gateway(DiscordStub discord, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.discord = discord;
        setReuseAddr(true);
    }

    private static String frame(int op, JsonElement data, String type, Integer seq) {
        JsonObject frame = new JsonObject();
        frame.addProperty("op", op);
        frame.add("d", data);
        frame.addProperty("t", type);
        frame.addProperty("s", seq);
        return frame.toString();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        JsonObject hello = new JsonObject();
        hello.addProperty("heartbeat_interval", 41250);
        socket.send(frame(10, hello, null, null));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        JsonObject payload = JsonParser.parseString(message).getAsJsonObject();
        switch (payload.get("op").getAsInt()) {
            // Heartbeats are answered but never timed, so a client that goes silent stays
            // connected, whereas Discord closes a connection that stops heartbeating.
            case 1 -> socket.send(frame(11, null, null, null));
            case 2 -> identify(socket, payload.getAsJsonObject("d"));
            // A resume is always refused as a session that cannot be resumed, so the client must
            // identify again, whereas Discord can resume the session and replay missed events.
            case 6 -> socket.send(frame(9, new JsonPrimitive(false), null, null));
            default -> {
            }
        }
    }

    private void identify(WebSocket socket, JsonObject data) {
        if (!discord.token().equals(data.get("token").getAsString().replaceFirst("^Bot ", ""))) {
            socket.close(4004, "Authentication failed.");
            return;
        }
        JsonObject ready = new JsonObject();
        ready.addProperty("v", 10);
        ready.add("user", discord.user(discord.seed().getAsJsonObject("bot")));
        JsonArray guilds = new JsonArray();
        JsonObject unavailable = new JsonObject();
        unavailable.addProperty("id", discord.guildId());
        unavailable.addProperty("unavailable", true);
        guilds.add(unavailable);
        ready.add("guilds", guilds);
        ready.addProperty("session_id", discord.newId());
        ready.addProperty("resume_gateway_url", discord.getGatewayUrl());
        JsonObject application = new JsonObject();
        application.addProperty("id", discord.botId());
        application.addProperty("flags", 0);
        ready.add("application", application);
        ready.add("private_channels", new JsonArray());
        socket.send(frame(0, ready, "READY", sequence.incrementAndGet()));
        socket.send(frame(0, discord.guild(), "GUILD_CREATE", sequence.incrementAndGet()));
        identified.add(socket);
        discord.print("bot " + discord.seed().getAsJsonObject("bot").get("username").getAsString() + " connected to the gateway");
    }

    /** Sends an event to every connected bot. */
    void dispatch(String type, JsonObject data) {
        String frame = frame(0, data, type, sequence.incrementAndGet());
        identified.forEach(socket -> socket.send(frame));
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        if (identified.remove(socket)) {
            discord.print("bot disconnected from the gateway (" + code + ")");
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        discord.print("gateway error: " + e);
    }

    @Override
    public void onStart() {
    }
}
