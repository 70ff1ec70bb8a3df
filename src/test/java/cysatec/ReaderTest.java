/*
 * Checks that Reader.read turns text into an Object array of words, integers written in decimal or
 * $-hex, doubles, quoted strings and nested bracketed lists.
 */
package cysatec;

import static org.junit.Assert.*;

import org.junit.Test;

public class ReaderTest {
    @Test
    public void readsALibrarySection() {
        Object[] r = Reader.read(" beep 0 $c1e\n[1 $ff [2 -3] \"a [b]\"]x - 2.5");
        assertEquals(7, r.length);
        // assertSame passes only if the parsed word is the very same object as the "beep" literal,
        // not just an equal string.
        assertSame("beep", r[0]);
        assertEquals(0, r[1]);
        assertEquals(0xc1e, r[2]);
        Object[] list = (Object[]) r[3];
        assertEquals(1, list[0]);
        assertEquals(255, list[1]);
        assertArrayEquals(new Object[] { 2, -3 }, (Object[]) list[2]);
        assertEquals("a [b]", list[3]);
        assertEquals("x", r[4]);
        assertEquals("-", r[5]);
        assertEquals(2.5, r[6]);
    }
}
