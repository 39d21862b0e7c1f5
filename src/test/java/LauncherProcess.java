import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The launcher in a JVM of its own, run by LauncherDriver with a test's folder as user.home, and
 * pointed like the test JVM at the update service stand-in.
 */
final class LauncherProcess implements AutoCloseable {
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final StringBuilder seen = new StringBuilder();

    LauncherProcess(Path home, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(java(), "-Duser.home=" + home));
        for (String setting : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword")) {
            command.add("-D" + setting + "=" + System.getProperty(setting));
        }
        command.addAll(List.of(options));
        command.addAll(List.of("-cp", "target/classes" + File.pathSeparator + "target/test-classes",
                "LauncherDriver"));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = process.inputReader()) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ended) {
                // The process is gone; await reports what it saw.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Returns the next line that holds the text, waiting up to a minute for it. */
    String await(String text) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (System.nanoTime() < deadline) {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line != null) {
                seen.append(line).append('\n');
                if (line.contains(text)) {
                    return line;
                }
            }
        }
        throw new AssertionError("The launcher showed no \"" + text + "\" in:\n" + seen);
    }

    /** Clicks the button with this text once it is enabled, or drags the window with "drag". */
    void send(String command) {
        PrintStream in = new PrintStream(process.getOutputStream(), true);
        in.println(command);
    }

    void assertExits() throws InterruptedException {
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "The launcher did not exit");
        assertEquals(0, process.exitValue());
    }

    @Override
    public void close() throws InterruptedException {
        process.destroyForcibly().waitFor();
    }

    /** Waits up to 10 s for a process started by the launcher to write the text to the file. */
    static void awaitLine(Path file, String text) throws IOException, InterruptedException {
        for (int wait = 0; wait < 100 && !(Files.exists(file) && Files.readString(file).contains(text)); wait++) {
            Thread.sleep(100L);
        }
        assertTrue(Files.readString(file).contains(text), Files.readString(file));
    }

    static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Makes a game client stand-in jar with stubs/client-jar. */
    static Path client(Path jar, String version) throws IOException, InterruptedException {
        Process maker = new ProcessBuilder("bash", "stubs/client-jar", jar.toString(), version)
                .inheritIO().start();
        assertEquals(0, maker.waitFor());
        return jar;
    }
}
