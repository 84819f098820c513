/*
 * Handles the configured slash command by reading its code option and handing the linking work to
 * the plugin's worker queue. The file write and shared list changes therefore run on that worker
 * thread, which then sends the result text as an ephemeral reply.
 */
package org.zalriBex.velocitydiscordlink;

import java.io.IOException;
import java.util.Objects;

import net.dv8tion.jda.api.events.interaction.SlashCommandEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class CommandListener extends ListenerAdapter {

    private final VelocityDiscordLink mainApp;

    public CommandListener(VelocityDiscordLink mainApp) {
        this.mainApp = mainApp;
    }

    @Override
    public void onSlashCommand(SlashCommandEvent event) {
        if(event.getName().equals(configHandler.getConfig("command"))){
            // true marks the deferred reply as ephemeral, so only the invoking user sees it.
            event.deferReply(true);
            // The option is registered as required in BotInitializer, so this command always
            // carries it.
            String discordCode = Objects.requireNonNull(event.getOption(configHandler.getConfig("command_code_parameter"))).getAsString();
            mainApp.enqueueTask(() -> {
                String output;
                try {
                    output = mainApp.handleReceivedCode(discordCode, event.getUser().getId());
                } catch (IOException e) {
                    mainApp.getLogger().error("Failed to write the links file", e);
                    // Returning here skips the reply below, so the user gets no result text.
                    return;
                }
                event.reply(output).setEphemeral(true).queue();
            });
        }
    }
}
