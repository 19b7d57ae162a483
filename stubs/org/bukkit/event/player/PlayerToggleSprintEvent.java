/* Stand-in for the Bukkit API. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Lacks Bukkit's getHandlers and getHandlerList methods.
 */
public class PlayerToggleSprintEvent extends PlayerEvent {

    private final boolean isSprinting;

    public PlayerToggleSprintEvent(Player player, boolean isSprinting) {
        super(player);
        this.isSprinting = isSprinting;
    }

    public boolean isSprinting() {
        return isSprinting;
    }
}
