/*
 * Integer constants for the normal (0) and affine (1) perspective modes.
 */
package com.torletro.mumph3;

public class MumphDefinitions {
    public static final int kMumphPerspectiveNormal = 0;
    public static final int kMumphPerspectiveAffine = 1;
}
