/*
 * Lets code rethrow a checked exception without a throws clause. The generic cast becomes no check
 * at run time, so ex keeps its own type.
 */
package com.torletro.uma.internal;

public final class Unchecked {
    /**
     * Throws ex as it is, checked or not, without wrapping it or declaring it.
     */
    public static void rethrow(Throwable ex) {
        Unchecked.<RuntimeException>throwAs(ex);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwAs(Throwable ex) throws T {
        throw (T) ex;
    }

    private Unchecked() {}
}
