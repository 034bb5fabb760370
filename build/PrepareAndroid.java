import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: java build/PrepareAndroid.java AAR_DIR TARGET_DIR.
 * Expands the classes of every AAR (classes.jar and libs/*.jar) into TARGET_DIR/classes, which is
 * on javac's and surefire's class paths, keeps each AAR's res/, then runs Debian's aapt on the
 * manifest and src/main/res (plus support-compat's res, whose R the AAR's classes use) to make
 * R.java and the resource apk that Robolectric loads.
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        File aars = new File(args[0]);
        Path target = Path.of(args[1]);
        Path classes = target.resolve("classes");
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        File[] files = aars.listFiles((dir, name) -> name.endsWith(".aar"));
        for (File aar : files == null ? new File[0] : files) {
            Path res = target.resolve("aar-res").resolve(aar.getName());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unzip(new ZipInputStream(in), classes);
                        }
                    } else if (name.startsWith("res/")) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            copy(in, res.resolve(name.substring(4)));
                        }
                    }
                }
            }
            if (aar.getName().startsWith("support-compat-")) {
                command.addAll(List.of("-S", res.toString(), "--extra-packages", "android.support.compat"));
            }
        }
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        command.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", r.toString(), "-F", target.resolve("resources.ap_").toString()));
        int code = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (code != 0) throw new IllegalStateException("aapt failed: " + code);
    }

    private static void unzip(ZipInputStream jar, Path into) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                copy(jar, into.resolve(entry.getName()));
            }
        }
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
