/*
 * Checks that OcrReader reads HUD-style digits drawn into an image. TestWorkspace.prepare must run
 * first, because it creates the tessdata link that Tesseract.initialise then uses.
 */
package hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.TestWorkspace;
import au.ralsarex.apex.util.Tesseract;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class OcrReaderTest {

    /** White HUD digits on a dark box, as the kill and squad counters show them. */
    static BufferedImage hudText(String text) {
        // A 120x50 near-black box with bold 30 pt white text. The baseline at y 38 keeps the
        // glyphs inside the 50 px height.
        BufferedImage img = new BufferedImage(120, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(20, 20, 20));
        g.fillRect(0, 0, 120, 50);
        g.setColor(Color.WHITE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.drawString(text, 15, 38);
        g.dispose();
        return img;
    }

    @Test
    void aNumberReadWithAPercentSignIsKept() throws Exception {
        TestWorkspace.prepare("");
        Tesseract.initialise();
        // The drawn "12%" must come back as the label "12" with confidence above 80. The percent
        // sign is dropped from the label rather than the read being rejected.
        MinimapCapture read = new OcrReader().readNumberInRange(hudText("12%"), 12, false, 150, 180);
        assertEquals("12", read.getLabel());
        assertTrue(read.getConfidence() > 80, "confidence " + read.getConfidence());
    }
}
