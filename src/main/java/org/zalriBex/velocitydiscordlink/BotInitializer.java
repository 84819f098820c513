/*
 * Builds the Discord bot from config values, stores it in the static Bot field that RoleChecker
 * reads, and registers the single slash command whose name, description and code option all come
 * from the config. configHandler.onLoad must have run first, because every setting here is read
 * through getConfig.
 */
package org.zalriBex.velocitydiscordlink;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.restaction.CommandListUpdateAction;
import net.dv8tion.jda.api.utils.ChunkingFilter;
import net.dv8tion.jda.api.utils.MemberCachePolicy;

public class BotInitializer {
    public static JDA Bot;
    public static void initializeBot(VelocityDiscordLink mainApp) throws LoginException {
        // The member and presence intents, together with the ALL cache policy and ALL chunking,
        // make the bot cache every guild member, so RoleChecker can find a member by ID without a
        // separate fetch.
        JDABuilder builder = JDABuilder.createDefault(configHandler.getConfig("discord_Token"))
                        .enableIntents(GatewayIntent.GUILD_MEMBERS, GatewayIntent.GUILD_PRESENCES)
                        .setMemberCachePolicy(MemberCachePolicy.ALL).setChunkingFilter(ChunkingFilter.ALL);
        builder.setActivity(Activity.playing(configHandler.getConfig("bot_activity")));
        builder.addEventListeners(new CommandListener(mainApp));
        // updateCommands replaces the bot's global command list with only the commands added
        // below.
        CommandListUpdateAction commands = builder.build().updateCommands();
        // Bot is set before the command update is queued, so RoleChecker can use it as soon as
        // this method returns.
        Bot = commands.getJDA();
        commands.addCommands(
                new CommandData(configHandler.getConfig("command"), configHandler.getConfig("command_description"))
                        .addOption(OptionType.STRING, configHandler.getConfig("command_code_parameter"), configHandler.getConfig("command_code_description"), true)
        ).queue();

    }
}
