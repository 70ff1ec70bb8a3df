/*
 * Builds and runs the main AWT window of a block-programming editor. main picks a target board, by
 * default or from the first argument, then constructs the frame and calls appInit, which loads
 * that target's library, shows the window and selects the first block button. addNotify runs when
 * show first creates the frame's peer and builds the menus, block selector and scrollable canvas,
 * so anything touching those components must come after show. Menu items, dialog buttons and port
 * checkboxes all report to this frame through actionPerformed and itemStateChanged. Static fields
 * hold the open serial link, the latest popup and an image cache shared by the program.
 */
package cysatec;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Hashtable;

public class CysaTec extends Frame implements ActionListener, ItemListener {
    static final int BLUECRICKET = 0;
    static final int YELLOWBRICK = 1;
    /**
     * Set once in main before the frame is built; makeMenuBar, makePortMenu and itemStateChanged
     * all branch on it.
     */
    static int logotype = BLUECRICKET;

    static String[] ports;
    /**
     * The open serial link, or null when no port is open; every port change closes the old link
     * before opening a new one.
     */
    static SerialComm bc;
    /**
     * Set by the constructor; lbDialog uses it as owner and listener, so popups need a constructed
     * frame.
     */
    static CysaTec lbFrame;

    /**
     * The checked port item; itemStateChanged unchecks it before checking another, so at most one
     * port shows as selected.
     */
    CheckboxMenuItem currentport;
    /**
     * Set in main; loadImage builds its MediaTracker on this frame.
     */
    static CysaTec lb;
    BlockSelector blockselector;
    BlockCanvas blockcanvas;
    ScrollPane sp;
    /**
     * Canvas save text as of the last successful save or open; the "Yes" branch compares against
     * it to detect a completed save.
     */
    String lastsave = "";
    String currentfilename = "";
    static Dialog popup;
    /**
     * Numbers the proposed file name and grows after each successful save, so after one save the
     * dialog proposes Untitled-2.LBK.
     */
    int untitled = 1;
    String[] newthis = {""};
    Menu serialmenu;

    /**
     * Cache of loaded images keyed by resource URL, filled by loadImage.
     */
    static Hashtable imagehash = new Hashtable();

    CysaTec(String t) {
        super(t);
        lbFrame = this;
    }

    public static void main(String argv[]) {
        // Names are matched ignoring case; a missing or unknown argument leaves the default
        // BLUECRICKET.
        if (argv.length > 0) {
            if (argv[0].equalsIgnoreCase("bluecricket"))
                logotype = BLUECRICKET;
            else if (argv[0].equalsIgnoreCase("yellowbrick"))
                logotype = YELLOWBRICK;
        }
        lb = new CysaTec("CysaTec");
        lb.appInit();
    }

    void appInit() {
        addWindowListener(new WindowAdapter () {
            public void windowClosing(WindowEvent e) {
                System.exit(0);	// quit program
            }
        });
        // The library registers primitives and library bytecodes with Compiler, so it is loaded
        // before the user can download code.
        if (logotype == BLUECRICKET)
            loadLibrary("cricket-library.txt");
        else if (logotype == YELLOWBRICK)
            loadLibrary("brick-library.txt");
        show();	// show this window
        // The first button of the first group panel exists only after show has run addNotify, so
        // this step must follow show.
        blockselector.setCurrentButton((ImageButton) ((Panel)blockselector.groupSelector.getComponent(0)).getComponent(0));
    }

    public void addNotify() {
        // Calling super first creates the peer; the components are then built here, so they exist
        // only once the frame is shown.
        super.addNotify();
        setResizable(false);
        setBackground(Color.white);
        setTitle("Logo Blocks");
            
        makeMenuBar();
        
        setLayout(new BorderLayout());
        // The canvas (1300 by 1086) is larger than the 500 by 400 viewport, so the always-visible
        // scroll bars let the user reach all of it.
        blockselector = new BlockSelector(315,this);
        add(blockselector,"West");

        blockcanvas = new BlockCanvas(1300,1086,this);
        sp = new ScrollPane(ScrollPane.SCROLLBARS_ALWAYS);
        sp.setSize(500,400);
        sp.add(blockcanvas);
        add(sp,"Center");
        pack();
        // Called after pack, so the frame ends up at 750 by 550 whatever size pack computed.
        setSize(750, 550);
    }

    void makeMenuBar() {
        Menu menu;
        MenuBar mb = new MenuBar();
        
        menu = new Menu("File");
        menu.add(makeMenuItem("New",KeyEvent.VK_N));     
        menu.addSeparator();
        menu.add(makeMenuItem("Open...",KeyEvent.VK_O));
        menu.add(makeMenuItem("Save",KeyEvent.VK_S));       
        menu.add(makeMenuItem("Save As..."));       
        menu.addSeparator();
        menu.add(makeMenuItem("Quit",KeyEvent.VK_Q));  
        mb.add(menu);

        // File is common to both targets; the second menu depends on logotype, and only the RCX
        // target gets firmware items.
        switch (logotype) {
        case BLUECRICKET: 
            Menu cricketmenu = new Menu("Cricket");
            cricketmenu.add(makeMenuItem("Download Code",KeyEvent.VK_D));
            mb.add(cricketmenu);
            break;
        case YELLOWBRICK: 
            Menu rcxmenu = new Menu("Lego RCX");
            rcxmenu.add(makeMenuItem("Download Code",KeyEvent.VK_D));
            rcxmenu.addSeparator();
            rcxmenu.add(makeMenuItem("Download Logo Firmware"));
            rcxmenu.add(makeMenuItem("Download Lego Firmware"));
            mb.add(rcxmenu);
            break;
        } 
        // Ports are listed last, so the serial menu sits rightmost on the bar.
        makePortMenu(mb);
        setMenuBar(mb);
    }

    void makePortMenu(MenuBar mb) {
        int i;

        // makePortMenu also runs on "Rescan Ports", so the old serial menu is taken off the bar
        // before a new one is built.
        if (serialmenu != null)
            mb.remove(serialmenu);

        serialmenu = new Menu("Serial Port");

        // close the previous port
        try {
            // Close errors are ignored; finally clears bc either way, so no old link stays
            // referenced after a rescan.
            if (bc != null)
                bc.close();
        } catch (SerialCommException ex) {
        } finally {
            bc = null;
        }

        ports = SerialComm.availablePorts();

        // With no ports the serial menu is never added and bc stays null, so the firmware commands
        // will ask for a port.
        if (ports.length == 0) {
            System.out.println("error: no available serial ports!");
            return;
        }
        for (i = 0; i < ports.length; i++) {
            serialmenu.add(makeCheckboxMenuItem(ports[i]));
        }

        // On Mac OS a rescan item is offered and no port is opened automatically; on other systems
        // the first listed port is opened at once.
        if (System.getProperty("os.name").startsWith("Mac")) {
            serialmenu.addSeparator();
            serialmenu.add(makeMenuItem("Rescan Ports",KeyEvent.VK_R));
        }

        mb.add(serialmenu);
        currentport = null;
        if (!System.getProperty("os.name").startsWith("Mac")) {
            // start by opening first port
            currentport = (CheckboxMenuItem)serialmenu.getItem(0);
            currentport.setState(true);
            // If opening fails, the checkbox, currentport and bc are all rolled back and an alert
            // shows, leaving no port selected.
            try {
                switch (logotype) {
                case BLUECRICKET:
                    bc = new BlueCricketComm(currentport.getLabel());
                    break;
                case YELLOWBRICK:
                    bc = new YellowBrickComm(currentport.getLabel());
                    break;
                }
            }
            catch (CysaTecException e) {
                currentport.setState(false);
                currentport = null;
                bc = null;

                e.printStackTrace();
                CysaTec.lbDialog("Alert",e.toString());
            }
        }
    }
	
    public void actionPerformed(ActionEvent e) {
        // Dispatch is by label text, so each string here must match its menu item or button label
        // exactly.
        String arg = e.getActionCommand();
        if (arg.equals("Quit"))	// menu item
            System.exit(0);	// quit program
        if (arg.equals("Save")) {
            saveFile();
            return;
        }
        if (arg.equals("Open...")) {
            openFile();
            return;
        }
        if (arg.equals("New")) {
            newFile();
            return;
        }
        if (arg.equals("Save As...")) {
            // "Save As..." goes through the same file dialog and save path as "Save".
            saveFile();
            return;
        }
        if (arg.equals("Download Code")) {
            // Compiles the canvas procedures and hands them to Compiler.download; this branch does
            // not check bc.
            Compiler.download(blockcanvas.getCodeForProcedures());
            return;
        }
        // Both firmware commands need an open port, so this check comes before them and bc is
        // non-null below it.
        if (arg.endsWith("Firmware") && bc == null) {
            lbDialog("Alert", "Please pick a serial port from the menu");
            return;
        }
        if (arg.equals("Download Logo Firmware")) {
            bc.downloadFirmware("mit-ybl.lgo",this);
            return;
        }
        if (arg.equals("Download Lego Firmware")) {
            bc.downloadFirmware("legofirmware.lgo",this);
            return;
        }
        if (arg.equals("Rescan Ports")) {
            makePortMenu(getMenuBar());
            return;
        }

        // popup dialog boxes
        if (arg.equals("Yes")) {
            popup.dispose();
			saveFile();
            // A cancelled or failed save leaves the blocks in place.
            if (!lastsave.equals(blockcanvas.getSaveString())) return;
            // The scroll position is reset so the empty canvas is viewed from its top-left corner.
            sp.setScrollPosition(0,0);
            blockcanvas.clearBlocks();
            return;
        }
        if (arg.equals("No")) {
            popup.dispose();   
            sp.setScrollPosition(0,0);
            blockcanvas.clearBlocks();
            return;
        }	 
        // "OK" comes from lbDialog: the button's parent is its panel and the panel's parent is the
        // Dialog, so two getParent calls reach the dialog to dispose.
        if (arg.equals("OK")) {
            ((Dialog) ((Component)e.getSource()).getParent().getParent()).dispose();
            return;
        }	
    }
    
    public void itemStateChanged(ItemEvent e) {
        // Events from the item already marked current are ignored; any other item becomes the
        // single checked port.
        if (e.getItemSelectable() != currentport) {
            if (currentport != null)
                currentport.setState(false);
            currentport = (CheckboxMenuItem)e.getItemSelectable();
            currentport.setState(true);
            // The old link is closed before the new one opens, with close errors ignored and bc
            // cleared either way.
            try {
                if (bc != null)
                    bc.close();
            } catch (SerialCommException ex) {
            } finally {
                bc = null;
            }
            try {
                // Any logotype other than YELLOWBRICK opens a BlueCricketComm.
                switch (logotype) {
                case YELLOWBRICK:
                    bc = new YellowBrickComm(currentport.getLabel());
                    break;
                default:
                    bc = new BlueCricketComm(currentport.getLabel());
                    break;
                }
            }
            catch (CysaTecException ex) {
                // Same rollback as in makePortMenu: on failure no port stays checked or open.
                currentport.setState(false);
                currentport = null;
                bc = null;
    
                ex.printStackTrace();
                CysaTec.lbDialog("Alert",ex.toString());
            }
        }
    }
    
    //--- utility functions ---
    private MenuItem makeMenuItem(String label) {
        MenuItem m = new MenuItem(label);
        // Every plain menu item reports to this frame's actionPerformed.
        m.addActionListener(this);
        return m;
    }

    private MenuItem makeMenuItem(String label, int shortcut){
        // shortcut is a KeyEvent key code; MenuShortcut pairs it with the platform's menu modifier
        // key.
        MenuItem m= new MenuItem(label, new MenuShortcut (shortcut));
        m.addActionListener(this);
        return m;
    }

    private MenuItem makeCheckboxMenuItem(String label) {
        // Checkbox items report through itemStateChanged rather than actionPerformed, which is how
        // a port choice is detected.
        CheckboxMenuItem m = new CheckboxMenuItem (label);
        m.addItemListener(this);
        return m;
    }

    // create a modal popup box centered horizontally on the screen
    //	displays msg until user presses OK
    public static void lbDialog(String s,String msg) {
        // Modal, so show blocks until the OK button's handler disposes the dialog; it also
        // replaces the shared popup field.
        popup  = new Dialog (lbFrame,s, true);
        
        Label l1 = new Label(msg);
        Container p1 = new Panel();
        Container p2 = new Panel();
        Button b1 = new Button("OK");
        // The frame listens to OK, and its "OK" branch relies on this button-in-panel-in-dialog
        // nesting.
        b1.addActionListener(lbFrame);
        p1.add(b1);
        p2.add(l1);
        
        p1.setLayout(new FlowLayout(FlowLayout.RIGHT));
        p2.setLayout(new FlowLayout(FlowLayout.CENTER));

        popup.add(p2,BorderLayout.NORTH);
        popup.add(p1,BorderLayout.SOUTH);
    
        popup.setResizable(false);
        popup.pack();
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Centered horizontally: on a 1280-pixel screen a 200-pixel dialog goes to x 540; y is
        // fixed at 60.
        popup.setLocation((tk.getScreenSize().width - popup.getSize().width)/2,60);
        popup.show();
  }
    
    //--- SAVE AND LOAD FILES ---

    private void newFile() {
        // The two-argument Dialog is not modal, so show returns at once and the answer is handled
        // later in actionPerformed.
        popup  = new Dialog(this,"Save File?");
    
        Label l1 = new Label("Save File?");
        Container p1 = new Panel();
        popup.add(p1);
        
        Button b1 = new Button("Yes");
        b1.addActionListener(this);
        p1.add(l1);
        p1.add(b1);
        
        Button b2 = new Button("No");
        b2.addActionListener(this);
        p1.add(b2);    
        
        popup.setResizable(false);
        popup.setSize(120, 100);  
        popup.setLocation(350,250);
        popup.show();     
        // Runs right after the popup appears, before the user has chosen Yes or No.
        Compiler.reset();
    }

    private void saveFile() {
        FileDialog fd = new FileDialog(this,"Save File",FileDialog.SAVE);
        // The proposed name uses the untitled counter, e.g. Untitled-1.LBK on the first save.
        fd.setFile("Untitled-"+ new Integer(untitled).toString() + ".LBK");
        fd.show();
        String file = fd.getFile();
        String dir = fd.getDirectory();
        // Cancelling the dialog returns a null file, and then nothing is written or changed.
        if (file != null) {	// not user canceled
            System.out.println ("File will be saved to: " + dir + file);
            try {
                saveToFile(dir + file);
                // Only the bare file name is kept here, while openFile stores the full path.
                currentfilename = file;
                // Taken after the write succeeds, so the "Yes" handler sees a match only when this
                // save completed.
                lastsave = blockcanvas.getSaveString();
                untitled++;
            }
            catch (java.io.IOException e) {
                System.out.println ("IO Exception: " + e);
                lbDialog("Alert", e.toString());
            }
        }
    }

    private void saveToFile(String filename) throws java.io.IOException {
        String s = blockcanvas.getSaveString();
        // The writer uses the platform default character encoding.
        FileOutputStream fos = new FileOutputStream(filename);
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        BufferedWriter o = new BufferedWriter(osw);
        try {
            o.write(s, 0, s.length());
            o.flush();
        } finally {
            o.close();
        }
    }

    // prompt user for a file and load its blocks into the canvas
    private void openFile() {
        // I/O errors while loading are only printed; no alert is shown.
        FileDialog dialog = new FileDialog(this,"Load File",FileDialog.LOAD);
        dialog.show();
        String file = dialog.getFile();
        if (file != null) {
            String pathname = dialog.getDirectory() + file;
            try {
                loadFromFile(pathname);
                currentfilename = pathname;
                lastsave = blockcanvas.getSaveString();
            }
            catch (java.io.IOException e) {
                System.out.println ("IO Exception: " + e);
            }
        }
    }

    public void loadFromFile(String filename)
        throws java.io.IOException,
               java.io.FileNotFoundException
    {
        FileInputStream fis = new FileInputStream(filename);
        try {
            loadFromStream(fis);
        } finally {
            // The file stream is closed whether or not loading succeeds.
            fis.close();
        }
    }

    private void loadFromStream(InputStream is) throws java.io.IOException{
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader bufreader = new BufferedReader(isr);
        String name = "", procedure = "", xposition ="", yposition = "";

                
        // The canvas is emptied before reading; blocks are added one by one and the canvas is
        // redrawn once at the end.
        blockcanvas.clearBlocksOpen();
        
        // The four header lines are read and discarded.
        bufreader.readLine(); // version number
        bufreader.readLine(); // count	
        bufreader.readLine(); // color map
        bufreader.readLine(); // total

        // Each record is five lines: name, procedure, x, y and color, and the color line is
        // discarded.
        while (bufreader.ready()) {
            // read in name line
            String s1 = bufreader.readLine();
            // read in procedure
            String s2 = bufreader.readLine();   
            String s3 = bufreader.readLine();
            String s4 = bufreader.readLine();
            bufreader.readLine(); // color
            
            // Each value is the text after the first space: "x 120" gives "120"; a line without a
            // space gives the whole line, since indexOf returns -1 and -1 + 1 is 0.
            name = s1.substring(s1.indexOf(" ") + 1);
            xposition = s3.substring(s3.indexOf(" ") + 1);
            yposition = s4.substring(s4.indexOf(" ") + 1);
            procedure = s2.substring(s2.indexOf(" ") + 1);
        
            // Positions must parse as ints, and a NumberFormatException is not caught by openFile.
            blockcanvas.addBlockOpen(
                name, Integer.parseInt(xposition), Integer.parseInt(yposition), procedure);
        }
            
        blockcanvas.redraw();
    }

    //--- Libraries

    void defineLibraryBlock(String name, int arity, int primNum) {
        Compiler.addLibraryProc(name, primNum);
    }

    void loadLibrary(String url) {
        String s = "";

        try {
            // The library is read as a class-path resource under lib/. If opening fails, s stays
            // "" and the missing-primitives alert follows.
            InputStream is = CysaTec.class.getResource("lib/"+url).openStream();
            InputStreamReader isr = new InputStreamReader(is);
            s = readStream(isr, -1);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        String prims = "`library primitives`";
        // Each section starts at its backtick-quoted header and runs up to the next backtick or
        // the end of the text.
        int primsStart = s.indexOf(prims);
        if (primsStart < 0) {
            CysaTec.lbDialog("Internal Alert", "Library file is missing its primitives");
            return;
        }
        // E.g. with the header at index 10, the search starts at 30, just past the 20-character
        // header.
        int primsEnd = s.indexOf("`", primsStart + prims.length());
        if (primsEnd < 0) primsEnd = s.length();
        String primStr = s.substring(primsStart + prims.length(), primsEnd);
        Object prim[] = Reader.read(primStr);
        // Primitives form a flat list of triples: the text "foo 1 7" registers name foo with
        // primitive number 7.
        for  (int i = 0; i < prim.length; i += 3) {
            String name = (String)prim[i];
            int arity = ((Number)prim[i+1]).intValue();
            int primNum = ((Number)prim[i+2]).intValue();
            defineLibraryBlock(name, arity, primNum);
        }

        String bytes = "`library bytecodes`";
        int bytesStart = s.indexOf(bytes);
        if (bytesStart < 0) {
            CysaTec.lbDialog("Internal Alert", "Library file is missing its bytecodes");
            return;
        }
        int bytesEnd = s.indexOf("`", bytesStart + bytes.length());
        if (bytesEnd < 0) bytesEnd = s.length();
        String bytesStr = s.substring(bytesStart + bytes.length(), bytesEnd);
        Object bytesArray[] = Reader.read(bytesStr);
        // The bytecode section must hold a single bracketed list of integers, which becomes
        // element 0 of the reader result.
        bytesArray = (Object[])bytesArray[0];
        Compiler.setLibraryBytes(arrayOfObjectsToIntArray(bytesArray));
    }

    static void printArray(Object a[]) {
        for (int i = 0; i < a.length; i++) System.out.println(a[i]);
    }

    /**
     * Each element must be an Integer, which Reader returns for whole numbers and $hex tokens; a
     * Double element throws ClassCastException.
     */
    static int[] arrayOfObjectsToIntArray(Object input[]) {
        int output[] = new int[input.length];
        for (int i = 0; i < input.length; i++) {
            output[i] = ((Integer)input[i]).intValue();
        }
        return output;
    }

    // reads the whole stream; returns null after an I/O error
    public static String readStream(java.io.Reader r, int length) {
        // length sets the buffer size; a negative value, as loadLibrary passes, gives 4096
        // characters.
        int bufferLength = length >= 0 ? length : 4096;
        BufferedReader in = null;
        try {
            in = new BufferedReader(r, bufferLength);
            StringBuffer result = new StringBuffer(bufferLength);
            char buf[] = new char[bufferLength];
            while (true) {
                int n = 0;
                while (n == 0) n = in.read(buf, 0, buf.length);
                if (n < 0) break;
                result.append(buf, 0, n);
            }
            return result.toString();
        } catch (IOException e) {
            // On an I/O error the user sees an alert, the method returns null, and finally still
            // closes the reader.
            CysaTec.lbDialog("Alert",e.toString());
            e.printStackTrace(System.err);
        } finally {
                if (in != null) {
                        try {
                                in.close();
                        } catch (IOException e) {
                                // ignore errors on close
                        }
                }
        }
        return null;
    }

    static Image loadImage(String s) {
        URL url = CysaTec.class.getResource("images/"+s);
        // Images are cached by URL, so a second request for the same name returns the first Image
        // without reloading.
        Image image = (Image) imagehash.get(url);
        if (image != null) return image;
        image = Toolkit.getDefaultToolkit().getImage(url);
        // Uses the main frame lb as the tracker component, so this needs main to have run.
        MediaTracker tracker = new MediaTracker(lb);
        try {
            tracker.addImage(image, 0);
            // Blocks until the image finishes loading or fails; an interruption is only printed
            // and the image is still cached.
            tracker.waitForID(0);
        } 
        catch (Exception e) {
            System.out.println(e);
        }
        imagehash.put(url, image);
        return image;
    }
}
