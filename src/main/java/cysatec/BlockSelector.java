package cysatec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;

// Palette of blocks: a scrollable canvas showing the current group's image,
// with a set of group buttons below it.

// also sets the range (proportional to the size of the gif pixmap) for the scrollbar

// also sets up the images for the palettes

class BlockSelector extends Panel implements AdjustmentListener {
    /**
     * The canvas that draws the selected group's image. The scrollbar beside it sets the canvas's
     * vertical offset.
     */
    BlockSelectCanvas bscanvas;           // one select canvas set into the selectpanel
    Scrollbar sbar;                     // one scroll bar next to it
    int height;                         // same as canvas height - for configuring scrollbar
    ImageButton currentButton;          // Currently selected group key
    Hashtable buttonToGifHash = new Hashtable(); // palette data by group button

    CysaTec lb;
    int palettewidth;

    Panel groupSelector;
    Panel row1, row2, row3, row4, row5;

    BlockSelector(int h, CysaTec cysatec) {
        height=h;
        lb = cysatec;
    }

    // builds the group buttons, the canvas and the scrollbar
    public void addNotify() {
        super.addNotify();

        groupSelector = new Panel();
        groupSelector.setBackground(Color.white);
        // Zero rows means any number of rows in a single column, so each flow panel added below
        // becomes one row of two group buttons.
        groupSelector.setLayout(new GridLayout(0, 1)); // only one var can be 0

        Panel p;
        p=new Panel( new FlowLayout( FlowLayout.LEFT, 2, 1 ) );
        defineGroup ("motor",motorstrings, p);
        defineGroup ("control",controlstrings, p);
        groupSelector.add(p);

        p=new Panel( new FlowLayout( FlowLayout.LEFT, 2, 1 ) );
        defineGroup ("sound",soundstrings,p);
        defineGroup ("sensor",sensorstrings,p );
        groupSelector.add(p);

        p=new Panel( new FlowLayout( FlowLayout.LEFT, 2, 1 ) );
        defineGroup ("display",displaystrings,p);
        defineGroup ("timing",timingstrings,p );
        groupSelector.add(p);
        
        p=new Panel( new FlowLayout( FlowLayout.LEFT, 2, 1 ) );
        defineGroup ("communication",communicationstrings,p);
        defineGroup ("data",datastrings,p );
        groupSelector.add(p);

        p=new Panel( new FlowLayout( FlowLayout.LEFT, 2, 1 ) );
        defineGroup ("mycommands",mycommandsstrings,p);
        defineGroup ("math",mathstrings,p );
        groupSelector.add(p);

        // Make the associated scrollbar and canvas...
        sbar = new Scrollbar( Scrollbar.VERTICAL );
        sbar.addAdjustmentListener( this );

        sbar.setBlockIncrement(40);
        sbar.setUnitIncrement(40);
        // Read only after every group is added, so the canvas is as wide as the full button area.
        Dimension d = groupSelector.preferredSize();
        bscanvas = new BlockSelectCanvas(d.width, height, lb);

        Panel p1 = new Panel( new BorderLayout() );
        p1.add("Center",bscanvas);
	    p1.add( "East", sbar);
        setLayout( new BorderLayout() );
        add( "Center", p1 );
        add( "South", groupSelector );	
        ((BorderLayout)this.getLayout()).setVgap(3);
        setBackground(Color.white);

	}

    /**
     * Loads "<gp>group.gif" and "<gp>mask.gif". The list must name blocks in the order their mask
     * values first appear down the sample column. Entry 0 is null so that the first value found
     * maps to no block.
     */
    void defineGroup(String gp, String list[], Panel where) {
        // make the group button and associate it with the group's image and mask
        Component gpB = new ImageButton(gp);

        Image gp_img = CysaTec.loadImage(gp + "group.gif");
        // Overwritten by each group, so the last group's width stands. The width must already be
        // known here, since getWidth returns -1 for an image still loading.
        palettewidth = gp_img.getWidth(this);
        // gets the mask image from the files and grabs the pixels
        byte[] gp_gs = getPixmap(CysaTec.loadImage(gp + "mask.gif"));

        // maps each mask value to the name of the block it marks
        String map[] = makeMap(getMaskNums(gp_gs, palettewidth),list);
        // store everything in a hashtable
        Object data[] = { gp_img,gp_gs,map };
        // Keyed by the button object itself, which setCurrentButton later passes back as the
        // lookup key.
        buttonToGifHash.put(gpB, data);
        where.add(gpB);
        gpB.addMouseListener(
            new MouseAdapter() {
                public void mouseReleased(MouseEvent evt) {
                    setCurrentButton((ImageButton)evt.getComponent());
                }
            }
        );
    }

    // sets the current button and shows the group's palette on the canvas
    void setCurrentButton(ImageButton v) {
        // Clicking the group already shown keeps its scroll position.
        if (v == currentButton) return;
        if (currentButton != null) {
            currentButton.setPressed(false);
        }
        v.setPressed(true);
        currentButton = v;
        
        Object data[] = (Object[])buttonToGifHash.get(v); // palette data from hash table
        Image imageToDisplay = (Image) data[0];
        bscanvas.setGroup(imageToDisplay, (byte[])data[1], (String[])data[2]); // put into canvas

        int ht = bscanvas.getSize().height;  // size of canvas
        // Before layout the canvas reports height 0, so the height given to the constructor is
        // used instead.
        if (ht == 0) ht = height;
        // The thumb can only reach max minus visible. For an image 600 high and a canvas 200 high,
        // offsets run from 0 to 400.
        sbar.setValues( 0, ht, 0, imageToDisplay.getHeight(bscanvas));
        // values configured here :
        //    value is the current position of the scrollbar
        //    visible is the size of the knob - the canvas height
        //    min and max - here 0 to the whole gif image height
   }


    public void adjustmentValueChanged(AdjustmentEvent evt) {
        // The scroll value is used directly as a pixel offset into the group image.
        bscanvas.setOffset(evt.getValue());
    }

    // get the pixels of a mask image
    byte[] getPixmap(Image img) {
        int w = img.getWidth(this);
        int h = img.getHeight(this);
        // With forceRGB false, getPixels returns a byte array only for an indexed colour model,
        // which the cast below relies on.
        PixelGrabber grab = new PixelGrabber(img, 0, 0, w, h, false);

        try {
            grab.grabPixels();
        } catch (Exception e) {
            System.out.println(e);
        }
        return (byte[]) grab.getPixels();
    }

    // this makes a map associating each mask value with the command name
    String[] makeMap(int colorMap[], String cmd[]) {
        // Every mask value must be below the count of values found, and cmd needs at least that
        // many entries, or the store throws.
        String map[] = new String[colorMap.length];
        for (int i=0; i<colorMap.length; i++) {
            map[colorMap[i]]=cmd[i];
        }
        return map;
    }

    // returns the distinct mask values found down a column at a third of the width, in order
    int[] getMaskNums(byte[] gs, int w) {

        // Starts at row 0, a third of the way across. Adding w moves to the same column one row
        // down; for w 90 this reads indices 30, 120, 210, and so on.
        int sampleHr = w / 3;
        int i = sampleHr;
        int nCount = 1;
        // At most 50 values fit.
        int result[] = new int[50];
        byte cPixel = gs[i];
        result[0] = cPixel;  // value of the first entry

        do {
            // new value: differs from the last one and from the first one
            if ((gs[i] != cPixel) && (gs[i] != result[0])) {
                cPixel = gs[i];
                result[nCount++] = cPixel;
            }
            i+= w; // next pixel down
        } while (i < gs.length);

        // returns a new array with nCount sized
        int trimResult[] = new int[nCount];
        for (int j=0; j<nCount; j++) {
            trimResult[j] = result[j];
        }

        return trimResult;
    }

    static final String[] motorstrings={null, "a,", "on","onfor","rd", "thisway","setpower",
        "servo-neutral", "servo-off", "turn-servo", "servo-reverse"};
    
    static final String[] displaystrings={null,"display","tricolor" };

    static final String[] soundstrings={null,"beep", "note", "v-play","v-clear","setup-midi","reset-midi","setinstrument","mnote",
        "drum", "midi-all-off", "note-on", "note-off", "pan", "volume-level", "volume-control", "expression-control", "damper-pedal" };

    static final String[] sensorstrings={null,"switch","sensor","newir?", "ir","sendir","distance",
        "clearheart","heartrate", "heartcount"};

    static final String[] communicationstrings={null,"newir?","ir","sendir"};

    static final String[] datastrings={null, "cleardata", "record", "resetdp", "resett", "timer"};

    static final String[] mathstrings={null, "number", "random", "<", "+", "and", "not"};

    static final String[] controlstrings={null,"wait","when", "whenoff", "repeat","loop","waituntil","if","ifelse", "stop", "blank"};

    static final String[] timingstrings={null,"wait","timer","resett"};
    
    static final String[] mycommandsstrings={null, "start", "procedure"};

}
