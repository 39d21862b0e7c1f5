import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

final class LauncherUpdater {
    private LauncherUpdater() {}

    // Starts the newest launcher jar in the folder when its version is higher than the current one.
    // True means it was started and this launcher should exit; false means nothing was started.
    static boolean handoffIfNewer(File folder, String currentVersion, String javaExecutable, File log)
            throws Exception {
        File[] jars = folder.listFiles((directory, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return false;
        }
        File newest = null;
        String newestVersion = currentVersion;
        for (File jar : jars) {
            String version = launcherVersion(jar);
            if (version != null && compareVersions(version, newestVersion) > 0) {
                newest = jar;
                newestVersion = version;
            }
        }
        if (newest == null) {
            return false;
        }
        ProcessBuilder builder = new ProcessBuilder(javaExecutable, "-jar", newest.getAbsolutePath());
        // stdout and stderr are merged and appended to the launcher log, as for the client.
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        builder.start();
        return true;
    }

    // A jar counts as a launcher only with a Main-Class; one that cannot be read is not a launcher.
    private static String launcherVersion(File file) {
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            if (manifest == null || manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS) == null) {
                return null;
            }
            return manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        } catch (IOException error) {
            return null;
        }
    }

    // Number by number, so 1.10.0 is higher than 1.4.0. A missing number counts as 0.
    private static int compareVersions(String left, String right) {
        String[] leftParts = left.trim().split("\\.");
        String[] rightParts = right.trim().split("\\.");
        for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
            int difference = Long.compare(versionNumber(leftParts, index), versionNumber(rightParts, index));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static long versionNumber(String[] parts, int index) {
        return index < parts.length ? Long.parseLong(parts[index]) : 0L;
    }
}
