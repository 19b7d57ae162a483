/*
 * Tracks a stamina value for each online player, drains it with movement, regenerates it at rest,
 * and shows it on the experience bar, the action bar or a boss bar. onEnable copies config.yml and
 * messages.yml when they are absent and loads every setting into fields through loadConfig. It
 * then registers a listener, the stamina command and a timer that calls updateAllPlayers about
 * once a second. Each run reads a player's PlayerData, chooses between regenerating, draining or
 * neither, stops sprinting below a quarter of max, updates potion effects and refreshes the chosen
 * display. Per-player state lives in two maps keyed by UUID, and public fields and getters let
 * other classes read settings and messages.
 */
package com.yourname.stamina999;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.block.Biome;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

public class Stamina999 extends JavaPlugin {

	/**
	 * Stamina state per player UUID. Only players passed to addPlayer have an entry, so
	 * getPlayerData returns null for anyone else, and updateAllPlayers, handleEffect and the
	 * placeholder all skip such players.
	 */
	private final Map<UUID, PlayerData> playerDataMap = new HashMap<>();
	/**
	 * Boss bars per player UUID, filled only while displayType is BOSS_BAR. Each bar is detached
	 * from its player with removeAll before its entry is dropped.
	 */
	private final Map<UUID, BossBar> bossBars = new HashMap<>();

	// Configurable settings
	public int defaultStamina, maxStaminaIncreaseAmount, staminaRegenDelay, staminaRegenAmount, staminaFoodRegen,
			miningStaminaPerBlock;
	/**
	 * After calculateDrainRate divides amount by interval, the drain rates are stamina per second.
	 * They are subtracted once per timer run, which fires every 20 ticks. The jumping, attacking
	 * and bow values are read as plain amounts.
	 */
	public double walkingDrainRate, sprintingDrainRate, swimmingDrainRate, jumpingStamina, attackingStamina,
			drawingBowStamina;
	public int wellRestedDurationSeconds;
	/**
	 * Factor applied to staminaRegenAmount while a player's wellRestedEndTime lies in the future,
	 * so the default 2.0 turns a regen of 2 into 4.
	 */
	public double wellRestedRegenMultiplier;
	/**
	 * enableStandingStillRegen blocks regen while the player is moving, and the three disable
	 * flags block it while sprinting, swimming or airborne. Any one matching rule is enough to
	 * stop regen for that run.
	 */
	public boolean enableStandingStillRegen, disableRegenSprinting, disableRegenSwimming, disableRegenJumping;
	/**
	 * A fraction of maxStamina, not a percent: the config value 25 is stored as 0.25. At max 20,
	 * the swim warning and the doubled swim drain start at stamina 5 or less.
	 */
	public double swimmingThresholdPercentage;
	/**
	 * Maps each biome to action names (lower case) and their stamina per second. When an entry
	 * matches, it replaces the default rate for that action.
	 */
	private Map<Biome, Map<String, Double>> biomeStaminaModifiers;

	// Low Stamina Effects
	private double lowStaminaThresholdPercentage;
	public boolean applyMiningFatigue, reduceAttackDamage, applyNausea;

	// Display Type
	private String displayType;

	// Messages
	private String actionBarMessage;
	private String tooExhaustedToSprint;
	private String tooExhaustedToSwim;
	private String tooExhaustedToMine;
	private String tooExhaustedToJump;
	private String tooExhaustedToAttack;
	private String tooExhaustedToDrawBow;
	private String staminaCapacityIncreased;
	private String feelWellRested;

	// Command Messages
	private String commandUsage;
	private String commandUnknownSubcommand;
	private String commandNoPermission;
	private String commandPlayerNotFound;
	private String commandInvalidAmount;
	private String commandUsageCheck;
	private String commandUsageSet;
	private String commandUsageMax;
	private String commandConfigReloaded;
	private String commandStaminaSet;
	private String commandMaxStaminaSet;
	private String commandPlayerStaminaInfo;
	private String commandPlayerStaminaError;
	private String commandNoPermissionCheckOther;
	private String commandNoPermissionSet;
	private String commandNoPermissionSetMax;
	private String commandUsageCheckPlayer;

	// Default prefix for messages
	private String defaultPrefix;
	
	// Debugging option
	public boolean debugEnabled;

	/**
	 * Order matters here: the files are copied before loadConfig reads them, and loadConfig runs
	 * before the listener, command and timer are set up, so every field is set before events,
	 * commands or the timer can use them.
	 */
	@Override
	public void onEnable() {
		getLogger().info("Attempting to load or create config.yml...");

		// Ensure the data folder exists
		if (!getDataFolder().exists()) {
			getDataFolder().mkdirs();
		}

		// Check if config.yml exists
		File configFile = new File(getDataFolder(), "config.yml");
		// Checked before saveDefaultConfig, because that call copies the bundled file only when
		// none exists; afterwards the log could no longer tell the two cases apart.
		boolean configExisted = configFile.exists();
		saveDefaultConfig();

		if (!configExisted) {
			getLogger().info("config.yml not found, default config copied from JAR.");
		} else {
			getLogger().info("config.yml found, loading existing configuration.");
		}

		// Load or save messages.yml
		getLogger().info("Attempting to load or create messages.yml...");
		File messagesFile = new File(getDataFolder(), "messages.yml");
		boolean messagesExisted = messagesFile.exists();
		// With replace set to false, an existing messages.yml is left untouched, so edits survive
		// restarts.
		saveResource("messages.yml", false);

		if (!messagesExisted) {
			getLogger().info("messages.yml not found, default messages copied from JAR.");
		} else {
			getLogger().info("messages.yml found, loading existing messages configuration.");
		}

		loadConfig();

		Bukkit.getPluginManager().registerEvents(new StaminaListener(this), this);
		getCommand("stamina").setExecutor(new StaminaCommand(this));

		// Delay 0 and period 20 ticks, which is about one second at the normal tick rate. The
		// per-second drain and regen amounts are applied once per run, so they hold only at this
		// period.
		new BukkitRunnable() {
			@Override
			public void run() {
				updateAllPlayers();
			}
		}.runTaskTimer(this, 0, 20);

		// The expansion is only created and registered when PlaceholderAPI is loaded.
		if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
			new StaminaPlaceholder(this).register();
		}

		// Players already online when the plugin enables, such as after a server reload, get fresh
		// PlayerData at defaultStamina.
		for (Player player : Bukkit.getOnlinePlayers()) {
			addPlayer(player);
		}
	}

	/**
	 * Detaches every boss bar so none stays on screen after the plugin stops. PlayerData is not
	 * saved, so stamina starts again from defaultStamina on the next enable.
	 */
	@Override
	public void onDisable() {
		for (BossBar bossBar : bossBars.values()) {
			bossBar.removeAll();
		}
		bossBars.clear();
	}

	/**
	 * Overrides the JavaPlugin method so that re-reading the file also refreshes every cached
	 * field. Boss bars are then rebuilt, so a changed display type takes effect for online players
	 * without touching their PlayerData.
	 */
	@Override
	public void reloadConfig() {
		getLogger().info("Reloading configuration from config.yml...");
		super.reloadConfig();
		loadConfig();
		for (Player player : Bukkit.getOnlinePlayers()) {
			removeBossBar(player); // Remove the old BossBar
			addBossBar(player); // Add the new BossBar
		}
	}

	/**
	 * Each value falls back to a built-in default when its key is missing, so an empty config.yml
	 * still gives a working setup. Calling this again overwrites every field, and
	 * biomeStaminaModifiers is rebuilt from scratch so removed biome entries disappear.
	 */
	private void loadConfig() {
		getLogger().info("Loading configuration from config.yml...");

		defaultStamina = getConfig().getInt("default-stamina", 20);
		maxStaminaIncreaseAmount = getConfig().getInt("max-stamina-increase-amount", 5);
		// Stored in milliseconds (seconds times 1000) to match the millisecond difference in
		// shouldRegenStamina, so the default of 2 starts regen 2 seconds after the last move.
		staminaRegenDelay = getConfig().getInt("stamina-regen-delay", 2) * 1000;
		staminaRegenAmount = getConfig().getInt("stamina-regen-amount", 2);
		staminaFoodRegen = getConfig().getInt("stamina-food-regen", 20);
		miningStaminaPerBlock = getConfig().getInt("mining-stamina-per-block", 1);

		// Load drain rates (stamina per second)
		walkingDrainRate = calculateDrainRate("stamina-consumption.walking", 1, 60);
		// Worked defaults: walking at 1 per 60 s is about 0.0167 per run, sprinting at 3 per 20 s
		// is 0.15, and swimming at 3 per 1 s is 3.
		sprintingDrainRate = calculateDrainRate("stamina-consumption.sprinting", 3, 20);
		swimmingDrainRate = calculateDrainRate("stamina-consumption.swimming", 3, 1);
		jumpingStamina = getConfig().getDouble("stamina-consumption.jumping", 1.0);
		attackingStamina = getConfig().getDouble("stamina-consumption.attacking", 0.5);
		drawingBowStamina = getConfig().getDouble("stamina-consumption.drawing-bow", 2.0);

		debugLog("Configured walkingDrainRate: " + walkingDrainRate);

		biomeStaminaModifiers = new HashMap<>();
		ConfigurationSection biomeSection = getConfig().getConfigurationSection("stamina-consumption-per-biome");
		if (biomeSection != null) {
			for (String biomeName : biomeSection.getKeys(false)) {
				try {
					// The name is upper-cased to match the enum constant. An unknown name throws
					// IllegalArgumentException, which skips only that biome and logs a warning.
					Biome biome = Biome.valueOf(biomeName.toUpperCase());
					ConfigurationSection actionSection = biomeSection.getConfigurationSection(biomeName);
					if (actionSection != null) {
						Map<String, Double> modifiers = new HashMap<>();
						for (String action : actionSection.getKeys(false)) {
							// getDouble without a default returns 0 for a missing key. A missing
							// amount therefore means no drain for that action, and a missing
							// interval falls back to 1 below.
							double amount = actionSection.getDouble(action + ".amount");
							double interval = actionSection.getDouble(action + ".interval-seconds");
							if (interval <= 0) {
								interval = 1; // Avoid division by zero, as in calculateDrainRate
							}
							// Stored per second like the default rates; for example, amount 2 over
							// interval 4 gives 0.5. Keys are lower-cased to match the action names
							// that consumeStamina looks up.
							modifiers.put(action.toLowerCase(), amount / interval);
						}
						biomeStaminaModifiers.put(biome, modifiers);
					}
				} catch (IllegalArgumentException e) {
					getLogger().warning("Invalid biome name in config: " + biomeName);
				}
			}
		}

		// Load other configurable values
		wellRestedDurationSeconds = getConfig().getInt("well-rested-buff.duration-seconds", 300);
		wellRestedRegenMultiplier = getConfig().getDouble("well-rested-buff.regen-multiplier", 2.0);

		// Divided by 100 so that the same fraction feeds both isStaminaLow and the slowness check.
		lowStaminaThresholdPercentage = getConfig().getDouble("low-stamina-effects.threshold-percentage", 25.0) / 100.0;
		applyMiningFatigue = getConfig().getBoolean("low-stamina-effects.apply-mining-fatigue", true);
		reduceAttackDamage = getConfig().getBoolean("low-stamina-effects.reduce-attack-damage", true);
		applyNausea = getConfig().getBoolean("low-stamina-effects.apply-nausea", false);

		// Default to EXP_BAR
		displayType = getConfig().getString("display.display-type", "EXP_BAR").toUpperCase();
		// Also used as the boss bar title. %current% and %max% are filled in on each display
		// refresh.
		actionBarMessage = getConfig().getString("display.action-bar-message", "&eStamina: &f%current%/%max%");

		// Load messages from messages.yml
		loadMessages();

		// Regeneration options
		enableStandingStillRegen = getConfig().getBoolean("stamina-regeneration.enable-standing-still-regen", true);
		disableRegenSprinting = getConfig().getBoolean("stamina-regeneration.disable-regen-while-sprinting", true);
		disableRegenSwimming = getConfig().getBoolean("stamina-regeneration.disable-regen-while-swimming", true);
		disableRegenJumping = getConfig().getBoolean("stamina-regeneration.disable-regen-while-jumping", true);

		// Load the swimming threshold percentage
		swimmingThresholdPercentage = getConfig().getDouble("swimming.threshold-percentage", 25.0) / 100.0;

		// Debugging
		debugEnabled = getConfig().getBoolean("debug.enabled", false);

		// Initialize BossBars for online players after loading config
		for (Player player : Bukkit.getOnlinePlayers()) {
			// Rebuilds bars under the newly loaded displayType: switching away from BOSS_BAR
			// removes them, and switching to it creates one per online player.
			removeBossBar(player); // Ensure no old BossBars are left
			addBossBar(player); // Add the correct BossBar type
		}
	}

	/**
	 * Reads messages.yml directly rather than through getConfig, since it is a separate file. If
	 * the file is absent, no message field is assigned.
	 */
	private void loadMessages() {
		File messagesFile = new File(getDataFolder(), "messages.yml");
		if (messagesFile.exists()) {
			YamlConfiguration messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

			tooExhaustedToSprint = messagesConfig.getString("messages.too_exhausted_to_sprint", "&cYou're too exhausted to sprint!");
			tooExhaustedToSwim = messagesConfig.getString("messages.too_exhausted_to_swim", "&cYou're too exhausted to swim!");
			tooExhaustedToMine = messagesConfig.getString("messages.too_exhausted_to_mine", "&cYou are too exhausted to mine.");
			tooExhaustedToJump = messagesConfig.getString("messages.too_exhausted_to_jump", "&cYou are too exhausted to jump.");
			tooExhaustedToAttack = messagesConfig.getString("messages.too_exhausted_to_attack", "&cYou are too exhausted to attack.");
			tooExhaustedToDrawBow = messagesConfig.getString("messages.too_exhausted_to_draw_bow", "&cYou are too exhausted to draw your bow.");
			staminaCapacityIncreased = messagesConfig.getString("messages.stamina_capacity_increased", "&6Your stamina capacity increased to &e%max%&6!");
			feelWellRested = messagesConfig.getString("messages.feel_well_rested", "&aYou feel well rested.");

			// Load command messages with default fallbacks
			commandUsage = messagesConfig.getString("messages.command_usage", "&cUsage: /stamina <check|reload|set|max>");
			commandUnknownSubcommand = messagesConfig.getString("messages.command_unknown_subcommand", "&cUnknown subcommand. Usage: /stamina <check|reload|set|max>");
			commandNoPermission = messagesConfig.getString("messages.command_no_permission", "&cYou don't have permission to %permission%.");
			commandPlayerNotFound = messagesConfig.getString("messages.command_player_not_found", "&cPlayer not found.");
			commandInvalidAmount = messagesConfig.getString("messages.command_invalid_amount", "&cInvalid amount.");
			commandUsageCheck = messagesConfig.getString("messages.command_usage_check", "&cUsage: /stamina check [player]");
			commandUsageSet = messagesConfig.getString("messages.command_usage_set", "&cUsage: /stamina set <player> <amount>");
			commandUsageMax = messagesConfig.getString("messages.command_usage_max", "&cUsage: /stamina max <player> <amount>");
			commandConfigReloaded = messagesConfig.getString("messages.command_config_reloaded", "&aStamina999 config reloaded.");
			commandStaminaSet = messagesConfig.getString("messages.command_stamina_set", "&aSet %player%'s stamina to %amount%");
			commandMaxStaminaSet = messagesConfig.getString("messages.command_max_stamina_set", "&aSet %player%'s max stamina to %amount%");
			commandPlayerStaminaInfo = messagesConfig.getString("messages.command_player_stamina_info", "&a%player%'s Stamina: %current%/%max%");
			commandPlayerStaminaError = messagesConfig.getString("messages.command_player_stamina_error", "&cCould not retrieve stamina data for %player%");
			commandNoPermissionCheckOther = messagesConfig.getString("messages.command_no_permission_check_other", "&cYou don't have permission to check other players' stamina.");
			commandNoPermissionSet = messagesConfig.getString("messages.command_no_permission_set", "&cYou don't have permission to set stamina.");
			commandNoPermissionSetMax = messagesConfig.getString("messages.command_no_permission_set_max", "&cYou don't have permission to set max stamina.");
			commandUsageCheckPlayer = messagesConfig.getString("messages.command_usage_check_player", "&cUsage: /stamina check <player>");

			defaultPrefix = messagesConfig.getString("messages.default_prefix", "&7[&6Stamina999&7] &r");
		}
	}

	/**
	 * Returns amount per second from a section that holds amount and interval-seconds. A zero or
	 * negative interval is treated as 1, so amount 3 with interval 0 gives 3 per second rather
	 * than an infinite rate.
	 */
	private double calculateDrainRate(String path, double defaultAmount, double defaultInterval) {
		double interval = getConfig().getDouble(path + ".interval-seconds", defaultInterval);
		if (interval <= 0) {
			interval = 1; // Avoid division by zero
		}
		double amount = getConfig().getDouble(path + ".amount", defaultAmount);
		return amount / interval;
	}

	/**
	 * Runs once per timer tick for every online player. currentTime is read once, so every check
	 * in a run compares against the same instant.
	 */
	private void updateAllPlayers() {
		long currentTime = System.currentTimeMillis();
		for (Player player : Bukkit.getOnlinePlayers()) {
			PlayerData data = getPlayerData(player);
			if (data == null)
				continue;

			// A player counts as moving when lastMoveTime is within the last 250 ms. While
			// lastMoveTime is still 0 the difference is huge, so a new player counts as still.
			boolean isMoving = (currentTime - data.lastMoveTime) < 250;

			// Only send the exhausted message if swimming AND threshold met
			if (player.isSwimming() && data.currentStamina <= data.maxStamina * swimmingThresholdPercentage) {
				// Only send if it hasn't been sent recently
				if (currentTime - data.lastExhaustedMessage > 10000) {
					player.sendMessage(formatMessage(getTooExhaustedToSwim()));
					// lastExhaustedMessage is shared with the sprint warning below, so either
					// message starts the same 10-second cooldown for both.
					data.lastExhaustedMessage = currentTime;
				}
			}

			// Starts true, and any matching rule below clears it; the config flags can only
			// disable regen here, never force it on.
			boolean canRegenerate = true;

			// Checks for enabling and actively disabling regen
			if (enableStandingStillRegen && isMoving) {
				canRegenerate = false; // Reason: Movement
			}
			if (disableRegenSprinting && player.isSprinting()) {
				canRegenerate = false; // Reason: Sprinting
			}
			if (disableRegenSwimming && player.isSwimming()) {
				canRegenerate = false; // Reason: Swimming
			}
			if (disableRegenJumping && isPlayerJumping(player)) {
				canRegenerate = false; // Reason: Jumping
			}

			// Regen also needs the delay since the last move to have passed. Even with
			// enableStandingStillRegen off, a moving player (under 250 ms) never regenerates. With
			// the default 2000 ms delay, a player who stopped 1 s ago neither regenerates nor
			// drains.
			if (canRegenerate && shouldRegenStamina(currentTime, data)) {
				regenerateStamina(data);
			} else if (isMoving) {
				consumeStamina(player, data);
			}

			// Uses a strict quarter of max, whatever the configured low-stamina threshold: at max
			// 20, sprinting is stopped once stamina drops below 5.
			if (player.isSprinting() && isBelowQuarterStamina(data)) {
				player.setSprinting(false);
				if (currentTime - data.lastExhaustedMessage > 10000) {
					player.sendMessage(formatMessage(getTooExhaustedToSprint()));
					data.lastExhaustedMessage = currentTime;
				}
			}

			// Effects are refreshed on every run so they follow stamina both down and back up.
			updatePlayerEffects(player, data);
			updateDisplay(player, data, currentTime);
		}
	}

	/**
	 * Picks one action per run and subtracts that per-second rate once. Sprinting wins over
	 * swimming for the biome lookup, but swimming wins over sprinting for the default rates.
	 */
	private void consumeStamina(Player player, PlayerData data) {

		// Get the biome
		Biome biome = player.getLocation().getBlock().getBiome();
		String action;

		// Determine action
		if (player.isSprinting()) {
			action = "sprinting";
		} else if (player.isSwimming()) {
			action = "swimming";
		} else {
			action = "walking";
		}

		double drainRate;
		// Check for biome modifier
		if (biomeStaminaModifiers.containsKey(biome) && biomeStaminaModifiers.get(biome).containsKey(action)) {
			// A biome rate is used as it stands; the low-stamina doubling of the swim rate applies
			// only on the default path.
			drainRate = biomeStaminaModifiers.get(biome).get(action);
		} else {
			// Default if no biome modifier
			if (player.isSwimming()) {
				drainRate = swimmingDrainRate;
				if (data.currentStamina <= data.maxStamina * swimmingThresholdPercentage) {
					// Below the swim threshold the default swim drain doubles: with defaults and
					// max 20, at stamina 5 or less each run takes 6 instead of 3.
					drainRate *= 2;
				}
			} else if (player.isSprinting()) {
				drainRate = sprintingDrainRate;
			} else {
				drainRate = walkingDrainRate;
			}
		}

		double staminaBefore = data.currentStamina;
		data.currentStamina -= drainRate;

		if (player.isSwimming()) {
			debugLog("Player %s is swimming. Drain Rate: %.2f. Stamina before: %.2f, after: %.2f", player.getName(),
					drainRate, staminaBefore, data.currentStamina);
		}

		// Clamped at 0 so regen starts from zero. hasExhausted makes the max-stamina bonus a
		// one-time award until replenishStamina refills to max and clears the flag.
		if (data.currentStamina <= 0) {
			data.currentStamina = 0;
			if (!data.hasExhausted) {
				increaseMaxStamina(player, data);
			}
		}
	}

	/**
	 * Raises the cap by maxStaminaIncreaseAmount and marks the player exhausted; with defaults, a
	 * max of 20 becomes 25. It does not check hasExhausted itself, so the caller decides whether
	 * the bonus is due.
	 */
	public void increaseMaxStamina(Player player, PlayerData data) {
		data.maxStamina += maxStaminaIncreaseAmount;
		data.hasExhausted = true;
		String message = staminaCapacityIncreased.replace("%max%", String.valueOf(data.maxStamina));
		player.sendMessage(formatMessage(message));
	}

	/**
	 * Adds staminaFoodRegen, capped at maxStamina. hasExhausted is cleared only when that reaches
	 * the cap, so 3 + 20 at max 25 gives 23 and leaves the flag set.
	 */
	public void replenishStamina(PlayerData data) {
		data.currentStamina = Math.min(data.currentStamina + staminaFoodRegen, data.maxStamina);
		if (data.currentStamina >= data.maxStamina) {
			data.currentStamina = data.maxStamina;
			data.hasExhausted = false;
		}
	}

	/**
	 * True once more than staminaRegenDelay ms have passed since lastMoveTime; with the default
	 * 2000, a last move 2001 ms ago qualifies.
	 */
	private boolean shouldRegenStamina(long currentTime, PlayerData data) {
		// currentTime, lastMoveTime and staminaRegenDelay are all milliseconds.
		return (currentTime - data.lastMoveTime) > staminaRegenDelay;
	}

	/**
	 * Adds staminaRegenAmount, multiplied while the player is well rested, and caps the result at
	 * maxStamina. It never clears hasExhausted, so only replenishStamina re-arms the max-stamina
	 * bonus.
	 */
	private void regenerateStamina(PlayerData data) {
		double finalRegenAmount = staminaRegenAmount; // Use double for precision

		// wellRestedEndTime is a deadline in epoch milliseconds, so its default of 0 always lies
		// in the past.
		if (System.currentTimeMillis() < data.wellRestedEndTime) {
			finalRegenAmount *= wellRestedRegenMultiplier;
		}

		data.currentStamina = Math.min(data.currentStamina + finalRegenAmount, data.maxStamina);
	}

	public void updatePlayerEffects(Player player, PlayerData data) {
		manageSlownessEffect(player, data);
		manageLowStaminaEffects(player, data);
	}

	/**
	 * displayType was upper-cased on load, so config values in any case match. An unrecognised
	 * value shows nothing, the same as NONE.
	 */
	private void updateDisplay(Player player, PlayerData data, long currentTime) {
		switch (this.displayType) {
		case "ACTION_BAR":
			updateActionBar(player, data);
			break;
		case "BOSS_BAR":
			updateBossBar(player, data);
			break;
		case "EXP_BAR":
			updateStaminaBar(player, data);
			break;
		case "NONE":
		default:
			// Do nothing
			break;
		}
	}

	private void manageSlownessEffect(Player player, PlayerData data) {
		boolean shouldHaveSlowness = data.currentStamina <= data.maxStamina * lowStaminaThresholdPercentage;
		boolean hasSlowness = player.hasPotionEffect(PotionEffectType.SLOWNESS);

		if (shouldHaveSlowness && !hasSlowness) {
			player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 0, true, false));
		} else if (!shouldHaveSlowness && hasSlowness) {
			player.removePotionEffect(PotionEffectType.SLOWNESS);
		}
	}

	/**
	 * Mining fatigue and nausea use the same low-stamina test as slowness, each only while its
	 * config flag is on. Turning a flag off removes an existing effect on the next run.
	 */
	private void manageLowStaminaEffects(Player player, PlayerData data) {
		boolean isLow = isStaminaLow(data);
		handleEffect(player, PotionEffectType.MINING_FATIGUE, applyMiningFatigue && isLow, 0);
		handleEffect(player, PotionEffectType.NAUSEA, applyNausea && isLow, 0);
	}

	/**
	 * Adds or removes one effect so the player's state matches shouldHave. It does nothing for
	 * players without PlayerData.
	 */
	private void handleEffect(Player player, PotionEffectType effectType, boolean shouldHave, int amplifier) {
		boolean hasEffect = player.hasPotionEffect(effectType);
		PlayerData data = getPlayerData(player);
		if (data == null) {
			return; // Exit if player data is null
		}

		if (shouldHave && !hasEffect) {
			player.addPotionEffect(new PotionEffect(effectType, Integer.MAX_VALUE, amplifier, true, false));
		} else if (!shouldHave && hasEffect) {
			player.removePotionEffect(effectType);
		}
	}

	/**
	 * Inclusive: at max 20 and threshold 0.25, stamina 5 counts as low, while
	 * isBelowQuarterStamina needs a value below 5.
	 */
	public boolean isStaminaLow(PlayerData data) {
		return data.currentStamina <= data.maxStamina * lowStaminaThresholdPercentage;
	}

	public boolean isBelowQuarterStamina(PlayerData data) {
		return data.currentStamina < data.maxStamina / 4.0;
	}

	/**
	 * Any airborne state that is not flying or sneaking counts, so falling or being knocked upward
	 * also blocks regen when that flag is on.
	 */
	private boolean isPlayerJumping(Player player) {
		return !player.isOnGround() && !player.isFlying() && !player.isSneaking(); // Simple check
	}

	/**
	 * Uses the vanilla experience bar. The fill is current/max clamped to 0..1, and the level
	 * number is current truncated to an int; for example, 12.7 of 20 shows level 12 with the bar
	 * about 64% full.
	 */
	private void updateStaminaBar(Player player, PlayerData data) {
		// This guard avoids dividing by a zero max; the level is still set either way.
		if (data.maxStamina > 0) {
			float staminaPercent = (float) (data.currentStamina / data.maxStamina);
			player.setExp(Math.max(0.0f, Math.min(staminaPercent, 1.0f)));
		}
		player.setLevel((int) data.currentStamina);
	}

	/**
	 * Current stamina is truncated to an int and max is printed as it is, then & colour codes are
	 * translated before the text goes to the action bar.
	 */
	private void updateActionBar(Player player, PlayerData data) {
		String message = actionBarMessage.replace("%current%", String.valueOf((int) data.currentStamina)).replace("%max%",
				String.valueOf(data.maxStamina));

		player.spigot()
				.sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ChatColor.translateAlternateColorCodes('&', message)));
	}

	/**
	 * Needs a bar created by addBossBar; a missing bar is logged, not created.
	 */
	private void updateBossBar(Player player, PlayerData data) {
		BossBar bossBar = bossBars.get(player.getUniqueId());
		if (bossBar != null) {
			String title = ChatColor.translateAlternateColorCodes('&',
					actionBarMessage.replace("%current%", String.valueOf((int) data.currentStamina)).replace("%max%",
							String.valueOf(data.maxStamina)));
			// BossBar.setProgress throws IllegalArgumentException for values outside that range,
			// so an out-of-range ratio would otherwise break the update.
			double progress = Math.max(0, Math.min(1, data.currentStamina / data.maxStamina)); // Ensure progress is
																								// within [0, 1]

			bossBar.setTitle(title);
			bossBar.setProgress(progress);
			debugLog("Updating BossBar for player: %s, Title: %s, Progress: %.2f", player.getName(), title, progress);
		} else {
			getLogger().warning("Attempted to update BossBar for player " + player.getName()
					+ " but no BossBar was found in the map.");
		}
	}

	public PlayerData getPlayerData(Player player) {
		return playerDataMap.get(player.getUniqueId());
	}

	/**
	 * Replaces any existing entry with fresh PlayerData at defaultStamina, so calling this for a
	 * player who is already tracked resets both their stamina and their max.
	 */
	public void addPlayer(Player player) {
		playerDataMap.put(player.getUniqueId(), new PlayerData(defaultStamina));
		addBossBar(player);
	}

	/**
	 * Drops the player's stamina state, so a later addPlayer starts them from defaultStamina
	 * again.
	 */
	public void removePlayer(Player player) {
		playerDataMap.remove(player.getUniqueId());
		removeBossBar(player);
	}

	/**
	 * Creates a blue, solid bar with an empty title, which the next updateBossBar run fills in.
	 */
	private void addBossBar(Player player) {
		// Check type inside this method
		if ("BOSS_BAR".equals(displayType)) {
			debugLog("Attempting to add BossBar for player: %s, displayType: %s", player.getName(), displayType);
			BossBar bossBar = Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID);
			bossBar.addPlayer(player);
			bossBars.put(player.getUniqueId(), bossBar);
		} else {
			debugLog("Not adding BossBar for player: %s, displayType is not BOSS_BAR: %s", player.getName(),
					displayType);
		}
	}

	private void removeBossBar(Player player) {
		BossBar bossBar = bossBars.remove(player.getUniqueId());
		if (bossBar != null) {
			bossBar.removeAll();
		}
	}

	/**
	 * Mutable per-player record that the plugin reads and writes directly. Timestamps are epoch
	 * milliseconds, and currentStamina is a double so fractional drains such as 0.0167 per run add
	 * up.
	 */
	public static class PlayerData {
		public int maxStamina;
		public double currentStamina;
		/**
		 * 0 means the player has never moved, which makes them count as idle long enough to
		 * regenerate.
		 */
		public long lastMoveTime = 0;
		/**
		 * Set when stamina first hits zero and cleared only by a refill to max, so the max-stamina
		 * bonus is awarded once per exhaustion cycle.
		 */
		public boolean hasExhausted = false;
		public long wellRestedEndTime = 0;
		public long lastExhaustedMessage = 0;
		public long lastNauseaMessage = 0; // Variable to track last nausea message
		public long lastMiningFatigueMessage = 0; // Variable to track mining fatigue message
		public long lastLowStaminaMessage = 0; // Variable to track low stamina message
		public boolean wasSwimming = false;

		public PlayerData(int defaultStamina) {
			this.maxStamina = defaultStamina;
			this.currentStamina = defaultStamina;
			this.wasSwimming = false;
		}
	}

	/* PlaceholderAPI Integration */
	public class StaminaPlaceholder extends PlaceholderExpansion {

		private final Stamina999 plugin;

		public StaminaPlaceholder(Stamina999 plugin) {
			this.plugin = plugin;
		}

		/**
		 * This identifier makes the placeholders %stamina_current% and %stamina_max%.
		 */
		@Override
		public @NotNull String getIdentifier() {
			return "stamina";
		}

		@Override
		public @NotNull String getAuthor() {
			return "YourName";
		}

		@Override
		public @NotNull String getVersion() {
			return "1.0.5";
		}

		/**
		 * Keeps the expansion registered when PlaceholderAPI reloads its expansions.
		 */
		@Override
		public boolean persist() {
			return true;
		}

		/**
		 * Returns an empty string for requests without a player or for untracked players. It
		 * returns null for any other parameter, which PlaceholderAPI treats as an unknown
		 * placeholder.
		 */
		@Override
		public String onPlaceholderRequest(Player player, @NotNull String params) {
			if (player == null) {
				return "";
			}

			PlayerData data = plugin.getPlayerData(player);
			if (data == null) {
				return "";
			}

			if (params.equals("current")) {
				return String.valueOf((int) data.currentStamina);
			} else if (params.equals("max")) {
				return String.valueOf(data.maxStamina);
			}

			return null;
		}
	}

	// Getter methods for messages
	public String getTooExhaustedToSprint() {
		return tooExhaustedToSprint;
	}

	public String getTooExhaustedToSwim() {
		return tooExhaustedToSwim;
	}

	public String getTooExhaustedToMine() {
		return tooExhaustedToMine;
	}

	public String getTooExhaustedToJump() {
		return tooExhaustedToJump;
	}

	public String getTooExhaustedToAttack() {
		return tooExhaustedToAttack;
	}

	public String getTooExhaustedToDrawBow() {
		return tooExhaustedToDrawBow;
	}

	public String getStaminaCapacityIncreased() {
		return staminaCapacityIncreased;
	}

	public String getFeelWellRested() {
		return feelWellRested;
	}

	// Command messages getters
	public String getCommandUsage() {
		return commandUsage;
	}

	public String getCommandUnknownSubcommand() {
		return commandUnknownSubcommand;
	}

	public String getCommandNoPermission() {
		return commandNoPermission;
	}

	public String getCommandPlayerNotFound() {
		return commandPlayerNotFound;
	}

	public String getCommandInvalidAmount() {
		return commandInvalidAmount;
	}

	public String getCommandUsageCheck() {
		return commandUsageCheck;
	}

	public String getCommandUsageSet() {
		return commandUsageSet;
	}

	public String getCommandUsageMax() {
		return commandUsageMax;
	}

	public String getCommandConfigReloaded() {
		return commandConfigReloaded;
	}

	public String getCommandStaminaSet() {
		return commandStaminaSet;
	}

	public String getCommandMaxStaminaSet() {
		return commandMaxStaminaSet;
	}

	public String getCommandPlayerStaminaInfo() {
		return commandPlayerStaminaInfo;
	}

	public String getCommandPlayerStaminaError() {
		return commandPlayerStaminaError;
	}

	public String getCommandNoPermissionCheckOther() {
		return commandNoPermissionCheckOther;
	}

	public String getCommandNoPermissionSet() {
		return commandNoPermissionSet;
	}

	public String getCommandNoPermissionSetMax() {
		return commandNoPermissionSetMax;
	}

	public String getCommandUsageCheckPlayer() {
		return commandUsageCheckPlayer;
	}

	// Default prefix getter
	public String getDefaultPrefix() {
		return defaultPrefix;
	}

	/**
	 * Translates & colour codes into Minecraft's section-sign codes; it adds no prefix.
	 */
	public String formatMessage(String message) {
		return ChatColor.translateAlternateColorCodes('&', message);
	}
	
    /**
     * The single-argument form skips String.format, so a message that contains % is logged as it
     * is.
     */
    public void debugLog(String message) {
        if (debugEnabled) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    /**
     * Formats with String.format only when debug is on, so disabled debug logging does no
     * formatting work.
     */
    public void debugLog(String message, Object... args) {
        if (debugEnabled) {
            getLogger().info("[DEBUG] " + String.format(message, args));
        }
    }
}
