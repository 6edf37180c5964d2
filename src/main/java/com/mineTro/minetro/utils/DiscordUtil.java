/*
 * Looks up Discord text channels and users by ID through a JDA instance. Blank or null input, or a
 * failed lookup, yields null, and a warning is logged only when a DebugManager is given.
 * getTextChannel returns at once, while getUser blocks on a request.
 */
package com.mineTro.minetro.utils;

import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.libs.jda.api.JDA;
import com.mineTro.minetro.libs.jda.api.entities.User;
import com.mineTro.minetro.libs.jda.api.entities.channel.concrete.TextChannel;

public class DiscordUtil {
    private DiscordUtil() {}
    
    public static TextChannel getTextChannel(JDA jda, String channelId, DebugManager debug) {
        // Missing input returns null before any lookup, so no warning is logged for it.
        if (jda == null || channelId == null || channelId.isEmpty()) return null;
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null && debug != null) {
            debug.warning("DISCORD", "Could not find text channel with ID: %s", channelId);
        }
        return channel;
    }
    
    public static User getUser(JDA jda, String userId, DebugManager debug) {
        if (jda == null || userId == null || userId.isEmpty()) return null;
        
        try {
            // complete() blocks the calling thread until the request ends and throws on failure,
            // which the catch below turns into a null result.
            User user = jda.retrieveUserById(userId).complete();
            if (user == null && debug != null) {
                debug.warning("DISCORD", "Could not find user with ID: %s", userId);
            }
            return user;
        } catch (Exception e) {
            if (debug != null) {
                debug.warning("DISCORD", "Exception retrieving user with ID: %s: %s", userId, e.getMessage());
            }
            return null;
        }
    }
}
