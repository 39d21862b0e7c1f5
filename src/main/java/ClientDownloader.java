/*
 * Downloads a file of known size and SHA-256 in one-mebibyte ranged sections, keeps finished
 * sections on disk between runs, joins them, checks the hash and a caller-supplied validator, then
 * moves the result over the target. download holds an exclusive file lock for the whole run,
 * reuses any saved section of the right length, and fetches the first missing section alone to
 * learn whether the server honours Range. If the server ignores Range and answers 200, that one
 * request writes the whole file and the join step is skipped. Other missing sections go to a small
 * thread pool through downloadParts, and a shared AtomicLong counts finished bytes for progress.
 */
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class ClientDownloader {
    /**
     * Section size, and also the length every saved part except the last must have to be reused.
     */
    static final int CHUNK_SIZE = 1024 * 1024;
    private static final int WORKERS = 6;

    interface Progress { void update(long done, long total); }
    interface Validator { boolean valid(File jar); }
    private interface Bytes { void update(long bytes); }

    private ClientDownloader() {}

    static File download(String url, long size, String sha256, File target,
            Progress progress, Validator validator) throws Exception {
        // Accepts sizes from 1 byte to 1 GiB and only hashes of 64 lowercase hex digits. The hash
        // also becomes part of the staging folder name, so this keeps that name to hex characters.
        if (size <= 0 || size > 1024L * 1024L * 1024L || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid client download metadata");
        }
        Path folder = target.toPath().toAbsolutePath().getParent();
        Files.createDirectories(folder);
        // tryLock returns null when another process holds the lock. It throws
        // OverlappingFileLockException when this JVM already holds it. Both cases are treated as
        // busy.
        try (FileChannel lockChannel = FileChannel.open(folder.resolve(target.getName()
                + ".update.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock acquired;
            try {
                acquired = lockChannel.tryLock();
            } catch (OverlappingFileLockException e) {
                acquired = null;
            }
            if (acquired == null) {
                throw new IOException("Another launcher is updating the client. Close it and retry.");
            }
            try (FileLock lock = acquired) {
                // The staging folder is named after the expected hash, so parts saved for
                // different content are never mixed into this download.
                Path staging = folder.resolve(target.getName() + ".parts-" + sha256);
                Files.createDirectories(staging);
                Path assembled = staging.resolve("assembled.jar");
                // Ceiling division. For example, a size of 2,500,000 gives 3 parts: two of
                // 1,048,576 bytes and a last one of 402,848.
                int parts = (int) ((size + CHUNK_SIZE - 1L) / CHUNK_SIZE);
                // Two passes: a hash mismatch on the first pass clears every part and downloads
                // everything once more, and a mismatch on the second pass throws.
                for (int attempt = 0; attempt < 2; attempt++) {
                    Files.deleteIfExists(assembled);
                    AtomicLong done = new AtomicLong();
                    List<Integer> missing = new ArrayList<>();
                    for (int index = 0; index < parts; index++) {
                        Path piece = part(staging, index);
                        // A saved part is kept only if its length matches exactly; any other file
                        // is deleted and its index queued for fetching.
                        if (Files.isRegularFile(piece) && Files.size(piece) == length(index, size)) {
                            done.addAndGet(Files.size(piece));
                        } else {
                            Files.deleteIfExists(piece);
                            missing.add(index);
                        }
                    }
                    progress.update(done.get(), size);
                    boolean ranged = true;
                    if (!missing.isEmpty()) {
                        // The first missing section is fetched alone with a fallback path, to
                        // probe range support before any threads start.
                        int first = missing.remove(0);
                        ranged = fetchPart(url, size, staging, first, done, progress, assembled);
                        if (ranged) {
                            downloadParts(url, size, staging, missing, done, progress);
                        }
                    }
                    // When ranged is false, assembled already holds the whole body from the 200
                    // reply, so joining parts would overwrite it.
                    if (ranged) assemble(staging, parts, assembled);
                    if (Files.size(assembled) == size && sha256.equals(digest(assembled))) {
                        if (!validator.valid(assembled.toFile())) {
                            throw new IOException("The download is not a valid Obsidian client. The installed client was not changed.");
                        }
                        // The target is replaced only after both the hash and the validator pass,
                        // so a failed check leaves the existing file untouched.
                        move(assembled, target.toPath());
                        clearParts(staging, parts);
                        Files.deleteIfExists(staging);
                        progress.update(size, size);
                        return target;
                    }
                    Files.deleteIfExists(assembled);
                    clearParts(staging, parts);
                    if (attempt != 0) {
                        throw new IOException("Client checksum did not match. The installed client was not changed.");
                    }
                }
                throw new IOException("Client verification failed");
            }
        }
    }

    private static void downloadParts(String url, long size, Path staging, List<Integer> parts,
            AtomicLong done, Progress progress) throws Exception {
        // The pool has one thread per missing part, capped at six; for example, 3 missing parts
        // give 3 threads.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(WORKERS, Math.max(1, parts.size())));
        CompletionService<Void> completion = new ExecutorCompletionService<>(executor);
        try {
            for (int part : parts) completion.submit(() -> {
                if (!fetchPart(url, size, staging, part, done, progress, null)) {
                    throw new IOException("The update service stopped supporting download ranges");
                }
                return null;
            });
            // Results are taken in completion order, and the first failure is rethrown at once,
            // leaving the finally block to cancel the rest.
            for (int i = 0; i < parts.size(); i++) {
                try { completion.take().get(); }
                catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) throw (Exception) cause;
                    throw new IOException("Client range download failed", cause);
                }
            }
        } finally {
            // shutdownNow interrupts the running fetches, which check the flag and stop. The
            // caller's interrupt status is cleared so that awaitTermination does not throw, then
            // restored afterward.
            executor.shutdownNow();
            boolean interrupted = Thread.interrupted();
            while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {}
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    // A plain 200 reply while fullFallback is set means ranges are unsupported:
    // the whole file is written to fullFallback and false is returned.
    private static boolean fetchPart(String url, long size, Path staging, int index,
            AtomicLong done, Progress progress, Path fullFallback) throws Exception {
        // Inclusive byte range; for example, index 2 with size 2,500,000 covers bytes 2,097,152 to
        // 2,499,999.
        long start = (long) index * CHUNK_SIZE;
        long end = start + length(index, size) - 1L;
        Path temp = staging.resolve(index + ".tmp");
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            HttpURLConnection connection = connection(url);
            connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
            try {
                int status = connection.getResponseCode();
                if (status == 200 && fullFallback != null) {
                    try (InputStream input = connection.getInputStream()) {
                        // Progress here is the byte count of the whole file, written directly
                        // rather than through the shared counter.
                        copyExact(input, fullFallback, size, bytes -> progress.update(bytes, size));
                    }
                    return false;
                }
                // Content-Range must match exactly, total included, so a reply describing a file
                // of another size is rejected.
                String expectedRange = "bytes " + start + "-" + end + "/" + size;
                if (status != 206 || !expectedRange.equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("Unexpected client range response: HTTP " + status);
                }
                long responseLength = connection.getContentLengthLong();
                // The length is -1 when unknown; only a known length that differs is rejected.
                if (responseLength >= 0 && responseLength != end - start + 1L) {
                    throw new IOException("Incorrect client range length");
                }
                try (InputStream input = connection.getInputStream()) {
                    copyExact(input, temp, end - start + 1L, ignored -> {});
                }
                // The part is written under a temporary name and renamed only when complete, so a
                // .part file never holds a half-written section.
                move(temp, part(staging, index));
                // Synchronizing on the counter makes progress calls from different threads arrive
                // in increasing order.
                synchronized (done) {
                    progress.update(done.addAndGet(end - start + 1L), size);
                }
                return true;
            } catch (IOException e) {
                last = e;
                Files.deleteIfExists(temp);
                if (fullFallback != null) Files.deleteIfExists(fullFallback);
                if (attempt < 2) Thread.sleep(250L * (attempt + 1));
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Download section " + (index + 1)
                + " failed. Completed sections are saved for Retry.", last);
    }

    /**
     * Reads are capped at the remaining count, so no more than expected bytes are written. The
     * stream ending early raises EOFException.
     */
    private static void copyExact(InputStream input, Path output, long expected, Bytes bytes)
            throws IOException, InterruptedException {
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(output))) {
            byte[] buffer = new byte[65536];
            long total = 0;
            while (total < expected) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, expected - total));
                if (read < 0) throw new EOFException("The client connection ended early");
                out.write(buffer, 0, read);
                total += read;
                bytes.update(total);
            }
            // One extra read after the expected length detects a body longer than announced.
            if (input.read() != -1) throw new IOException("The update service sent too many bytes");
        }
    }

    private static HttpURLConnection connection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are 15 s to connect and 45 s per read. Identity encoding keeps the body byte
        // count equal to the declared size and range offsets, and the User-Agent carries the
        // launcher version from Main.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(45_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "Obsidian-Launcher/" + Main.LAUNCHER_VERSION);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Connection", "close");
        return connection;
    }

    private static Path part(Path staging, int index) { return staging.resolve(index + ".part"); }
    private static long length(int index, long size) {
        // Every part is a full chunk except the last, which gets the remainder.
        return Math.min(CHUNK_SIZE, size - (long) index * CHUNK_SIZE);
    }
    private static void assemble(Path staging, int parts, Path output) throws IOException {
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(output))) {
            // Parts are appended in index order; if any part is missing, Files.copy throws.
            for (int index = 0; index < parts; index++) Files.copy(part(staging, index), out);
        }
    }
    private static void clearParts(Path staging, int parts) throws IOException {
        for (int index = 0; index < parts; index++) {
            Files.deleteIfExists(part(staging, index));
            // Also removes temp files left by fetches that stopped midway.
            Files.deleteIfExists(staging.resolve(index + ".tmp"));
        }
    }
    static String digest(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            }
            StringBuilder value = new StringBuilder();
            // Each byte becomes two lowercase hex digits, which matches the format that download
            // requires of the expected hash.
            for (byte b : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return value.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
    private static void move(Path from, Path to) throws IOException {
        try {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
