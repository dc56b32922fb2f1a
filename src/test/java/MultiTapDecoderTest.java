/*
 * Tests MultiTapDecoder through its public calls: keypad ids choose which slot each key code
 * fills, presses set per-slot pressed and latched flags that the consume methods clear, and timed
 * key sequences decode to letters. The type helper uses real sleeps, so the letter tests take
 * seconds and rely on a 250 ms gap continuing a run while a 1.2 s pause ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MultiTapDecoderTest {
    /**
     * Slot numbers of keys '2', '3' and '5' on keypad 0.
     */
    private static final byte SLOT_2 = 11;
    private static final byte SLOT_3 = 12;
    private static final byte SLOT_5 = 14;

    /** Presses the keys about 250 ms apart and reads decodeChar() after each press. */
    private static String type(MultiTapDecoder decoder, String keys) throws InterruptedException {
        StringBuilder letters = new StringBuilder();
        for(char key : keys.toCharArray()) {
            // There is no sleep before the first press, and keys are never released, so only press
            // timing shapes the runs.
            if(letters.length() > 0) {
                Thread.sleep(250);
            }
            decoder.pressKey(key);
            letters.append(decoder.decodeChar());
        }
        return letters.toString();
    }

    @Test
    public void keypadIdsSetTheLayout() {
        MultiTapDecoder zero = new MultiTapDecoder((byte) 0);
        // The same code lands in different slots per keypad: -5 fills slot 4 on keypad 0 but slot
        // 3 on keypad 2.
        zero.pressKey(-5);
        zero.pressKey('#');
        assertTrue(zero.consumePressed((byte) 4));
        assertTrue(zero.consumePressed((byte) 7));

        MultiTapDecoder two = new MultiTapDecoder((byte) 2);
        two.pressKey(-20);
        two.pressKey(-5);
        assertTrue(two.consumePressed((byte) 4));
        assertTrue(two.consumePressed((byte) 3));
    }

    @Test
    public void unknownKeypadMapsOnlyCodeZero() {
        MultiTapDecoder decoder = new MultiTapDecoder((byte) 9);
        decoder.pressKey('5');
        assertFalse(decoder.anyPressed());
        // Even with an unmapped keypad id, code 0 still reaches slot 0.
        decoder.pressKey(0);
        assertTrue(decoder.consumePressed((byte) 0));
    }

    @Test
    public void pressIsReadOnce() {
        MultiTapDecoder decoder = new MultiTapDecoder((byte) 0);
        decoder.pressKey('5');
        assertTrue(decoder.consumePressed(SLOT_5));
        assertFalse(decoder.consumePressed(SLOT_5));
    }

    @Test
    public void keyStateRules() {
        MultiTapDecoder decoder = new MultiTapDecoder((byte) 0);
        assertFalse(decoder.anyPressed());
        decoder.pressKey('5');
        assertTrue(decoder.anyPressed());
        assertTrue(decoder.consumeLatched(SLOT_5));
        assertFalse(decoder.consumeLatched(SLOT_5));

        decoder.pressKey('5');
        // Consuming the press also drops its latch, but a later release latches the slot again.
        decoder.consumePressed(SLOT_5);
        assertFalse(decoder.anyPressed());
        assertFalse(decoder.consumeLatched(SLOT_5));

        decoder.releaseKey('5');
        assertTrue(decoder.consumeLatched(SLOT_5));

        decoder.pressKey('3');
        // The pair check passes with either slot pressed; with both pressed it clears both presses
        // and both latches.
        assertTrue(decoder.consumePressedPair(SLOT_2, SLOT_3));
        decoder.pressKey('2');
        decoder.pressKey('3');
        assertTrue(decoder.consumePressedPair(SLOT_2, SLOT_3));
        assertFalse(decoder.anyPressed());
        assertFalse(decoder.consumeLatched(SLOT_2));
        assertFalse(decoder.consumeLatched(SLOT_3));

        decoder.pressKey('5');
        decoder.clearAll();
        assertFalse(decoder.anyPressed());
        assertFalse(decoder.consumeLatched(SLOT_5));

        // A code outside every mapping changes nothing, so slots 0 to 18 all stay unlatched.
        decoder.pressKey(1000);
        decoder.releaseKey(1000);
        assertFalse(decoder.anyPressed());
        for(byte slot = 0; slot < 19; ++slot) {
            assertFalse(decoder.consumeLatched(slot));
        }
    }

    @Test
    public void decodesMultiTapRun() throws InterruptedException {
        // Each press 250 ms after the last moves the letter on: J, then K, then L.
        assertEquals("JKL", type(new MultiTapDecoder((byte) 0), "555"));
    }

    @Test
    public void runsCycleAndKeyChangesStartNewRuns() throws InterruptedException {
        // 5 cycles after three presses, 7 after four; a new key starts over after one, two and
        // three presses.
        assertEquals("JKLJPQRSPQRABDE", type(new MultiTapDecoder((byte) 0), "555577777772233"));
    }

    @Test
    public void pauseKeypadOneAndKeysWithoutLetters() throws InterruptedException {
        MultiTapDecoder decoder = new MultiTapDecoder((byte) 1);
        assertEquals("AB", type(decoder, "22"));
        Thread.sleep(1200);
        // After the 1.2 s pause the run restarts at A, and '#' decodes to '*'.
        assertEquals("A*", type(decoder, "2#"));
    }
}
