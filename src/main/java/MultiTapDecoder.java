/**
 * Multi-tap decoder that handles key state management and character decoding.
 */
public final class MultiTapDecoder {
    /**
     * Nineteen slots: seven non-digit keys at 0..6, then '#', '*' and '0'..'9' at 7..18. Every
     * index constant must stay below this.
     */
    private static final int KEY_COUNT = 19;
    /**
     * Marks an unmapped key or an empty slot in recentKeys, so it must differ from every index
     * 0..18.
     */
    private static final byte NULL_KEY = -1;

    // key indices for '#', '*' and the digit keys
    private static final byte IDX_POUND = 7;
    private static final byte IDX_STAR = 8;
    private static final byte IDX_0 = 9;
    private static final byte IDX_1 = 10;
    private static final byte IDX_2 = 11;
    private static final byte IDX_3 = 12;
    private static final byte IDX_4 = 13;
    private static final byte IDX_5 = 14;
    private static final byte IDX_6 = 15;
    private static final byte IDX_7 = 16;
    private static final byte IDX_8 = 17;
    private static final byte IDX_9 = 18;

    /**
     * These are the ASCII values of '#', '*' and '0'..'9'.
     */
    private static final int KEYCODE_POUND = 35;
    private static final int KEYCODE_STAR = 42;
    private static final int KEYCODE_0 = 48;
    private static final int KEYCODE_1 = 49;
    private static final int KEYCODE_2 = 50;
    private static final int KEYCODE_3 = 51;
    private static final int KEYCODE_4 = 52;
    private static final int KEYCODE_5 = 53;
    private static final int KEYCODE_6 = 54;
    private static final int KEYCODE_7 = 55;
    private static final int KEYCODE_8 = 56;
    private static final int KEYCODE_9 = 57;

    private boolean[] pressed;
    private boolean[] latched;
    private int[] keyCodes;
    private long minGapMs = 0;
    private long maxWindowMs = 0;
    private long lastPressTime = 0;
    /**
     * Holds up to four key indices of the current multi-tap run. Slot n is filled only when
     * presses 1..n were the same key.
     */
    private byte[] recentKeys = new byte[4];
    private byte sequenceCount = 0;
    KeypadCallback listener;

    public MultiTapDecoder(byte keypadId) {
        this.pressed = new boolean[KEY_COUNT];
        this.latched = new boolean[KEY_COUNT];
        this.keyCodes = new int[KEY_COUNT];
        
        switch(keypadId) {
            // Ids -1, 0 and 1 share one layout, and 2 differs only in slots 0..6. Other ids leave
            // every code at 0, so only key code 0 maps, to index 0.
            case -1:
            case 0:
            case 1:
                keyCodes[0] = -1; keyCodes[1] = -2;
                keyCodes[2] = -3; keyCodes[3] = -4;
                keyCodes[4] = -5; keyCodes[5] = -6;
                keyCodes[6] = -7; keyCodes[IDX_POUND] = KEYCODE_POUND;
                keyCodes[IDX_STAR] = KEYCODE_STAR; keyCodes[IDX_0] = KEYCODE_0;
                keyCodes[IDX_1] = KEYCODE_1; keyCodes[IDX_2] = KEYCODE_2;
                keyCodes[IDX_3] = KEYCODE_3; keyCodes[IDX_4] = KEYCODE_4;
                keyCodes[IDX_5] = KEYCODE_5; keyCodes[IDX_6] = KEYCODE_6;
                keyCodes[IDX_7] = KEYCODE_7; keyCodes[IDX_8] = KEYCODE_8;
                keyCodes[IDX_9] = KEYCODE_9;
                break;
            case 2:
                keyCodes[0] = -1; keyCodes[1] = -6;
                keyCodes[2] = -2; keyCodes[3] = -5;
                keyCodes[4] = -20; keyCodes[5] = -21;
                keyCodes[6] = -22; keyCodes[IDX_POUND] = KEYCODE_POUND;
                keyCodes[IDX_STAR] = KEYCODE_STAR; keyCodes[IDX_0] = KEYCODE_0;
                keyCodes[IDX_1] = KEYCODE_1; keyCodes[IDX_2] = KEYCODE_2;
                keyCodes[IDX_3] = KEYCODE_3; keyCodes[IDX_4] = KEYCODE_4;
                keyCodes[IDX_5] = KEYCODE_5; keyCodes[IDX_6] = KEYCODE_6;
                keyCodes[IDX_7] = KEYCODE_7; keyCodes[IDX_8] = KEYCODE_8;
                keyCodes[IDX_9] = KEYCODE_9;
                break;
            default:
                break;
        }

        // Any id not listed keeps both limits at 0, so recordPress sees every gap as >=
        // maxWindowMs and starts a new run on each press.
        switch(keypadId) {
            case 2:
                minGapMs = 100L;
                maxWindowMs = 1000L;
                break;
            case -1:
                minGapMs = 100L;
                maxWindowMs = 1000L;
                break;
            case 0:
            case 1:
                minGapMs = 100L;
                maxWindowMs = 1000L;
                break;
            default:
                break;
        }
        recentKeys[0] = NULL_KEY; recentKeys[1] = NULL_KEY; recentKeys[2] = NULL_KEY; recentKeys[3] = NULL_KEY; sequenceCount = 0;
    }

    /**
     * Handle key press event. Updates pressed state and latched state.
     * @param keyCode the key code
     */
    public final void pressKey(int keyCode) {
        byte index;
        // The index is NULL_KEY for an unmapped code, and the latch is set only for a mapped key.
        if((index = setKeyState(keyCode, true)) != NULL_KEY) {
            setLatch(index, true);
        }
    
        recordPress(index);
    }

    /**
     * Handle key release event. Clears pressed state and updates latched state.
     * @param keyCode the key code
     */
    public final void releaseKey(int keyCode) {
        setKeyState(keyCode, false);
        setLatchByCode(keyCode, true);
    }

    /**
     * Check if any key is currently pressed.
     * @return true if any key is being held down
     */
    public final boolean anyPressed() {
        for(byte idx = 0; idx < KEY_COUNT; ++idx) {
            if(pressed[idx]) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Check if a specific key (by index) is currently pressed and consume it.
     * 
     * @param index the key index to check
     * @return true if the key was pressed (and will be consumed)
     */
    public final boolean consumePressed(byte index) {
        // Reading and clearing in one call reports a press only once. The latch is cleared as
        // well.
        boolean wasPressed = pressed[index];
        pressed[index] = false;
        latched[index] = false;
        return wasPressed;
    }

    /**
     * Check if either of two specific keys (by index) is currently pressed and consume them.
     *
     * @param index1 the first key index to check
     * @param index2 the second key index to check
     * @return true if either key was pressed (and will be consumed)
     */
    public final boolean consumePressedPair(byte index1, byte index2) {
        // Both keys are cleared, even when the first one alone answers the check.
        boolean wasPressed = pressed[index1];
        if(!wasPressed) {
            wasPressed = pressed[index2];
        }

        pressed[index1] = false; pressed[index2] = false;
        latched[index1] = false; latched[index2] = false;

        return wasPressed;
    }

    /**
     * Check if a specific key (by index) is latched and consume the latch.
     * @param index the key index to check
     * @return true if the key is latched
     */
    public final boolean consumeLatched(byte index) {
        boolean was = latched[index];
        latched[index] = false;
        return was;
    }

    /**
     * Clears all key states and latched flags.
     */
    public final void clearAll() {
        for(byte idx = 0; idx < KEY_COUNT; ++idx) {
            pressed[idx] = false;
            latched[idx] = false;
        }
    }

    /**
     * Set the pressed state of a key by its key code.
     * 
     * @param keyCode the key code to find
     * @param state the state to set (true for pressed, false for released)
     * @return the index of the key, or -1 if the key code is not mapped
     */
    private final byte setKeyState(int keyCode, boolean state) {
        // The first match wins, so a code that appears twice in keyCodes only ever reaches the
        // lower index.
        for(byte idx = 0; idx < KEY_COUNT; ++idx) {
            if(keyCodes[idx] == keyCode) {
                pressed[idx] = state;
                return idx;
            }
        }
        
        return NULL_KEY;
    }

    /**
     * Set the latched state of a key by its key code.
     * @param keyCode the key code to find
     * @param state the state to set (true for latched, false for not latched)
     */
    private final void setLatchByCode(int keyCode, boolean state) {
        for(byte idx = 0; idx < KEY_COUNT; ++idx) {
            if(keyCodes[idx] == keyCode) {
                latched[idx] = state;
                return;
            }
        }
    }


    /**
     * Set the latched state of a key by its index.
     *
     * @param index  the key index to set
     * @param state the state to set (true for latched, false for not latched)
     */
    private final void setLatch(byte index, boolean state) {
        latched[index] = state;
    }

    // keys 7 and 9 carry four letters and accept a fourth press
    private final static boolean isSequenceKey(byte index) {
            // This compares key indices, not key codes; recordPress passes the index returned by
            // setKeyState.
            switch(index) {
                case IDX_7:
                case IDX_9:
                    return true;
            }
            return false;
    }

    private void recordPress(byte index) {
        long now = System.currentTimeMillis();
        // If outside the multi-tap window, start a new run with this press
        if(now - lastPressTime <= minGapMs || now - lastPressTime >= maxWindowMs) {

            recentKeys[0] = index; recentKeys[1] = NULL_KEY; recentKeys[2] = NULL_KEY; recentKeys[3] = NULL_KEY;
            sequenceCount = 1;

        } else {

            if(sequenceCount == 0) {

                recentKeys[0] = index; recentKeys[1] = NULL_KEY; recentKeys[2] = NULL_KEY; recentKeys[3] = NULL_KEY;
                ++sequenceCount;

            } else if(sequenceCount == 1) {

                // check if same key as first
                if(recentKeys[0] == index) {
                    recentKeys[1] = index;
                    ++sequenceCount;
                } else {
                    recentKeys[0] = index; recentKeys[1] = NULL_KEY; recentKeys[2] = NULL_KEY; recentKeys[3] = NULL_KEY;
                    sequenceCount = 1;
                }

            } else if(sequenceCount == 2) {

                // check if same as second
                if (recentKeys[0] == index && recentKeys[1] == index) {
                    recentKeys[2] = index;
                    // Only 7 and 9 go on to a fourth slot. Other keys end the run at three
                    // presses.
                    if(isSequenceKey(index)) {
                        ++sequenceCount;
                    } else {
                        sequenceCount = 0;
                    }
                } else {
                    recentKeys[0] = index; recentKeys[1] = NULL_KEY;  recentKeys[2] = NULL_KEY;  recentKeys[3] = NULL_KEY;
                    sequenceCount = 1;
                }

            } else if(sequenceCount == 3) {

                if (recentKeys[0] == index && recentKeys[1] == index && recentKeys[2] == index) {
                    recentKeys[3] = index;
                    // A fourth press ends the run, so the next press starts over.
                    sequenceCount = 0;
                } else {
                    recentKeys[0] = index; recentKeys[1] = NULL_KEY; recentKeys[2] = NULL_KEY; recentKeys[3] = NULL_KEY;
                    sequenceCount = 1;
                }
            }
        }

        // This is updated on every press, in the window or not, so the gap is always measured from
        // the previous press.
        lastPressTime = now;
    }

    /**
     * Returns the letter for the current run in recentKeys. Each further press of the same key
     * steps one letter on; for example, three presses of '5' give 'L'. Keys without letters give
     * '*'.
     */
    public final char decodeChar() {

        // FOUR PRESSES
        if(recentKeys[3] != NULL_KEY) {
            switch (recentKeys[0]) {
                case IDX_7: return 'S';
                case IDX_9: return 'Z';
                default: return '*';
            }
        }

        // TRIPLE PRESSES
        if(recentKeys[0] == recentKeys[1] && recentKeys[1] == recentKeys[2]) {
            switch (recentKeys[0]) {
                case IDX_2: return 'C';
                case IDX_3: return 'F';
                case IDX_4: return 'I';
                case IDX_5: return 'L';
                case IDX_6: return 'O';
                case IDX_7: return 'R';
                case IDX_8: return 'V';
                case IDX_9: return 'Y';
                default: return '*';
            }
        }

        // DOUBLE PRESSES
        if(recentKeys[0] == recentKeys[1]) {
            switch (recentKeys[0]) {
                case IDX_2: return 'B';
                case IDX_3: return 'E';
                case IDX_4: return 'H';
                case IDX_5: return 'K';
                case IDX_6: return 'N';
                case IDX_7: return 'Q';
                case IDX_8: return 'U';
                case IDX_9: return 'X';
                default: return '*';
            }
        }

        // SINGLE PRESSES
        switch (recentKeys[0]) {
            case IDX_2: return 'A';
            case IDX_3: return 'D';
            case IDX_4: return 'G';
            case IDX_5: return 'J';
            case IDX_6: return 'M';
            case IDX_7: return 'P';
            case IDX_8: return 'T';
            case IDX_9: return 'W';
        }

        return '*'; // fallback
    }
}
