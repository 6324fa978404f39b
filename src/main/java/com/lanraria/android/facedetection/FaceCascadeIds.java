package com.lanraria.android.facedetection;

/**
 * Holder for a constant set once in the static initializer.
 */
public final class FaceCascadeIds {
    public static final int lbpcascade_frontalface;

    static {
        lbpcascade_frontalface = 2131558903;
    }
}
