/*
 * Moves the selection of the shared match list by one with the up and down arrow keys, and scrolls
 * its vertical bar 40 pixels with each move. Up raises the selected index unless it is already the
 * last match, and scrolls toward the top, stopping at 0. Down lowers the index unless it is
 * already 0, and scrolls toward the bottom, stopping at the bar's maximum.
 */
package au.ralsarex.apex.GUI;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

public final class ScrollKeyListener implements KeyListener {

    private int scrollStep = 40;

    public ScrollKeyListener() {
        
    }

    @Override
    public final void keyTyped(KeyEvent e) {
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        // Something in this block declares IOException, and a KeyListener method cannot throw it,
        // so it is rethrown wrapped in a RuntimeException.
        try {
            if (e.getKeyCode() == KeyEvent.VK_UP && MainGUI.matchList.selectedIndex != MainGUI.matches.size() - 1) {
                MainGUI.matchList.selectIndex(MainGUI.matchList.selectedIndex+1);
                // For example, a value of 30 minus the step of 40 is not above 0, so the bar is
                // set to 0 rather than -10.
                if (MainGUI.matchList.scrollPane.getVerticalScrollBar().getValue() - scrollStep > 0) {
                    MainGUI.matchList.scrollPane.getVerticalScrollBar().setValue(
                            MainGUI.matchList.scrollPane.getVerticalScrollBar().getValue() - scrollStep
                    );
                } else {
                    MainGUI.matchList.scrollPane.getVerticalScrollBar().setValue(0);
                }
            }
            if (e.getKeyCode() == KeyEvent.VK_DOWN && MainGUI.matchList.selectedIndex != 0) {
                MainGUI.matchList.selectIndex(MainGUI.matchList.selectedIndex-1);
                if (MainGUI.matchList.scrollPane.getVerticalScrollBar().getValue() + scrollStep < MainGUI.matchList.scrollPane.getVerticalScrollBar().getMaximum()) {
                    MainGUI.matchList.scrollPane.getVerticalScrollBar().setValue(
                            MainGUI.matchList.scrollPane.getVerticalScrollBar().getValue() + scrollStep
                    );
                } else {
                    MainGUI.matchList.scrollPane.getVerticalScrollBar().setValue(
                            MainGUI.matchList.scrollPane.getVerticalScrollBar().getMaximum()
                    );
                }
            }
        } catch (IOException ioException) {
            throw new RuntimeException(ioException);
        }
    }

    @Override
    public final void keyReleased(KeyEvent e) {

    }
}
