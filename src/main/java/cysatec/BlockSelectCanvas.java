/*
 * Shows a vertically scrolled palette image and lets the user drag blocks out of it. A press reads
 * a pixel map to find which choice lies under the pointer, then builds one copy drawn here and a
 * second copy inserted into the main block canvas. Drags move both copies, and release hands the
 * program copy to the block canvas. Drawing goes through an offscreen image so the dragged block
 * is composed over the palette before one drawImage to the screen. setGroup replaces the image,
 * the pixel map and the choice list together; they must match, because pixel map entries index
 * into choices.
 */
package cysatec;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

//----------------------------------------------------------------------------
// BlockSelectCanvas
//----------------------------------------------------------------------------
class BlockSelectCanvas extends Canvas implements MouseListener,
					 MouseMotionListener {

    Image img;
    Image offscreen;
    /**
     * Vertical scroll of the palette in pixels. paint draws the image shifted up by it, and
     * mousePressed adds it back to find the pixel map row.
     */
    int offset = 0;
    int width, height;
    Block dragblock, canvasblock, temp;
    Point dragpoint;
    Vector draggroup;
    byte pixmap[];
    String choices[];
    CysaTec lb;
    Point scrollposition;

    BlockSelectCanvas(int w, int h, CysaTec lb) {

	height = h;
	width = w;
	this.lb = lb;
    }

    public void addNotify() {

	super.addNotify();
	// The offscreen buffer is created here because createImage needs the peer made by
	// super.addNotify; paint recreates the buffer whenever the canvas size changes.
	offscreen = createImage(width, height);
	addMouseListener(this);
	addMouseMotionListener(this);
    }

    void setGroup(Image img, byte pixmap[], String choices[]){

	this.img = img;
	this.pixmap = pixmap;
	this.choices = choices;
	offset = 0;
	repaint();
    }

    /**
     * Calls paint directly, skipping the background clear of the default update, so repaints do
     * not flash.
     */
    public void update(Graphics g) {

	paint(g);
    }

    synchronized public void paint(Graphics g) {

	if((offscreen.getWidth(this) != getSize().width)
	   || (offscreen.getHeight(this) != getSize().height))
	    offscreen = createImage(getSize().width, getSize().height);

	if(img != null)
	    g.drawImage(img, 0, -offset, this);

	g.setColor(Color.white);
	
	// Whitens everything right of the palette columns and, further down, everything below the
	// image, erasing leftover pixels of a dragged block outside the palette.
	g.fillRect(lb.blockselector.palettewidth, 0, 1000, 1000);

	if(img != null) 
	    g.fillRect(0, getImageHeight(), 1000, 1000);
    }

    void setOffset(int o){

	offset = o;
	repaint();
    }

    void redrawRect(Rectangle r) {

	Graphics offgraphics = offscreen.getGraphics();
	Graphics graphics = getGraphics();

	offgraphics.setClip(r);
	paint(offgraphics);
	
	// dragblock is null when no drag is active, so only the palette is repainted.
	if (dragblock != null) {

	    dragblock.paint(offgraphics);
	}
	
	graphics.setClip(r);
	graphics.drawImage(offscreen, 0, 0, this);

	offgraphics.dispose();
	graphics.fillRect(0, offscreen.getHeight(this), 1000, 1000);	
	graphics.dispose();
    }

    void redraw() {

	Graphics offgraphics = offscreen.getGraphics();
	Graphics graphics = getGraphics();

	paint(offgraphics);	
	// Paints dragblock without a null check, so this may only be called while a drag is in
	// progress.
	dragblock.paint(offgraphics);	
	graphics.drawImage(offscreen, 0, 0, this);

	offgraphics.dispose();
	graphics.fillRect(0, offscreen.getHeight(this), 1000, 1000);	
	graphics.dispose();
    }

    public void mouseClicked(MouseEvent evt){}

    public void mouseEntered(MouseEvent evt){}

    public void mouseExited(MouseEvent evt){}

    public void mousePressed(MouseEvent evt){

	// Presses below the image or right of the palette columns start no drag.
	if(evt.getY() >= getImageHeight())
	    return;
	if(evt.getX() >= lb.blockselector.palettewidth)
	    return;

	// selectoffset is the selector's width plus 3 pixels and converts palette x to block-canvas x.
	int selectoffset = lb.blockselector.getSize().width + 3;

	dragpoint = evt.getPoint();

	// the palette pixel map holds, for each pixel, the index of the
	// block choice drawn there
	int index = pixmap[(dragpoint.y + offset) * 
			   lb.blockselector.palettewidth + dragpoint.x];

	// For example, with palettewidth 100, offset 40 and a press at (5, 10), the entry read is
	// 50*100+5 = 5005. A null choice marks blank palette area and ignores the press.
	String choice = choices[index];
	if(choice == null) return;
    
        dragblock = BlockFactory.newBlock(choice, dragpoint.x - 10,
					  dragpoint.y - 3);

	// The program copy is placed in block-canvas coordinates. With a press at (30, 20), selector
	// width 197 (selectoffset 200) and scroll (0, 50), it lands at x = 30-12-200 = -182 and y =
	// 20+50-5 = 65.
	scrollposition = lb.sp.getScrollPosition();
	
	canvasblock = BlockFactory.newBlock(choice, dragpoint.x - 12 - 
					   selectoffset + scrollposition.x,
					 dragpoint.y + scrollposition.y - 5);
	// The program copy goes in at index 0 of the blocks vector, and "start" blocks are also
	// recorded as procedures.
	lb.blockcanvas.blocks.insertElementAt(canvasblock, 0);

	if(choice.equals("start"))
	    lb.blockcanvas.procedures.addElement(canvasblock);

	redrawRect(dragblock.getRect());
    }

    public void mouseDragged(MouseEvent evt){

	if(dragblock == null) return;

	Rectangle r = dragblock.getRect();

	Point e = evt.getPoint();
  
	// Both copies move by the same delta from the previous pointer position. The redraw covers the
	// union of the old and new rectangles so the old image is erased.
	int xdiff = e.x - dragpoint.x;
	int ydiff = e.y - dragpoint.y;
	dragpoint = e;
	dragblock.move(xdiff, ydiff);
	redrawRect(r.union(dragblock.getRect()));

	lb.blockcanvas.moveBlock(canvasblock, xdiff, ydiff);
    }

    public void mouseReleased(MouseEvent evt){

	if(dragblock == null) return;

	// The x passed is shifted left by this canvas's width plus the selector scrollbar's width; y
	// passes unchanged.
	lb.blockcanvas.releaseBlock(canvasblock, 
			evt.getX() - getSize().width - 
			lb.blockselector.sbar.getSize().width, evt.getY());

	Rectangle r = dragblock.getRect();
	// Clearing both makes later drag and release events return early and lets redrawRect repaint
	// the area without the block.
	dragblock = null;
	canvasblock = null;
	redrawRect(r);
    }

    public void mouseMoved(MouseEvent evt){}

    int getImageHeight() {

	return img.getHeight(this);
    }

    int getImageWidth() {

	return img.getWidth(this);
    }

    public Dimension getPreferredSize() {

	return new Dimension(width, height);
    }

    public Dimension getMinimumSize() {

	return new Dimension(width, height);
    }
}
