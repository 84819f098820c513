// Stand-in for the Velocity proxy: loads each jar in ./plugins by the "main" of its velocity-plugin.json with Guice,
// fires ProxyInitializeEvent, then reads typed lines (see the README) until end of input.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import net.kyori.adventure.text.TextComponent;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Proxy implements ProxyServer {
    private final List<Object> plugins = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Discord discord = new Discord();
        Proxy proxy = new Proxy();
        new File("plugins").mkdir();
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Proxy.class.getClassLoader());
            String description = new String(loader.findResource("velocity-plugin.json").openStream().readAllBytes());
            proxy.load(loader.loadClass(new JSONObject(description).getString("main")));
        }
        proxy.fire(new ProxyInitializeEvent());
        Scanner input = new Scanner(System.in);
        while (input.hasNextLine()) {
            String[] words = input.nextLine().trim().split(" ", 3);
            try {
                System.out.println(words[0].equals("join") ? proxy.join(UUID.fromString(words[1])) : discord.command(words[1], words[2]));
            } catch (RuntimeException e) {
                System.out.println("join <uuid> | discord <userId> /<command> <value>");
            }
        }
        System.exit(0);
    }

    /**
     * Only ProxyServer and Logger are bound here, while Velocity also injects other things, such
     * as the plugin's data directory.
     */
    public Object load(Class<?> main) {
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(main.getSimpleName()));
        }).getInstance(main);
        plugins.add(plugin);
        return plugin;
    }

    /**
     * Handlers run in plugin and reflection order on the caller's thread, unlike Velocity, which
     * orders them by priority and can run them asynchronously.
     */
    public void fire(Object event) {
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(plugin, event);
                    } catch (ReflectiveOperationException e) {
                        LoggerFactory.getLogger(Proxy.class).error("Couldn't pass an event to " + method, e.getCause());
                    }
                }
            }
        }
    }

    public String join(UUID uniqueId) {
        Player player = new Player(uniqueId);
        // The stub only reads disconnect, while Velocity's event also carries the target server
        // and a result the plugin could deny.
        fire(new ServerPreConnectEvent(player));
        return player.disconnectReason == null ? "connected" : "disconnected: " + ((TextComponent) player.disconnectReason).content();
    }
}
