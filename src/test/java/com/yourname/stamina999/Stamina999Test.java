/*
 * Drives the Stamina999 plugin through a StandInServer by text command lines and checks the
 * stamina records, player state and printed text that follow. Each test calls start first. It
 * picks a fresh numbered folder under the JUnit temporary folder, can rewrite config.yml by plain
 * text replacement before the server exists, and then takes the loaded plugin from the server. The
 * run helper feeds command lines in order, while player and data read back a player by lowercased
 * name and the plugin's record for that player. Every server started in one test prints into the
 * same buffer, so assertOutput sees the text of all of them.
 */
package com.yourname.stamina999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * One test a job, then the rules the jobs rest on, each through the plugin as the stand-in server
 * loads and drives it.
 */
class Stamina999Test {

    /**
     * JUnit gives each test its own empty folder, so files never carry over between tests.
     */
    @TempDir
    File folder;

    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Numbers the folders server0, server1 and so on, so each start in a test, as in the
     * per-display-type loop, begins without the previous server's files.
     */
    int servers;
    File dir;
    StandInServer server;
    Stamina999 plugin;

    /** Starts a server in a new folder; edits are pairs of config.yml text and its replacement. */
    void start(String... edits) throws Exception {
        dir = new File(folder, "server" + servers++);
        // The edit must come before the server is built so that the plugin reads the changed
        // config.yml when it enables; with no edits there is no config.yml yet, and the first test
        // shows the plugin writes one.
        if (edits.length > 0) {
            editConfig(edits);
        }
        // Autoflush and UTF-8 put each printed line, § colour signs included, into the buffer as
        // soon as it is printed.
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (Stamina999) server.plugin;
    }

    /**
     * Starts from the server's own config.yml once it exists, otherwise from the /config.yml
     * resource on the test classpath, so a later call, as in the reload test, edits what is on
     * disk. Each pair replaces every occurrence of its first text with the second, in order.
     * Absent text changes nothing without notice, and an odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last pair before anything is written.
     */
    void editConfig(String... edits) throws IOException {
        Path config = dir.toPath().resolve("plugins/Stamina999/config.yml");
        String text = Files.exists(config) ? Files.readString(config)
                : new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < edits.length; i += 2) {
            text = text.replace(edits[i], edits[i + 1]);
        }
        // Creating plugins/Stamina999 lets the edit land before the plugin has ever run in a fresh
        // folder.
        Files.createDirectories(config.getParent());
        Files.writeString(config, text);
    }

    void run(String... lines) throws InterruptedException {
        for (String line : lines) {
            server.run(line);
        }
    }

    Player player(String name) {
        // Gives null for a name that never joined, since the map is keyed by lowercased name.
        return server.players.get(name.toLowerCase());
    }

    Stamina999.PlayerData data(String name) {
        // Gives null once the player has quit, as the join and quit test checks.
        return plugin.getPlayerData(player(name));
    }

    double stamina(String name) {
        return data(name).currentStamina;
    }

    void assertOutput(String... parts) {
        String text = output.toString(StandardCharsets.UTF_8);
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "no '" + part + "' in:\n" + text);
        }
    }

    @Test
    void enableCopiesTheDefaultFilesKeepsEditedOnesAndRegistersTheCommand() throws Exception {
        start();
        Path messages = dir.toPath().resolve("plugins/Stamina999/messages.yml");
        assertTrue(Files.exists(messages.resolveSibling("config.yml")));
        run("stamina");
        assertOutput("§cUsage: /stamina <check|reload|set|max>");
        server.stop();

        String edited = "messages:\n  command_usage: edited\n";
        Files.writeString(messages, edited);
        // The second server reuses dir rather than calling start, which would move to a new folder
        // and lose the edited file.
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        run("stamina");
        // The surrounding newlines make the edited text the whole printed line, not just a part of
        // one.
        assertOutput("\nedited\n");
        assertEquals(edited, Files.readString(messages));
    }

    @Test
    void joinGivesDefaultStaminaAndBossBarAndQuitDropsThem() throws Exception {
        // Both pairs rewrite the default config: 30 as default stamina, and the boss bar as
        // display.
        start("default-stamina: 20", "default-stamina: 30", "display-type: EXP_BAR", "display-type: BOSS_BAR");
        run("join Steve");
        Player steve = player("Steve");
        assertEquals(30, data("Steve").maxStamina);
        assertEquals(30, stamina("Steve"));
        assertEquals(1, steve.bossBars.size());
        run("quit Steve");
        assertNull(plugin.getPlayerData(steve));
        assertTrue(steve.bossBars.isEmpty());
    }

    @Test
    void walkingDrainsAndExhaustionRaisesTheCapacity() throws Exception {
        start();
        // Steve walks with full stamina, while Alex walks at 0, which after one tick raises his
        // capacity from the default 20 to 25 and sends one message.
        run("join Steve", "join Alex", "stamina set Alex 0", "walk Steve on", "walk Alex on", "tick 1");
        // One tick of walking costs 1/60: 20 - 1/60 is about 19.9833.
        assertEquals(20 - 1 / 60.0, stamina("Steve"), 1e-9);
        assertEquals(25, data("Alex").maxStamina);
        assertEquals(List.of("§6Your stamina capacity increased to §e25§6!"), player("Alex").messages);
    }

    @Test
    void regenerationWaitsForTheDelayAfterTheLastMove() throws Exception {
        start();
        // Stamina is set to 10 so regeneration has room to show; the move ends after one tick.
        run("join Steve", "stamina set Steve 10", "walk Steve on", "tick 1", "walk Steve off");
        double moved = stamina("Steve");
        // tick 20 after the move leaves stamina unchanged, and tick 40 more, 60 after the move,
        // brings it up, so with the default config the delay falls between those two.
        run("tick 20");
        assertEquals(moved, stamina("Steve"));
        run("tick 40");
        assertTrue(stamina("Steve") > moved);
    }

    @Test
    void lowStaminaEffectsComeAndGoWithTheThreshold() throws Exception {
        start();
        // Walking one tick at 5 of 20 applies Slowness and Mining Fatigue; at 6, both are gone
        // twenty ticks later, so 5 is at or under the threshold and 6 above it.
        run("join Steve", "walk Steve on", "stamina set Steve 5", "tick 1");
        assertEquals(Set.of(PotionEffectType.SLOWNESS, PotionEffectType.MINING_FATIGUE), player("Steve").effects.keySet());
        run("stamina set Steve 6", "tick 20");
        assertTrue(player("Steve").effects.isEmpty());
    }

    @Test
    void sprintingIsRefusedAndStoppedBelowAQuarter() throws Exception {
        start();
        // At 4 of 20, under a quarter, the sprint toggle event is cancelled and the player is told
        // why; at 20 it goes through.
        run("join Steve", "stamina set Steve 4", "sprint Steve on");
        assertFalse(player("Steve").isSprinting());
        assertEquals(List.of("§cYou're too exhausted to sprint!"), player("Steve").messages);
        assertOutput("(PlayerToggleSprintEvent cancelled)");
        run("stamina set Steve 20", "sprint Steve on");
        assertTrue(player("Steve").isSprinting());
        // Dropping to 4 while already sprinting stops the sprint on the next tick, not at the set
        // command.
        run("stamina set Steve 4", "tick 1");
        assertFalse(player("Steve").isSprinting());
    }

    @Test
    void swimmingAtTheThresholdWarnsOnce() throws Exception {
        start();
        // Steve starts at 6, one above a quarter of 20, and Alex at 5, exactly a quarter; both
        // swim and walk.
        run("join Steve", "join Alex", "stamina set Steve 6", "stamina set Alex 5", "swim Steve on", "swim Alex on",
                "walk Steve on", "tick 1");
        // After one tick Steve, who began above the threshold, has no warning yet.
        assertTrue(player("Steve").messages.isEmpty());
        // Two more ticks bring Steve one warning, and Alex, at or under the threshold for all
        // three ticks, still has just one.
        run("tick 2");
        assertEquals(List.of("§cYou're too exhausted to swim!"), player("Steve").messages);
        assertEquals(List.of("§cYou're too exhausted to swim!"), player("Alex").messages);
    }

    @Test
    void eatingRestoresStaminaUpToMax() throws Exception {
        start();
        // Bread lifts 5 to the max of 20 and no higher.
        run("join Steve", "stamina set Steve 5", "eat Steve bread");
        assertEquals(20, stamina("Steve"));
    }

    @Test
    void miningCostsStaminaAndIsCancelledWithoutIt() throws Exception {
        start();
        run("join Steve", "break Steve");
        // A block break costs 1, taking 20 to 19.
        assertEquals(19, stamina("Steve"));
        run("stamina set Steve 1", "break Steve");
        // Breaking at 1 spends the last point, and exhaustion at 0 raises capacity to 25 and sends
        // the first message.
        assertEquals(0, stamina("Steve"));
        assertEquals(25, data("Steve").maxStamina);
        run("break Steve");
        assertOutput("(BlockBreakEvent cancelled)");
        // Index 1, because the capacity message from the previous break sits at index 0.
        assertEquals("§cYou are too exhausted to mine.", player("Steve").messages.get(1));
    }

    @Test
    void onlyAGroundJumpCostsStamina() throws Exception {
        start();
        run("join Steve", "jump Steve");
        assertEquals(19, stamina("Steve"));
        // Jumps while flying, sneaking or off the ground each leave stamina at 19.
        run("fly Steve on", "jump Steve", "fly Steve off", "sneak Steve on", "jump Steve", "sneak Steve off",
                "ground Steve off", "jump Steve", "ground Steve on");
        assertEquals(19, stamina("Steve"));
        // Setting 0 by command sends no capacity message here, so the jump refusal is the only
        // message.
        run("stamina set Steve 0", "jump Steve");
        assertEquals(List.of("§cYou are too exhausted to jump."), player("Steve").messages);
    }

    @Test
    void attackingCostsStaminaHalvesLowHitsAndIsCancelledWithoutIt() throws Exception {
        start();
        // One hit costs 0.5, taking 20 to 19.5, and keeps its 8 damage.
        run("join Steve", "hit Steve 8");
        assertEquals(19.5, stamina("Steve"));
        assertOutput("Steve deals 8.0 damage");
        // At 5, a quarter of 20, the same hit deals half, 4.
        run("stamina set Steve 5", "hit Steve 8");
        assertOutput("Steve deals 4.0 damage");
        run("stamina set Steve 0", "hit Steve 8");
        assertOutput("(EntityDamageByEntityEvent cancelled)");
        assertEquals(List.of("§cYou are too exhausted to attack."), player("Steve").messages);
    }

    @Test
    void drawingABowOrCrossbowCostsStaminaAndIsCancelledWithoutIt() throws Exception {
        start();
        // Bow and crossbow together cost 4, taking 20 to 16, and stone costs nothing.
        run("join Steve", "use Steve bow", "use Steve crossbow", "use Steve stone");
        assertEquals(16, stamina("Steve"));
        // At 1 the bow draw is cancelled and nothing is taken, so a draw costs more than 1.
        run("stamina set Steve 1", "use Steve bow");
        assertEquals(1, stamina("Steve"));
        assertOutput("(PlayerInteractEvent cancelled)");
        assertEquals(List.of("§cYou are too exhausted to draw your bow."), player("Steve").messages);
    }

    @Test
    void wakingAtDawnMultipliesRegenerationForTheBuffDuration() throws Exception {
        // Cutting duration-seconds from 300 to 1 lets the buff run out within the test.
        start("duration-seconds: 300", "duration-seconds: 1");
        // A wake at time 13000 gives no buff or message; the wake at time 0 does.
        run("join Steve", "stamina set Steve 10", "time 13000", "wake Steve");
        assertTrue(player("Steve").messages.isEmpty());
        run("time 0", "wake Steve", "tick 1");
        assertEquals(List.of("§aYou feel well rested."), player("Steve").messages);
        // The buffed first tick adds 4, taking 10 to 14, against the unbuffed 2 that Kim gets in
        // the regeneration test.
        assertEquals(14, stamina("Steve"));
        run("tick 39", "stamina set Steve 10", "tick 1");
        // After 41 ticks in all the buff is over, and the same step adds only 2, taking 10 to 12.
        assertEquals(12, stamina("Steve"));
    }

    @Test
    void eachDisplayTypeShowsStamina() throws Exception {
        for (String type : List.of("EXP_BAR", "ACTION_BAR", "BOSS_BAR", "NONE")) {
            // Each display type gets a new server and folder, so earlier types leave no bars or
            // text behind.
            start("display-type: EXP_BAR", "display-type: " + type);
            run("join Steve", "walk Steve on", "stamina set Steve 10", "tick 1");
            Player steve = player("Steve");
            // One walking tick from 10 of 20 gives (10 - 1/60) / 20, about 0.4992.
            double fraction = (10 - 1 / 60.0) / 20;
            assertEquals(type.equals("EXP_BAR") ? fraction : 0, steve.exp, 1e-6);
            // The level is the whole part, 9, and the action bar and boss bar title likewise show
            // 9/20.
            assertEquals(type.equals("EXP_BAR") ? 9 : 0, steve.level);
            assertEquals(type.equals("ACTION_BAR") ? "§eStamina: §f9/20" : null, steve.actionBar);
            assertEquals(type.equals("BOSS_BAR") ? 1 : 0, steve.bossBars.size());
            if (type.equals("BOSS_BAR")) {
                assertEquals("§eStamina: §f9/20", steve.bossBars.get(0).getTitle());
                assertEquals(fraction, steve.bossBars.get(0).getProgress(), 1e-9);
            }
        }
    }

    @Test
    void checkShowsStaminaAndRefusesWhatItMust() throws Exception {
        start();
        // Steve, not an op, may check himself but not Alex, who is an op. The three console lines
        // check no name from the console, an unknown name and too many arguments.
        run("join Steve", "join Alex op", "as Steve stamina check", "as Steve stamina check Alex",
                "as Alex stamina check Steve", "stamina check", "stamina check Bob", "stamina check Steve Alex");
        assertEquals(List.of("§aSteve's Stamina: 20/20", "§cYou don't have permission to check other players' stamina."),
                player("Steve").messages);
        assertEquals(List.of("§aSteve's Stamina: 20/20"), player("Alex").messages);
        // The console is told the name is required, shown as <player>, unlike the
        // too-many-arguments case, which shows it as optional.
        assertOutput("§cUsage: /stamina check <player>", "§cPlayer not found.", "§cUsage: /stamina check [player]");
    }

    @Test
    void setClampsToZeroAndMaxAfterItsChecks() throws Exception {
        start();
        // The non-op's set is refused before its missing amount is looked at, and the console's
        // set of 5 goes through.
        run("join Steve", "as Steve stamina set Steve", "stamina set Steve 5");
        assertEquals(List.of("§cYou don't have permission to set stamina."), player("Steve").messages);
        assertEquals(5, stamina("Steve"));
        // 50 clamps to the max of 20, and -5 then clamps to 0.
        run("stamina set Steve 50");
        assertEquals(20, stamina("Steve"));
        run("stamina set Steve -5");
        assertEquals(0, stamina("Steve"));
        // A missing amount, an unknown player and the non-integer 2.5 are each refused and leave
        // stamina at 0.
        run("stamina set Steve", "stamina set Bob 5", "stamina set Steve 2.5");
        assertEquals(0, stamina("Steve"));
        // The confirmation reports the clamped 20, not the 50 asked for.
        assertOutput("§aSet Steve's stamina to 20", "§cUsage: /stamina set <player> <amount>", "§cPlayer not found.",
                "§cInvalid amount.");
    }

    @Test
    void maxIsAtLeastOneAndPullsCurrentDownAfterItsChecks() throws Exception {
        start();
        // Raising max to 30 leaves current at 20; lowering it to 10 pulls current down to 10.
        run("join Steve", "as Steve stamina max Steve", "stamina max Steve 30");
        assertEquals(List.of("§cYou don't have permission to set max stamina."), player("Steve").messages);
        assertEquals(30, data("Steve").maxStamina);
        assertEquals(20, stamina("Steve"));
        run("stamina max Steve 10");
        assertEquals(10, stamina("Steve"));
        // A max of 0 becomes 1, and current follows it to 1.
        run("stamina max Steve 0");
        assertEquals(1, data("Steve").maxStamina);
        assertEquals(1, stamina("Steve"));
        run("stamina max Steve", "stamina max Bob 5", "stamina max Steve abc");
        assertOutput("§aSet Steve's max stamina to 1", "§cUsage: /stamina max <player> <amount>", "§cPlayer not found.",
                "§cInvalid amount.");
    }

    @Test
    void reloadAppliesEditedSettingsAndRebuildsBossBars() throws Exception {
        start();
        run("join Steve", "as Steve stamina reload");
        assertEquals(List.of("§cYou don't have permission to reload config."), player("Steve").messages);
        // Edits the config.yml the running server wrote, then reloads: new joiners get 30, and
        // Steve, already online, gets a boss bar.
        editConfig("default-stamina: 20", "default-stamina: 30", "display-type: EXP_BAR", "display-type: BOSS_BAR");
        run("stamina reload", "join Alex");
        assertOutput("§aStamina999 config reloaded.");
        assertEquals(30, data("Alex").maxStamina);
        assertEquals(1, player("Steve").bossBars.size());
        // Switching back to the exp bar takes Steve's bar away on reload.
        editConfig("display-type: BOSS_BAR", "display-type: EXP_BAR");
        run("stamina reload");
        assertTrue(player("Steve").bossBars.isEmpty());
    }

    @Test
    void bareAndUnknownSubcommandsGetTheUsage() throws Exception {
        start();
        run("stamina", "stamina foo");
        assertOutput("§cUsage: /stamina <check|reload|set|max>", "§cUnknown subcommand. Usage: /stamina <check|reload|set|max>");
    }

    @Test
    void placeholdersGiveCurrentAndMax() throws Exception {
        start();
        // %stamina_foo% is left as it is, and the newlines on both sides make it the whole printed
        // line.
        run("join Steve", "stamina set Steve 7", "papi Steve %stamina_current%/%stamina_max% %stamina_foo%");
        assertOutput("\n7/20 %stamina_foo%\n");
    }

    @Test
    void disableTakesOffEveryBossBar() throws Exception {
        start("display-type: EXP_BAR", "display-type: BOSS_BAR");
        run("join Steve");
        assertEquals(1, player("Steve").bossBars.size());
        server.stop();
        assertTrue(player("Steve").bossBars.isEmpty());
    }

    @Test
    void debugLogsTheDrainAndBossBar() throws Exception {
        // enabled: false becomes true wherever it appears in config.yml, which here turns on the
        // debug log.
        start("enabled: false", "enabled: true", "display-type: EXP_BAR", "display-type: BOSS_BAR");
        run("join Steve", "swim Steve on", "walk Steve on", "tick 1");
        assertOutput("[Stamina999] INFO: [DEBUG] Player Steve is swimming. Drain Rate: 3.00",
                "[Stamina999] INFO: [DEBUG] Updating BossBar for player: Steve");
    }

    @Test
    void drainTakesTheBiomeSprintAndSwimRatesAndRaisesCapacityOnceUntilFull() throws Exception {
        start();
        // Alex walks in desert, Sam sprints, Kim and Lee swim with max 100 at 25 and 26, and Bob
        // starts at 0.
        run("join Alex", "join Sam", "join Kim", "join Lee", "join Bob", "biome Alex desert", "sprint Sam on",
                "swim Kim on", "swim Lee on", "stamina max Kim 100", "stamina set Kim 25", "stamina max Lee 100",
                "stamina set Lee 26", "stamina set Bob 0");
        for (String name : List.of("Alex", "Sam", "Kim", "Lee", "Bob")) {
            run("walk " + name + " on");
        }
        run("tick 1");
        // Desert walking costs 2/60, double the plains 1/60.
        assertEquals(20 - 2 / 60.0, stamina("Alex"), 1e-9);
        // Sprinting costs 3/20, nine times walking.
        assertEquals(20 - 3 / 20.0, stamina("Sam"), 1e-9);
        // Kim, at exactly a quarter of 100, loses 6, twice Lee's 3 at 26, and 3 matches the swim
        // drain rate of 3.00 in the debug test.
        assertEquals(19, stamina("Kim"));
        assertEquals(23, stamina("Lee"));
        // Bob at 0 gets the first capacity raise, from 20 to 25.
        assertEquals(25, data("Bob").maxStamina);

        // Exhausted again by walking, and by mining after a partial meal: no second increase.
        run("stamina set Bob 0", "tick 20", "eat Bob bread", "stamina set Bob 1", "break Bob");
        assertEquals(25, data("Bob").maxStamina);
        // A full refill re-arms it.
        run("eat Bob bread", "eat Bob bread", "stamina set Bob 1", "break Bob");
        // The second raise adds 5 again, from 25 to 30.
        assertEquals(30, data("Bob").maxStamina);
    }

    @Test
    void regenerationStopsWhileSprintingSwimmingOrAirborneAndEndsAtMax() throws Exception {
        start();
        for (String name : List.of("Steve", "Alex", "Sam", "Kim")) {
            run("join " + name, "stamina set " + name + " 10");
        }
        // Steve sprints, Alex swims and Sam is off the ground; Kim does none of these, and Lee
        // starts one below max.
        run("join Lee", "stamina set Lee 19", "sprint Steve on", "swim Alex on", "ground Sam off", "tick 1");
        assertEquals(10, stamina("Steve"));
        assertEquals(10, stamina("Alex"));
        assertEquals(10, stamina("Sam"));
        // Only Kim gains, 2 in the tick, and Lee's 19 + 2 stops at 20.
        assertEquals(12, stamina("Kim"));
        assertEquals(20, stamina("Lee"));
    }

    @Test
    void creativeAndSpectatorPayNothingAndGainNothingFromFood() throws Exception {
        start();
        run("join Steve", "join Alex", "mode Steve creative", "mode Alex spectator");
        for (String name : List.of("Steve", "Alex")) {
            // Each action here would cost or give stamina in survival, yet both players stay at 5.
            run("stamina set " + name + " 5", "eat " + name + " bread", "break " + name, "jump " + name,
                    "hit " + name + " 8", "use " + name + " bow");
            assertEquals(5, stamina(name));
        }
    }

    @Test
    void exhaustionMessagesComeAtMostOncePerTenSeconds() throws Exception {
        start();
        // Two sprint attempts and two breaks at 0 give one message of each kind, so each kind has
        // its own timer.
        run("join Steve", "stamina set Steve 0", "sprint Steve on", "sprint Steve on", "break Steve", "break Steve");
        assertEquals(List.of("§cYou're too exhausted to sprint!", "§cYou are too exhausted to mine."),
                player("Steve").messages);
        // Moving both stamps back 10001, just past ten seconds in milliseconds, lets both messages
        // through again, bringing the count to 4.
        data("Steve").lastExhaustedMessage -= 10001;
        data("Steve").lastLowStaminaMessage -= 10001;
        run("sprint Steve on", "break Steve");
        assertEquals(4, player("Steve").messages.size());
    }
}
