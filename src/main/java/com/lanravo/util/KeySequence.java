package com.lanravo.util;

/**
 * Simple utility class wrapper around an array to keep a queue of last key presses
 */

public class KeySequence  {

    private int head;
    private Integer[] lastKeys;

    public KeySequence(int size) {
        // Slots hold null until filled, and a null slot never equals a key, so no match occurs
        // before enough presses.
        lastKeys = new Integer[size];
        head = 0;
    }

    public void addKeyPress(int key) {
        lastKeys[head] = key;
        head = (head+1) % lastKeys.length;
    }

    /**
     * This overloads equals rather than overriding Object.equals, so it is only used when called
     * with an Integer array.
     */
    public boolean equals(Integer[] sequence) {
        // sequence must not be longer than the stored keys
        if (sequence.length <= lastKeys.length) {
            // Points at the oldest of the last sequence.length presses. For example, with size 5,
            // head 2 and a length of 3, it starts at 4 and compares slots 4, 0 and 1, newest last.
            int startHead = (head + lastKeys.length - sequence.length) % lastKeys.length;
            for (int i = 0; i < sequence.length; i++) {
                if (!sequence[i].equals(lastKeys[(startHead + i) % lastKeys.length])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
