/*
 * Shows a map image that the user zooms with the mouse wheel and pans by dragging, and draws a
 * track of points over it. The mouse handlers only change fields and ask for a repaint. paint then
 * turns the zoom, the offsets and any drag delta into one transform, commits the new state, and
 * draws the image, green track lines, red crosses at marked indices and a cyan circle at the last
 * point. Zoom and pan both end up in zoom, offsetX and offsetY, which every later paint reuses.
 */
package au.ralsarex.apex.GUI;

import hidden.TimestampedPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public final class MapImagePanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener {

    private final BufferedImage image;
    /**
     * zoom is the current scale and lastZoom is the scale the offsets were last computed for, so
     * their ratio tells paint how much the wheel changed the scale since then.
     */
    private double zoom = 1;
    private double lastZoom = 1;
    private boolean zoomPending = false;
    private boolean panning = false;
    private boolean dragReleased = false;
    /**
     * Screen-pixel translation of the image origin inside the panel, applied before scaling.
     */
    private double offsetX = 0;
    private double offsetY = 0;
    private int dragDeltaX, dragDeltaY;
    private Point dragStart;
    private List<TimestampedPoint> points;
    private List<Integer> markedIndices;

    public MapImagePanel(BufferedImage image) {
        this.image = image;
        setPreferredSize(new Dimension(800, 800));
        registerListeners();
        markedIndices = new ArrayList<>();
        points = new ArrayList<>();
    }

    private void registerListeners() {
        addMouseWheelListener(this);
        addMouseMotionListener(this);
        addMouseListener(this);
    }

    /**
     * Copies the given points into the panel's own list. No repaint is requested here, so the new
     * track appears on the next paint.
     */
    public void setPoints(List<TimestampedPoint> newPoints) {
        points.clear();
        points.addAll(newPoints);
    }

    public void setMarkedIndices(List<Integer> indices) {
        markedIndices.clear();
        markedIndices.addAll(indices);
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);

        Graphics2D g2 = (Graphics2D) g;

        if (zoomPending) {
            AffineTransform at = new AffineTransform();
            // The zoom anchor is where the pointer is when paint runs, converted to panel
            // coordinates, not where the wheel event happened.
            double screenOffsetX = MouseInfo.getPointerInfo().getLocation().getX() - this.getLocationOnScreen().getX();
            double screenOffsetY = MouseInfo.getPointerInfo().getLocation().getY() - this.getLocationOnScreen().getY();
            double zoomFactor = zoom / lastZoom;

            // Keeps the image point under the pointer fixed. With offset 0, the pointer at 100 and
            // zoom going from 1 to 1.1, the factor is 1.1 and the offset becomes -0.1 * 100 = -10,
            // so (100 - (-10)) / 1.1 = 100 still maps to the same image point.
            this.offsetX = (1 - zoomFactor) * screenOffsetX + zoomFactor * this.offsetX;
            this.offsetY = (1 - zoomFactor) * screenOffsetY + zoomFactor * this.offsetY;

            at.translate(this.offsetX, this.offsetY);
            at.scale(zoom, zoom);

            lastZoom = zoom;

            g2.transform(at);
            zoomPending = false;
        } else if (this.panning) {
            AffineTransform at = new AffineTransform();
            // While dragging, the delta goes only into this paint's transform. Once the release
            // flag is seen it is folded into the stored offsets and panning ends, so later paints
            // do not add it a second time.
            at.translate(this.offsetX + dragDeltaX, this.offsetY + dragDeltaY);
            at.scale(zoom, zoom);
            g2.transform(at);

            if (this.dragReleased) {
                this.offsetX += dragDeltaX;
                this.offsetY += dragDeltaY;
                this.panning = false;
            }
        } else {
            // Any other paint applies the stored zoom and offset.
            g2.translate(this.offsetX, this.offsetY);
            g2.scale(zoom, zoom);
        }

        g2.drawImage(image, 0, 0, this);
        g2.setStroke(new BasicStroke(2));


        if (!points.isEmpty()) {

        }
        g2.setStroke(new BasicStroke(1));
        g2.setColor(Color.GREEN);
        for (int i = 1; i < points.size(); i++) {
            // Each coordinate is cast to int and then integer-divided by 3, so x = 301 is drawn at
            // 100. Consecutive points are joined, so fewer than two points draw no line.
            g2.drawLine((int) points.get(i - 1).getLocation().x / 3, (int) points.get(i - 1).getLocation().y / 3, (int) points.get(i).getLocation().x / 3, (int) points.get(i).getLocation().y / 3);
        }
        g2.setStroke(new BasicStroke(2));
        g2.setColor(Color.RED);
        // Marked indices get an 8-pixel red cross.
        for (int i1 = 0; i1 < points.size(); i1++) {
           for(Integer i: markedIndices){
               // Comparing the int with the Integer unboxes it, so values are compared. Indices
               // outside the point range are never drawn, and a duplicate index draws the same
               // cross again.
               if (i1 == i){
                   g2.drawLine((int) points.get(i1).getLocation().x / 3 - 4, (int) points.get(i1).getLocation().y / 3 - 4, (int) points.get(i1).getLocation().x / 3  + 4, (int) points.get(i1).getLocation().y / 3 + 4);
                   g2.drawLine((int) points.get(i1).getLocation().x / 3 + 4, (int) points.get(i1).getLocation().y / 3 - 4, (int) points.get(i1).getLocation().x / 3  - 4, (int) points.get(i1).getLocation().y / 3 + 4);
               }
           }
        }
        if (!points.isEmpty()) {
            g2.setColor(Color.CYAN);
            g2.drawOval((int) points.get(points.size() - 1).getLocation().x / 3 - 2, (int)points.get(points.size() - 1).getLocation().y / 3 - 2, 4, 4);
        }

    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
        // The flag is set even for zero rotation. In that case zoom equals lastZoom, the factor is
        // 1 and the offsets stay where they are.
        zoomPending = true;
        if (e.getWheelRotation() < 0) {
            zoom *= 1.1;
            repaint();
        }
        if (e.getWheelRotation() > 0) {
            zoom /= 1.1;
            repaint();
        }
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        Point dragEnd = e.getLocationOnScreen();
        // dragStart and this location are both screen coordinates, so the delta does not depend on
        // where the panel sits. dragStart must first have been set by mousePressed.
        this.dragDeltaX = dragEnd.x - this.dragStart.x;
        this.dragDeltaY = dragEnd.y - this.dragStart.y;
        this.panning = true;
        repaint();
    }

    @Override
    public final void mouseMoved(MouseEvent e) {

    }


    @Override
    public final void mouseClicked(MouseEvent e) {
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        dragReleased = false;
        dragStart = MouseInfo.getPointerInfo().getLocation();
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        dragReleased = true;
        repaint();
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {
    }
}
