import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class TextBankTest {
    private static final byte[] STRINGS = "Ab\0\0cd %D\0".getBytes();

    // The strings read the same through the offset table and through the zero bytes; they are
    // upper-cased, empty strings stay empty, ids past the bank read "", and a trimmed bank keeps
    // the strings up to the one it was trimmed at.
    @Test
    public void readsStringsWithOrWithoutTheOffsetTable() throws Exception {
        // As little-endian shorts the table reads 3, 3, 4, 10: three strings, ending just past
        // their zero bytes at 3, 4 and 10.
        GameState.setTextBank(0, TextBankTest.STRINGS, new byte[] { 3, 0, 3, 0, 4, 0, 10, 0 });
        assertEquals("AB||CD %D|", GameState.text(0) + "|" + GameState.text(1) + "|" + GameState.text(2) + "|" + GameState.text(3));
        GameState.setTextBank(0, TextBankTest.STRINGS, null);
        assertEquals("AB||CD %D|", GameState.text(0) + "|" + GameState.text(1) + "|" + GameState.text(2) + "|" + GameState.text(3));
        GameState.trimTextBank(0, 1);
        // Four bytes: "Ab", its zero byte, and the zero byte of the empty string 1.
        assertEquals(4, GameState.textData[0].length);
        assertEquals("AB", GameState.text(0));
    }
}
