/*
 * Checks that the two share events report fixed event names and build their parameter maps only
 * from the arguments that have a value. When neither argument has a value, the map is null rather
 * than empty.
 */
package com.sydazo.utils.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareItemEventTest {

    @Test
    public void eventsCarryTheirNameAndOnlyNonEmptyValues() {
        // An empty second argument is left out, so the map holds only the target entry.
        ShareItemEvent share = new ShareItemEvent("Facebook", "");
        assertEquals("Which post is popular in our user group?", share.getEventName());
        assertEquals(Collections.singletonMap("Target", "Facebook"), share.getParams());

        UMAShareItemEvent uma = new UMAShareItemEvent(null, "Birthday");
        assertEquals("ICF_Which_post_is_popular_in_our_user_group?", uma.getEventName());
        assertEquals(Collections.singletonMap("Template", "Birthday"), uma.getParams());

        assertNull(new UMAShareItemEvent("", null).getParams());
    }
}
