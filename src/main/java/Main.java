/*
 * Runs an undecorated Swing window that prepares a local client jar and then starts it as a
 * separate Java process. On startup and on each retry, beginUpdate runs a background worker. The
 * worker may hand off to a newer launcher. It then seeds the client from a bundled copy and
 * fetches a properties manifest. It keeps the cached jar when its size and SHA-256 match, or else
 * downloads a replacement through ClientDownloader while progress callbacks update the bar. The
 * worker's result lands in clientFile, which decides whether the play button reruns the update or
 * launches the client. Standard output and error are teed into the launcher log, while the client
 * process appends its own output to a separate log.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class Main {
    /**
     * Shown in the window and the log, sent in the User-Agent header, and passed to the launcher
     * self-update check as the running version.
     */
    public static final String LAUNCHER_VERSION = "1.4.0";
    public static final String CLIENT_MANIFEST_URL = "https://launcher.example/downloads/client-manifest.properties";
    public static final String CLIENT_URL = "https://launcher.example/downloads/obsidian-client.jar";
    public static final String CLIENT_NAME = "obsidian-client.jar";
    public static final String BUNDLED_CLIENT_NAME = "obsidian-client-bootstrap.jar";
    /**
     * All launcher state lives under this folder in the user's home: the client jar, its temporary
     * bootstrap copy, the launcher folder and the logs.
     */
    public static final File CLIENT_DIRECTORY = new File(System.getProperty("user.home"), ".obsidian");
    public static final File LOG_DIRECTORY = new File(CLIENT_DIRECTORY, "logs");
    public static final File LAUNCHER_LOG = new File(LOG_DIRECTORY, "launcher.log");
    public static final File CLIENT_LOG = new File(LOG_DIRECTORY, "client-launch.log");

    private JFrame frame;
    private JProgressBar progress;
    private JLabel status;
    private JButton playButton;
    /**
     * Null means no client has been prepared, so the play button reruns beginUpdate instead of
     * launching. It is set only in the update worker's done() on the event thread.
     */
    private File clientFile;
    /**
     * Press position relative to the dragged panel, kept between mousePressed and mouseDragged.
     */
    private Point dragOrigin;
    /**
     * Volatile because prepareClient writes it on the worker thread and done() reads it on the
     * event thread.
     */
    private volatile String readyMessage = "Obsidian is ready to play.";
    /**
     * Time in milliseconds of the last progress update posted to the UI; zero means the next
     * callback is always shown.
     */
    private long lastProgressAt;

    public static void main(String[] args) {
        // Logging is set up first so the startup lines below already reach the log file.
        initializeLogging();
        log("Starting Obsidian Launcher " + LAUNCHER_VERSION + " on Java "
                + System.getProperty("java.version"));
        log("User home: " + System.getProperty("user.home"));
        log("Application path: " + System.getProperty("jpackage.app-path", "standalone JAR"));
        // The window is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(Main::new);
    }

    public Main() {
        // Set before the progress bar is created so its painted text uses these colours over the
        // filled and unfilled parts.
        UIManager.put("ProgressBar.selectionBackground", new Color(20, 17, 24));
        UIManager.put("ProgressBar.selectionForeground", Color.WHITE);

        frame = new JFrame("Obsidian Launcher");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setUndecorated(true);
        frame.setResizable(false);

        JPanel shell = new JPanel(new BorderLayout(0, 12));
        shell.setBackground(new Color(20, 17, 24));
        shell.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(104, 69, 128), 2),
                new EmptyBorder(12, 18, 16, 18)
        ));

        JLabel logo = new JLabel(new ImageIcon(Main.class.getResource("/logo.png")));
        logo.setHorizontalAlignment(SwingConstants.CENTER);
        shell.add(logo, BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setOpaque(false);
        status = new JLabel("Checking for updates...", SwingConstants.CENTER);
        status.setForeground(new Color(225, 216, 232));
        status.setFont(new Font("SansSerif", Font.BOLD, 13));
        center.add(status, BorderLayout.NORTH);

        // A range of 0 to 1000 gives tenth-of-a-percent steps; updateDownloadProgress multiplies
        // the percentage by ten to fill it.
        progress = new JProgressBar(0, 1000);
        progress.setForeground(new Color(214, 137, 34));
        progress.setBackground(new Color(43, 37, 48));
        progress.setBorder(BorderFactory.createLineBorder(new Color(69, 59, 76)));
        progress.setStringPainted(true);
        progress.setString("Connecting to update service...");
        progress.setPreferredSize(new Dimension(390, 24));
        center.add(progress, BorderLayout.CENTER);

        JLabel version = new JLabel("Launcher " + LAUNCHER_VERSION, SwingConstants.CENTER);
        version.setForeground(new Color(180, 173, 185));
        version.setFont(new Font("SansSerif", Font.PLAIN, 11));
        center.add(version, BorderLayout.SOUTH);
        shell.add(center, BorderLayout.CENTER);

        JPanel actions = new JPanel(new GridLayout(1, 3, 10, 0));
        actions.setOpaque(false);
        playButton = createButton("PLAY OBSIDIAN", new Color(214, 137, 34), new Color(20, 17, 24));
        // Stays disabled until the first update worker finishes, either with a ready client or
        // with a failure that turns it into a retry.
        playButton.setEnabled(false);
        playButton.setToolTipText("Open the Obsidian client");
        // The same button serves as play and retry: with no prepared client it restarts the
        // update, otherwise it launches.
        playButton.addActionListener(event -> {
            if (clientFile == null) {
                beginUpdate();
            } else {
                launchClient();
            }
        });
        JButton logsButton = createButton("OPEN LOGS", new Color(48, 41, 54), new Color(225, 216, 232));
        logsButton.setToolTipText("Open the folder containing launcher and client logs");
        logsButton.addActionListener(event -> openLogsFolder());
        JButton exitButton = createButton("EXIT", new Color(48, 41, 54), new Color(225, 216, 232));
        exitButton.setToolTipText("Close the launcher");
        // Ends the JVM at once without waiting for a running update or download worker.
        exitButton.addActionListener(event -> System.exit(0));
        actions.add(playButton);
        actions.add(logsButton);
        actions.add(exitButton);
        shell.add(actions, BorderLayout.SOUTH);

        installWindowDragging(shell);
        frame.setContentPane(shell);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // The first update check starts as soon as the window is shown, with no user action.
        beginUpdate();
    }

    private JButton createButton(String text, Color background, Color foreground) {
        JButton button = new JButton(text);
        button.setFont(new Font("SansSerif", Font.BOLD, 12));
        button.setBackground(background);
        button.setForeground(foreground);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(112, 91, 122)),
                new EmptyBorder(10, 12, 10, 12)
        ));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    // The frame is undecorated, so the panel itself moves the window.
    private void installWindowDragging(JComponent component) {
        MouseAdapter dragListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                dragOrigin = event.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                Point location = frame.getLocation();
                // Moves the frame by how far the pointer has travelled since the press. A press at
                // (40, 10) followed by a drag event at (55, 12) shifts the frame by (15, 2).
                // Because event coordinates are relative to the panel, which moves with the frame,
                // the stored origin stays valid for the whole drag.
                frame.setLocation(location.x + event.getX() - dragOrigin.x,
                        location.y + event.getY() - dragOrigin.y);
            }
        };
        component.addMouseListener(dragListener);
        component.addMouseMotionListener(dragListener);
    }

    /**
     * Runs on the event thread: it resets the UI to its checking state and moves all network and
     * file work onto a SwingWorker.
     */
    private void beginUpdate() {
        // Clearing the client first means a later click can only relaunch the update, never a file
        // from an earlier run.
        clientFile = null;
        playButton.setText("PLAY OBSIDIAN");
        playButton.setEnabled(false);
        status.setText("Checking for updates...");
        progress.setIndeterminate(true);
        progress.setString("Preparing a verified client...");

        new SwingWorker<File, Void>() {
            @Override
            protected File doInBackground() throws Exception {
                try {
                    // If the self-update call reports that a newer launcher has taken over, this
                    // process exits straight from the worker thread. Any exception from that call
                    // is only logged, and the current launcher goes on to prepare the client.
                    if (LauncherUpdater.handoffIfNewer(new File(CLIENT_DIRECTORY, "launcher"),
                            LAUNCHER_VERSION, javaExecutable(), LAUNCHER_LOG)) {
                        System.exit(0);
                    }
                } catch (Exception unavailable) {
                    log("Launcher self-update unavailable; retaining this launcher: "
                            + unavailable.getMessage());
                }
                return prepareClient();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows anything prepareClient threw, wrapped in an
                    // ExecutionException, which is unwrapped below so the log shows the real
                    // cause.
                    clientFile = get();
                    progress.setIndeterminate(false);
                    progress.setValue(1000);
                    progress.setString("Client ready");
                    status.setText(readyMessage);
                    playButton.setText("PLAY OBSIDIAN");
                    playButton.setEnabled(true);
                    playButton.requestFocusInWindow();
                } catch (InterruptedException error) {
                    // Restores the interrupt flag that get() cleared before reporting the failure.
                    Thread.currentThread().interrupt();
                    showUpdateFailure(error);
                } catch (ExecutionException error) {
                    showUpdateFailure(error.getCause() == null ? error : error.getCause());
                }
            }
        }.execute();
    }

    /**
     * The steps run in a fixed order. The directories are created, then the bundled copy is
     * seeded, so an offline check can still find a valid jar. Then the manifest decides whether
     * the local jar is kept or replaced. Only an IOException from the manifest fetch takes the
     * offline path; any other exception reaches done() as a failure.
     */
    private File prepareClient() throws Exception {
        ensureDirectory(CLIENT_DIRECTORY);
        ensureDirectory(LOG_DIRECTORY);
        File file = new File(CLIENT_DIRECTORY, CLIENT_NAME);
        seedBundledClient(file);

        ClientManifest manifest;
        try {
            manifest = fetchManifest();
        } catch (IOException updateError) {
            logError("Update service is unavailable", updateError);
            // Offline, any structurally valid jar is accepted without a checksum, and the ready
            // message warns that it may be outdated.
            if (isValidClientJar(file)) {
                readyMessage = "Offline update check. This client may be outdated; retry later.";
                return file;
            }
            throw new IOException("Cannot verify the current client. Retry when the update service"
                    + " is available.", updateError);
        }

        if (clientMatches(file, manifest)) {
            readyMessage = "Obsidian " + manifest.version + " is ready to play.";
            log("Client is current: " + manifest.version);
            return file;
        }

        // Reached when the local jar is missing, has the wrong length, is not a valid client jar,
        // or has a different hash.
        File downloaded = downloadClient(manifest.url, manifest.size, manifest.sha256, file);
        readyMessage = "Obsidian " + manifest.version + " is ready to play.";
        log("Installed verified client " + manifest.version);
        return downloaded;
    }

    private ClientManifest fetchManifest() throws IOException {
        log("Fetching client manifest from " + CLIENT_MANIFEST_URL);
        Properties properties = new Properties();
        // openConnection has already checked the HTTP status, so a non-2xx response throws before
        // anything is read.
        URLConnection connection = openConnection(CLIENT_MANIFEST_URL);
        try (InputStream in = connection.getInputStream();
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }

        String version = requiredProperty(properties, "client.version");
        String url = requiredProperty(properties, "client.url");
        // Lowercased so it compares equal to the lowercase hex produced by sha256(file).
        String sha256 = requiredProperty(properties, "client.sha256").toLowerCase(Locale.ROOT);
        long size;
        try {
            // A missing key throws from requiredProperty; a non-numeric value such as "abc" is
            // turned into an IOException here, so every manifest fault reaches prepareClient as an
            // IOException.
            size = Long.parseLong(requiredProperty(properties, "client.size"));
        } catch (NumberFormatException error) {
            throw new IOException("The client manifest contains an invalid size", error);
        }

        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new IOException("The client manifest contains an invalid SHA-256 checksum");
        }
        // Accepts sizes from 1 byte up to 1 GiB (1073741824 bytes); zero, negative or larger
        // values are rejected.
        if (size <= 0L || size > 1024L * 1024L * 1024L) {
            throw new IOException("The client manifest contains invalid download metadata");
        }
        // Only the pinned client URL is accepted as a download source.
        if (!CLIENT_URL.equals(url)) {
            throw new IOException("The client manifest contains invalid download metadata");
        }
        return new ClientManifest(version, url, size, sha256);
    }

    private File downloadClient(String url, long expectedSize, String expectedHash, File target)
            throws Exception {
        // Resetting the throttle to zero makes the first progress callback of each download show
        // at once, since now minus zero is far above 250 ms.
        lastProgressAt = 0L;
        log("Downloading verified client with resumable parallel sections from " + url);
        // Passes updateDownloadProgress as the progress callback and isValidClientJar as the jar
        // check, and returns the File that ClientDownloader gives back.
        return ClientDownloader.download(url, expectedSize, expectedHash, target,
                this::updateDownloadProgress, Main::isValidClientJar);
    }

    /**
     * Copies the bundled jar over the local one when the bundled jar is valid and the local one is
     * either invalid or older by modification time. For example, a missing local jar fails
     * isValidClientJar, so a valid bundled jar is copied.
     */
    private void seedBundledClient(File target) throws IOException {
        File bundled = findBundledClient();
        log("Bundled client: " + (bundled == null ? "not found" : bundled.getAbsolutePath()));
        log("Local client: " + target.getAbsolutePath());
        if (bundled != null && isValidClientJar(bundled)
                && (!isValidClientJar(target) || bundled.lastModified() > target.lastModified())) {
            log("Repairing local client from the launcher's bundled copy");
            // The copy goes to a sibling temporary file first, so the target is only ever swapped
            // whole by replaceAtomically and never left half-written.
            File temporary = new File(CLIENT_DIRECTORY, CLIENT_NAME + ".bootstrap");
            Files.copy(bundled.toPath(), temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            replaceAtomically(temporary, target);
        }
    }

    /**
     * Looks in two places. The first is the app folder beside the packaged executable named by
     * jpackage.app-path. The second is the app folder under the parent of java.home, the install
     * root of the runtime in use. It returns null when neither holds the bundled jar.
     */
    private static File findBundledClient() {
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath != null && !appPath.trim().isEmpty()) {
            File executable = new File(appPath);
            File candidate = new File(new File(executable.getParentFile(), "app"),
                    BUNDLED_CLIENT_NAME);
            if (candidate.isFile()) {
                return candidate;
            }
        }
        File javaHome = new File(System.getProperty("java.home"));
        File installRoot = javaHome.getParentFile();
        if (installRoot != null) {
            File candidate = new File(new File(installRoot, "app"), BUNDLED_CLIENT_NAME);
            if (candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean clientMatches(File file, ClientManifest manifest) {
        // Cheap checks on existence, exact length and jar structure come before hashing the whole
        // file.
        if (!file.isFile() || file.length() != manifest.size || !isValidClientJar(file)) {
            return false;
        }
        try {
            return manifest.sha256.equals(sha256(file));
        } catch (IOException error) {
            logError("Unable to verify the cached client", error);
            return false;
        }
    }

    /**
     * Null-safe. It needs a regular file of at least 1024 bytes that opens as a jar and whose
     * manifest names the expected main class. Any IOException while opening the jar yields false.
     */
    private static boolean isValidClientJar(File file) {
        if (file == null || !file.isFile() || file.length() < 1024L) {
            return false;
        }
        try (JarFile jar = new JarFile(file)) {
            return jar.getManifest() != null && "net.runelite.client.RuneLite".equals(
                    jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
        } catch (IOException error) {
            return false;
        }
    }

    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable", error);
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Streams the file in 64 KiB chunks, so large jars are hashed without loading them
            // into memory.
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder value = new StringBuilder(64);
        for (byte part : digest.digest()) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and prints as "ff".
            // Two digits per byte give 64 lowercase characters, the form fetchManifest requires.
            value.append(String.format("%02x", part & 0xff));
        }
        return value.toString();
    }

    /**
     * Sets a 15 s connect timeout and a 45 s read timeout, and turns off caches. For HTTP,
     * getResponseCode sends the request here and rejects any status outside 200 to 299. Other
     * connection types are returned without a status check.
     */
    private static URLConnection openConnection(String address) throws IOException {
        URLConnection connection = new URL(address).openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(45_000);
        connection.setRequestProperty("User-Agent", "Obsidian-Launcher/" + LAUNCHER_VERSION);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setInstanceFollowRedirects(true);
            int status = http.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Update service returned HTTP " + status);
            }
        }
        return connection;
    }

    private static String requiredProperty(Properties properties, String key) throws IOException {
        String value = properties.getProperty(key);
        // Missing and whitespace-only values are both treated as absent; accepted values are
        // returned trimmed.
        if (value == null || value.trim().isEmpty()) {
            throw new IOException("The client manifest is missing " + key);
        }
        return value.trim();
    }

    // Throttled to one UI update every 250 ms, except for the final one.
    private synchronized void updateDownloadProgress(long downloaded, long total) {
        long now = System.currentTimeMillis();
        // A callback 100 ms after the last shown one is dropped unless downloaded equals total, so
        // the finished state is never skipped.
        if (downloaded != total && now - lastProgressAt < 250L) {
            return;
        }
        lastProgressAt = now;
        SwingUtilities.invokeLater(() -> {
            // A non-positive total means the size is unknown, so the bar switches to an animated
            // indeterminate state.
            if (total <= 0L) {
                progress.setIndeterminate(true);
                progress.setString("Downloading client...");
                return;
            }
            // For 52428800 of 104857600 bytes this gives 50.0 percent. The text reads "50 / 100
            // MB", since the integer division by 1048576 drops fractions, and the bar value
            // becomes 500.
            double percent = (double) downloaded / total * 100.0D;
            progress.setIndeterminate(false);
            progress.setString("Downloading - " + String.format("%.1f", percent) + "% ("
                    + downloaded / 1_048_576L + " / " + total / 1_048_576L + " MB)");
            // Clamped to the bar's maximum of 1000 in case downloaded exceeds total.
            progress.setValue((int) Math.min(1000L, Math.round(percent * 10.0D)));
        });
    }

    /**
     * Called on the event thread from the update worker's done(). clientFile stays null, so the
     * RETRY button runs beginUpdate again. The modal dialog blocks until dismissed.
     */
    private void showUpdateFailure(Throwable error) {
        logError("Unable to prepare the client", error);
        progress.setIndeterminate(false);
        progress.setValue(0);
        progress.setString("Repair required");
        status.setText("Update incomplete. Retry resumes saved download sections.");
        playButton.setText("RETRY");
        playButton.setEnabled(true);
        JOptionPane.showMessageDialog(frame,
                "Obsidian could not prepare a working client.\n\n"
                        + "Press Retry. If it still fails, send staff this file:\n"
                        + LAUNCHER_LOG.getAbsolutePath(),
                "Obsidian Repair Needed",
                JOptionPane.ERROR_MESSAGE);
    }

    private static void replaceAtomically(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void launchClient() {
        // Rechecks the jar at click time because the file may have changed since it was prepared.
        // Clearing clientFile makes the RETRY click rerun the update.
        if (!isValidClientJar(clientFile)) {
            clientFile = null;
            status.setText("The client needs to be repaired.");
            playButton.setText("RETRY");
            playButton.setEnabled(true);
            return;
        }
        playButton.setEnabled(false);
        progress.setIndeterminate(true);
        progress.setString("Launching Obsidian...");
        status.setText("Entering World 1...");

        try {
            // Uses the same Java executable choice as the self-update check, passes two system
            // properties and runs the prepared jar.
            ProcessBuilder builder = new ProcessBuilder(
                    javaExecutable(),
                    "-Dobsidian.localConfig=true",
                    "-Djava.net.preferIPv4Stack=true",
                    "-jar",
                    clientFile.getAbsolutePath());
            // The client runs with the client directory as its working directory.
            builder.directory(clientFile.getParentFile());
            builder.redirectErrorStream(true);
            // Standard error is merged into standard output, and both are appended to the client
            // log rather than overwriting it.
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(CLIENT_LOG));
            Process process = builder.start();
            log("Started client process " + process);
            verifyClientStarted(process);
        } catch (IOException error) {
            showLaunchFailure(error);
        }
    }

    // Treats the launch as successful if the client is still running after five seconds.
    private void verifyClientStarted(Process process) {
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // The wait runs on the worker thread, so the window stays responsive for five
                // seconds.
                Thread.sleep(5_000L);
                return process.isAlive();
            }

            @Override
            protected void done() {
                try {
                    // exitValue is safe to call here because the process is known to be dead.
                    if (!get()) {
                        throw new IOException("The client exited before its window opened "
                                + "(exit code " + process.exitValue() + ")");
                    }
                    // A client still running after the wait closes the launcher entirely.
                    frame.dispose();
                    System.exit(0);
                } catch (Exception error) {
                    showLaunchFailure(error);
                }
            }
        }.execute();
    }

    /**
     * clientFile is left set, so pressing RETRY tries the launch again with the same jar rather
     * than rerunning the update.
     */
    private void showLaunchFailure(Throwable error) {
        logError("Unable to open the client", error);
        status.setText("The client did not open. Open logs or retry.");
        progress.setIndeterminate(false);
        progress.setValue(0);
        progress.setString("Launch failed");
        playButton.setText("RETRY");
        playButton.setEnabled(true);
        JOptionPane.showMessageDialog(frame,
                "Obsidian did not open. Press Retry.\n\nIf it still fails, send staff this file:\n"
                        + CLIENT_LOG.getAbsolutePath(),
                "Obsidian Launch Error",
                JOptionPane.ERROR_MESSAGE);
    }

    private static String javaExecutable() {
        // On Windows it picks javaw.exe, which opens no console window; elsewhere it picks java.
        // The file is looked for in the running runtime's bin folder.
        String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "javaw.exe" : "java";
        File bundledJava = new File(new File(System.getProperty("java.home"), "bin"), executable);
        // Falls back to a bare "java" resolved from the PATH when the runtime has no such file.
        return bundledJava.isFile() ? bundledJava.getAbsolutePath() : "java";
    }

    private static void openLogsFolder() {
        try {
            ensureDirectory(LOG_DIRECTORY);
            // If the desktop cannot open the folder, the catch below shows its path in a dialog
            // instead.
            Desktop.getDesktop().open(LOG_DIRECTORY);
        } catch (Exception error) {
            logError("Unable to open the logs folder", error);
            JOptionPane.showMessageDialog(
                    null,
                    LOG_DIRECTORY.getAbsolutePath(),
                    "Obsidian Logs",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        // isDirectory is checked again after mkdirs fails, so a folder created by someone else in
        // the meantime does not count as an error.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Unable to create " + directory.getAbsolutePath());
        }
    }

    /**
     * Opens the launcher log in append mode and tees both standard streams into that one file
     * stream, with autoflush on. If setup fails, the trace is printed and the launcher continues
     * with console output only.
     */
    private static void initializeLogging() {
        try {
            ensureDirectory(LOG_DIRECTORY);
            FileOutputStream file = new FileOutputStream(LAUNCHER_LOG, true);
            System.setOut(new PrintStream(new TeeOutputStream(System.out, file), true, "UTF-8"));
            System.setErr(new PrintStream(new TeeOutputStream(System.err, file), true, "UTF-8"));
            log("------------------------------------------------------------");
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Called from both the event thread and worker threads; each line gets its own timestamp
     * prefix.
     */
    private static void log(String message) {
        System.out.println(timestamp() + " INFO  " + message);
    }

    private static void logError(String message, Throwable error) {
        System.err.println(timestamp() + " ERROR " + message + ": " + error);
        error.printStackTrace(System.err);
    }

    private static String timestamp() {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /**
     * Holds the manifest values only after fetchManifest has checked them: a 64-character
     * lowercase hash, a size between 1 byte and 1 GiB, and the pinned URL.
     */
    private static final class ClientManifest {
        private final String version;
        private final String url;
        private final long size;
        private final String sha256;

        private ClientManifest(String version, String url, long size, String sha256) {
            this.version = version;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * Copies every write to two streams, console first and then file, and flushes both together.
     * The methods are synchronized on each tee, so one write reaches both of its streams before
     * another write on the same tee starts.
     */
    private static final class TeeOutputStream extends OutputStream {
        private final OutputStream first;
        private final OutputStream second;

        private TeeOutputStream(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public synchronized void write(int value) throws IOException {
            first.write(value);
            second.write(value);
        }

        @Override
        public synchronized void write(byte[] value, int offset, int length) throws IOException {
            first.write(value, offset, length);
            second.write(value, offset, length);
        }

        @Override
        public synchronized void flush() throws IOException {
            first.flush();
            second.flush();
        }
    }
}
