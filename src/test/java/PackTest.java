import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PackTest {
    // Entries are preloaded by mask (the others stay null) or read from the file; empty and
    // out-of-range entries are null; a pack whose name holds the one asked for stays open.
    @Test
    public void readsEntriesByMaskOrFromTheFile() throws Exception {
        // Bit 10 of the mask preloads only entry 10.
        GameState.openPack("/su", true, 1L << 10);
        assertEquals(12, GameState.packEntryCount);
        assertNull(GameState.loadPackEntry(3));
        assertEquals(15, GameState.loadPackEntry(10).length);
        assertNull(GameState.loadPackEntry(9));
        assertNull(GameState.loadPackEntry(11));
        assertNull(GameState.loadPackEntry(-1));
        final byte[][] preloaded = GameState.packData;
        // "/su" is already open, so nothing is reloaded and packData is the same array.
        GameState.openPack("/su", true, -1L);
        assertSame(preloaded, GameState.packData);
        GameState.closePack();
        // Without preloading, packData stays null and entries are read from the file when asked
        // for.
        GameState.openPack("/su", false, -1L);
        assertNull(GameState.packData);
        final byte[] strings = GameState.loadPackEntry(3);
        // The strings entry ends in a 0 byte.
        assertEquals(0, strings[strings.length - 1]);
        GameState.openPack("/s0", true, -1L);
        assertEquals("/s0", GameState.packName);
        assertEquals(12, GameState.packEntryCount);
        GameState.openPack("/l", true, 0L);
        assertNull(GameState.packName);
    }
}
