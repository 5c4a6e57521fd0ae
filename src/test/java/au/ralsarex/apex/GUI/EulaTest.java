/*
 * Drives the licence dialog that MainGUI.main shows before the main window. The Ok button follows
 * the checkbox, and pressing it records acceptance through SaveStorage and lets the main frame
 * appear. Cancel exits with status 0 and records nothing. A workspace prepared as already accepted
 * goes straight to the frame with no dialog showing. Every test calls main anew, so windows left
 * from an earlier test are disposed first.
 */
package au.ralsarex.apex.GUI;

import static au.ralsarex.apex.TestWorkspace.find;
import static au.ralsarex.apex.TestWorkspace.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.TestWorkspace;
import au.ralsarex.apex.util.SaveStorage;

import java.awt.Window;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EulaTest {

    @BeforeEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void okIsEnabledByTheBoxAndSavesAcceptanceThenShowsTheWindow() throws Exception {
        // An empty rows string gives a workspace with no saved matches and acceptance still at 0,
        // as the assertion below checks.
        TestWorkspace.prepare("");
        MainGUI.main(new String[0]);

        JCheckBox box = find(JCheckBox.class, b -> b.getText().startsWith("I have read"));
        JButton ok = find(JButton.class, b -> "Ok".equals(b.getText()));
        assertFalse(ok.isEnabled());
        assertEquals(0, SaveStorage.readEulaAccepted());
        // Toggling on, off and on again shows that Ok follows each change of the box rather than
        // staying enabled after the first tick.
        onEdt(box::doClick);
        assertTrue(ok.isEnabled());
        onEdt(box::doClick);
        assertFalse(ok.isEnabled());
        onEdt(box::doClick);
        onEdt(ok::doClick);

        find(JFrame.class, f -> "Ralsarex v0.4".equals(f.getTitle()));
        assertEquals(1, SaveStorage.readEulaAccepted());
    }

    @Test
    @SuppressWarnings("removal")
    void cancelEndsTheProgram() throws Exception {
        TestWorkspace.prepare("");
        MainGUI.main(new String[0]);
        JButton cancel = find(JButton.class, b -> "Cancel".equals(b.getText()));

        AtomicInteger status = new AtomicInteger(-1);
        SecurityManager previous = System.getSecurityManager();
        // The replacement manager allows every permission, so the test keeps running. It turns the
        // exit call into a SecurityException after storing its status, so the JVM is not shut
        // down.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status.set(code);
                throw new SecurityException("exit " + code);
            }
        });
        // The exception from checkExit may come back out of the click, so it is ignored here. The
        // previous manager is restored whether or not the exit was reached.
        try {
            onEdt(cancel::doClick);
        } catch (Exception expected) {
            // the intercepted exit
        } finally {
            System.setSecurityManager(previous);
        }
        // A status still at -1 would mean Cancel never reached the exit call.
        assertEquals(0, status.get());
        assertEquals(0, SaveStorage.readEulaAccepted());
    }

    @Test
    void acceptedEulaShowsTheWindowAtOnce() throws Exception {
        TestWorkspace.prepareAccepted("");
        MainGUI.main(new String[0]);

        // Only showing dialogs count, because Window.getWindows can still list windows disposed by
        // an earlier test.
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                assertFalse(w instanceof JDialog && w.isShowing(), "no EULA dialog");
            }
        });
        find(JFrame.class, f -> "Ralsarex v0.4".equals(f.getTitle()));
    }
}
