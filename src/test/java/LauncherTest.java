/*
 * Runs each job of the launcher in its own JVM through LauncherProcess, with a temporary home
 * folder and, where needed, UpdateService started in this JVM. A test waits for window lines,
 * clicks buttons by their text, then checks the logs under .obsidian/logs and the installed client
 * jar. With no service listening the launcher's update check fails and it works from what is on
 * disk. One client jar at version 2.0.0 is built for the whole class and shared.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

/** Each job of the launcher's window, run as the program runs, in a JVM of its own. */
class LauncherTest {
    /**
     * The message for the 2.0.0 client that makeClient builds and the service offers.
     */
    private static final String READY = "Obsidian 2.0.0 is ready to play.";
    /**
     * Shown when the update check fails but a local client is there.
     */
    private static final String OFFLINE = "Offline update check. This client may be outdated; retry later.";

    @TempDir
    static Path jars;
    private static Path client;
    @TempDir
    Path home;
    private HttpsServer service;

    @BeforeAll
    static void makeClient() throws Exception {
        client = LauncherProcess.client(jars.resolve("client.jar"), "2.0.0");
    }

    @AfterEach
    void stopService() {
        if (service != null) {
            service.stop(0);
        }
    }

    private Path installed() {
        return home.resolve(".obsidian/obsidian-client.jar");
    }

    /**
     * Files.copy fails if the file already exists, so a test must delete the installed jar before
     * installing a second one.
     */
    private void install(Path jar) throws Exception {
        Files.createDirectories(installed().getParent());
        Files.copy(jar, installed());
    }

    private String log(String name) throws Exception {
        return Files.readString(home.resolve(".obsidian/logs").resolve(name));
    }

    @Test
    void startOpensTheWindowAndBeginsTheUpdate() throws Exception {
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            String window = launcher.await("undecorated");
            // The main window must show an image of 390x120 and the two buttons in this order.
            assertTrue(window.contains("[icon 390x120]") && window.contains("[OPEN LOGS] [EXIT]"), window);
            launcher.send("drag");
            launcher.await("moved by 40,20");
        }
        // The log is read after close has killed the launcher; 1.4.0 is this launcher's own
        // version.
        assertTrue(log("launcher.log").contains("Starting Obsidian Launcher 1.4.0"));
        assertTrue(log("launcher.log").contains("Fetching client manifest from " + Main.CLIENT_MANIFEST_URL));
    }

    @Test
    void newerLauncherTakesOver() throws Exception {
        Files.createDirectories(home.resolve(".obsidian/launcher"));
        // A jar with a Main-Class and version 9.9.9 in the launcher folder is higher than 1.4.0,
        // so the launcher hands off to it and exits with 0.
        LauncherProcess.client(home.resolve(".obsidian/launcher/launcher-9.9.9.jar"), "9.9.9");
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            launcher.assertExits();
        }
        // The newer launcher's output is appended to this launcher's log.
        LauncherProcess.awaitLine(home.resolve(".obsidian/logs/launcher.log"), "obsidian.localConfig=null");
        assertFalse(log("launcher.log").contains("Fetching client manifest"));
    }

    @Test
    void currentClientIsNotDownloadedAgain() throws Exception {
        // The service offers the same version as the installed jar, so nothing is downloaded.
        service = UpdateService.start(client, "2.0.0", true);
        install(client);
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            launcher.await(READY);
        }
        assertTrue(log("launcher.log").contains("Client is current: 2.0.0"));
        assertFalse(log("launcher.log").contains("Downloading"));
    }

    @Test
    void badManifestFailsTheUpdate() throws Exception {
        service = UpdateService.start(client, "2.0.0", true);
        String url = "client.url=" + Main.CLIENT_URL + "\n";
        String size = "client.size=" + Files.size(client) + "\n";
        String sha256 = "client.sha256=" + ClientDownloader.digest(client) + "\n";
        // Each manifest breaks one field, mapped to the text the log must contain: empty version,
        // size that is not a number, short hash, size 0, and a URL on another host; the last two
        // give the same general message.
        Map<String, String> manifests = Map.of(
                "client.version=\n" + url + size + sha256, "The client manifest is missing client.version",
                "client.version=2.0.0\n" + url + "client.size=big\n" + sha256, "contains an invalid size",
                "client.version=2.0.0\n" + url + size + "client.sha256=abc\n", "invalid SHA-256 checksum",
                "client.version=2.0.0\n" + url + "client.size=0\n" + sha256, "invalid download metadata",
                "client.version=2.0.0\nclient.url=https://elsewhere.example/c.jar\n" + size + sha256,
                "invalid download metadata");
        for (Map.Entry<String, String> manifest : manifests.entrySet()) {
            // The manifest handler is swapped on the running server; the old context must go
            // first, as createContext refuses a path that is already registered.
            service.removeContext(UpdateService.MANIFEST_PATH);
            service.createContext(UpdateService.MANIFEST_PATH, exchange -> UpdateService.send(exchange, 200,
                    manifest.getKey().getBytes(StandardCharsets.UTF_8)));
            // A new home for each case, under the class folder so it is cleaned up with it;
            // reassigning home makes log read that case's log.
            home = Files.createTempDirectory(jars, "home");
            try (LauncherProcess launcher = new LauncherProcess(home)) {
                launcher.await("dialog Obsidian Repair Needed");
            }
            assertTrue(log("launcher.log").contains(manifest.getValue()), manifest.getKey());
        }
    }

    @Test
    void downloadReplacesTheInstalledClient() throws Exception {
        service = UpdateService.start(client, "2.0.0", true);
        // An installed 1.0.0 is older than the offered 2.0.0, so the launcher shows download
        // progress and then replaces the jar.
        install(LauncherProcess.client(jars.resolve("older.jar"), "1.0.0"));
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            launcher.await("[Downloading - ");
            launcher.await(READY);
        }
        assertArrayEquals(Files.readAllBytes(client), Files.readAllBytes(installed()));
        assertTrue(log("launcher.log").contains("Installed verified client 2.0.0"));
    }

    @Test
    void offlineUsesTheLocalClient() throws Exception {
        install(client);
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            launcher.await(OFFLINE);
        }
    }

    @Test
    void offlineWithoutClientFailsAndRetryRunsTheUpdateAgain() throws Exception {
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            String dialog = launcher.await("dialog Obsidian Repair Needed");
            // The repair dialog must offer RETRY and show the full log path; the service starts
            // only afterwards, so the retry is what reaches it.
            assertTrue(dialog.contains("[RETRY]") && dialog.contains(home + "/.obsidian/logs/launcher.log]"), dialog);
            service = UpdateService.start(client, "2.0.0", true);
            launcher.send("RETRY");
            launcher.await(READY);
        }
    }

    @Test
    void bundledClientRepairsAnInvalidLocalOneButNotANewerOne() throws Exception {
        // The bundled jar goes into install/app, beside the path passed as jpackage.app-path.
        Path app = Files.createDirectories(home.resolve("install/app"));
        Path bundled = Files.copy(client, app.resolve(Main.BUNDLED_CLIENT_NAME));
        String appPath = "-Djpackage.app-path=" + home.resolve("install/obsidian-launcher");
        Files.createDirectories(installed().getParent());
        // An installed file that is not a jar is replaced with the bundled client, even offline.
        Files.writeString(installed(), "not a jar");
        try (LauncherProcess launcher = new LauncherProcess(home, appPath)) {
            launcher.await(OFFLINE);
        }
        assertArrayEquals(Files.readAllBytes(client), Files.readAllBytes(installed()));

        Files.delete(installed());
        install(LauncherProcess.client(jars.resolve("newer.jar"), "3.0.0"));
        // The bundled jar is set a minute older than the installed 3.0.0, which then has to stay
        // in place.
        assertTrue(bundled.toFile().setLastModified(installed().toFile().lastModified() - 60_000L));
        try (LauncherProcess launcher = new LauncherProcess(home, appPath)) {
            launcher.await(OFFLINE);
        }
        assertArrayEquals(Files.readAllBytes(jars.resolve("newer.jar")), Files.readAllBytes(installed()));
    }

    @Test
    void playStartsTheClientAndExits() throws Exception {
        install(client);
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            launcher.await(OFFLINE);
            launcher.send("PLAY OBSIDIAN");
            launcher.assertExits();
        }
        // Play starts the client, the launcher exits with 0, and the client's output lands in
        // client-launch.log.
        assertTrue(log("client-launch.log").contains("obsidian.localConfig=true"), log("client-launch.log"));
    }

    @Test
    void clientThatCannotRunOffersRetry() throws Exception {
        install(client);
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            launcher.await(OFFLINE);
            // Deleting the jar once the window is ready makes the click fail and ask for a repair
            // with RETRY.
            Files.delete(installed());
            launcher.send("PLAY OBSIDIAN");
            String window = launcher.await("[The client needs to be repaired.]");
            assertTrue(window.contains("[RETRY]"), window);
        }

        // A jar that names the client's Main-Class without holding it: java exits at once.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "net.runelite.client.RuneLite");
        byte[] padding = new byte[4096];
        new Random().nextBytes(padding);
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(installed()), manifest)) {
            jar.putNextEntry(new JarEntry("padding.bin"));
            jar.write(padding);
        }
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            launcher.await(OFFLINE);
            launcher.send("PLAY OBSIDIAN");
            // The jar from before fails at once, which must produce a launch error dialog that
            // offers RETRY.
            String dialog = launcher.await("dialog Obsidian Launch Error");
            assertTrue(dialog.contains("[Launch failed]") && dialog.contains("[RETRY]"), dialog);
        }
    }

    @Test
    void openLogsShowsTheFolderWhereTheDesktopCannotOpenIt() throws Exception {
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            // The test expects a dialog that carries the logs folder's path.
            launcher.send("OPEN LOGS");
            String dialog = launcher.await("dialog Obsidian Logs");
            assertTrue(dialog.contains("[" + home + "/.obsidian/logs]"), dialog);
        }
    }

    @Test
    void exitClosesTheLauncher() throws Exception {
        try (LauncherProcess launcher = new LauncherProcess(home)) {
            // EXIT must end the launcher with exit code 0.
            launcher.send("EXIT");
            launcher.assertExits();
        }
    }
}
