package cysatec;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

/** Runs the program the way a user starts it, against the device stand-in, and drives its window. */
class Harness {
    /**
     * The running program's window, set by start and used by every helper.
     */
    static CysaTec lb;

    /** The stand-in's printed lines. */
    static class Device {
        final Process process;
        /**
         * A synchronized Vector, so the reader thread can add lines while tests copy them.
         */
        final List<String> lines = new Vector<>();
        final String link;

        Device(String kind) throws Exception {
            link = new File(System.getProperty("java.io.tmpdir"), "cysatec-" + kind + "-" + System.nanoTime()).getPath();
            process = new ProcessBuilder("python3", "stubs/device.py", kind, link).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                process.destroyForcibly();
                new File(link).delete();
            }));
            BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
            r.readLine(); // its path, printed once the link is made
            Thread t = new Thread(() -> {
                try {
                    for (String l; (l = r.readLine()) != null; ) lines.add(l);
                } catch (Exception e) {}
            });
            t.setDaemon(true);
            t.start();
        }

        /** Waits for a line starting with s, and returns the lines printed since mark. */
        List<String> await(int mark, String s) throws Exception {
            // Polls 100 times 50 ms, five seconds in all, before failing with what was printed.
            for (int i = 0; i < 100; i++) {
                List<String> l = since(mark);
                for (String x : l) if (x.startsWith(s)) return l;
                Thread.sleep(50);
            }
            throw new AssertionError("device printed no " + s + " in " + since(mark));
        }

        List<String> since(int mark) {
            // Locks the Vector so no line is added between reading its size and copying the range.
            synchronized (lines) {
                return new Vector<>(lines.subList(mark, lines.size()));
            }
        }

        void signal(String sig) throws Exception {
            new ProcessBuilder("kill", "-" + sig, "" + process.pid()).start().waitFor();
        }
    }

    static void start(String device, String... ports) throws Exception {
        // CommPortIdentifier splits this property on ':', so the ports appear in the order given
        // here.
        System.setProperty("cysatec.ports", String.join(":", ports));
        CysaTec.main(new String[] { device });
        lb = CysaTec.lb;
        idle();
    }

    static void idle() throws Exception {
        // An empty task run with invokeAndWait returns only once every event queued before it has
        // been handled.
        EventQueue.invokeAndWait(() -> {});
    }

    static void later(Runnable r) throws Exception {
        EventQueue.invokeLater(r);
        idle();
    }

    /** Picks a menu item the way a click does. */
    static void menu(String label) throws Exception {
        MenuBar mb = lb.getMenuBar();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            Menu m = mb.getMenu(i);
            for (int j = 0; j < m.getItemCount(); j++) {
                MenuItem it = m.getItem(j);
                if (it.getLabel().equals(label)) {
                    // The first item with that label in any menu gets the event; an unknown label
                    // fails the test.
                    later(() -> it.dispatchEvent(new ActionEvent(it, ActionEvent.ACTION_PERFORMED, label)));
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    static Window showing(Class<?> kind) throws Exception {
        // Polls for five seconds, 200 times 25 ms. When a Dialog is asked for, file dialogs and
        // progress bars don't count, so only message dialogs match.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && kind.isInstance(w) && (kind != Dialog.class || !(w instanceof FileDialog || w instanceof ProgressBar)))
                    return w;
            Thread.sleep(25);
        }
        throw new AssertionError("no " + kind.getSimpleName() + " shown");
    }

    /** Presses a button of the dialog on show, and returns the dialog's title and message. */
    static String press(String button) throws Exception {
        Dialog d = (Dialog) showing(Dialog.class);
        // The title, ": ", then the text of every label in the dialog, depth-first.
        String text = d.getTitle() + ": " + labels(d);
        Button b = (Button) find(d, button);
        later(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, button)));
        // Waits up to two seconds for the dialog to close before returning.
        for (int i = 0; i < 100 && d.isShowing(); i++) Thread.sleep(20);
        return text;
    }

    static String alert() throws Exception {
        return press("OK");
    }

    static String labels(Container c) {
        String s = "";
        for (Component x : c.getComponents()) {
            if (x instanceof Label) s += ((Label) x).getText();
            if (x instanceof Container) s += labels((Container) x);
        }
        return s;
    }

    static Component find(Container c, String label) {
        for (Component x : c.getComponents()) {
            if (x instanceof Button && ((Button) x).getLabel().equals(label)) return x;
            // Searches nested containers depth-first and returns the first button whose label
            // matches.
            Component inner = x instanceof Container ? find((Container) x, label) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Answers the file dialog on show with a path, as a user typing it and pressing OK. */
    static void answerFile(File f) throws Exception {
        FileDialog fd = (FileDialog) showing(FileDialog.class);
        EventQueue.invokeLater(() -> {
            // The trailing separator makes directory plus file name a full path.
            fd.setDirectory(f.getParent() + File.separator);
            fd.setFile(f.getName());
            // Hiding the dialog lets the program's file dialog call return with the path set.
            fd.setVisible(false);
        });
        idle();
        // The second wait covers events the program queues once the dialog has returned.
        idle();
    }

    static void mouse(Component c, int id, int x, int y, int modifiers, int clicks) throws Exception {
        // Each event is dispatched on the event thread and handled before the next is sent.
        later(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, clicks, false)));
    }

    static void drag(Component c, int x, int y, int x2, int y2, int modifiers) throws Exception {
        mouse(c, MouseEvent.MOUSE_ENTERED, x, y, 0, 0);
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y, modifiers, 1);
        // The midpoint drag comes before the final one, so the canvas sees movement before the
        // release.
        mouse(c, MouseEvent.MOUSE_DRAGGED, (x + x2) / 2, (y + y2) / 2, modifiers, 0);
        mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2, modifiers, 0);
        mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, modifiers, 1);
    }

    static void click(Component c, int x, int y, int clicks) throws Exception {
        mouse(c, MouseEvent.MOUSE_ENTERED, x, y, 0, 0);
        // Passing 2 as clicks makes the press and release a double-click.
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y, 0, clicks);
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 0, clicks);
    }

    static void type(Component c, String s) throws Exception {
        for (char ch : s.toCharArray())
            later(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch)));
    }

    /** Adds a block to the canvas as a user dropping it there, snapped to a near dock. */
    static Block put(String name, int x, int y) throws Exception {
        BlockCanvas bc = lb.blockcanvas;
        Block[] b = new Block[1];
        later(() -> {
            b[0] = BlockFactory.newBlock(name, x, y);
            // Inserted at index 0, in front of the other blocks, and registered as a procedure
            // when it is a start block.
            bc.blocks.insertElementAt(b[0], 0);
            if (name.equals("start")) bc.procedures.addElement(b[0]);
            // Released at its own position, so it snaps when it lies near a matching dock.
            bc.releaseBlock(b[0], x, y);
            bc.unselect();
        });
        // The array carries the block out of the lambda; later has already waited for the lambda
        // to run.
        return b[0];
    }

    /** Drags a block from a palette group onto the canvas, releasing at canvas point (x, y). */
    static Block fromPalette(int group, String name, int x, int y) throws Exception {
        BlockSelector bs = lb.blockselector;
        // Group buttons sit two to a row, so group 2 is the first button in the second row.
        Component button = ((Container) bs.groupSelector.getComponent(group / 2)).getComponent(group % 2);
        click(button, 5, 5, 1);
        BlockSelectCanvas c = bs.bscanvas;
        int px = bs.palettewidth / 3, py = 0;
        while (!name.equals(c.choices[c.pixmap[py * bs.palettewidth + px]])) py++;
        py += 3;
        // Canvas points are given relative to the palette, which lies the selector's width plus 3
        // pixels to the canvas's left.
        int off = bs.getSize().width + 3;
        drag(c, px, py, x + 12 + off, y + 5, 0);
        // Returns the first block of that type found in the canvas's list.
        for (Object b : lb.blockcanvas.blocks)
            if (((Block) b).type.equals(name)) return (Block) b;
        throw new AssertionError(name + " is not on the canvas");
    }
}
