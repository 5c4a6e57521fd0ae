/*
 * Checks the update notice at start. A separate Java process is launched from
 * stubs/StandInServer.java with a frames folder, the version it should publish and an output
 * folder under target. MainGUI is then started and its link label is read. The notice text is the
 * same either way, so only whether its parent is visible shows that the published version was
 * taken as newer.
 */
package au.ralsarex.apex.GUI;

import static au.ralsarex.apex.TestWorkspace.find;
import static au.ralsarex.apex.TestWorkspace.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.TestWorkspace;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/**
 * The update check at start, against the stand-in server in stubs/ answering as the update host
 * (the test JVM's hosts file and trust store point there).
 */
class UpdateNoticeTest {

    static Process standIn(String version) throws Exception {
        Path frames = Files.createDirectories(Path.of("frames"));
        // Runs the server's source file with the same JDK's java launcher, which can execute a
        // single .java file without a separate compile step.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                TestWorkspace.REPO.resolve("stubs/StandInServer.java").toString(), frames.toString(), version,
                TestWorkspace.REPO.resolve("target/standin").toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        StringBuilder said = new StringBuilder();
        // Every line read is kept in said, so a failed start can report all that the process
        // printed. End of stream means the process stopped before announcing that it serves.
        for (String line; (line = out.readLine()) != null; said.append(line).append('\n')) {
            if (line.startsWith("Stand-in serving")) {
                return server;
            }
        }
        throw new AssertionError("the stand-in did not start:\n" + said);
    }

    static boolean noticeShownAtStart(String version) throws Exception {
        Process server = standIn(version);
        try {
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            });
            MainGUI.main(new String[0]);
            find(JFrame.class, f -> "Ralsarex v0.4".equals(f.getTitle()));
            MainGUI.LinkLabel link = find(MainGUI.LinkLabel.class, l -> true);
            assertEquals("A newer version is available, visit http://apex-trails.example to download", link.getText());
            // The label text is checked before visibility, so the returned flag is the only thing
            // that differs between versions.
            return link.getParent().isVisible();
        } finally {
            // Destroying and awaiting the process keeps the two runs in the test from overlapping
            // on the same address.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void aNewerPublishedVersionShowsTheNotice() throws Exception {
        TestWorkspace.prepareAccepted("");
        assertTrue(noticeShownAtStart("0.5"));
        // With the frame title carrying 0.4, a published 0.4 does not count as newer, while 0.5
        // does.
        assertFalse(noticeShownAtStart("0.4"));
    }
}
