/*
 * Gives package classes the Countly instance through Countly's ACCESSOR.
 */
package com.torletro.uma;

import com.torletro.uma.countly.Countly;

final class UMACountly {
    static Countly getInstance() {
        return Countly.ACCESSOR.getInstance();
    }

    private UMACountly() {}
}
