/*
 * Hooks Bukkit player events to keep per-player stamina data in step with what players do. Joining
 * and quitting add and remove the plugin's entry, movement records activity time, and mining,
 * jumping, attacking and drawing a bow each take a configured cost from currentStamina or are
 * blocked when the player cannot pay it. Eating food calls back into the plugin to replenish
 * stamina and refresh effects, and leaving a bed at dawn starts a well-rested window. All handlers
 * share the PlayerData object, whose two timestamps throttle exhaustion messages to one per ten
 * seconds per kind.
 */
package com.yourname.stamina999;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;

public class StaminaListener implements Listener {

    private final Stamina999 plugin;

    public StaminaListener(Stamina999 plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // addPlayer must run before getPlayerData so the lookup finds the new entry.
        plugin.addPlayer(player);
        Stamina999.PlayerData data = plugin.getPlayerData(player);
        if (data != null) {
            // wasSwimming is seeded from the current state so it holds a real value before the
            // first move event updates it.
            data.wasSwimming = player.isSwimming();
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Data is fetched and cleared before removePlayer, while the entry is still registered.
        Stamina999.PlayerData data = plugin.getPlayerData(player);
        if (data != null) {
            data.wasSwimming = false;
        }
        plugin.removePlayer(player);
    }

    @EventHandler
    public void onPlayerLeaveBed(PlayerBedLeaveEvent event) {
        Player player = event.getPlayer();
        // World time is in ticks from 0 to 23999; the 0 to 999 range is the first thousand ticks
        // of the day, so only waking then grants the bonus.
        long time = player.getWorld().getTime();
        if (time >= 0 && time < 1000) { // If waking up during dawn (morning)
            Stamina999.PlayerData data = plugin.getPlayerData(player);
            if (data != null) {
                // The configured seconds become a wall-clock deadline, e.g. 300 seconds sets the
                // end 300000 ms from now.
                long durationMillis = plugin.wellRestedDurationSeconds * 1000L;
                data.wellRestedEndTime = System.currentTimeMillis() + durationMillis;
                player.sendMessage(plugin.formatMessage(plugin.getFeelWellRested()));
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Stamina999.PlayerData data = plugin.getPlayerData(player);
        if (data != null) {
            // Only a change in X or Z counts as movement; turning the head or moving only up or
            // down leaves lastMoveTime untouched.
            if (event.getFrom().getX() != event.getTo().getX() || event.getFrom().getZ() != event.getTo().getZ()) {
                data.lastMoveTime = System.currentTimeMillis();
            }

            // Warn swimming players whose stamina is at or below the swimming threshold
            if (player.isSwimming() && data.currentStamina <= (data.maxStamina * plugin.swimmingThresholdPercentage)) {
                long currentTime = System.currentTimeMillis();
                // Shares lastExhaustedMessage with the sprint warning, so either message
                // suppresses the other for ten seconds.
                if (currentTime - data.lastExhaustedMessage > 10000L) {
                    player.sendMessage(plugin.formatMessage(plugin.getTooExhaustedToSwim()));
                    data.lastExhaustedMessage = currentTime;
                }
            }

            data.wasSwimming = player.isSwimming();
        }
    }

    @EventHandler
    public void onPlayerToggleSprint(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();
        Stamina999.PlayerData data = plugin.getPlayerData(player);

        // Only attempts to start sprinting are checked; stopping a sprint is never cancelled.
        if (data != null && event.isSprinting() && plugin.isBelowQuarterStamina(data)) {
            // The toggle is cancelled and the player's sprint flag is also cleared.
            event.setCancelled(true);
            player.setSprinting(false);

            long currentTime = System.currentTimeMillis();
            if (currentTime - data.lastExhaustedMessage > 10000L) {
                player.sendMessage(plugin.formatMessage(plugin.getTooExhaustedToSprint()));
                data.lastExhaustedMessage = currentTime;
            }
        }
    }

    @EventHandler
    public void onPlayerEat(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // Creative and spectator players are exempt, so eating does not restore stamina for them.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        // Restore stamina when eating food
        if (item.getType().isEdible()) {
            Stamina999.PlayerData data = plugin.getPlayerData(player);
            if (data != null) {
                // Replenishing first means updatePlayerEffects sees the restored value.
                plugin.replenishStamina(data);
                plugin.updatePlayerEffects(player, data);
            }
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Breaks already cancelled by an earlier listener cost no stamina.
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        Stamina999.PlayerData data = plugin.getPlayerData(player);
        if (data != null) {
            // The full cost must be available: with a cost of 2, a player at 1.5 has the break
            // cancelled rather than dropping to zero.
            if (data.currentStamina < plugin.miningStaminaPerBlock) {
                event.setCancelled(true);
                long currentTime = System.currentTimeMillis();
                if (currentTime - data.lastLowStaminaMessage > 10000L) {
                    player.sendMessage(plugin.formatMessage(plugin.getTooExhaustedToMine()));
                    data.lastLowStaminaMessage = currentTime;
                }
                return;
            }
            data.currentStamina -= plugin.miningStaminaPerBlock;

            // Since the cost is only taken when affordable, this fires when stamina lands on zero,
            // e.g. 3 minus a cost of 3; increaseMaxStamina is called only while hasExhausted is
            // false.
            if (data.currentStamina <= 0) {
                data.currentStamina = 0;
                if (!data.hasExhausted) {
                    plugin.increaseMaxStamina(player, data);
                }
            }
        }
    }

    /**
     * Runs for every PlayerMoveEvent alongside onPlayerMove; a jump is taken to be a rise of at
     * least 0.1 in Y while on the ground, not flying and not sneaking.
     */
    @EventHandler
    public void onPlayerJump(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        if (event.getFrom().getY() < event.getTo().getY() && !player.isFlying() &&
                !player.isSneaking() && player.isOnGround() &&
                Math.abs(event.getTo().getY() - event.getFrom().getY()) >= 0.1) {

            Stamina999.PlayerData data = plugin.getPlayerData(player);
            if (data != null) {
                // A jump the player cannot afford is not cancelled; it only sends the throttled
                // message and takes no stamina.
                if (data.currentStamina < plugin.jumpingStamina) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - data.lastLowStaminaMessage > 10000L) {
                        player.sendMessage(plugin.formatMessage(plugin.getTooExhaustedToJump()));
                        data.lastLowStaminaMessage = currentTime;
                    }
                    return;
                }
                data.currentStamina -= plugin.jumpingStamina;
                // A paid jump also counts as activity for lastMoveTime.
                data.lastMoveTime = System.currentTimeMillis();
            }
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only a Player as the direct damager is charged, so damage dealt through a projectile
        // entity passes through untouched.
        if (event.getDamager() instanceof Player) {
            Player player = (Player) event.getDamager();

            if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
                return;
            }

            Stamina999.PlayerData data = plugin.getPlayerData(player);
            if (data != null) {
                if (data.currentStamina < plugin.attackingStamina) {
                    event.setCancelled(true);
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - data.lastLowStaminaMessage > 10000L) {
                        player.sendMessage(plugin.formatMessage(plugin.getTooExhaustedToAttack()));
                        data.lastLowStaminaMessage = currentTime;
                    }
                    return;
                }
                data.currentStamina -= plugin.attackingStamina;

                // After paying the cost, low stamina with reduceAttackDamage enabled halves the
                // hit, e.g. 8 damage becomes 4.
                if (plugin.isStaminaLow(data) && plugin.reduceAttackDamage) {
                    event.setDamage(event.getDamage() * 0.5);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Matching on the action name covers both right-clicking air and right-clicking a block.
        if (event.getAction().name().contains("RIGHT_CLICK")) {
            Player player = event.getPlayer();

            if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
                return;
            }

            // Only items whose material name ends in "BOW", the bow and the crossbow, are charged;
            // any other right-click is ignored.
            if (event.getItem() != null && event.getItem().getType().name().endsWith("BOW")) {
                Stamina999.PlayerData data = plugin.getPlayerData(player);
                if (data != null) {
                    if (data.currentStamina < plugin.drawingBowStamina) {
                        event.setCancelled(true);
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - data.lastLowStaminaMessage > 10000L) {
                            player.sendMessage(plugin.formatMessage(plugin.getTooExhaustedToDrawBow()));
                            data.lastLowStaminaMessage = currentTime;
                        }
                        return;
                    }
                    // The cost is taken on each qualifying right-click, not when the arrow is
                    // released.
                    data.currentStamina -= plugin.drawingBowStamina;
                }
            }
        }
    }
}
