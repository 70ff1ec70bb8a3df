package cysatec;

import static cysatec.Harness.*;
import static org.junit.Assert.*;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program started for the Cricket, against two Cricket stand-ins. */
public class CricketTest {
    static Device a, b;
    BlockCanvas canvas;
    Block start;

    @BeforeClass
    public static void startProgram() throws Exception {
        a = new Device("cricket");
        b = new Device("cricket");
        Harness.start("bluecricket", a.link, b.link, "/nonexistent/tty");
    }

    @Before
    public void clearCanvas() throws Exception {
        // clearBlocks leaves a single start block, which is taken as element 0 of the block list.
        canvas = lb.blockcanvas;
        later(() -> canvas.clearBlocks());
        start = (Block) canvas.blocks.elementAt(0);
    }

    void name(Block b, String name) throws Exception {
        // A click near the block's top-left corner starts editing its name. The click far outside
        // at (1000, 1000) ends the edit, so the typed text is kept.
        click(canvas, b.rect.x + 5, b.rect.y + 5, 1);
        type(canvas, name);
        click(canvas, 1000, 1000, 1);
    }

    /** A start block with the given name and a stack of blocks, each snapped under the last. */
    Block stack(String name, int x, String... blocks) throws Exception {
        Block s = start;
        // The start block left by clearCanvas is reused at x 50; any other column gets a fresh
        // start block.
        if (x != 50) s = put("start", x, 50);
        name(s, name);
        // Blocks go down in 25-pixel steps from y 75, each near the dock of the one above so that
        // it snaps on.
        for (int i = 0; i < blocks.length; i++) put(blocks[i], x, 75 + 25 * i);
        return s;
    }

    @Test
    public void startsWithPaletteCanvasAndMenus() {
        assertEquals("Logo Blocks", lb.getTitle());
        List<String> menus = new Vector<>();
        for (int i = 0; i < lb.getMenuBar().getMenuCount(); i++) menus.add(lb.getMenuBar().getMenu(i).getLabel());
        assertEquals(Arrays.asList("File", "Cricket", "Serial Port"), menus);
        // The palette's entry 1 is "a," before any group button is pressed.
        assertEquals("a,", lb.blockselector.bscanvas.choices[1]);
        assertEquals(1, canvas.blocks.size());
        assertEquals("start", start.type);
        // Cricket library addresses differ from the Yellow Brick's; display is at 0xc00 here.
        assertEquals(0xc00, Compiler.libList.get("display"));
        assertEquals(0xce1, Compiler.libList.get("clear-count"));
    }

    @Test
    public void groupButtonsSwitchThePaletteAndTheScrollbarScrollsIt() throws Exception {
        BlockSelectCanvas palette = lb.blockselector.bscanvas;
        // Group 2 holds beep, and pressing its button leaves that button shown as pressed.
        fromPalette(2, "beep", 300, 300);
        assertEquals("beep", palette.choices[1]);
        assertTrue(lb.blockselector.currentButton.pressed);
        Scrollbar sbar = lb.blockselector.sbar;
        // A TRACK adjustment to 40 scrolls the palette by 40, and picking another group below
        // resets the offset to 0.
        later(() -> sbar.dispatchEvent(new AdjustmentEvent(sbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 40)));
        assertEquals(40, palette.offset);
        fromPalette(9, "number", 300, 300);
        assertEquals(0, palette.offset);
        assertEquals("number", palette.choices[1]);
    }

    @Test
    public void paletteBlockSnapsAndWaitGetsANumberToType() throws Exception {
        // Dropped 4 pixels right of and 7 below the start block's next dock at (50, 75), the wait
        // block snaps onto that dock.
        Block wait = fromPalette(1, "wait", 54, 82);
        assertEquals(new java.awt.Point(50, 75), wait.rect.getLocation());
        assertSame(wait, canvas.getDockBlock(start, 1));
        // Dock 2 of wait gets a number block that is already in edit mode, so typing fills its
        // text.
        Block num = canvas.getDockBlock(wait, 2);
        assertEquals("number", num.type);
        assertTrue(num.editing);
        type(canvas, "25");
        assertEquals("25", num.cmd);

        // a drop back on the palette removes the block
        int n = canvas.blocks.size();
        BlockSelectCanvas palette = lb.blockselector.bscanvas;
        drag(palette, 20, 10, 30, 20, 0);
        assertEquals(n, canvas.blocks.size());
    }

    @Test
    public void dockingSnapsWithinTenPixelsToAMatchingDock() throws Exception {
        Block on = BlockFactory.newBlock("on", 50 + 6, 75 + 7);
        canvas.blocks.addElement(on);
        // The distance is what moves the block onto the dock: 6 and 7 pixels off becomes (-6, -7).
        assertEquals(new java.awt.Point(-6, -7), canvas.findDockingDistance(on));
        // Now 9 and 8 pixels off the dock, the block is too far to snap, while 6 and 7 was near
        // enough.
        on.move(3, 1);
        assertNull(canvas.findDockingDistance(on));
        // a number never docks to a statement's next dock, however near
        Block num = BlockFactory.newBlock("number", 75, 78 - 8);
        assertNull(canvas.getDockBlock(start, 1));
        canvas.blocks.addElement(num);
        assertNull(canvas.getDockBlock(start, 1));
    }

    @Test
    public void canvasEditing() throws Exception {
        // Dropped 2 pixels off the dock, the on block snaps under start.
        Block on = put("on", 52, 77);
        assertSame(on, canvas.getDockBlock(start, 1));
        // A single click on the on block switches it to off.
        click(canvas, 60, 85, 1);
        assertEquals("off", on.cmd);

        // shift-drag leaves a copy of the stack behind
        drag(canvas, 60, 60, 260, 60, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(4, canvas.blocks.size());
        assertEquals(2, canvas.procedures.size());
        assertEquals(250, start.rect.x);
        assertSame(on, canvas.getDockBlock(start, 1));

        // dragging it out of the canvas deletes it
        mouse(canvas, MouseEvent.MOUSE_PRESSED, 260, 60, 0, 1);
        mouse(canvas, MouseEvent.MOUSE_DRAGGED, 900, 60, 0, 0);
        mouse(canvas, MouseEvent.MOUSE_EXITED, 900, 60, 0, 0);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, 900, 60, 0, 1);
        assertEquals(2, canvas.blocks.size());
        assertFalse(canvas.blocks.contains(start));

        // a click on a number edits it; typing names a start block and its calls follow
        Block copy = (Block) canvas.procedures.elementAt(0);
        Block wait = put("wait", 300, 300);
        Block num = canvas.getDockBlock(wait, 2);
        click(canvas, num.rect.x + 5, num.rect.y + 5, 1);
        type(canvas, "12");
        assertEquals("12", num.cmd);
        name(copy, "go");
        Block call = put("procedure", 400, 400);
        // Each click on a call block steps its name. The first gives go; after the rename the call
        // follows to run, and the next click gives the empty name.
        click(canvas, 405, 405, 1);
        assertEquals("go", call.cmd);
        name(copy, "run");
        assertEquals("run", copy.cmd);
        assertEquals("run", call.cmd);
        click(canvas, 405, 405, 1);
        assertEquals("", call.cmd);
    }

    @Test
    public void saveSaveAsAndOpenRoundTrip() throws Exception {
        stack("s", 50, "beep", "stop");
        String saved = canvas.getSaveString();
        // Both Save and Save As write exactly the canvas's save string. Opening that file brings
        // back the same records, with one start block.
        for (String item : new String[] { "Save", "Save As..." }) {
            File f = File.createTempFile("cysatec", ".LBK");
            f.deleteOnExit();
            String now = canvas.getSaveString();
            menu(item);
            answerFile(f);
            assertEquals(now, new String(Files.readAllBytes(f.toPath())));
            later(() -> canvas.clearBlocks());
            menu("Open...");
            answerFile(f);
            assertEquals(records(saved), records(canvas.getSaveString()));
            assertEquals(1, canvas.procedures.size());
        }
    }

    @Test
    public void newAsksToSaveAndClearsToOneStartBlock() throws Exception {
        stack("s", 50, "beep");
        menu("New");
        // The dialog's title and message are both Save File?. No clears the canvas to one unnamed
        // start block.
        assertEquals("Save File?: Save File?", press("No"));
        assertEquals(1, canvas.blocks.size());
        assertEquals("", ((Block) canvas.blocks.elementAt(0)).cmd);

        stack("t", 50, "beep");
        String saved = canvas.getSaveString();
        File f = File.createTempFile("cysatec", ".LBK");
        f.deleteOnExit();
        menu("New");
        // Yes saves first through the file dialog, then clears.
        press("Yes");
        answerFile(f);
        assertEquals(saved, new String(Files.readAllBytes(f.toPath())));
        assertEquals(1, canvas.blocks.size());

        // a save that fails is told, and the blocks stay
        stack("u", 50, "beep");
        menu("New");
        press("Yes");
        answerFile(new File("/nonexistent/u.LBK"));
        assertTrue(alert().startsWith("Alert: java.io.FileNotFoundException: /nonexistent/u.LBK"));
        // Lets queued events finish before counting, so the start and beep blocks are seen to
        // remain.
        idle();
        assertEquals(2, canvas.blocks.size());
    }

    @Test
    public void stackWithArgumentIfConditionAndCallCompiles() throws Exception {
        stack("main", 50, "onfor", "if");
        Block iff = canvas.getDockBlock(canvas.getDockBlock(start, 1), 1);
        put("switch", 104, 104);
        put("and", 135, 104);
        // nextChoice turns this second switch into switchb, as the printed code shows.
        put("switch", 167, 104).nextChoice();
        // Dropped here, the call lands in the if block's dock 3, its list.
        Block call = put("procedure", 104, 136);
        stack("sub", 400, "beep");
        call.setName("sub");
        Vector v = canvas.getCodeForProcedures();
        assertEquals("proc main 0 10 onfor switcha switchb and [ ufun sub ] if stop proc sub 0 beep stop ", Compiler.printVector(v));
        assertSame(call, canvas.getDockBlock(iff, 3));
        // a one-byte number, then a list of length 3 holding a call to sub at 8 + 14
        assertArrayEquals(new int[] { 0, 1, 10, 50, 57, 58, 31, 3, 3, 0x80, 22, 4, 10, 7, 0, 12, 7, 0 }, Compiler.compile(v, true));

        // a library procedure links to its address from the library file
        Vector lib = new Vector(Arrays.asList("proc", "p", 0, "300", "ufun", "display", "stop"));
        // 300 goes as two bytes, 1 and 44 (1 × 256 + 44). The call to display is 0x80 | 0xc00 >> 8
        // = 0x8c, then 0x00.
        assertArrayEquals(new int[] { 0, 2, 1, 44, 0x8c, 0x00, 7, 0 }, Compiler.compile(lib, true));
    }

    @Test
    public void emptySocketIsAMissingBlockAndStopCompiles() throws Exception {
        stack("start", 50, "setpower");
        // setpower's input socket is empty, so the download stops with an alert.
        menu("Download Code");
        assertEquals("Alert: missing block", alert());
        Vector v = new Vector(Arrays.asList("proc", "p", 0, "*nothing*", "stop"));
        try {
            Compiler.compile(v, true);
            fail();
        } catch (CompileException e) {
            assertEquals("missing block", e.toString());
        }
        later(() -> canvas.clearBlocks());
        start = (Block) canvas.blocks.elementAt(0);
        stack("start", 50, "stop");
        // A stop block compiles as its own stop, followed by the stop that ends every procedure.
        assertEquals("proc start 0 stop stop ", Compiler.printVector(canvas.getCodeForProcedures()));

        // an and with no operand beside it
        stack("start", 50, "if");
        // A switch on the left of and and nothing on its right.
        put("switch", 104, 79);
        put("and", 135, 79);
        menu("Download Code");
        assertEquals("Alert: missing block", alert());
    }

    @Test
    public void downloadSendsLibraryAndProceduresOnlyWhenTheirHashesDiffer() throws Exception {
        stack("start", 50, "beep", "beep", "beep");
        int mark = a.lines.size();
        menu("Download Code");
        // Waits until the procedure hash has been written to $0, which comes at the end of the
        // exchange.
        List<String> l = a.await(mark, "write $0 ");
        int h = Compiler.procHash & 0xffff, lh = Compiler.libHash & 0xffff;
        // the library went down once in this run, with its hash high byte first
        assertTrue(a.lines.contains("write $2 length 2: " + (lh >> 8) + " " + (lh & 0xff)));
        // The library is sent only once across all tests in the run, because its hash stays the
        // same once written.
        assertEquals(1, a.lines.stream().filter(x -> x.startsWith("write $c00 length 230")).count());
        assertTrue(l.contains("write $8 length 6: 0 12 12 12 7 0"));
        assertTrue(l.contains("write $0 length 2: " + (h >> 8) + " " + (h & 0xff)));
        assertTrue(l.contains("write $ff0 length 2: 0 4"));
        assertTrue(l.contains("write $4 length 3: 128 8 0"));

        mark = a.lines.size();
        menu("Download Code");
        l = a.await(mark, "read $0 length 2");
        // The second download is only the check, the two hash reads and the two short writes; no
        // code is sent.
        assertEquals(Arrays.asList("check", "read $2 length 2", "write $ff0 length 2: 0 4",
                                   "write $4 length 3: 128 8 0", "read $0 length 2"), l);
    }

    @Test
    public void doubleClickOnAStartBlockRunsItsStack() throws Exception {
        stack("go", 50, "beep", "wait");
        int mark = a.lines.size();
        click(canvas, 60, 60, 2);
        // A double-click on the start block sends the compiled stack to $e00 and runs it there.
        assertTrue(a.await(mark, "run $e00").contains("run $e00: 12 1 10 16 0 0"));

        // a stack calling a procedure runs a call to its start block
        stack("other", 400, "procedure");
        // Snapped under go's wait block and named other, this call makes go's stack call a
        // procedure.
        put("procedure", 50, 125).setName("other");
        mark = a.lines.size();
        click(canvas, 60, 60, 2);
        List<String> l = a.await(mark, "run $e00");
        int addr = (Integer) Compiler.procList.get("go");
        // The run is the address with 0x80 set in its high byte, then two 0s.
        assertTrue(l.contains("run $e00: " + (0x80 | addr >> 8) + " " + (addr & 0xff) + " 0 0"));
    }

    @Test
    public void serialPortMenuSwitchesPortsAndAlertsTellWhatIsWrong() throws Exception {
        Menu ports = lb.serialmenu;
        assertEquals(3, ports.getItemCount());
        assertTrue(((CheckboxMenuItem) ports.getItem(0)).getState());
        stack("start", 50, "beep");

        pick(1);
        int mark = b.lines.size();
        menu("Download Code");
        b.await(mark, "write $0 ");

        // nothing answering on the port
        b.signal("STOP");
        menu("Download Code");
        assertEquals("Alert: No interface connected", alert());
        // the device is gone: a write fails
        b.signal("KILL");
        b.process.waitFor();
        menu("Download Code");
        assertEquals("Alert: java.io.IOException: Cannot write to the serial port", alert());

        pick(2);
        // Picking the bad path fails to open it, and afterwards no port is picked.
        assertEquals("Alert: Cannot open port /nonexistent/tty", alert());
        menu("Download Code");
        assertEquals("Alert: Please pick a serial port from the menu", alert());

        later(() -> lb.actionPerformed(new java.awt.event.ActionEvent(lb, 0, "Rescan Ports")));
        assertTrue(((CheckboxMenuItem) lb.serialmenu.getItem(0)).getState());
        mark = a.lines.size();
        menu("Download Code");
        a.await(mark, "check");

        // a call to a procedure nobody defined, and a library file without its sections
        later(() -> canvas.addBlockOpen("procedure", 50, 100, "nosuch"));
        menu("Download Code");
        assertTrue(alert().startsWith("Alert: Trying to call undefined procedure nosuch."));
        // and a run of it starts nothing
        later(() -> canvas.clearBlocks());
        later(() -> canvas.addBlockOpen("procedure", 50, 75, "nosuch"));
        mark = a.lines.size();
        click(canvas, 60, 60, 2);
        assertTrue(alert().startsWith("Alert: Trying to call undefined procedure nosuch."));
        Thread.sleep(300);
        // Nothing is run within 300 ms after the failed compile.
        assertFalse(a.since(mark).toString().contains("run"));
        later(() -> lb.loadLibrary("nosuch.txt"));
        assertEquals("Internal Alert: Library file is missing its primitives", alert());
    }

    // a file read back lists its blocks in the other order
    static List<String> records(String save) {
        // Records are separated by a blank CRLF line; sorting them makes two saves comparable
        // whatever their order.
        List<String> l = Arrays.asList(save.split("\r\n\r\n"));
        l.sort(null);
        return l;
    }

    /**
     * Selects port item i through an ItemEvent, as a click on the checkbox item would.
     */
    void pick(int i) throws Exception {
        CheckboxMenuItem it = (CheckboxMenuItem) lb.serialmenu.getItem(i);
        later(() -> it.dispatchEvent(new ItemEvent(it, ItemEvent.ITEM_STATE_CHANGED, it.getLabel(), ItemEvent.SELECTED)));
    }
}
