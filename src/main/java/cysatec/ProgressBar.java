/*
 * Modal dialog that draws a bar showing how much of a fixed total is done. The constructor starts
 * a thread that calls show, which blocks in that thread until the dialog is hidden. Callers report
 * progress through update(int), which paints directly and hides the dialog once nothing remains,
 * letting that thread end.
 */
package cysatec;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;

public class ProgressBar extends Dialog implements Runnable {
    int total;
    int remaining;
    Insets insets;
    Dimension size;
    private final Color progressbar_foreground = new Color(0x4a4a4a);
    private final Color progressbar_background = new Color(0xbdb5ff);

    public ProgressBar(Frame parent, String title, int total) {
        super(parent, title, true);
        this.total = total;
        remaining = 0;
        // The peer is created first so that getInsets returns real border sizes.
        addNotify();
        setSize(300, 50);
        insets = getInsets();
        size = getSize();
        setResizable(false);
        setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - size.width) / 2, 60);
        new Thread(this).start();		// make a separate thread to display us
    }

    public void run() {
        show();
        setVisible(false);
    }

    public void update(int newremaining) {
        // While work remains, it waits until the show thread has made the dialog visible, so no
        // drawing is lost.
        if (newremaining > 0)
            while (!isVisible()) 
                Thread.yield();
        remaining = newremaining;
        Graphics g = getGraphics();
        paint(g);
        g.dispose();
        // A zero or negative count hides the dialog, which also releases the blocked show call in
        // run.
        if (newremaining <= 0) 
            setVisible(false);
    }
    
    /**
     * Painting directly skips AWT's default background clear before paint.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    public void paint(Graphics g) {
        if (insets == null) insets = getInsets();
        if (size == null) size = getSize();
        g.draw3DRect(insets.left, insets.top, size.width, size.height, false);
        // clear background
        g.setColor(progressbar_background);
        g.fillRect(insets.left+1, insets.top+1, size.width-1, size.height-1);
        // fill foreground 
        g.setColor(progressbar_foreground);
        // The filled width is the done fraction of the bar: total 200, remaining 50, width 300
        // gives 150*300/200 = 225 pixels.
        g.fillRect(insets.left+1, insets.top+1, ((total-remaining)*size.width)/total, size.height-insets.top-insets.bottom);
    }

}
