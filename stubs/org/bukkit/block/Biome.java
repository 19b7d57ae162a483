/* Stand-in for the Bukkit API: only the biomes the runs and config.yml use. */
package org.bukkit.block;

public enum Biome {
    PLAINS, DESERT
}
