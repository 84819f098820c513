// Stand-in for Discord's servers on loopback: a CONNECT proxy for https to discord.com, an HttpsServer for the REST
// calls JDA makes here, and a gateway for one guild, set by the system properties named in the README.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class Discord {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String BOT = "{\"id\":\"1\",\"username\":\"Bot\",\"discriminator\":\"0000\"}";
    private final String guild = System.getProperty("discord.guild", "323123123123123");
    private final String role = System.getProperty("discord.role", "23123123123132");
    private final List<String> roleHolders = List.of(System.getProperty("discord.roleHolders", "1001").split(","));
    private final List<String> members = List.of(("1," + System.getProperty("discord.members", "1001,1002")).split(","));
    public volatile JSONArray commands = new JSONArray();
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private WebSocket session;

    private final WebSocketServer gateway = new WebSocketServer(new InetSocketAddress(LOOPBACK, 0)) {
        public void onStart() {
        }

        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            socket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
        }

        public void onMessage(WebSocket socket, String text) {
            JSONObject message = new JSONObject(text);
            if (message.getInt("op") == 1) {
                socket.send("{\"op\":11}");
            } else if (message.getInt("op") == 2) {
                session = socket;
                LoggerFactory.getLogger(Discord.class).info("The bot logged in, playing {}", message.getJSONObject("d")
                        .getJSONObject("presence").getJSONArray("activities").getJSONObject(0).getString("name"));
                dispatch("READY", """
                        {"user":%s,"guilds":[{"id":"%s","unavailable":true}],"private_channels":[],"session_id":"1"}"""
                        .formatted(BOT, guild));
                // Unlike Discord, GUILD_CREATE lists only the bot as a member, while member_count
                // counts all of them; the rest come only in the chunk answering op 8.
                dispatch("GUILD_CREATE", """
                        {"id":"%s","member_count":%d,"afk_timeout":300,"members":[%s],"roles":[{"id":"%s","name":"role",
                        "color":0,"position":1,"permissions":"0"}],"channels":[],"threads":[],"emojis":[],"voice_states":[]}"""
                        .formatted(guild, members.size(), member("1"), role));
            } else if (message.getInt("op") == 8) {
                dispatch("GUILD_MEMBERS_CHUNK", "{\"guild_id\":\"%s\",\"members\":[%s],\"chunk_index\":0,\"chunk_count\":1}"
                        .formatted(guild, String.join(",", members.stream().map(Discord.this::member).toList())));
            }
        }

        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        }

        public void onError(WebSocket socket, Exception e) {
        }
    };

    /**
     * Unlike Discord, the certificate here is self-signed at startup and set as the JVM's key and
     * trust store, and https traffic is sent through a loopback CONNECT proxy.
     */
    public Discord() throws Exception {
        File keystore = File.createTempFile("discord", ".p12");
        keystore.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit").start().waitFor();
        for (String store : new String[]{"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + store, keystore.getPath());
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
            System.setProperty("javax.net.ssl." + store + "Type", "PKCS12");
        }
        HttpsServer rest = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        rest.createContext("/api/v9/", this::handle);
        rest.start();
        ServerSocket proxy = new ServerSocket(0, 50, LOOPBACK);
        new Thread(() -> connect(proxy, rest.getAddress().getPort())).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        gateway.start();
        while (gateway.getPort() <= 0) {
            Thread.sleep(10);
        }
    }

    // each CONNECT request is read up to its blank line, then piped to the HttpsServer
    private static void connect(ServerSocket proxy, int port) {
        try {
            while (true) {
                Socket client = proxy.accept(), server = new Socket(LOOPBACK, port);
                for (int last = 0, c; last != 0x0d0a0d0a && (c = client.getInputStream().read()) >= 0; ) {
                    last = last << 8 | c;
                }
                client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                new Thread(() -> pipe(client, server)).start();
                new Thread(() -> pipe(server, client)).start();
            }
        } catch (IOException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes());
        // Any path not matched below, not just /gateway, answers 200 with the loopback gateway
        // URL, unlike Discord's REST API.
        String answer = "{\"url\":\"ws://127.0.0.1:" + gateway.getPort() + "\"}";
        int status = 200;
        if (!path.endsWith("/gateway") && !exchange.getRequestHeaders().getFirst("Authorization")
                .equals("Bot " + System.getProperty("discord.token", "stand-in-token"))) {
            status = 401;
            answer = "{\"code\":0}";
        } else if (path.endsWith("/users/@me")) {
            answer = BOT;
        } else if (path.endsWith("/commands")) {
            JSONArray registered = new JSONArray(body);
            for (int i = 0; i < registered.length(); i++) {
                registered.getJSONObject(i).put("id", String.valueOf(i + 1));
            }
            commands = registered;
            answer = registered.toString();
        } else if (path.endsWith("/callback")) {
            replies.add(new JSONObject(body).getJSONObject("data").getString("content"));
            status = 204;
            answer = "";
        }
        byte[] bytes = answer.getBytes();
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void dispatch(String type, String data) {
        session.send("{\"op\":0,\"t\":\"%s\",\"d\":%s}".formatted(type, data));
    }

    private String member(String id) {
        return "{\"user\":{\"id\":\"%s\",\"username\":\"%1$s\",\"discriminator\":\"0000\"},\"roles\":[%s]}"
                .formatted(id, roleHolders.contains(id) ? "\"" + role + "\"" : "");
    }

    // a member's slash command such as "/link 12345", if the bot registered it; returns the bot's reply
    public String command(String userId, String line) throws InterruptedException {
        String[] words = line.substring(1).split(" ", 2);
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            if (command.getString("name").equals(words[0])) {
                dispatch("INTERACTION_CREATE", """
                        {"type":2,"id":"1","token":"1","guild_id":"%s","channel_id":"1","member":%s,"data":{"id":"%s",
                        "name":"%s","options":[{"name":"%s","type":3,"value":%s}]}}""".formatted(guild, member(userId),
                        command.getString("id"), words[0], command.getJSONArray("options").getJSONObject(0)
                        .getString("name"), JSONObject.quote(words[1])));
                // This returns null if the bot sends no callback within ten seconds.
                return replies.poll(10, TimeUnit.SECONDS);
            }
        }
        return "Unknown command " + words[0];
    }
}
