/*
 * Toggles one online player's frozen state through FreezeManager, announces the change to each
 * online player holding the freeze permission, messages the target privately when someone else ran
 * the command, and logs it through DebugManager. The permission check, argument count and player
 * lookup come first, and each failure sends a red message and returns true.
 */
package com.mineTro.minetro.commands;

import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.features.FreezeManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to freeze/unfreeze players.
 */
public class FreezeCommand implements CommandExecutor {
    private final FreezeManager freezeManager;
    private DebugManager debug;

    public FreezeCommand(FreezeManager freezeManager, DebugManager debugManager) {
        this.freezeManager = freezeManager;
        this.debug = debugManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("minetro.freeze")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        // Exactly one argument is accepted, so both zero and two or more arguments get the usage
        // line.
        if (args.length != 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /" + label + " <player>");
            return true;
        }

        // The result is null when no online player matches the name.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found.");
            return true;
        }

        // The state is read before toggling, so a frozen player becomes "unfrozen" and the
        // broadcast leaves out the movement warning.
        boolean isFrozen = freezeManager.isFrozen(target);
        String action = isFrozen ? "unfrozen" : "frozen";
        
        freezeManager.setFrozen(target, !isFrozen);
        
        // Format the broadcast message
        String message = String.format(
            "%s%s has been %s%s%s",
            ChatColor.GOLD,
            target.getName(),
            action,
            ChatColor.GOLD,
            isFrozen ? "" : "! You cannot move!"
        );
        
        // Only send the message to players with the freeze permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("minetro.freeze")) {
                player.sendMessage(message);
            }
        }
        
        // Send a private message to the target if they're not the one running the command
        if (sender != target) {
            // This is a reference check: a player freezing themselves is the same object, so they
            // get no private line.
            target.sendMessage(ChatColor.GOLD + "You have been " + action + " by " + sender.getName() + "!");
        }
        
        // Log the action
        debug.info("COMMAND", "%s %s %s", 
            sender.getName(),
            isFrozen ? "unfroze" : "froze",
            target.getName()
        );

        // Returning true on every path stops Bukkit from also printing the command's registered
        // usage text.
        return true;
    }
}
