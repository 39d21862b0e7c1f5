/*
 * Runs ClientDownloader.download with the URL and size that Main uses, against UpdateService on
 * this machine, and checks resuming, recovery from a corrupt section, failed verification, the
 * whole-file fallback and the lock shared between launchers. The client jar is built once for the
 * class, and its bytes and SHA-256 hash are the expected result. Each test gets a fresh folder
 * and, where it needs one, its own service, which stopService shuts down. Saved sections live in a
 * folder named after the target plus ".parts-" and the expected hash, one "N.part" file per chunk,
 * so tests seed them before calling download.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

/** The download rules, with ClientDownloader called as Main calls it, against the update service stand-in. */
class ClientDownloaderTest {
    /**
     * Seeded sections are whole chunks so that they line up with the parts download numbers 0, 1
     * and so on.
     */
    private static final int CHUNK = ClientDownloader.CHUNK_SIZE;

    /**
     * Static, so one folder serves the whole class and the jar made in makeClient outlives each
     * test, while folder below is new for every test.
     */
    @TempDir
    static Path jars;
    private static Path jar;
    private static byte[] client;
    private static String sha256;
    @TempDir
    Path folder;
    private HttpsServer service;
    /**
     * Holds the done count of each progress report in order; a thread-safe list keeps every report
     * whichever thread calls back.
     */
    private final List<Long> reports = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void makeClient() throws Exception {
        jar = LauncherProcess.client(jars.resolve("client.jar"), "2.0.0");
        client = Files.readAllBytes(jar);
        sha256 = ClientDownloader.digest(jar);
    }

    @AfterEach
    void stopService() {
        if (service != null) {
            service.stop(0);
        }
    }

    private Path target() {
        return folder.resolve(Main.CLIENT_NAME);
    }

    private Path staging(String hash) {
        return folder.resolve(Main.CLIENT_NAME + ".parts-" + hash);
    }

    /**
     * The valid flag becomes the answer of the client check, so a test decides whether the fetched
     * file counts as a real client; only the done half of each progress report is kept.
     */
    private File download(String hash, boolean valid) throws Exception {
        return ClientDownloader.download(Main.CLIENT_URL, client.length, hash, target().toFile(),
                (done, total) -> reports.add(done), file -> valid);
    }

    @Test
    void rangedDownloadResumesSavedSections() throws Exception {
        service = UpdateService.start(jar, "2.0.0", true);
        // Part 0 holds the real first chunk, so the first report must already be CHUNK before
        // anything is fetched, and the last must be the full length.
        Files.write(Files.createDirectories(staging(sha256)).resolve("0.part"), Arrays.copyOf(client, CHUNK));
        assertEquals(target().toFile(), download(sha256, true));
        assertEquals(CHUNK, reports.get(0));
        assertEquals(client.length, reports.get(reports.size() - 1));
        assertArrayEquals(client, Files.readAllBytes(target()));
        assertFalse(Files.exists(staging(sha256)));
    }

    @Test
    void corruptSavedSectionIsClearedAndDownloadedOnceMore() throws Exception {
        service = UpdateService.start(jar, "2.0.0", true);
        Files.write(Files.createDirectories(staging(sha256)).resolve("0.part"), Arrays.copyOf(client, CHUNK));
        // Part 1 has the right length but only zero bytes, so the first report counts everything
        // as present; the next report of 0 shows the whole staging folder was cleared and the
        // download restarted from nothing, not just part 1.
        Files.write(staging(sha256).resolve("1.part"), new byte[client.length - CHUNK]);
        download(sha256, true);
        assertEquals(List.of((long) client.length, 0L), reports.subList(0, 2));
        assertArrayEquals(client, Files.readAllBytes(target()));
    }

    @Test
    void failedVerificationLeavesTheInstalledClient() throws Exception {
        service = UpdateService.start(jar, "2.0.0", true);
        Files.writeString(target(), "installed");
        // A 64-digit hash other than the jar's fails the checksum; the second call has the right
        // hash but the client check refuses the file.
        IOException mismatch = assertThrows(IOException.class, () -> download("0".repeat(64), true));
        assertTrue(mismatch.getMessage().startsWith("Client checksum did not match"));
        IOException invalid = assertThrows(IOException.class, () -> download(sha256, false));
        assertTrue(invalid.getMessage().startsWith("The download is not a valid Obsidian client"));
        // Neither failure touches the installed file.
        assertEquals("installed", Files.readString(target()));
        // The staging folder for the wrong hash is still there after the failure, but with no
        // parts left in it.
        try (var parts = Files.list(staging("0".repeat(64)))) {
            assertEquals(0, parts.count());
        }
    }

    @Test
    void plainReplyFallsBackToOneWholeFileDownload() throws Exception {
        // With ranges off every request gets a plain 200 with the whole jar, and download still
        // ends with identical bytes.
        service = UpdateService.start(jar, "2.0.0", false);
        download(sha256, true);
        assertArrayEquals(client, Files.readAllBytes(target()));
    }

    @Test
    void anotherLauncherUpdatingIsTold() throws Exception {
        // An operating-system lock held on the ".update.lock" file next to the target makes
        // download fail at once; the lock is released when the try block ends.
        try (FileChannel lock = FileChannel.open(folder.resolve(Main.CLIENT_NAME + ".update.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             var held = lock.lock()) {
            IOException busy = assertThrows(IOException.class, () -> download(sha256, true));
            assertTrue(busy.getMessage().startsWith("Another launcher is updating the client"));
        }
    }
}
