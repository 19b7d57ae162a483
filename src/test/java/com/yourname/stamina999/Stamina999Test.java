package com.yourname.stamina999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * One test a job, then the rules the jobs rest on, each through the plugin as the stand-in server
 * loads and drives it.
 */
class Stamina999Test {

    @TempDir
    File folder;

    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    int servers;
    File dir;
    StandInServer server;
    Stamina999 plugin;

    /** Starts a server in a new folder; edits are pairs of config.yml text and its replacement. */
    void start(String... edits) throws Exception {
        dir = new File(folder, "server" + servers++);
        if (edits.length > 0) {
            editConfig(edits);
        }
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (Stamina999) server.plugin;
    }

    void editConfig(String... edits) throws IOException {
        Path config = dir.toPath().resolve("plugins/Stamina999/config.yml");
        String text = Files.exists(config) ? Files.readString(config)
                : new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < edits.length; i += 2) {
            text = text.replace(edits[i], edits[i + 1]);
        }
        Files.createDirectories(config.getParent());
        Files.writeString(config, text);
    }

    void run(String... lines) throws InterruptedException {
        for (String line : lines) {
            server.run(line);
        }
    }

    Player player(String name) {
        return server.players.get(name.toLowerCase());
    }

    Stamina999.PlayerData data(String name) {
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
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        run("stamina");
        assertOutput("\nedited\n");
        assertEquals(edited, Files.readString(messages));
    }

    @Test
    void regenerationWaitsForTheDelayAfterTheLastMove() throws Exception {
        start();
        run("join Steve", "stamina set Steve 10", "walk Steve on", "tick 1", "walk Steve off");
        double moved = stamina("Steve");
        run("tick 20");
        assertEquals(moved, stamina("Steve"));
        run("tick 40");
        assertTrue(stamina("Steve") > moved);
    }

    @Test
    void drawingABowOrCrossbowCostsStaminaAndIsCancelledWithoutIt() throws Exception {
        start();
        run("join Steve", "use Steve bow", "use Steve crossbow", "use Steve stone");
        assertEquals(16, stamina("Steve"));
        run("stamina set Steve 1", "use Steve bow");
        assertEquals(1, stamina("Steve"));
        assertOutput("(PlayerInteractEvent cancelled)");
        assertEquals(List.of("§cYou are too exhausted to draw your bow."), player("Steve").messages);
    }
}
