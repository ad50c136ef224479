/*
 * Tests SessionHandler's stored sign-ins and its session check, which reads a service reply and
 * reports exactly one result code through a callback. The handler keeps sign-in data and the
 * session id in Preferences, so the tests set that state first and read it back afterwards. An
 * expired reply makes the handler sign back in with whatever is stored, against a local service
 * that records each request as text. Expiries in a row are counted, and the count is reset between
 * tests by a plain check in setUp. The check helper waits for the callback by idling the main
 * looper.
 */
package com.sydazo.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sydazo.standin.ServiceStandIn;
import com.sydazo.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SessionHandlerTest {

    /**
     * The reply that the handler treats as an expired session; passing it forces a sign-in
     * attempt.
     */
    private static final String EXPIRED = "Session Expired AP9S80N9ADNFD67ADF70BDF";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new service for each test, stopped after it; its requests list keeps every request in
     * order, as text starting with the path and the form parameters.
     */
    private ServiceStandIn service;

    @Before
    public void setUp() throws Exception {
        service = new ServiceStandIn();
        check("any reply"); // sets the retry counter back to five
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void storesAndClearsSignIns() {
        SessionHandler.storeSimpleSignIn(context, "ann", "secret");
        assertTrue(Preferences.getBoolean(context, "sign_in_automatically"));
        assertEquals("ann", Preferences.getString(context, "sign_in_username"));
        assertEquals("secret", Preferences.getString(context, "sign_in_password"));

        // Storing the Facebook sign-in switches off the name-and-password sign-in and empties its
        // username, so only one kind stays active.
        SessionHandler.storeFacebookSignIn(context, "Ann", "Lee", "ann@example.com", "fb-1");
        assertFalse(Preferences.getBoolean(context, "sign_in_automatically"));
        assertEquals("", Preferences.getString(context, "sign_in_username"));
        assertTrue(Preferences.getBoolean(context, "facebook_automatically"));
        assertEquals("fb-1", Preferences.getString(context, "fb_id"));

        // Storing the simple sign-in again clears the Facebook fields in turn.
        SessionHandler.storeSimpleSignIn(context, "ann", "secret");
        assertFalse(Preferences.getBoolean(context, "facebook_automatically"));
        assertEquals("", Preferences.getString(context, "fb_email"));

        // Clearing turns the automatic flag off, and the stored fields read back as empty strings.
        SessionHandler.clearAllStoredData(context);
        assertFalse(Preferences.getBoolean(context, "sign_in_automatically"));
        assertEquals("", Preferences.getString(context, "sign_in_password"));
    }

    @Test
    public void otherRepliesContinueAndNothingKeptExpires() throws Exception {
        // A null reply is not the expired one, so the check continues; with nothing stored, an
        // expired reply cannot sign back in, reports SESSION_EXPIRED and sends no request at all.
        assertEquals(SessionHandler.CONTINUE, check(null));
        assertEquals(SessionHandler.SESSION_EXPIRED, check(EXPIRED));
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void expiredSessionSignsBackInWithNameAndPassword() throws Exception {
        SessionHandler.storeSimpleSignIn(context, "ann", "secret");
        // The expiry triggers a login with the stored name and password, and the session id that
        // comes back is kept under JSESSIONID for later calls.
        assertEquals(SessionHandler.CALL_AGAIN, check(EXPIRED));
        String session = Preferences.getString(context, "JSESSIONID");
        assertFalse(session.isEmpty());
        assertEquals("/service/V2/login username=ann&password=secret", service.requests.get(0));

        // The kept session goes back with the next call; the fifth expiry in a row fails.
        assertEquals(SessionHandler.CALL_AGAIN, check(EXPIRED));
        assertTrue(service.requests.get(1).endsWith(" Cookie: JSESSIONID=" + session));
        assertEquals(SessionHandler.CALL_AGAIN, check(EXPIRED));
        assertEquals(SessionHandler.CALL_AGAIN, check(EXPIRED));
        assertEquals(SessionHandler.LOGIN_FAILED, check(EXPIRED));
        // After the failure the counter starts over, so the sixth expiry retries again.
        assertEquals(SessionHandler.CALL_AGAIN, check(EXPIRED));

        SessionHandler.storeSimpleSignIn(context, "ann", "");
        // An empty stored password gives no usable sign-in, so this expiry fails even though
        // retries remain.
        assertEquals(SessionHandler.LOGIN_FAILED, check(EXPIRED));
    }

    @Test
    public void expiredSessionSignsBackInWithFacebook() throws Exception {
        // An old session id is put in first, so the test can show that the Facebook sign-in
        // replaces it.
        Preferences.putString(context, "JSESSIONID", "old");
        SessionHandler.storeFacebookSignIn(context, "Ann", "Lee", "ann@example.com", "fb-1");
        assertEquals(SessionHandler.CALL_AGAIN, check(EXPIRED));
        // Parameters are form-encoded, so the @ in the email is sent as %40.
        assertEquals("/service/V2/facebookConnect firstname=Ann&lastname=Lee&email=ann%40example.com&fbid=fb-1",
                service.requests.get(0));
        assertNotEquals("old", Preferences.getString(context, "JSESSIONID"));

        SessionHandler.storeFacebookSignIn(context, "Ann", "Lee", "", "fb-1");
        // With an empty email the Facebook sign-in cannot succeed, so the check reports
        // LOGIN_FAILED.
        assertEquals(SessionHandler.LOGIN_FAILED, check(EXPIRED));
    }

    /**
     * Runs one check and waits up to 200 rounds of 50 ms, about ten seconds, idling the main
     * looper each round so that a posted callback can run. It then requires exactly one code, so a
     * callback that never fires, or fires twice, fails the test.
     */
    private int check(String data) throws Exception {
        final List<Integer> codes = new ArrayList<Integer>();
        SessionHandler.checkSession(context, data, code -> codes.add(code));
        for (int i = 0; i < 200 && codes.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, codes.size());
        return codes.get(0);
    }
}
