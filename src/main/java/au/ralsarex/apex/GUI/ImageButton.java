/*
 * A Swing button that runs the normal button painting and then draws its image stretched over the
 * whole button. It always asks its layout for a fixed 250 by 50 size, whatever the image is.
 */
package au.ralsarex.apex.GUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JButton;

public final class ImageButton extends JButton {
    private Image image;
    public ImageButton(final Image image) {
        super();
        this.image = image;
        setBackground(Color.BLACK);
        this.setLayout(new BorderLayout());
    }

    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
    }

    @Override
    public final Dimension getPreferredSize() {
        return new Dimension(250,50);
    }
}
