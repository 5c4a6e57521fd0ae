package au.ralsarex.apex;

import au.ralsarex.apex.util.SaveStorage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * Lays out the program's working folder (the surefire working directory) from the files that ship
 * with the code, and finds components in the windows it shows.
 */
public final class TestWorkspace {

    public static final Path REPO = Paths.get(System.getProperty("basedir", "../.."));

    /** Shipped Saves/ and Settings/ (EULA=0), an empty Export/ and tessdata/, plus the given rows. */
    public static void prepare(String savedRows) throws IOException {
        for (String dir : new String[] {"Saves", "Settings", "Export"}) {
            Files.createDirectories(Paths.get(dir));
        }
        Files.copy(REPO.resolve("Saves/saves.csv"), Paths.get("Saves/saves.csv"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("Saves/saves.csv"), savedRows, java.nio.file.StandardOpenOption.APPEND);
        Files.copy(REPO.resolve("Settings/preferences.properties"), Paths.get("Settings/preferences.properties"),
                StandardCopyOption.REPLACE_EXISTING);
        for (File f : new File("Export").listFiles()) {
            f.delete();
        }
        Path tessdata = Paths.get("tessdata");
        if (!Files.exists(tessdata)) {
            Files.createSymbolicLink(tessdata, Paths.get("/usr/share/tesseract-ocr/5/tessdata"));
        }
    }

    /** As prepare, then accepts the EULA the way the dialog's Ok does. */
    public static void prepareAccepted(String savedRows) throws IOException {
        prepare(savedRows);
        SaveStorage.acceptEula();
    }

    /** Waits up to 20 s for a showing component of the type that passes the test. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        for (int i = 0; i < 200; i++) {
            List<T> found = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        collect(w, type, test, found);
                    }
                }
            });
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no showing " + type.getSimpleName());
    }

    public static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> out) {
        if (type.isInstance(c) && test.test(type.cast(c))) {
            out.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, test, out);
            }
        }
    }

    /** Runs on the event thread and waits for it. */
    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
