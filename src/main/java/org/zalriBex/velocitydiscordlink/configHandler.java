/*
 * Loads key:value lines from plugins/DiscordLinkConfig/config.json into a static map, first
 * writing a default file with every key when none exists. The format is line based rather than
 * JSON: lines starting with // are skipped. getConfig returns null for any key that is absent.
 * onLoad must run before any getConfig call, and the plugin constructor calls it first.
 */
package org.zalriBex.velocitydiscordlink;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class configHandler {
    /**
     * Filled once by onLoad; a later line with the same key overwrites an earlier one.
     */
    static Map<String, String> configOptions = new HashMap<>();

    public static void onLoad() throws IOException {
        // mkdir creates only the last directory, so a missing plugins folder makes createNewFile
        // below throw IOException.
        new File("plugins/DiscordLinkConfig").mkdir();
        File config = new File("plugins/DiscordLinkConfig/config.json");
        if(!config.exists()){
            config.createNewFile();
            // The default file is written only when none exists, so edits made to an existing file
            // are kept.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(config));
            bufferedWriter.write(
                "//role-based whitelist\n" +
                        "require_role_to_join:true\n" +
                        "//discord roleID\n" +
                        "role_ID:\"23123123123132\"\n" +
                        "link_required_text:\"Please link your account via /link command in discord!\\n invite.example/server \\n Use code: \\n\"\n" +
                        "role_required_text:\"You dont have a required role to connect! Please fill in the application!\"\n" +
                        "//For bot functionality\n" +
                        "guild_ID:\"323123123123123\"\n" +
                        "discord_Token:\"YOUR_BOT_TOKEN\"\n" +
                        "bot_activity:\"Minecraft on the best server!\"\n" +
                        "//set the custom command for link if you want, without /:\n" +
                        "command:\"link\"\n" +
                        "command_description:\"Link your account with a code!\"\n" +
                        "//what should be displayed as command parameter (/link code: by default):\n" +
                        "command_code_parameter:\"code\"\n" +
                        "//parameter info for user:\n" +
                        "command_code_description:\"Put the code from the disconnect screen!\"\n" +
                        "//Bot reply if succesfully linked:\n" +
                        "reply_success:\"You succesfully linked your account!\"\n" +
                        "//Bot reply if Wrong code:\n" +
                        "reply_wrong_code:\"Wrong code!\"\n" +
                        "//Bot reply if discord account is already linked to another minecraft account:\n" +
                        "reply_already_linked:\"Your account is already linked! Please contact administration if you think there was a mistake!\"\n" +
                        "//custom configs. leave unedited or change according to preferences (you can change directory, but you will have to manually create one)\n" +
                        "discord_links_file:\"DiscordLinks.json\"\n");
            bufferedWriter.close();
        }
        String line;
        BufferedReader bufferedReader = new BufferedReader(new FileReader(config));
        while((line = bufferedReader.readLine()) != null){
            //lines starting with // are comments and lines without ':' hold no option - both are skipped
            line = line.trim();
            if(!line.startsWith("//") && line.contains(":")){
                // The limit of 2 keeps any later colons in the value, so a:"b:c" gives key a and
                // value b:c.
                String[] parts = line.split(":", 2);
                String param = parts[0].trim();
                String value = parts[1].trim();
                // Quotes are stripped only when both ends have them: command:"link" gives link,
                // while require_role_to_join:true stays true.
                if(value.startsWith("\"") && value.endsWith("\"")){
                    value = value.substring(1, value.length() - 1);
                }
                // The file holds a backslash followed by n as two characters; these become real
                // newlines, so link_required_text shows as several lines on the disconnect screen.
                configOptions.put(param, value.replace("\\n", "\n"));
            }
        }
        bufferedReader.close();
    }
    public static String getConfig(String parameter){
        return configOptions.get(parameter);
    }
}
