/*
 * Handles the stamina command by sending the first argument, matched without regard to case, to a
 * subcommand handler that reads or edits the per-player data object obtained from the plugin.
 * Every path ends by sending the sender a plugin-supplied message template run through
 * formatMessage. The set, max and reload subcommands, and checking another player, require the
 * stamina999.admin permission, while checking oneself only requires the sender to be a player.
 * Placeholders such as %player% and %amount% are filled with plain String.replace before
 * formatting.
 */
package com.yourname.stamina999;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class StaminaCommand implements CommandExecutor {

    private final Stamina999 plugin;

    public StaminaCommand(Stamina999 plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare command with no subcommand gets the general usage text instead of an error.
        if (args.length == 0) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandUsage()));
            return true;
        }

        // Lower-casing the subcommand lets "SET" or "Check" match the same cases as their
        // lower-case forms.
        switch (args[0].toLowerCase()) {
            case "set":
                handleSet(sender, args);
                break;
            case "max":
                handleMax(sender, args);
                break;
            case "reload":
                handleReload(sender);
                break;
            case "check":
                handleCheck(sender, args);
                break;
            default:
                sender.sendMessage(plugin.formatMessage(plugin.getCommandUnknownSubcommand()));
                break;
        }
        // Returning true on every path, including unknown subcommands, stops Bukkit from printing
        // the command's registered usage, so all feedback comes from the plugin's own templates.
        return true;
    }

    /**
     * Accepts "check" for the sender's own stamina or "check <player>" for someone else; three or
     * more arguments only print the check usage.
     */
    private void handleCheck(CommandSender sender, String[] args) {
        if (args.length > 2) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandUsageCheck()));
            return;
        }

        Player target;
        if (args.length == 2) {
            // The permission test comes before the name lookup, so an unprivileged sender gets the
            // permission message whether or not the named player is online.
            if (!sender.hasPermission("stamina999.admin")) {
                sender.sendMessage(plugin.formatMessage(plugin.getCommandNoPermissionCheckOther()));
                return;
            }
            target = Bukkit.getPlayer(args[1]);
            // Bukkit.getPlayer returns null when no online player matches the name, which is
            // reported as player-not-found.
            if (target == null) {
                sender.sendMessage(plugin.formatMessage(plugin.getCommandPlayerNotFound()));
                return;
            }
        } else {
            // The console or a command block cannot check itself, so without a name it is told to
            // supply one.
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.formatMessage(plugin.getCommandUsageCheckPlayer()));
                return;
            }
            target = (Player) sender;
        }

        Stamina999.PlayerData data = plugin.getPlayerData(target);
        if (data != null) {
            String message = plugin.getCommandPlayerStaminaInfo()
                    .replace("%player%", target.getName())
                    .replace("%current%", String.valueOf((int)data.currentStamina))
                    .replace("%max%", String.valueOf(data.maxStamina));
            sender.sendMessage(plugin.formatMessage(message));
        } else {
            String message = plugin.getCommandPlayerStaminaError()
                    .replace("%player%", target.getName());
            sender.sendMessage(plugin.formatMessage(message));
        }
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("stamina999.admin")) {
            String message = plugin.getCommandNoPermission().replace("%permission%", "reload config");
            sender.sendMessage(plugin.formatMessage(message));
            return;
        }
        plugin.reloadConfig();
        sender.sendMessage(plugin.formatMessage(plugin.getCommandConfigReloaded()));
    }

    private void handleSet(CommandSender sender, String[] args) {
        // Permission is checked before the argument count, so unprivileged senders never see the
        // set usage text.
        if (!sender.hasPermission("stamina999.admin")) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandNoPermissionSet()));
            return;
        }

        if (args.length != 3) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandUsageSet()));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandPlayerNotFound()));
            return;
        }

        try {
            // Non-integers such as "2.5" and numbers outside the int range throw
            // NumberFormatException and get the invalid-amount message.
            int amount = Integer.parseInt(args[2]);
            Stamina999.PlayerData data = plugin.getPlayerData(target);
            if (data != null) {
                // Clamp the set value between 0 and the player's maxStamina
                data.currentStamina = Math.max(0, Math.min(amount, data.maxStamina));
                // The message reports the stored value, not the typed one: with a max of 100, "set
                // Steve 150" stores and reports 100, and "-5" stores and reports 0.
                String message = plugin.getCommandStaminaSet()
                        .replace("%player%", target.getName())
                        .replace("%amount%", String.valueOf((int)data.currentStamina));
                sender.sendMessage(plugin.formatMessage(message));
            } else {
                String message = plugin.getCommandPlayerStaminaError()
                        .replace("%player%", target.getName());
                sender.sendMessage(plugin.formatMessage(message));
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandInvalidAmount()));
        }
    }

    private void handleMax(CommandSender sender, String[] args) {
        // Same order as handleSet: permission, then exactly three arguments, then an online
        // target, then a parsable integer.
        if (!sender.hasPermission("stamina999.admin")) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandNoPermissionSetMax()));
            return;
        }

        if (args.length != 3) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandUsageMax()));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandPlayerNotFound()));
            return;
        }

        try {
            int amount = Integer.parseInt(args[2]);
            Stamina999.PlayerData data = plugin.getPlayerData(target);
            if (data != null) {
                // The new max is floored at 1, so zero or negative input produces a max of 1.
                data.maxStamina = Math.max(1, amount);
                // Lowering the max pulls current stamina down with it, e.g. current 80 and new max
                // 50 leave current at 50; raising the max leaves current unchanged.
                data.currentStamina = Math.min(data.currentStamina, data.maxStamina);

                String message = plugin.getCommandMaxStaminaSet()
                        .replace("%player%", target.getName())
                        .replace("%amount%", String.valueOf(data.maxStamina));
                sender.sendMessage(plugin.formatMessage(message));
            } else {
                String message = plugin.getCommandPlayerStaminaError()
                        .replace("%player%", target.getName());
                sender.sendMessage(plugin.formatMessage(message));
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.formatMessage(plugin.getCommandInvalidAmount()));
        }
    }

}
