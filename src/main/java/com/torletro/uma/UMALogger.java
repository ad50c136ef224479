/*
 * Logging contract: session start and stop, recording segmented events with a count and a sum, and
 * flushing.
 */
package com.torletro.uma;

import java.util.Map;

interface UMALogger {
    void onStart();

    void onStop();

    void recordEvent(String key, Map<String, String> segmentation, int count, double sum);

    void flush();
}
