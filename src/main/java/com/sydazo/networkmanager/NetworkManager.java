/*
 * Queues network jobs (InfoTask) and runs them one at a time on a single-thread executor by
 * wrapping each in a NetworkAsyncTask. A shared callback calls runNext when a job completes or
 * fails, which takes the next job off the queue. On construction a push registration job (when
 * push is enabled and not Baidu) and an init job are queued first. Until init stores a response,
 * runNext fails every other job through its error callback instead of running it. Service URIs are
 * built from a domain that switches to a test host when a flag file exists on external storage.
 * initNetworkManager must run before getInstance or any static helper that reads mContext.
 */
package com.sydazo.networkmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Environment;

import com.sydazo.networkmanager.task.InfoTask;
import com.sydazo.networkmanager.task.InitResponse;
import com.sydazo.networkmanager.task.InitTask;
import com.sydazo.networkmanager.task.RegisterTask;
import com.sydazo.networkmanager.task.ResponseError;
import com.sydazo.utils.LogService;
import com.sydazo.utils.Preferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NetworkManager {
    private static final String TAG = "NetworkManager";

    public static final int HIGHEST_TASK_PRIORITY = 1;
    public static final int LOWEST_TASK_PRIORITY = 0;

    public enum ResponseStatus {OK, ERROR};

    public static final String FILE_SEPARATOR = File.separator;
    public static final String NEW_LINE = System.getProperty("line.separator");

    public static final String URI_INIT = "https://app.imagesvc.example/service/V2/init";
    public static final String TEST_URI_INIT = "https://apptest.imagesvc.example/service/V2/init";

    private static final boolean DEBUG_FILES = false;

    /**
     * Both flags are read only in the constructor, so changing them after the singleton exists has
     * no effect on registration.
     */
    public static boolean IsBaiduPushNotification = false;
    public static boolean IsEnablePushNotification = true;

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

    private static final String DEBUG_TEST_SERVER_FLAG_FILE_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/torletro/ymk/testserver.config";
    private static final String DEBUG_REG_ID_FILE_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/torletro/ymk/regid.txt";

    /**
     * Static and overwritten by each constructed instance; getFilesFolderPath, getCacheFolderPath
     * and isConnected dereference it, so they need a prior initNetworkManager call.
     */
    private static Context mContext;

    /**
     * Defaults to the production host; every getUri* method reads it at call time, so
     * updateUriDomain changes only URIs built afterwards.
     */
    private static String sUriDomain = "https://app.imagesvc.example";

    private static NetworkManager mInstance = null;

    private InitResponse mInitResp;
    private String mRegId;

    private RegisterTask mRegisterTask = null;
    private InitTask mInitTask;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(1);
    private final AndroidHttpClient mClient = AndroidHttpClient.newInstance("Android UserAgent");
    private final Deque<InfoTask> mQueue = new LinkedBlockingDeque<InfoTask>();
    /**
     * Seeded from the current time and used only for the randomized retry delay.
     */
    private final Random mRandom = new Random(new Date().getTime());

    public enum Status {READY, BUSY}

    /**
     * BUSY while a chain of runNext calls is draining the queue; add starts a new chain only from
     * READY.
     */
    private Status mStatus = Status.READY;

    public static AtomicBoolean mNeedUpdateBaiduInfo = new AtomicBoolean(false);

    public static boolean isDebugFiles() {
        return DEBUG_FILES;
    }

    public static String getFilesFolderPath() {
        return mContext.getFilesDir().getAbsolutePath();
    }

    public static String getCacheFolderPath() {
        return mContext.getCacheDir().getAbsolutePath();
    }

    // Return false on production server.
    public static boolean isTestServer() {
        // The choice rests only on whether the flag file exists, and it is checked again and
        // logged on every call.
        boolean flag = false;

        File file = new File(DEBUG_TEST_SERVER_FLAG_FILE_PATH);
        if (file.exists()) {
            LogService.log(TAG, "test server");
            flag = true;
        } else {
            LogService.log(TAG, "production server");
            flag = false;
        }

        return flag;
    }

    // Create a text file, whose content is regId and the device ID, for debugging.
    public void createRegIdFile(String regId, Context context) {
        // On the production server this writes nothing.
        if (!isTestServer()) {
            return;
        }

        // The file holds the registration ID, then an empty line, then the device ID.
        File file = new File(DEBUG_REG_ID_FILE_PATH);
        // Need to delete the old file.
        file.delete();

        File folder = file.getParentFile();
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                // If the folder cannot be created the method gives up silently, with no log.
                return;
            }
        }

        BufferedWriter bw = null;
        try {
            file.createNewFile();
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(regId);
            bw.write(NetworkManager.NEW_LINE);
            bw.write(NetworkManager.NEW_LINE);
            bw.write(Preferences.getDeviceID(context));
        } catch (IOException e) {
            LogService.err(TAG, "[createRegFile] , exception: ", e);
        } finally {
            // Flush and close are tried separately so that a failing flush still lets the writer
            // be closed.
            if (bw != null) {
                try {
                    bw.flush();
                } catch (IOException e) {
                    LogService.err(TAG, "[createRegFile] , bw.flush() exception: ", e);
                }

                try {
                    bw.close();
                } catch (IOException e) {
                    LogService.err(TAG, "[createRegFile] , bw.close() exception: ", e);
                }
            }
        }
    }

    public static void updateUriDomain(String productionDomain, String testbedDomain) {
        // For example, with the flag file present a later getUriLogin() returns testbedDomain +
        // "/service/V2/login".
        sUriDomain = isTestServer() ? testbedDomain : productionDomain;
        LogService.log(TAG, "sUriDomain: " + sUriDomain);
    }

    public static String getUriInit() {
        return sUriDomain + "/service/V2/init";
    }

    public static String getUriConfig() {
        return sUriDomain + "/service/config";
    }

    public static String getUriGetNoticeIds() {
        return sUriDomain + "/service/getnoticeids";
    }

    public static String getUriGetNoticeIdsV2() {
        return sUriDomain + "/service/V2/getNotices";
    }

    public static String getUriGetNotices() {
        return sUriDomain + "/service/getnotices";
    }

    public static String getUriGetTemplateIds() {
        return sUriDomain + "/service/gettemplateids";
    }

    public static String getUriGetTemplates() {
        return sUriDomain + "/service/gettemplates";
    }

    public static String getUriGetCategoryTotalCount() {
        return sUriDomain + "/service/getcategorytotalcount";
    }

    public static String getUriMarkDownloaded() {
        return sUriDomain + "/service/markdownloaded";
    }

    public static String getUriBeautyTipStatus() {
        return sUriDomain + "/service/V2/getStatus";
    }

    public static String getUriBeautyCategoryList() {
        return sUriDomain + "/service/V2/getFilmCategoryList";
    }

    public static String getUriBeautyFilmList() {
        return sUriDomain + "/service/V2/getFilmList";
    }

    public static String getUriMarkFilmView() {
        return sUriDomain + "/service/V2/filmViewCount";
    }

    public static String getUriMakeupCategoryList() { return sUriDomain + "/service/V2/getMakeUpCategoryList"; }

    public static String getUriMakeupItemList() { return sUriDomain + "/service/V2/getMakeupItemList"; }

    public static String getMakeupItemDoanloadCount() { return sUriDomain + "/service/V2/makeupItemDownloadCount"; }

    public static String getUriLogin() {
        return sUriDomain + "/service/V2/login";
    }

    public static String getUriFacebookConnect() {
        return sUriDomain + "/service/V2/facebookConnect";
    }

    public static String getTimeZone() {
        // Returns the zone ID string, e.g. "Europe/London", not an offset.
        return TimeZone.getDefault().getID();
    }

    /**
     * Appends four fixed pairs and does not check for existing keys, so calling it twice on one
     * list duplicates them.
     */
    public static void addPlatformProductVersionAndType(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("platform", "android"));
        params.add(new BasicNameValuePair("product", "SydaZo APP"));
        params.add(new BasicNameValuePair("version", "Android"));
        params.add(new BasicNameValuePair("versiontype", "Free on Google Play"));
    }

    public NetworkManager(final Context context) {
        mContext = context;

        // This is assigned before any task is queued because init() below reaches runNext, which
        // passes this callback to each NetworkAsyncTask. Cancel does not call runNext, so a
        // cancelled job leaves the chain stopped with the status still BUSY.
        mCallNextCallback = new NetworkAsyncTask.Callback() {
            @Override
            public void complete(Void unused) {
                LogService.log(TAG, "runNext");
                runNext();
            }

            @Override
            public void error(Exception e) {
                LogService.err(TAG, "runNext", e);
                runNext();
            }

            @Override
            public void cancel(Void unused) {
                LogService.log(TAG, "cancel");
            }
        };

        if (NetworkManager.IsEnablePushNotification && !NetworkManager.IsBaiduPushNotification) {
            mRegisterTask = new RegisterTask(context, this, new RegisterTask.Callback() {
                // Starting at 3 allows three re-queues, so four attempts in all. Counts 3, 2 and 1
                // each retry, and at 0 the device ID is used as the registration ID.
                private int retryCount = 3;

                @Override
                public void complete(String regId) {
                    LogService.log(TAG, "mRegisterTask, complete: " + regId);
                    mRegId = regId;
                    mRegisterTask = null;
                }

                @Override
                public void error(ResponseError error) {
                    LogService.log(TAG, "mRegisterTask, error: " + error);

                    if (needRetry(error)) {
                        if (retryCount <= 0) {
                            LogService.log(TAG, "mRegisterTask, retryCount <= 0");

                            mRegId = Preferences.getDeviceID(context);
                            LogService.log(TAG, "mRegisterTask, use installation ID instead: " + mRegId);
                        } else {
                            LogService.log(TAG, "mRegisterTask, try again: " + retryCount);

                            retryCount--;
                            // Pushed to the head so it is the next job runNext takes, ahead of
                            // init and anything queued later.
                            mQueue.addFirst(mRegisterTask);

                            try {
                                // The pause happens inside this callback, before control returns
                                // to whatever invoked it.
                                int ms = getRetryDelayTime();
                                LogService.log(TAG, "mRegisterTask, sleep: " + ms);
                                Thread.sleep(ms);
                            } catch (InterruptedException e) {
                                LogService.log(TAG, "mRegisterTask, InterruptedException: " + e);
                            }
                        }
                    }
                }

                @Override
                public void cancel(Void unused) {
                    LogService.log(TAG, "mRegisterTask, cancel");
                }
            });
        }

        mInitTask = new InitTask(context, this, new InitTask.Callback() {
            // Same budget as registration: three retries after the first failure. When it runs
            // out, mInitResp stays null and only register or init jobs can run.
            private int retryCount = 3;

            @Override
            public void complete(InitResponse resp) {
                LogService.log(TAG, "InitTask complete");
                mInitResp = resp;
                mInitTask = null;
            }

            @Override
            public void error(ResponseError error) {
                LogService.errline(TAG, "InitTask, error: " + error.toString());
                // Clearing the response makes runNext drop every task other than register and
                // init until a later init succeeds.
                mInitResp = null;

                if (needRetry(error)) {

                    if (retryCount <= 0) {
                        LogService.log(TAG, "mInitTask, retryCount <= 0");
                    } else {
                        LogService.log(TAG, "InitTask, init again: " + retryCount);

                        retryCount--;
                        // The same InitTask object is re-queued, so this callback and its counter
                        // carry over to the next attempt.
                        mQueue.addFirst(mInitTask);

                        try {
                            int ms = getRetryDelayTime();
                            LogService.log(TAG, "InitTask, sleep: " + ms);
                            Thread.sleep(ms);
                        } catch (InterruptedException e) {
                            LogService.err(TAG, "InitTask, InterruptedException: ", e);
                        }
                    }
                }
            }

            @Override
            public void cancel(Void unused) {
                LogService.log(TAG, "InitTask, cancel");
            }
        });

        // Runs last so that both tasks and the shared callback exist before the first add starts
        // the queue.
        init();
    }

    /**
     * Only the first call builds the instance; later calls ignore their context, and the check is
     * not synchronized.
     */
    public static void initNetworkManager(final Context context) {
        if (mInstance == null) {
            mInstance = new NetworkManager(context);
        }
    }

    public static NetworkManager getInstance() {
        // The error is only logged; null is still returned, so callers must be prepared for it.
        if (mInstance == null) {
            LogService.errline(TAG, "getInstance error: did not call initNetworkManager first.");
        }

        return mInstance;
    }

    private int getRetryDelayTime() {
        // between [1000, 2000)
        return 1000 + mRandom.nextInt(1000);
    }

    private void init() {
        if (mRegisterTask != null) {
            add(mRegisterTask);
        }

        add(mInitTask);
    }

    /**
     * Unprioritised jobs go to the tail of the queue.
     */
    public synchronized void add(InfoTask task) {
        add(task, LOWEST_TASK_PRIORITY);
    }

    public synchronized void add(InfoTask task, int priority) {
        LogService.log(TAG, "[add] task: " + task);

        // Any priority other than HIGHEST_TASK_PRIORITY, not only LOWEST_TASK_PRIORITY, is treated
        // as tail placement.
        if (priority == HIGHEST_TASK_PRIORITY) {
            mQueue.addFirst(task);
        } else {
            mQueue.add(task);
        }

        if (mStatus == Status.BUSY) {
            LogService.log(TAG, "[add] State.BUSY");
        } else {
            mStatus = Status.BUSY;
            LogService.log(TAG, "[add] runNext");
            // From READY the job starts at once on this call; from BUSY it waits until the running
            // chain reaches it.
            runNext();
        }
    }

    private synchronized void runNext() {
        int size = mQueue.size();
        LogService.log(TAG, "[runNext] size: " + size);

        // An empty queue ends the chain, so the next add restarts it.
        if (size <= 0) {
            mStatus = Status.READY;
        } else {
            InfoTask task = mQueue.remove();
            LogService.log(TAG, "[runNext] first: " + task);

            if (mInitResp != null) {
                // "mInitResp != null" means that init service is done.
                NetworkAsyncTask networkTask = new NetworkAsyncTask(task, mCallNextCallback);
                // From API 11 the one-thread executor makes jobs run strictly one after another.
                // Older versions use execute()'s default scheduling.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    networkTask.executeOnExecutor(mExecutor);
                } else {
                    networkTask.execute();
                }
            } else {
                if (task instanceof RegisterTask || task instanceof InitTask) {
                    NetworkAsyncTask networkTask = new NetworkAsyncTask(task, mCallNextCallback);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        networkTask.executeOnExecutor(mExecutor);
                    } else {
                        networkTask.execute();
                    }
                } else {
                    // The task is dropped and told so through its error callback; the chain goes
                    // on so the queue still drains.
                    task.callError(new ResponseError(ResponseStatus.ERROR, null));
                    // This recurses once for each consecutive job dropped, until it reaches a
                    // runnable job or an empty queue.
                    runNext();
                }
            }
        }
    }

    /**
     * Final, and set only in the constructor, so every NetworkAsyncTask created by runNext shares
     * this instance.
     */
    private final NetworkAsyncTask.Callback mCallNextCallback;

    public AndroidHttpClient getClient() {
        return mClient;
    }

    public InitResponse getInitResp() {
        return mInitResp;
    }

    /**
     * Returns null while no init response is stored, e.g. before init succeeds or after it fails.
     */
    public Long getMemberId() {
        Long memberId = null;

        if (mInitResp == null) {
            LogService.log(TAG, "mInitResp == null");
        } else {
            memberId = mInitResp.getMid();
        }

        return memberId;
    }

    /**
     * Null until registration completes. After the retries run out it holds the device ID instead
     * of a push registration ID.
     */
    public String getRegId() {
        return mRegId;
    }

    public static boolean isConnected() {
        // Returns false both when the service is not a ConnectivityManager and when there is no
        // active connected network.
        Object object = mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (object instanceof ConnectivityManager) {
            ConnectivityManager conn = (ConnectivityManager) object;
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static String ERR_NO_CONNECTION="no connection";

    /**
     * Returns true for a null error or for any exception whose message is not ERR_NO_CONNECTION.
     * For example, a timeout retries, but a "no connection" message gives up at once without using
     * the retry budget.
     */
    private boolean needRetry(ResponseError responseError) {
        return !(responseError != null
                && responseError.getException() != null
                && responseError.getException().getMessage() != null
                && responseError.getException().getMessage().equals(ERR_NO_CONNECTION));
    }
}
