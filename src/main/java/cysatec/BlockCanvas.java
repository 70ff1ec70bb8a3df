/*
 * Runs the AWT canvas where block programs are built by dragging. blocks is kept front to back:
 * findBlock takes the first hit, and redrawRect paints from the end so index 0 lands on top.
 * procedures tracks the start blocks. Connections are never stored; getDockBlock recomputes them
 * from dock points whose positions coincide. A mouse press picks a block and every block docked
 * below it. A drag moves that group. A release deletes the group, snaps it into place or treats
 * the press as a click for editing. printCode turns a stack into the token vector passed to
 * Compiler.run. All painting goes through an offscreen image.
 */
package cysatec;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

class BlockCanvas extends Canvas
	implements MouseListener, MouseMotionListener, KeyListener
{
	int width, height;
	Image offscreen;
	Image img;
	
	Vector blocks=new Vector();
	Vector procedures=new Vector();

	Block dragblock;
	Point dragpoint;
	/**
	 * The pressed block followed by every block reachable through its docks, as found by
	 * findGroup.
	 */
	Vector draggroup;
	boolean timetoclone;
	Block selectblock;
	Block[] selectcalls;
	CysaTec lb;
	boolean addwaitnum = false;

	/**
	 * Set while the pointer is outside the canvas; a release in that state deletes the dragged
	 * group.
	 */
	boolean byebye=false;



	Rectangle boundsRect;

	BlockCanvas(int _width,int _height,CysaTec lb) {
		this.lb=lb;
		height=_height;
		width=_width;
		setSize(width,height);
		boundsRect = new Rectangle(0,0,width,height);		
	}
	
	public void clearBlocks()
	{
		blocks.removeAllElements();
		procedures.removeAllElements();

		Block b=BlockFactory.newBlock("start",50,50);
		b.setName("");
		blocks.addElement(b);
		procedures.addElement(b);
	
		redraw();
	}
	
	/**
	Returns a string describing the contents of the blocks panel
	*/
	public String getSaveString()
	{
		// Each block is prepended, so blocks are written in reverse vector order: a type, command,
		// x and y line, then a blank line. The section header is prepended last so that it comes
		// first.
		String out="";
		
		Block b=null;

		Enumeration e=blocks.elements();
		while(e.hasMoreElements()) {
			b=(Block)e.nextElement();
			
			int xpos=b.rect.x;
			int ypos=b.rect.y;
			String command=b.cmd;
			String type=b.type;
			out="\r\n"+out;
			out="ypos "+ypos+"\r\n"+out;
			out="xpos "+xpos+"\r\n"+out;
			out="command "+command+"\r\n"+out;
			out="block "+type+"\r\n"+out;
		}	
		out="`variables`\r\n\r\n`interface`\r\n\r\n"+out;
				
		return out;
	}
	
	/**
	deletes all blocks and procedures without adding a new start block
	*/
	public void clearBlocksOpen()
	{
		blocks.removeAllElements();
		procedures.removeAllElements();

	}

	/**
	adds a block from data from a saved file
	*@param type type of block
	*@param xpos x position of block
	*@param ypos y position of block
	*@param command string describing the command associated with this block
	*/
	public void addBlockOpen(String type,int xpos,int ypos,String command) {
		Block b=BlockFactory.newBlock(type,xpos,ypos);
		blocks.addElement(b);	
		if (type.equals("start")) procedures.addElement(b);
		// The saved command overrides whatever label the factory gave the block.
		b.cmd=command;

	}
	
	public void addNotify() {
		super.addNotify();
		// offscreen exists only from here on, so every redraw needs the canvas to be displayable
		// first.
		offscreen=createImage(width,height);

		Block b=BlockFactory.newBlock("start",50,50);
		b.setName("");
		blocks.addElement(b);
		procedures.addElement(b);

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);

		redraw();
	}
	
	boolean firstdrag=false;

	public void mousePressed(MouseEvent event) {

		Point p=event.getPoint();
		Block b=findBlock(p);

		if (b==null) return;

		dragpoint=p;
		dragblock=b;

		draggroup=new Vector(1);
		findGroup(b, draggroup);

		timetoclone=event.isShiftDown();
		// firstdrag stays true unless mouseDragged runs, which is how mouseReleased tells a click
		// from a drag.
		firstdrag=true;
	}

	Block findBlock(Point p) {
		Enumeration e=blocks.elements();
		while(e.hasMoreElements()) {
			Block b=(Block)e.nextElement();
			if (b.contains(p)) return b;
		}
		return null;
	}

	void findGroup(Block b, Vector v) {
		// Follows only docks of non-negative kind, because getDockBlock returns null for the
		// others.
		v.addElement(b);

		for(int i=0;i<b.getNDocks();i++) {
			Block b2=getDockBlock(b, i);
			if (b2!=null) findGroup(b2, v);
		}
	}

	void bringToFront(Block b) {
		blocks.removeElement(b);
		// Index 0 is the frontmost position for hit tests and painting.
		blocks.insertElementAt(b,0);
	}

	Rectangle addToClipRect(Rectangle r, Rectangle r2) {
		// An empty r is filled in place. Otherwise union returns a new Rectangle, so a non-empty
		// block rect passed as r is never modified.
		if (r.isEmpty()) r.setBounds(r2);
		else r=r.union(r2);
		return r;
	}

	public void mouseDragged(MouseEvent event) {
		if (dragblock==null) return;

		unselect();

		Rectangle r2=new Rectangle();

		// Each group block is moved to index 0 in turn, so the last one in draggroup ends
		// frontmost.
		if (firstdrag) {
			Enumeration e=draggroup.elements();
			while(e.hasMoreElements()) {
				Block b2=(Block)e.nextElement();
				bringToFront(b2);
				r2=addToClipRect(r2, b2.getRect());
			}
			firstdrag=false;
		}

		if (timetoclone) {
			Enumeration e=draggroup.elements();

			while(e.hasMoreElements()) {
				Block b=(Block)e.nextElement();
				// The clones are added before any movement, so the copies stay where the group was
				// while the originals follow the pointer.
				Block b3=(Block)b.clone();
				blocks.addElement(b3);
				if (b3.type.equals("start"))
					procedures.addElement(b3);
			}

			timetoclone=false;
		}

		Point p=event.getPoint();
		int deltax=p.x-dragpoint.x;
		int deltay=p.y-dragpoint.y;
		dragpoint=p;

		Enumeration e=draggroup.elements();
		while(e.hasMoreElements()) {
			Block b2=(Block)e.nextElement();
			// The clip area covers both the old and the new rect of every moved block, so the
			// vacated pixels are repainted.
			Rectangle r3=addToClipRect(r2, b2.getRect());
			b2.move(deltax, deltay);
			r2=addToClipRect(r3, b2.getRect());
		}

		redrawRect(r2);
	}

	void moveBlock(Block b, int dx, int dy) {
		Rectangle r2=addToClipRect(b.getRect(),b.getRect());
		b.move(dx, dy);
		redrawRect(addToClipRect(r2,b.getRect()));
	}

	public void mouseReleased(MouseEvent event) {
		timetoclone=false;
	
		// Read before unselect, which clears the editing flag.
		boolean dragblockEditing=false;

		if ((dragblock!=null)&&dragblock.editing)dragblockEditing=true;
		
		unselect();

		if (dragblock==null) return;		
		
		if (byebye) {
		
			System.out.println("byebye");

			Rectangle r2=new Rectangle();
		
			Enumeration e=draggroup.elements();
			while(e.hasMoreElements()) {
				Block b2=(Block)e.nextElement();
				r2=addToClipRect(r2, b2.getRect());
				if (b2.type.equals("start")) {
					procedures.removeElement(b2);	
					// Calls to a deleted procedure lose their name.
					removeCalls(b2.cmd);
				}
				blocks.removeElement(b2);
			}
									
			byebye=false;
			redrawRect(r2);
			
		} else if (firstdrag==false) { //findDockingDistance
			Point loc=findDockingDistance(dragblock);
			if (loc!=null) {
				Rectangle r2=new Rectangle();

				Enumeration e=draggroup.elements();
				while(e.hasMoreElements()) {
					Block b2=(Block)e.nextElement();
					Rectangle r3=addToClipRect(r2, b2.getRect());
					b2.move(loc.x, loc.y);
					r2=addToClipRect(r3, b2.getRect());
				}

				redrawRect(r2);
			}
		} else {
			if (dragblock.type.equals("start")) {
				// A double click runs the stack docked under the start block; a single click
				// begins renaming it, unless it is already being edited.
				if (event.getClickCount() > 1) {
					//compile code from procedure
					Vector v=getCodeForStack(getDockBlock(dragblock, 1));
					Compiler.run(dragblock.cmd, v, this);
				} else {
					if (!dragblockEditing)
						nameEdit(dragblock);
				}
			} else if (dragblock.type.equals("procedure")) {
				nextProcName(dragblock);
			} else if (dragblock.type.equals("number") && !dragblockEditing) {
				numEdit(dragblock);
			}
			else {
				dragblock.nextChoice();
			}
			redrawBlock(dragblock);
		}

		firstdrag=false;
		dragblock=null;
		draggroup=null;

		addwaitnum=false;
	}

	void unselect() {
		if ((selectblock!=null)&&(selectblock.editing)) {
			selectblock.editing=false;
			redrawBlock(selectblock);
    		selectblock=null;			
    		selectcalls=null;
		}
	}

	void releaseBlock(Block b, int x, int y) {
		Block numb=null;
		Point locMaybe=findDockingDistance(b);
		if (locMaybe!=null) moveBlock(b,locMaybe.x, locMaybe.y);
		
		// Wait and onfor blocks get a fresh number block at their dock 2, placed 10 pixels higher,
		// then snapped, and that number is opened for editing.
		if (b.type.equals("wait") || b.type.equals("onfor")) {
			int[] dock=b.getDock(2);
			numb=BlockFactory.newBlock("number",dock[1],dock[2]-10);
			blocks.addElement(numb);
			bringToFront(numb);
			locMaybe=findDockingDistance(numb);
			if (locMaybe!=null) moveBlock(numb,locMaybe.x, locMaybe.y);
			else redrawRect(numb.getRect()); // redraw because overlapping
			addwaitnum=true;
		}
		
		if(b.type.equals("number")) {
			numEdit(b);
			redrawBlock(b);
		} else if(addwaitnum) {
			numEdit(numb);
			redrawBlock(numb);
			addwaitnum=false;
		}

		// A drop point outside the canvas discards the block and any number block made for it.
		if (boundsRect.contains(x,y)) return;

		blocks.removeElement(b);
		if (b.type.equals("start")) procedures.removeElement(b);

		Rectangle r2=new Rectangle(b.getRect());
		if (b.editing) r2.grow(10,10);

		if (numb!=null) {
			blocks.removeElement(numb);
			Rectangle r3=new Rectangle(numb.getRect());
			if (numb.editing) r3.grow(10,10);
			r2=r2.union(r3);
		}

		redrawRect(r2);
	}

	Point findDockingDistance(Block b) {
		// The search starts at 200 but accepts only values under 100, meaning a gap of less than
		// 10 pixels. Dock kinds pair when their remainders mod 10 are opposite, such as 1 with -1
		// or 11 with -1. A gap of dx 6, dy 7 gives 85 and snaps; a gap of 8 and 7 gives 113 and
		// does not.
		int distsq = 200;
		Point bestloc = new Point(0, 0);

		for(int i = 0; i < b.getNDocks(); i++) {
			int[] d1 = b.getDock(i);
			Enumeration e = blocks.elements();
			
			while (e.hasMoreElements()) {
				Block b2 = (Block)e.nextElement();

				if (b2 == b) continue;

				for(int i2 = 0; i2 < b2.getNDocks(); i2++) {
					int[] d2 = b2.getDock(i2);
					if(d1[0]%10!=-(d2[0]%10)) continue;
					
					int dx = d2[1] - d1[1];
					int dy = d2[2] - d1[2];

					int mag = dx*dx + dy*dy;
					// Zero distance means the docks already meet and is skipped.
					if (mag != 0 && mag < distsq) {
						distsq = mag;
						bestloc = new Point(dx, dy);
					}
				}
			}
		}

		if (distsq<100) return bestloc;
		else return null;
	}

	void loadBlock(Block b) {
		Point loc = findDockingDistance(b);
		if (loc != null) moveBlock(b, loc.x, loc.y);
	}

	public void redrawBlock(Block b) {
		if (b==null) return;
		Rectangle r=new Rectangle(b.getRect());
		// The 10-pixel margin covers the edit masks that Block.paint draws at dock offsets, which
		// can fall outside the block.
		r.grow(10,10);
		redrawRect(r);
	}
	
	public void redraw() {
		redrawRect(new Rectangle(0,0,width,height));
	}
	
	void redrawRect(Rectangle r) {
		Graphics g=getGraphics();
		Graphics og=offscreen.getGraphics();

		og.setColor(Color.white);
		og.fillRect(r.x, r.y, r.width, r.height);

		// Painting from back to front leaves index 0 on top.
		for(int i=blocks.size()-1;i>=0;i--) {
			Block b=(Block)blocks.elementAt(i);
			if (r.intersects(b.getRect())) b.paint(og);
		}

		og.dispose();

		g.setClip(r.x, r.y, r.width, r.height);
		g.drawImage(offscreen,0,0,width,height,this);
		g.dispose();
	}
	
	/**
	 * Skips the default background clear, because every pixel comes from offscreen.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		g.drawImage(offscreen,0,0,width,height,this);
	}

	Vector getCodeForStack(Block b) {
		Vector v=new Vector();
		printCode(v, b, true);
		return v;
	}

	Vector getCodeForProcedures() {
		Vector v=new Vector();

		Enumeration e=procedures.elements();
		while(e.hasMoreElements()) {
			Block b=(Block)e.nextElement();
			if (b.cmd.equals("")) continue;
			// Unnamed procedures are skipped; each named one becomes proc, its name, 0, its body
			// tokens and stop.
			defineProcedure(b.cmd, v, getDockBlock(b, 1));
		}
		return v;
	}

	void defineProcedure(String name, Vector v, Block b) {
		v.addElement("proc");
		v.addElement(name);
		v.addElement(new Integer(0));
		printCode(v, b, true);
		v.addElement("stop");
	}

	void printCode(Vector v, Block b, boolean do_next) {
		if (b==null) {
			v.addElement("*nothing*");
			return;
		}

		// Kind -4 on dock 0 marks an infix operator and gives postfix order. When a left operand 3
		// has the + block at its dock 1, the 3 is printed first; + then prints its own operand 4
		// without chaining, adds +, and carries on from 4's dock 1. The result is 3 4 +.
		if (b.getDock(0)[0]==-4) {
			Block b2=getDockBlock(b,1);
			printCode(v, b2, false);
			v.addElement(b.cmd);
			// Nothing follows a missing operand, nor an operand that ends the chain.
			Block b3=(b2==null) ? null : getDockBlock(b2, 1);
			if (b3!=null) printCode(v, b3, true);
			return;
		}

		for(int i=2;i<b.getNDocks();i++) {
			Block b2=getDockBlock(b, i);
			int type=b.getDock(i)[0];

			// Argument docks of kind above 10 open with [. Kind 11 closes with ] and kind 13
			// closes with ]r; other kinds add no closing token.
			if (type>10) v.addElement("[");

			if (b2==null) {
				v.addElement("*nothing*");
			} else {
				printCode(v, b2, true);
			}

			if (type==11) v.addElement("]");
			if (type==13) v.addElement("]r");
		}

		// Several labels are renamed to compiler words; procedure and library blocks become ufun
		// followed by their name.
		if (b.cmd.equals("send ir")) v.addElement("send");
		else if (b.cmd.equals("reverse")) v.addElement("rd");
		else if (b.type.equals("stop")) v.addElement("stop");
		else if (b.type.equals("procedure")) {
			v.addElement("ufun");
			v.addElement(b.cmd);
		}
		else if ("library".equals(b.subtype)) {
			v.addElement("ufun");
			v.addElement(b.cmd);
		} else if (b.cmd.equals("x")) v.addElement("*");
		else v.addElement(b.cmd);

		// A dock 1 of kind 99 marks a block with no successor.
		if (b.getDock(1)[0]!=99 && do_next) {
			Block b2=getDockBlock(b, 1);
			if (b2!=null) printCode(v, b2, true);
		}
	}

	void nextProcName(Block b) {
		String[] names=getProcedureNames();
		for(int i=0;i<names.length;i++) {
			if (names[i].equals(b.cmd)) {
				b.setName(names[(i+1)%names.length]);
				return;
			}
		}
		// A name that is not in the list resets to "", the first entry.
		b.setName("");
	}

	public String[] getProcedureNames() {
		Vector v=new Vector();

		// "" always comes first, followed by the distinct procedure names in procedures order.
		v.addElement("");

		Enumeration e=procedures.elements();
		while(e.hasMoreElements()) {
			Block b=(Block)e.nextElement();
			if (v.indexOf(b.cmd) == -1)
				v.addElement(b.cmd);
		}
		
		String[] rv=new String[v.size()];
		v.copyInto(rv);
		return rv;
	}

	Block getDockBlock(Block b, int n) {
		int[] d1=b.getDock(n);
		if (d1[0]<0) return null;

		Enumeration e=blocks.elements();
		while(e.hasMoreElements()) {
    	  		Block b2=(Block)e.nextElement();
			if (b==b2) continue;
			for(int i2=0;i2<b2.getNDocks();i2++) {
				int[] d2=b2.getDock(i2);
				if(d1[0]%10!=-(d2[0]%10)) continue;
				int dx=d2[1]-d1[1];
				int dy=d2[2]-d1[2];
				int mag2=dx*dx+dy*dy;
				// Only exact coincidence counts as docked; findDockingDistance is what moves
				// blocks into that position.
				if (mag2==0) return b2;
			}
		}
		return null;
	}

	public void keyTyped(KeyEvent event) {

		if(selectblock==null) return;

		selectblock.handleKey(event.getKeyChar());
		redrawBlock(selectblock);
		
		if(selectcalls==null) return;

             	// Every call block found when renaming began gets the new name as it is typed.
             	for(int i=0;i<selectcalls.length;i++)  {
			selectcalls[i].setName(selectblock.cmd);
	           	redrawBlock(selectcalls[i]);
             	}
         	
	}

	public void keyPressed(KeyEvent event) {

	}

	public void keyReleased(KeyEvent event) {

	}
	
	public void mouseMoved(MouseEvent event) {

	}
	
	/**
	Called when one of the number blocks is selected
	@param b block to edit
	 */
	void numEdit(Block b) {
		selectblock=b;
		selectblock.editing=true;
		selectblock.newNum();
		requestFocus();
	}
	
	/**
	Called when one of the start (procedure definition) blocks is selected
	@param b block to edit
	 */
	void nameEdit(Block b) {
		selectblock=b;
		selectblock.editing=true;
		// An empty name collects no calls.
		if (!"".equals(b.cmd))findSelectCalls(b.cmd);
		selectblock.newName();
		requestFocus();
	}

	void findSelectCalls(String name) {
		Vector callBlocks=new Vector();
		Block b=null;

		Enumeration e=blocks.elements();
		while(e.hasMoreElements()) {
			b=(Block)e.nextElement();
           
			if (b.type.equals("procedure")&&b.cmd.equals(name)) {
               			callBlocks.addElement(b);          
          		}	
      		}
		selectcalls=new Block[callBlocks.size()];
		callBlocks.copyInto(selectcalls);
	}
    
	void removeCalls(String name) {
		Block b;
		
		Enumeration e=blocks.elements();
		while(e.hasMoreElements()) {
			b=(Block)e.nextElement();
           
			if (b.type.equals("procedure")&&b.cmd.equals(name)) {
				b.setName("");
                   	redrawBlock(b);
          	}	
      	}
      	
      	
	}
	
	public void mouseExited(MouseEvent me) {
		unselect();
		// Marks the pointer as outside, so that the next release deletes the dragged group.
		byebye=true;
	}
		public void mouseEntered(MouseEvent me) {
			byebye=false;
		}
		public void mouseClicked(MouseEvent me) {}
}
