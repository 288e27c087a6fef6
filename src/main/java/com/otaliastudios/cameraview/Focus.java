/*
 * Camera focus modes, each tied to an integer code. fromValue maps a code back to its mode and
 * returns null for an unknown code.
 */
package com.otaliastudios.cameraview;

public enum Focus implements Control {
    AUTO(0),
    FIXED(1),
    INFINITY(2);
    
    static final Focus DEFAULT = AUTO;
    private int value;

    Focus(int i) {
        this.value = i;
    }

    int value() {
        return this.value;
    }

    static Focus fromValue(int i) {
        for (Focus focus : values()) {
            if (focus.value() == i) {
                return focus;
            }
        }
        return null;
    }
}
