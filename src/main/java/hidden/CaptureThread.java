/*
 * Runs one capture session on its own low-priority thread. It opens a TwitchStreamBrowser when the
 * GUI's URL field is not blank, then hands that browser to MatchTracker.track repeatedly while
 * MainGUI.recording stays true. Any exception is logged and rethrown as a RuntimeException, ending
 * the thread, and the finally block closes the browser.
 */
package hidden;

import au.ralsarex.apex.GUI.MainGUI;
import au.ralsarex.apex.util.TwitchStreamBrowser;

import java.awt.AWTException;
import java.io.IOException;

import net.sourceforge.tess4j.TesseractException;

import org.apache.commons.lang3.StringUtils;

public final class CaptureThread extends Thread {
    /**
     * One tracker serves every track call made by this thread.
     */
    private MatchTracker frameProcessor = new MatchTracker();

    @Override
    public void run() {
        this.setPriority(MIN_PRIORITY);
    	System.out.println(getName() + ": New Thread is running...");
        TwitchStreamBrowser browser = null;

        try {
        	CaptureContext.logInfo("Create new thread");
            // With a blank URL no browser is made and track receives null.
            boolean hasUrl = StringUtils.isNotBlank(MainGUI.urlField.getText());
            if (hasUrl) {
                browser = new TwitchStreamBrowser(MainGUI.urlField.getText());
            }
            while (MainGUI.recording.get()) {
            	CaptureContext.logInfo("Start capturing");
                this.frameProcessor.track(browser);
            }

        } catch (final IOException e) {
        	CaptureContext.logWarning("Main Thread IOException", e);
            throw new RuntimeException(e);
        } catch (final TesseractException e) {
        	CaptureContext.logWarning("Main Thread TesseractException", e);
        	throw new RuntimeException(e);
        } catch (AWTException e) {
       
        	CaptureContext.logWarning("Main Thread AWTException", e);
        	throw new RuntimeException(e);
        } catch (Exception e) {
       
        	CaptureContext.logWarning("Main Thread Exception", e);
        	throw new RuntimeException(e);
        } finally {
            // Shutdown runs whenever a browser was made, also when the loop ended with an exception.
            if (browser != null) {
            	browser.shutdown();
            }
        }
    }
}
