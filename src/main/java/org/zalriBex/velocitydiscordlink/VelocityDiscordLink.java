/*
 * Gates proxy server connections behind a Discord link. An unlinked player is disconnected with a
 * random code, which they submit through the bot command; the worker thread then records the pair
 * in memory and appends it to the links file. The constructor loads config and starts the worker;
 * proxy initialization then reads the links file and starts the bot. PreConnect and
 * handleReceivedCode are synchronized on the plugin instance, so their list changes never
 * interleave.
 */
package org.zalriBex.velocitydiscordlink;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.security.auth.login.LoginException;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

@Plugin(id = "velocitydiscordlink", name = "VelocityDiscordLink", version = "1.0-SNAPSHOT")
public class VelocityDiscordLink {

    private final Logger logger;

    private final ProxyServer proxy;

    File discordLinks;

    /**
     * Parallel lists: index i in UUIDs and DiscordIDs forms one linked pair.
     */
    public static ArrayList<String> UUIDs = new ArrayList<>();
    public static ArrayList<String> DiscordIDs = new ArrayList<>();



    /**
     * Also parallel: the code at index i belongs to the player UUID at index i.
     */
    public static ArrayList<String> PendingUUIDs = new ArrayList<>();
    public static ArrayList<Integer> PendingCodes = new ArrayList<>();

    /**
     * Tasks from the bot's event thread run one at a time on workerThread, in the order they were
     * put.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private final Thread workerThread;


    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) throws IOException, LoginException {
        if(!discordLinks.exists()) {
            discordLinks.createNewFile();
        }
        String line;
        BufferedReader br = new BufferedReader(new FileReader(discordLinks));
        while((line = br.readLine()) != null){
            // Each file line has the form discordID:uuid, so part 1 is the UUID and part 0 the
            // Discord ID.
            UUIDs.add(line.split(":")[1]);
            DiscordIDs.add(line.split(":")[0]);
        }
        br.close();
        // A failed login is only logged; the proxy keeps running with Bot unset, and RoleChecker
        // then returns false.
        try{
            BotInitializer.initializeBot(this);
        } catch (LoginException | IllegalStateException e) {
            logger.error("Failed to initialize the Discord bot", e);
        }
    }



    @Inject
    public VelocityDiscordLink(ProxyServer proxy, Logger logger) throws IOException, LoginException {
        configHandler.onLoad();
        discordLinks = new File(configHandler.getConfig("discord_links_file"));
        this.proxy = proxy;
        this.logger = logger;
        logger.info("Discord Linker Loaded");
        // take blocks while the queue is empty. An interrupt ends the loop and restores the
        // interrupt flag.
        workerThread = new Thread(() -> {
            try {
                while (true) {
                    Runnable task = taskQueue.take();
                    task.run();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        workerThread.start();
    }

    @Subscribe
    public synchronized void PreConnect(ServerPreConnectEvent event) throws IOException, LoginException {
        UUID uuid = event.getPlayer().getUniqueId();

        boolean ispendingUUID = PendingUUIDs.contains(uuid.toString());
        // A pending player is sent their existing code, an unknown player gets a new code, and a
        // linked player goes on to the optional role check.
        if(ispendingUUID || !UUIDs.contains(uuid.toString())) {
            if(!ispendingUUID){
                PendingUUIDs.add(uuid.toString());
                Random codegen = new SecureRandom();
                // Codes fall in 0 to 99999 and are redrawn until no pending player holds the same
                // one, so each code maps to exactly one UUID.
                int code = codegen.nextInt(100000);
                while(PendingCodes.contains(code)){
                    code = codegen.nextInt(100000);
                }
                // The UUID was just appended, so its index is the last one; inserting the code
                // there keeps both pending lists aligned.
                PendingCodes.add(PendingUUIDs.indexOf(uuid.toString()), code);
                // The code is appended as a plain int, so 42 shows as 42, with no leading zeros.
                event.getPlayer().disconnect(Component.text(configHandler.getConfig("link_required_text") + code));
            }else {
                event.getPlayer().disconnect(Component.text(configHandler.getConfig("link_required_text") + PendingCodes.get(PendingUUIDs.indexOf(uuid.toString()))));
            }

        }else if(Boolean.parseBoolean(configHandler.getConfig("require_role_to_join"))) {
            // The Discord ID is taken from the same index as the player's UUID.
            if(!RoleChecker.hasRole(DiscordIDs.get(UUIDs.indexOf(uuid.toString())))){
                event.getPlayer().disconnect(Component.text(configHandler.getConfig("role_required_text")));
            }
        }
    }

    public void enqueueTask(Runnable task) {
        try {
            taskQueue.put(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs on the worker thread. It rejects a Discord account that is already linked, a code that
     * is not an integer, and a code that is not pending, before recording the link.
     */
    public synchronized String handleReceivedCode(String code, String discordID) throws IOException {
        if(DiscordIDs.contains(discordID)) {
            return configHandler.getConfig("reply_already_linked");
        }else{
            try{
                // Parsing only validates the input; a padded entry such as 0042 parses to 42 and
                // so matches code 42.
                Integer.parseInt(code);
            } catch (Exception e) {
                return configHandler.getConfig("reply_wrong_code");
            }
            if(!PendingCodes.contains(Integer.parseInt(code))){
                return configHandler.getConfig("reply_wrong_code");
            }

            FileWriter writer = new FileWriter(discordLinks, true);
            // The code's index in PendingCodes is also the index of its player in PendingUUIDs.
            String relativeUUID = PendingUUIDs.get(PendingCodes.indexOf(Integer.parseInt(code)));
            UUIDs.add(relativeUUID);
            DiscordIDs.add(discordID);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(discordID + ":" + relativeUUID);
            bufferedWriter.newLine();
            bufferedWriter.close();
            // Both removals are by index, taken from indexOf, not by value.
            PendingCodes.remove(PendingCodes.indexOf(Integer.parseInt(code)));
            PendingUUIDs.remove(PendingUUIDs.indexOf(relativeUUID));
            return configHandler.getConfig("reply_success");
        }

    }

    public Logger getLogger() {
        return logger;
    }

    public ProxyServer getProxy() {
        return proxy;
    }
}
