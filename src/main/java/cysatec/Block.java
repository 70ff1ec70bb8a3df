/*
 * Holds one draggable program block: its GIF image, its screen rectangle, its label and its dock
 * points. The constructor decodes the image into palette indices so that contains can ignore
 * transparent pixels. getDock turns the relative dock table into screen coordinates for the
 * canvas. handleKey edits cmd as a name or as a number, depending on whether newName or newNum was
 * called last.
 */
package cysatec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

class Block implements Cloneable
{
	/**
	 * Shared counter; each constructor call and each clone takes the next value, so copies get
	 * distinct ids.
	 */
	static int nextid=0;
	int id;

	String type;
	String subtype="";
	String[] cmds;

	Image img;
	Rectangle rect;
	/**
	 * Each row is {kind, dx, dy}, with the offsets measured from the top-left corner of rect.
	 */
	public int[][] docks=new int[0][0];
	byte[] pix;
	int bgcolor;

	Font font;
	String cmd;
	int strx, stry, newnum;
	String newname;
	boolean editname;
	
	boolean editing=false;

	Block(int x,int y,String type,String cmd,int fontSize,
			int strx, int stry, int[][] docks, String gifname) {
		id=nextid++;
		this.cmd=cmd;
		this.type=type;
		this.strx=strx;
		this.stry=stry;
		font=new Font("Arial",Font.BOLD,fontSize);
		this.docks=docks;
		img=CysaTec.loadImage(gifname+".gif");
		rect=new Rectangle(x, y, img.getWidth(null), img.getHeight(null));
		PixelGrabber grabber=new PixelGrabber(img,0,0,rect.width,rect.height,false);
		try {
			grabber.grabPixels();
		} catch(Exception e) {
			System.out.println(e);
		}
		pix=(byte[])grabber.getPixels();
		// The casts rely on the GIF decoding to an indexed colour model, so pix holds one palette
		// index per pixel and bgcolor is the transparent index.
		bgcolor=((IndexColorModel)grabber.getColorModel()).
				getTransparentPixel();
	}
	
	Block(int x,int y,String type,String[] cmds,int fontSize,
			int strx, int stry, int[][] docks, String gifname) {
		this(x,y,type,cmds[0],fontSize,strx,stry,docks,gifname);
		this.cmds=cmds;
		
		// A two-entry list such as {name, "library"} stores its second entry as subtype, and that
		// stops nextChoice from cycling.
		if (cmds.length==2) subtype=cmds[1];
	}
	
	void move(int x,int y) {
		// A new Rectangle is built instead of translating in place, because clone copies are
		// shallow and share rect until one of them moves.
		Rectangle newrect=new Rectangle(rect);
		newrect.translate(x,y);
		rect=newrect;
	}

	boolean contains(Point p) {
		if (rect.contains(p)) {
			// Pixels are stored row by row; with a width of 40, the point (rect.x+5, rect.y+2)
			// reads index 85.
			return bgcolor!=pix[rect.width*(p.y-rect.y)+(p.x-rect.x)];
		} else return false;
	}

	void paint(Graphics g) {
		g.drawImage(img, rect.x, rect.y, null);
		if (editing) {
		  if (type.equals("number")) {
                  	int[] dock=getDock(0);
			  g.drawImage(CysaTec.loadImage("numbermask.gif"),
					  dock[1]-3,dock[2]-11,null);
		  } else if (type.equals("start")) {
                  	int[] dock=getDock(0);
			  g.drawImage(CysaTec.loadImage("procmask.gif"),
					  dock[1]-1,dock[2]-1,null);
		  }	
		}
		
		Rectangle r=getRect();
		g.setColor(Color.white);
		g.setFont(font);
		int ypos=r.y;
		// A non-positive stry draws the label vertically, one centred letter per step of 0.8
		// ascent, starting -stry pixels below the top; strx shifts the centre by strx/2.
		if (stry<=0) {
			for(int i=0;i<cmd.length();i++) {
				String letter=cmd.substring(i,i+1);
				int labelWidth=g.getFontMetrics().stringWidth(letter);
				g.drawString(letter, r.x+(r.width-labelWidth+strx)/2,ypos-stry);
				ypos+=(int)(.8*g.getFontMetrics().getAscent());
			}
		} else {	
			int labelWidth=g.getFontMetrics().stringWidth(cmd);
			g.drawString(cmd, r.x+(r.width-labelWidth+strx)/2,ypos+stry);
		}
	}

	boolean nextChoice() {
		if (cmds==null) return false;
		if (cmds.length==2 && cmds[1].equals("library")) return false;

		int i;
		for(i = 0;i<cmds.length;i++) if (cmds[i].equals(cmd)) break;
		if (i==cmds.length) return false;

		// Wraps around: with cmds {a, b, c} and cmd c, the next cmd is a. A cmd that is not in the
		// list returns false and stays unchanged.
		cmd=cmds[(i+1)%cmds.length];
		return true;
	}

	void newNum() {
		newnum=0;
		editname=false;
	}
	
	void setName(String newname) {
		this.cmd=newname;
	}

	void newName() {
		newname="";
		editname=true;
	}
	
	void updateProcedure(String[] newcmds) {
		cmds=newcmds;
	}

	void clearProcedure() {
		cmd="";
	}

	void handleKey(char c) {
		if (editname) {
			// Character 8 is backspace; in number mode it drops the last digit by integer
			// division.
			if(c==8) {
				if(newname.length()==0) newname="";
				else newname=newname.substring(0,newname.length()-1);
			} else if(c!='\n') newname=newname+c;
			cmd=newname;
		} 
		if (!editname) {
			if (c==8) newnum/=10;
			// Digits are appended only while newnum is under 10000. At 1234, typing 5 gives 12345,
			// which is shown as 10000; further digits are ignored until a backspace brings it back
			// to 1234.
			if (c>='0' && c<='9' && newnum<1e4) {
				newnum=newnum*10+c-'0';
			}

			if (newnum < 1e4) {
				cmd=String.valueOf(newnum);
			} else {
				cmd = "10000";
			}
		}
	}

	/**
	 * Returns {kind, absolute x, absolute y} for dock n.
	 */
	int[] getDock(int n) {
		return new int[] {docks[n][0], 
				rect.x+docks[n][1],
				rect.y+docks[n][2]};
	}

	protected Object clone() {
		Object b=null;
		try {
			b=super.clone();
		} catch(Exception e) {
			System.out.println(e);
		}
		((Block)b).id = nextid++;
		return b;
	}

	int getNDocks() {
		return docks.length;
	}

	Rectangle getRect() {
		return rect;
	}

	public String toString() {
		return "Block"+id+": "+type;
	}
}
