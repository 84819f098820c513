/*
 * Reports whether a Discord user holds the configured role in the configured guild; a missing bot,
 * guild or cached member gives false.
 */
package org.zalriBex.velocitydiscordlink;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;

public class RoleChecker {
    public static boolean hasRole(String discordID){
        Guild guild = BotInitializer.Bot == null ? null : BotInitializer.Bot.getGuildById(configHandler.getConfig("guild_ID"));
        if(guild == null){
            return false;
        }
        Member member = guild.getMemberById(discordID);
        if(member == null){
            return false;
        }
        return member.getRoles().contains(guild.getRoleById(configHandler.getConfig("role_ID")));

    }
}
