/*
 * Draws a button as one of two images loaded from a name prefix, centered in the canvas, and shows
 * the pressed image after setPressed(true); it reports the unpressed image's size, one pixel
 * taller, as both preferred and minimum size.
 */
package cysatec;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

class ImageButton extends Canvas{

    Image outimg;
    Image inimg;
    Dimension size;
    boolean pressed;

    ImageButton(String prefix){
	pressed = false;
	outimg = CysaTec.loadImage(prefix+"button.jpg");
	inimg = CysaTec.loadImage(prefix+"inbutton.jpg");
	size = new Dimension(outimg.getWidth(this), outimg.getHeight(this)+1);
    }

    void setPressed(boolean p){
	pressed = p;
	repaint();
    }

    /**
     * Paints directly, without the default background clear.
     */
    public void update(Graphics g){ paint(g); }

    public synchronized void paint(Graphics g){
	int xoff = (getSize().width - outimg.getWidth(this))/2;
	int yoff = (getSize().height - outimg.getHeight(this))/2;
	if(pressed)
	    g.drawImage(inimg, xoff, yoff, this);
	else
	    g.drawImage(outimg, xoff, yoff, this);
    }

    public Dimension getPreferredSize(){
	return size;
    }

    public Dimension getMinimumSize(){
	return size;
    }
}
