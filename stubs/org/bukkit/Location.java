/* Stand-in for the Bukkit API: a position, and the biome of the block there. */
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public class Location {

    private final double x, y, z;
    private final Biome biome;

    public Location(double x, double y, double z, Biome biome) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.biome = biome;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Block getBlock() {
        return new Block(biome);
    }
}
