package cysatec;

import static cysatec.Harness.*;
import static org.junit.Assert.*;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.event.ItemEvent;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program started for the Yellow Brick, against two brick stand-ins. */
public class BrickTest {
    static Device a, b;

    @BeforeClass
    public static void startProgram() throws Exception {
        a = new Device("brick");
        b = new Device("brick");
        Harness.start("yellowbrick", a.link, b.link, "/nonexistent/tty");
    }

    /**
     * Clears the canvas and renames the start block left behind. It then drops each named block 25
     * pixels below the last, from y 75, so that each one snaps onto the stack.
     */
    Block stack(String name, String... blocks) throws Exception {
        BlockCanvas canvas = lb.blockcanvas;
        later(() -> canvas.clearBlocks());
        Block start = (Block) canvas.blocks.elementAt(0);
        start.setName(name);
        for (int i = 0; i < blocks.length; i++) put(blocks[i], 50, 75 + 25 * i);
        return start;
    }

    @Test
    public void startsWithTheLegoRcxMenuAndTheBrickLibrary() {
        Menu rcx = lb.getMenuBar().getMenu(1);
        assertEquals("Lego RCX", rcx.getLabel());
        assertEquals("Download Lego Firmware", rcx.getItem(3).getLabel());
        assertEquals("Serial Port", lb.getMenuBar().getMenu(2).getLabel());
        // The library's display routine sits at 0xa004, and the procedures page starts right after
        // the library's bytes.
        assertEquals(0xa004, Compiler.libList.get("display"));
        assertEquals(0xa004 + Compiler.libraryBytes.length, Compiler.proceduresPage);
    }

    @Test
    public void downloadSendsOnlyWhatChangedAndDoubleClickRuns() throws Exception {
        stack("start", "beep", "beep");
        int mark = a.lines.size();
        menu("Download Code");
        List<String> l = a.await(mark, "write $a000 ");
        // Hashes are kept to 16 bits and sent high byte first, as h >> 8 and then h & 0xff.
        int p = Compiler.proceduresPage, h = Compiler.procHash & 0xffff, lh = Compiler.libHash & 0xffff;
        assertTrue(a.lines.contains("write $a002 length 2: " + (lh >> 8) + " " + (lh & 0xff)));
        assertTrue(l.contains("write $" + Integer.toHexString(p) + " length 6: 0 0 56 56 10 0"));
        assertTrue(l.contains("write $9700 length 4: 6 " + (p >> 8) + " " + (p & 0xff) + " 0"));
        assertTrue(l.contains("write $a000 length 2: " + (h >> 8) + " " + (h & 0xff)));

        mark = a.lines.size();
        menu("Download Code");
        l = a.await(mark, "read $a000");
        // With nothing changed, the second download reads both hashes back and sends no library or
        // procedure code, only the short writes and runs at $9600 and $9700.
        assertEquals(Arrays.asList("read $a002 length 2", "write $9600 length 1: 0", "run $9600: 0",
                                   "write $9700 length 4: 6 " + (p >> 8) + " " + (p & 0xff) + " 0",
                                   "write $9600 length 1: 0", "run $9600: 0", "read $a000 length 2"),
                     l.subList(0, 7));

        mark = a.lines.size();
        // A double-click at (60, 60) lands on the start block and runs its stack's code through
        // $9600.
        click(lb.blockcanvas, 60, 60, 2);
        assertTrue(a.await(mark, "run $9600").contains("run $9600: 56 56 0 0"));
    }

    @Test
    public void callsLinkToTheProcedureAndLibraryAddresses() {
        Vector v = new Vector(Arrays.asList("proc", "a", 0, "[", "ufun", "b", "]", "repeat", "ufun", "display", "stop",
                                            "proc", "b", 0, "stop"));
        int[] code = Compiler.compile(v, true);
        int b = (Integer) Compiler.procList.get("b") - Compiler.proceduresPage;
        // the list counts the call's three bytes and its end; b's address is where b's code starts
        assertArrayEquals(new int[] { 0, 0, 3, 0, 4, 6, code[6], code[7], 4, 32, 6, 0xa0, 0x04, 10, 0, 0, 10, 0 }, code);
        assertEquals(14, b);
        // code[6] and code[7] hold b's full address, high byte first.
        assertEquals(b + Compiler.proceduresPage, code[6] << 8 | code[7]);
    }

    @Test
    public void firmwareDownloadsInBlocksWithAProgressBar() throws Exception {
        YellowBrickComm bc = (YellowBrickComm) CysaTec.bc;
        for (String[] f : new String[][] { { "Download Logo Firmware", "mit-ybl.lgo", "1 2 0" },
                                           { "Download Lego Firmware", "legofirmware.lgo", "1 2 3 0" } }) {
            int mark = a.lines.size();
            menu(f[0]);
            ProgressBar bar = (ProgressBar) showing(ProgressBar.class);
            // the RCX is reset through the command centre at the end
            List<String> l = a.await(mark, "run $9600");
            // Waits up to five seconds, 50 times 100 ms, for the progress bar to close.
            for (int i = 0; i < 50 && bar.isShowing(); i++) Thread.sleep(100);
            assertFalse(bar.isShowing());

            int sum = 0, len = 0;
            InputStream in = CysaTec.class.getResource("lib/" + f[1]).openStream();
            // Adds up the data bytes of every S1 record. They follow S1, two count digits and four
            // address digits, and stop before the two checksum digits at the end.
            for (String r : new String(in.readAllBytes()).split("\n"))
                if (r.startsWith("S1"))
                    for (int i = 8; i < r.length() - 2; i += 2, len++) sum += Integer.parseInt(r.substring(i, i + 2), 16);
            assertEquals("delete firmware", l.get(0));
            assertEquals("start download at $8000 checksum " + sum % 0x10000, l.get(1));
            String[] blocks = f[2].split(" ");
            for (int i = 0; i < blocks.length; i++)
                assertTrue(l.get(2 + i).startsWith("block " + blocks[i] + " length " + (i < blocks.length - 1 ? 200 : len % 200)));
            assertTrue(l.get(1 + blocks.length).endsWith("(data so far " + len + ")"));
            assertEquals("unlock firmware", l.get(2 + blocks.length));
        }

        // S19 records land at their address less $8000; the length is the end of the last one
        bc.memory = new int[0x8000];
        // S1058010ABCD00 has count 05, address $8010 and data AB CD. AB lands at $10, CD at $11,
        // and the returned end is $12.
        assertEquals(0x12, bc.readS19Line("S1058010ABCD00"));
        assertEquals(0xcd, bc.memory[0x11]);
        assertEquals(0, bc.readS19Line("S9030000FC"));

        // a reply with a bad header, complement or checksum is no reply
        assertArrayEquals(new int[] { 0x8a, 0 }, bc.parsePacket(new int[] { 0x55, 0xff, 0, 0x8a, 0x75, 0, 0xff, 0x8a, 0x75 }));
        assertNull(bc.parsePacket(new int[] { 0x55, 0xfe, 0, 0x8a, 0x75, 0, 0xff, 0x8a, 0x75 }));
        assertNull(bc.parsePacket(new int[] { 0x55, 0xff, 0, 0x8a, 0x74, 0, 0xff, 0x8a, 0x75 }));
        // 8b 74 is a proper byte-and-complement pair, but it is not the checksum of these data
        // bytes.
        assertNull(bc.parsePacket(new int[] { 0x55, 0xff, 0, 0x8a, 0x75, 0, 0xff, 0x8b, 0x74 }));
        // a stray byte after the checksum is left out; a header alone is no reply
        assertArrayEquals(new int[] { 0x8a, 0 }, bc.parsePacket(new int[] { 0x55, 0xff, 0, 0x8a, 0x75, 0, 0xff, 0x8a, 0x75, 0 }));
        assertNull(bc.parsePacket(new int[] { 0x55, 0xff, 0 }));

        // a firmware file that can't be read is told, and the brick keeps its firmware
        int mark = a.lines.size();
        later(() -> bc.downloadFirmware("nosuch.lgo", lb));
        assertEquals("Alert: Cannot read firmware file nosuch.lgo", alert());
        Thread.sleep(300);
        assertEquals(0, a.since(mark).size());
    }

    @Test
    public void aSilentBrickIsReported() throws Exception {
        CheckboxMenuItem it = (CheckboxMenuItem) lb.serialmenu.getItem(1);
        later(() -> it.dispatchEvent(new ItemEvent(it, ItemEvent.ITEM_STATE_CHANGED, it.getLabel(), ItemEvent.SELECTED)));
        b.signal("STOP");
        menu("Download Code");
        assertEquals("Alert: No interface connected: -1", alert());
        CheckboxMenuItem none = (CheckboxMenuItem) lb.serialmenu.getItem(2);
        later(() -> none.dispatchEvent(new ItemEvent(none, ItemEvent.ITEM_STATE_CHANGED, none.getLabel(), ItemEvent.SELECTED)));
        assertEquals("Alert: Cannot open port /nonexistent/tty", alert());
        // After the failed open no port is picked, so the firmware download stops before sending
        // anything.
        menu("Download Logo Firmware");
        assertEquals("Alert: Please pick a serial port from the menu", alert());
        // Rescans so that tests run after this one find a port picked again.
        later(() -> lb.actionPerformed(new java.awt.event.ActionEvent(lb, 0, "Rescan Ports")));
    }
}
