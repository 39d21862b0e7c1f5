/*
 * Checks LauncherUpdater.handoffIfNewer with a launcher folder that does not exist yet, then one
 * holding an equal, an older and an unreadable jar, and finally one with a higher version. Only
 * the last call starts a process, seen through the output it appends to the log.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherUpdaterTest {
    @Test
    void onlyAHigherVersionIsStarted(@TempDir Path folder) throws Exception {
        File launchers = folder.resolve("launcher").toFile();
        Path log = folder.resolve("launcher.log");
        // The folder does not exist yet, so listFiles gives null and nothing starts.
        assertFalse(LauncherUpdater.handoffIfNewer(launchers, "1.4.0", LauncherProcess.java(), log.toFile()));

        Files.createDirectories(launchers.toPath());
        LauncherProcess.client(launchers.toPath().resolve("same.jar"), "1.4.0");
        LauncherProcess.client(launchers.toPath().resolve("older.jar"), "1.3.9");
        Files.writeString(launchers.toPath().resolve("broken.jar"), "not a jar");
        assertFalse(LauncherUpdater.handoffIfNewer(launchers, "1.4.0", LauncherProcess.java(), log.toFile()));
        // Nothing was started, so the log file was never created.
        assertFalse(Files.exists(log));

        // 1.10.0 is higher than 1.4.0 number by number, though lower as text.
        LauncherProcess.client(launchers.toPath().resolve("newer.jar"), "1.10.0");
        assertTrue(LauncherUpdater.handoffIfNewer(launchers, "1.4.0", LauncherProcess.java(), log.toFile()));
        LauncherProcess.awaitLine(log, "Client stand-in started");
    }
}
