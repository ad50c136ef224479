/*
 * Stores one of two automatic sign-in modes in preferences. When a server response reports an
 * expired session, it signs back in with whichever mode is stored and tells the caller, through
 * Callbacks.onReturn, whether to repeat its request. Each store method clears the other mode
 * first, so these methods set at most one of the SIGN_IN and FACEBOOK flags. checkSession reads
 * those flags, calls WSCalls.login or WSCalls.facebookConnect, and answers later from their
 * callbacks. A static retry counter, shared by all callers, caps how many expired responses in a
 * row may end in CALL_AGAIN.
 */
package com.sydazo.webservices;

import android.content.Context;

import com.sydazo.entity.UserInfo;
import com.sydazo.interfaces.BackFromWS;
import com.sydazo.interfaces.Callbacks;
import com.sydazo.utils.LogService;
import com.sydazo.utils.Preferences;

public class SessionHandler {


    private static final String SIGN_IN = "sign_in_automatically";
    private static final String FACEBOOK = "facebook_automatically";
    private static final String SIGN_IN_USERNAME = "sign_in_username";
    private static final String SIGN_IN_PASSWORD = "sign_in_password";
    private static final String FB_FIRST_NAME = "fb_first_name";
    private static final String FB_LAST_NAME = "fb_last_name";
    private static final String FB_EMAIL = "fb_email";
    private static final String FB_ID = "fb_id";
    /**
     * Result codes that checkSession passes to Callbacks.onReturn.
     */
    public static final int CALL_AGAIN = 0;
    public static final int LOGIN_FAILED = 1;
    public static final int SESSION_EXPIRED = 2;
    public static final int CONTINUE = 3;
    /**
     * Goes down by one for each expired-session response. It is reset to 5 on any other response,
     * on a failed or impossible sign-in, or once it runs out. Being static, it is shared by every
     * caller.
     */
    private static int retryCounter = 5;
    private static final String TAG = SessionHandler.class.getSimpleName();

    /**
     * Clearing the Facebook data first leaves only the user-name mode flagged, so checkSession
     * will use this mode.
     */
    public static void storeSimpleSignIn(Context context, String userName, String password){
        clearFacebookData(context);
        Preferences.putString(context, SIGN_IN_USERNAME, userName);
        Preferences.putString(context, SIGN_IN_PASSWORD, password);
        Preferences.putBoolean(context, SIGN_IN, true);
    }

    /**
     * Clears the user-name data first; otherwise checkSession, which checks SIGN_IN before
     * FACEBOOK, would never reach this mode.
     */
    public static void storeFacebookSignIn(Context context, String firstName, String lastName,
                                           String email, String fbId){
        clearSimpleSignInData(context);
        Preferences.putString(context, FB_FIRST_NAME, firstName);
        Preferences.putString(context, FB_LAST_NAME, lastName);
        Preferences.putString(context, FB_EMAIL, email);
        Preferences.putString(context, FB_ID, fbId);
        Preferences.putBoolean(context, FACEBOOK, true);
    }

    /**
     * With both flags false, a later expired session returns SESSION_EXPIRED instead of signing
     * back in.
     */
    public static void clearAllStoredData(Context context){
        clearSimpleSignInData(context);
        clearFacebookData(context);
    }

    /**
     * Writes empty strings rather than removing the keys.
     */
    private static void clearSimpleSignInData(Context context){
        Preferences.putBoolean(context, SIGN_IN, false);
        Preferences.putString(context,SIGN_IN_USERNAME,  "");
        Preferences.putString(context,SIGN_IN_PASSWORD,  "");
    }

    private static void clearFacebookData(Context context){
        Preferences.putBoolean(context, FACEBOOK, false);
        Preferences.putString(context, FB_FIRST_NAME, "");
        Preferences.putString(context, FB_LAST_NAME, "");
        Preferences.putString(context, FB_EMAIL, "");
        Preferences.putString(context, FB_ID, "");
    }

    /**
     * The outcome always reaches the callback, possibly later from a web-service callback. Null
     * data gives CONTINUE without touching the counter.
     */
    public static void checkSession(final Context context, String data, final Callbacks callback){
        if(data == null){
            callback.onReturn(CONTINUE);
        } else {
            // Only this exact text counts as an expired session; any other text, however close,
            // goes to the CONTINUE branch.
            if(data.contentEquals("Session Expired AP9S80N9ADNFD67ADF70BDF")){
                // Session Expired should Login Back
                retryCounter--;
                // User-name sign-in wins when both flags are set.
                if (Preferences.getBoolean(context, SessionHandler.SIGN_IN)) {
                    // SIGNED BACK IN WITH USER + PASS
                    LogService.log(TAG, "Signed back in with user + pass");
                    WSCalls.login(context, Preferences.getString(
                            context, SessionHandler.SIGN_IN_USERNAME),
                            Preferences.getString(context, SessionHandler.SIGN_IN_PASSWORD),
                            new BackFromWS() {
                                @Override
                                public void isSuccess(Object data) {
                                    LogService.log(TAG, "CALL AGAIN");
                                    // Worked example: from 5, the first expired response makes the
                                    // counter 4, and a successful relogin gives CALL_AGAIN. The
                                    // fifth expired response in a row brings it to 0, so even a
                                    // successful relogin gives LOGIN_FAILED and the counter
                                    // returns to 5.
                                    if(retryCounter>0){
                                        callback.onReturn(SessionHandler.CALL_AGAIN);
                                    }else {
                                        retryCounter = 5;
                                        callback.onReturn(SessionHandler.LOGIN_FAILED);
                                    }
                                }

                                @Override
                                public void isError(String error) {
                                    LogService.log(TAG, "LOGIN FAILED");
                                    callback.onReturn(SessionHandler.LOGIN_FAILED);
                                    // Resetting after a failure means the next expired session
                                    // starts a fresh run of five.
                                    retryCounter = 5;
                                }
                            });

                } else {
                    LogService.log(TAG, "Signed back in with FB");
                    // FACEBOOK OR FAILED
                    if (Preferences.getBoolean(context, SessionHandler.FACEBOOK)) {

                        String firstName = Preferences.getString(context, SessionHandler.FB_FIRST_NAME);
                        String lastName = Preferences.getString(context, SessionHandler.FB_LAST_NAME);
                        String fbEmail = Preferences.getString(context, SessionHandler.FB_EMAIL);
                        String fbId = Preferences.getString(context, SessionHandler.FB_ID);
                        // Empties the stored JSESSIONID value and hands the stored Facebook
                        // details to UserInfo, because the facebookConnect call here passes no
                        // user data itself.
                        Preferences.putString(context, "JSESSIONID", "");
                        UserInfo.setFbData(context, firstName, lastName, fbEmail, fbId);

                        WSCalls.facebookConnect(context, new BackFromWS() {
                            @Override
                            public void isSuccess(Object data) {
                                LogService.log(TAG, "CALL AGAIN");
                                // Applies the same counter rule as the user-name path.
                                if(retryCounter>0){
                                    callback.onReturn(SessionHandler.CALL_AGAIN);
                                }else {
                                    retryCounter = 5;
                                    callback.onReturn(SessionHandler.LOGIN_FAILED);
                                }
                            }

                            @Override
                            public void isError(String error) {
                                LogService.log(TAG, "LOGIN FAILED");
                                callback.onReturn(SessionHandler.LOGIN_FAILED);
                                retryCounter = 5;
                            }
                        });
                    } else {
                        // With no stored sign-in mode nothing is retried, and the caller must
                        // handle the expired session itself.
                        LogService.log(TAG, "SESSION EXPIRED");
                        callback.onReturn(SessionHandler.SESSION_EXPIRED);
                        retryCounter = 5;
                    }
                }
            }else {
                // Any response that is not the expired marker ends a run of retries.
                retryCounter = 5;
                LogService.log(TAG, "CONTINUE");
                callback.onReturn(SessionHandler.CONTINUE);
            }
        }
    }
}
