package com.sydazo.networkmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sydazo.networkmanager.task.InfoTask;
import com.sydazo.networkmanager.task.ResponseError;
import com.sydazo.standin.ServiceStandIn;
import com.sydazo.utils.Preferences;
import com.sydazo.utils.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NetworkManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The list is synchronized because tasks may add to it away from the test thread while
     * idleUntil polls it.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
    private ServiceStandIn service;

    @Before
    public void setUp() throws Exception {
        // Only the singleton is cleared here; the domains and mStatus carry over between tests.
        setStatic("mInstance", null);
        service = new ServiceStandIn();
    }

    @After
    public void tearDown() {
        service.stop();
        NetworkManager.IsEnablePushNotification = true;
    }

    @Test
    public void startRegistersThenInitsAndAppliesTheDomains() throws Exception {
        // Old domains are set first so the assertion on getUriConfig shows init replacing them.
        NetworkManager.updateUriDomain("https://old.example", "https://old.example");
        NetworkManager manager = start();
        String deviceId = Preferences.getDeviceID(context);
        assertEquals(NetworkManager.ResponseStatus.OK, manager.getInitResp().getStatus());
        assertEquals(deviceId, manager.getRegId());
        assertEquals("https://app.imagesvc.example/service/config", NetworkManager.getUriConfig());
        // There is exactly one recorded request, and it carries the device id as phoneid. That id
        // is also the registration id in this run.
        assertEquals(1, service.requests.size());
        assertTrue(service.requests.get(0).contains("phoneid=" + deviceId));

        // A kept id is reused while the app version is the same.
        setStatic("mInstance", null);
        Preferences.setRegisterID(context, "kept-id");
        Preferences.setAppVersion(context, Util.getAppVersion(context));
        assertEquals("kept-id", start().getRegId());
    }

    @Test
    public void initWithoutRegistrationIdFailsAndIsRetried() throws Exception {
        NetworkManager.IsEnablePushNotification = false;
        NetworkManager.initNetworkManager(context);
        idleUntil(() -> service.requests.size() == 4 && isReady());
        assertNull(NetworkManager.getInstance().getInitResp());
        assertEquals(4, service.requests.size());
        assertTrue(service.requests.get(0).startsWith("/service/V2/init "));
    }

    @Test
    public void queueRunsOneAtATimeHighPriorityFirstAndOthersOnlyAfterInit() throws Exception {
        // A stored id together with the current app version lets start-up keep that id instead of
        // fetching a new one.
        Preferences.setRegisterID(context, "kept-id");
        Preferences.setAppVersion(context, Util.getAppVersion(context));
        NetworkManager.initNetworkManager(context);
        NetworkManager manager = NetworkManager.getInstance();
        // Queued ahead of init, so it comes up before init has succeeded: it is not run, and is
        // told so.
        manager.add(new Task("early"), NetworkManager.HIGHEST_TASK_PRIORITY);
        idleUntil(() -> manager.getInitResp() != null && isReady());
        // Only the error callback ran for it; run() was never called.
        assertArrayEquals(new String[] {"early error"}, ran.toArray());
        ran.clear();

        // The expected order shows a starting as soon as it is added, then c overtaking b by
        // priority. Each task finishes before the next starts, since each " done" entry follows
        // its own name.
        manager.add(new Task("a"));
        manager.add(new Task("b"));
        manager.add(new Task("c"), NetworkManager.HIGHEST_TASK_PRIORITY);
        idleUntil(() -> ran.size() == 6);
        assertArrayEquals(new String[] {"a", "a done", "c", "c done", "b", "b done"}, ran.toArray());
    }

    @Test
    public void foldersAndHelpers() throws Exception {
        NetworkManager manager = start();
        assertEquals(context.getFilesDir().getAbsolutePath(), NetworkManager.getFilesFolderPath());
        assertEquals(context.getCacheDir().getAbsolutePath(), NetworkManager.getCacheFolderPath());

        // Robolectric's default active network counts as connected, and clearing it through the
        // shadow makes isConnected false.
        assertTrue(NetworkManager.isConnected());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(NetworkManager.isConnected());

        // This sets the JVM default zone, which getTimeZone is expected to report by its ID.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        assertEquals("Asia/Taipei", NetworkManager.getTimeZone());

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("platform", "kept"));
        // The four new pairs are appended after the existing platform entry, which stays first.
        NetworkManager.addPlatformProductVersionAndType(params);
        assertEquals("[platform=kept, platform=android, product=SydaZo APP, version=Android, "
                + "versiontype=Free on Google Play]", params.toString());

        // Without the flag file: production, and no reg-id file.
        File flag = new File((String) getStatic("DEBUG_TEST_SERVER_FLAG_FILE_PATH"));
        File regIdFile = new File((String) getStatic("DEBUG_REG_ID_FILE_PATH"));
        assertFalse(NetworkManager.isTestServer());
        manager.createRegIdFile("reg-1", context);
        assertFalse(regIdFile.exists());

        // Creating the flag file, parent folders first, switches on isTestServer. createRegIdFile
        // then writes the id, an empty line and the device id, joined by NEW_LINE.
        flag.getParentFile().mkdirs();
        flag.createNewFile();
        assertTrue(NetworkManager.isTestServer());
        manager.createRegIdFile("reg-1", context);
        String nl = NetworkManager.NEW_LINE;
        assertEquals("reg-1" + nl + nl + Preferences.getDeviceID(context),
                new String(Files.readAllBytes(regIdFile.toPath()), "UTF-8"));
    }

    /**
     * The caller must have cleared mInstance first, and this returns only once an init response
     * and READY status are both seen.
     */
    private NetworkManager start() throws Exception {
        NetworkManager.initNetworkManager(context);
        NetworkManager manager = NetworkManager.getInstance();
        idleUntil(() -> manager.getInitResp() != null && isReady());
        return manager;
    }

    private static boolean isReady() throws Exception {
        return getStatic("mStatus") == NetworkManager.Status.READY;
    }

    /**
     * Runs pending main-looper work up to 600 times, 50 ms apart (about 30 seconds), so posted
     * work can run while the manager's threads progress. If done is still false at the end, the
     * test fails with "timed out".
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    private static Object getStatic(String name) throws Exception {
        Field field = NetworkManager.class.getDeclaredField(name);
        field.setAccessible(true);
        // Field.get ignores its argument for a static field.
        return field.get(NetworkManager.getInstance());
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = NetworkManager.class.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works here because every field set this way is static.
        field.set(null, value);
    }

    /**
     * Each task records its start, pauses 50 ms, then records its end, so overlapping runs would
     * interleave their entries. callError records name + " error".
     */
    private class Task extends InfoTask {
        private final String name;

        Task(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            ran.add(name);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // This override of run() declares no checked exceptions, so the interruption is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
            ran.add(name + " done");
        }

        @Override
        public void callError(ResponseError responseError) {
            ran.add(name + " error");
        }
    }
}
