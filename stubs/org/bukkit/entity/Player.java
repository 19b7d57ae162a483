/*
 * Stand-in for the Bukkit API: an online player. It keeps what it is sent (chat, action bar text,
 * exp and level, potion effects, boss bars it sees) and prints it, and the stand-in server sets
 * its state directly.
 */
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender, Entity {

    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final boolean op;
    private final World world;
    private final PrintStream out;

    public final List<String> messages = new ArrayList<>();
    public final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    public final List<BossBar> bossBars = new ArrayList<>();
    public String actionBar;
    public float exp;
    public int level;

    public double x, y = 64, z;
    public Biome biome = Biome.PLAINS;
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean walking, sprinting, swimming, onGround = true, flying, sneaking;

    public Player(String name, boolean op, World world, PrintStream out) {
        this.name = name;
        this.op = op;
        this.world = world;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(x, y, z, biome);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isFlying() {
        return flying;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    /** An op holds every permission, as with the default permissions of plugin.yml. */
    @Override
    public boolean hasPermission(String name) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        out.println("[" + name + "] " + message);
    }

    public void setExp(float exp) {
        // No range check here; Bukkit throws IllegalArgumentException for progress outside 0 to 1.
        this.exp = exp;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        /** Prints the action bar text only when it changes. */
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            String text = component.toPlainText();
            // Other positions, chat included, are dropped here; Spigot shows them.
            if (position == ChatMessageType.ACTION_BAR && !text.equals(actionBar)) {
                actionBar = text;
                out.println("[" + name + " action bar] " + text);
            }
        }
    }
}
