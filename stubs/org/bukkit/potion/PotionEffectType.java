/* Stand-in for the Bukkit API: only the effects the plugin applies. */
package org.bukkit.potion;

public enum PotionEffectType {
    SLOWNESS, MINING_FATIGUE, NAUSEA
}
