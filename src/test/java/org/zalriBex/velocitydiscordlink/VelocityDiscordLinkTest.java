package org.zalriBex.velocitydiscordlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.Discord;
import standin.Proxy;

// in target/run, the proxy's folder; each test has players of its own, as the plugin's lists are static
@Timeout(60)
class VelocityDiscordLinkTest {
    /**
     * Both paths are relative to the working directory, so the config and the links file sit side
     * by side there.
     */
    static final Path CONFIG = Path.of("plugins/DiscordLinkConfig/config.json"), LINKS = Path.of("links.txt");
    static Discord discord;
    UUID player = UUID.randomUUID(), linked = UUID.randomUUID();
    /**
     * A new Proxy per test holds only that test's plugin, so fire and join reach just the plugin
     * loaded by load.
     */
    Proxy proxy = new Proxy();

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        discord = new Discord();
    }

    // the default config edited as a user would, a links file that links member 1002, and the plugin loaded
    VelocityDiscordLink load(String... options) throws Exception {
        // Deleting first makes onLoad start from no file, so the text read back below is the
        // default config.
        Files.deleteIfExists(CONFIG);
        configHandler.onLoad();
        String text = Files.readString(CONFIG);
        for (int i = 0; i < options.length; i += 2) {
            // Options come in key/value pairs, and (?m) lets ^ and $ match each line. For example,
            // load("command", "\"connect\"") turns the whole line starting with command: into
            // command:"connect". Keys are used as a regex and values as a replacement string, so
            // regex metacharacters, $ and \ take on meaning there.
            text = text.replaceAll("(?m)^" + options[i] + ":.*$", options[i] + ":" + options[i + 1]);
        }
        // This points the plugin at LINKS.
        Files.writeString(CONFIG, text + "discord_links_file:\"links.txt\"\n");
        // The links file is reset on each load so only member 1002 starts out linked.
        Files.writeString(LINKS, "1002:" + linked + "\n");
        return (VelocityDiscordLink) proxy.load(VelocityDiscordLink.class);
    }

    /**
     * Returns the text after the last newline of the disconnect message; for "a\nb\nc" this is
     * "c", and with no newline the whole string comes back.
     */
    static String code(String disconnected) {
        return disconnected.substring(disconnected.lastIndexOf('\n') + 1);
    }

    @Test
    void loadWritesTheDefaultConfigAndReadsEditedValues() throws Exception {
        load();
        assertEquals("Please link your account via /link command in discord!\n invite.example/server \n Use code: \n",
                configHandler.getConfig("link_required_text"));
        // A comment line of the default config is not read as a key.
        assertNull(configHandler.getConfig("//set the custom command for link if you want, without /"));
        load("command", "\"connect\"");
        assertEquals("connect", configHandler.getConfig("command"));
    }

    @Test
    void anUnlinkedPlayerGetsACodeThatLinksADiscordAccountOnce() throws Exception {
        // With the role check off, an unlinked player is refused only for lacking a link.
        VelocityDiscordLink plugin = load("require_role_to_join", "false");
        String disconnected = proxy.join(player);
        assertEquals("disconnected: " + configHandler.getConfig("link_required_text") + code(disconnected), disconnected);
        // The same player rejoining gets the same code, while another player gets a different one.
        assertEquals(disconnected, proxy.join(player));
        String otherCode = code(proxy.join(UUID.randomUUID()));
        assertNotEquals(code(disconnected), otherCode);
        assertEquals(configHandler.getConfig("reply_wrong_code"), plugin.handleReceivedCode("abc", "2001"));
        assertEquals(configHandler.getConfig("reply_wrong_code"), plugin.handleReceivedCode("100000", "2001"));
        assertEquals(configHandler.getConfig("reply_success"), plugin.handleReceivedCode(code(disconnected), "2001"));
        assertEquals("1002:" + linked + "\n2001:" + player + "\n", Files.readString(LINKS));
        // Discord user 2001 is already linked, so a second valid code is refused.
        assertEquals(configHandler.getConfig("reply_already_linked"), plugin.handleReceivedCode(otherCode, "2001"));
        assertEquals("connected", proxy.join(player));
    }

    @Test
    void aWrongTokenIsLoggedAndTheProxyGoesOn() throws Exception {
        load();
        // Stderr is captured only around fire and then restored, so later output is not swallowed.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        proxy.fire(new ProxyInitializeEvent());
        System.setErr(err);
        assertTrue(log.toString().contains("Failed to initialize the Discord bot"), log::toString);
        // With the bot failed, even a linked player is refused with role_required_text.
        assertEquals("disconnected: " + configHandler.getConfig("role_required_text"), proxy.join(linked));
    }

    @Test
    void theBotLinksThroughDiscordAndTheRoleGatesJoins() throws Exception {
        load("discord_Token", "\"stand-in-token\"");
        proxy.fire(new ProxyInitializeEvent());
        BotInitializer.Bot.awaitReady();
        // Commands appear only once the bot has posted them to the /commands endpoint, which
        // happens after ready.
        while (discord.commands.isEmpty()) {
            Thread.sleep(10);
        }
        assertEquals("Link your account with a code!", discord.commands.query("/0/description"));
        assertEquals("Put the code from the disconnect screen!", discord.commands.query("/0/options/0/description"));
        // A directory in place of the links file stops the link from being written; the bot then
        // sends no reply, so command returns null after its ten-second wait.
        Files.delete(LINKS);
        Files.createDirectory(LINKS);
        String link = "/link " + code(proxy.join(player));
        assertNull(discord.command("1001", link));
        // With the directory gone, the same code still succeeds, so the failed attempt did not use
        // it up.
        Files.delete(LINKS);
        assertEquals(configHandler.getConfig("reply_success"), discord.command("1001", link));
        assertEquals("1001:" + player + "\n", Files.readString(LINKS));
        assertEquals("connected", proxy.join(player));
        // Member 1002 is not among the default role holders (1001), so the linked player is
        // refused.
        assertEquals("disconnected: " + configHandler.getConfig("role_required_text"), proxy.join(linked));
    }
}
