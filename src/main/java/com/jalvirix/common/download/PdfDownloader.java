/*
 * Keeps one shared queue of PDF URLs to fetch into the PDF cache directory, starting a
 * DownloadTask per URL and acting as each task's callback. startDownload asks checkState whether
 * the file is already cached (FINISH), already has a task (RUN), has a partial .tmp file
 * (CONTINUE) or must start fresh (RESUME), and it cancels the other tasks only for RESUME. When a
 * task completes, onDownloadComplete records the URL, starts the next queued URL through
 * autoStartDownload unless stopped, and records the PDF in the database. Listeners get progress on
 * the reporting thread and errors on the main thread.
 */
package com.jalvirix.common.download;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalvirix.common.AppConfig;
import com.jalvirix.common.constants.StorageConstants;
import com.jalvirix.common.dialog.AesCipher;
import com.jalvirix.common.dialog.PdfDbHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.PdfModel;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PdfDownloader implements DownloadTask.DownloadCallback {
    private static final String logTag = "PDFfileDownloader";
    private static final int fileMode = 1;
    private static final int NO_INDEX = -1;
    private static final String downloadDir = StorageConstants.pdfCacheDir;

    /**
     * URLs still waiting to be fetched. The add and set methods keep it free of duplicates, and
     * its head is the URL autoStartDownload picks next.
     */
    private List<String> unDownloadedPaths = new CopyOnWriteArrayList<>();
    /**
     * URLs reported complete. Its size is compared with totalCount to decide when the whole batch
     * is done.
     */
    private Set<String> completedPaths = new HashSet<>();
    /**
     * URLs whose task failed. startDownload takes a URL out of this list when it retries it.
     */
    private List<String> errorPaths = new CopyOnWriteArrayList<>();
    /**
     * Set only when startDownload starts a URL taken from unDownloadedPaths; stopDownload cancels
     * by this key.
     */
    private String currentUrl = null;
    /**
     * Set by stopAllDownloads and when the batch finishes, and cleared by startDownload. While it
     * is true, a completion does not chain to the next URL.
     */
    private boolean stopped = false;
    /**
     * Each entry is a one-key map from a URL to its task. Lookups scan the list, so an entry's
     * index is the task's position.
     */
    private List<Map<String, DownloadTask>> downloadTasks = new CopyOnWriteArrayList<>();
    private List<DownloadListener> listeners = new ArrayList<DownloadListener>();
    /**
     * Size of the current batch. setUnDownloadedPaths resets it, and every addUnDownloadedPath
     * call raises it by one, whether or not the path was new.
     */
    private int totalCount = 0;
    /**
     * Result of checkState: RESUME means no cached file, task or temp file; CONTINUE means a .tmp
     * partial exists; RUN means a task is listed; FINISH means the final file is in the cache
     * directory.
     */
    public static enum DownloadState {
        RESUME, CONTINUE, RUN, FINISH
    }

    /**
     * The JVM initializes an enum once and thread-safely, so the single instance is created lazily
     * on first use of getInstance.
     */
    private enum SingletonHolder {
        Instance;

        private PdfDownloader instance = new PdfDownloader();

        private PdfDownloader get() {
            return instance;
        }
    }

    private PdfDownloader() {
    }

    public static PdfDownloader getInstance() {
        return SingletonHolder.Instance.get();
    }

    /**
     * Returns the state found before acting. RUN does nothing more. RESUME and CONTINUE both start
     * a new task, and FINISH runs the completion path directly so the queue still advances.
     * Example: a URL with a .tmp file gives CONTINUE, so the other tasks keep running and a new
     * task is created beside them.
     */
    public DownloadState startDownload(String downloadUrl) {
        // Clearing the flag lets later completions chain to the next queued URL again.
        stopped = false;
        DownloadState state = checkState(downloadUrl, downloadTasks);
        if (state != DownloadState.RUN
                && state != DownloadState.FINISH
                && state != DownloadState.CONTINUE) {
            stopDownloadOthers(downloadUrl);
        }
        LogManager.logTrace(logTag, " startDownload --- downloadurl : " + downloadUrl + " state : " + state);
        if (state == DownloadState.RESUME || state == DownloadState.CONTINUE) {
            File downloadHome = new File(downloadDir);
            // 若列表中存在没下载之前，或者之前下载过本地才知道而已。直接下载
            if (this.unDownloadedPaths.contains(downloadUrl)) {
                LogManager.logTrace(logTag, " startDownload --- downloadurl : " + downloadUrl + " mUnDownloadPDFfilePath.contains(downloadUrl) ");
                this.unDownloadedPaths.remove(downloadUrl);
                createDownloadTask(downloadUrl, downloadHome);
                // Only this branch records the URL as current, which is what lets stopDownload
                // cancel it by key later.
                currentUrl = downloadUrl;
            } else if (this.errorPaths.contains(downloadUrl)) {
                LogManager.logTrace(logTag, " startDownload --- downloadurl : " + downloadUrl + " mErrorDownloadedPDFfilePath.contains(downloadUrl)");
                this.errorPaths.remove(downloadUrl);
                createDownloadTask(downloadUrl, downloadHome);
            } else {
                LogManager.logTrace(logTag, " startDownload --- downloadurl : " + downloadUrl + " there is not list contain it ! Error !!! ");
                // A URL found in neither list is still downloaded.
                createDownloadTask(downloadUrl, downloadHome);
            }
        } else if (state == DownloadState.FINISH) {
            // 如果已经下载过了
            LogManager.logError(logTag, "--------------------------");
            this.unDownloadedPaths.remove(downloadUrl);
            // Treating a cached file as completed counts it toward totalCount and triggers the
            // next download.
            this.onDownloadComplete(downloadUrl);
        }
        return state;
    }

    /**
     * Starts the first queued URL only when AppConfig.featureEnabled is set, which
     * updateAutoDownloadSetting derives from the preference and the Wi-Fi state. Returns false
     * when the feature is disabled or the queue is empty.
     */
    public boolean autoStartDownload() {
        boolean result = false;
        if (AppConfig.featureEnabled) {
            List<String> list = this.unDownloadedPaths;
            if (!list.isEmpty()) {
                startDownload(list.get(0));
                result = true;
            } else {
                LogManager.logTrace(logTag, " autoStartDownload but mUnDownloadPDFfilePath is empty ! ");
            }
        }
        return result;
    }

    /**
     * Cancels every listed task and sets stopped, but leaves the task list and the queue
     * unchanged.
     */
    public void stopAllDownloads() {
        stopped = true;
        List<Map<String, DownloadTask>> list = this.downloadTasks;
        String downloadUrl = currentUrl;
        LogManager.logTrace(logTag, " stopAllDownload downloadurl : " + downloadUrl);
        for (Map<String, DownloadTask> map : list) {
            // Each map is built by createDownloadTask with exactly one entry, so its first key is
            // the URL.
            String key = map.keySet().iterator().next();
            LogManager.logDebug(logTag, " stopAllDownload -- key : " + key);
            DownloadTask task = map.get(key);
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Cancels any task keyed by currentUrl and removes that entry, returning true if a task was
     * found. URLs that were started without becoming current are not affected.
     */
    public boolean stopDownload() {
        boolean result = false;
        List<Map<String, DownloadTask>> list = downloadTasks;
        String downloadUrl = currentUrl;
        LogManager.logTrace(logTag, " stopDownload downloadurl : " + downloadUrl);
        for (Map<String, DownloadTask> map : list) {
            DownloadTask task = map.get(downloadUrl);

            if (task != null) {
                task.cancel();
                result = true;
            }
        }
        removeTaskByPath(downloadUrl);

        return result;
    }

    public boolean stopDownloadOthers(String downloadUrl) {
        boolean result = false;
        List<Map<String, DownloadTask>> list = new ArrayList<Map<String, DownloadTask>>();
        // Iterates over a snapshot copy, because removeOtherTasks may clear downloadTasks while
        // the loop runs.
        list.addAll(downloadTasks);
        String currentDownloadUrl = downloadUrl;
        LogManager.logTrace(logTag, " stopDownloadOthers downloadurl : " + currentDownloadUrl);

        // keep one task
        for (Map<String, DownloadTask> map : list) {
            String key = map.keySet().iterator().next();
            LogManager.logDebug(logTag, " stopDownloadOthers -- key : " + key);

            if (!key.equals(currentDownloadUrl)) {
                DownloadTask task = map.get(key);
                if (task != null) {
                    task.cancel();
                }
            }
            // The result is true whenever any task is listed, even if the only task is
            // downloadUrl's own.
            result = true;
            removeOtherTasks(currentDownloadUrl);
        }
        return result;
    }

    /**
     * Rebuilds the queue through a HashSet, so duplicates are dropped but queue order may change.
     * Returns the new queue size. Example: with queue [a, b], adding a returns 2 while totalCount
     * still rises by one.
     */
    public int addUnDownloadedPath(String path) {
        Set<String> set = new HashSet<String>(this.unDownloadedPaths);
        set.add(path);
        this.totalCount++;
        // Clear then addAll replaces the contents in place, so every method keeps working on the
        // same list object.
        this.unDownloadedPaths.clear();
        this.unDownloadedPaths.addAll(set);
        return this.unDownloadedPaths.size();
    }

    /**
     * Replaces the queue with the distinct non-empty paths from collection and makes that count
     * the batch total. Example: [a, "", a, b] gives 2.
     */
    public int setUnDownloadedPaths(Collection<? extends String> collection) {
        List<String> list = this.unDownloadedPaths;
        Set<String> set = new HashSet<String>();

        list.clear();

        for (String path : collection) {
            if (!TextUtils.isEmpty(path)) {
                // path is available ,then add the list;
                set.add(path);
            }
        }

        list.addAll(set);

        this.totalCount = list.size();
        return list.size();
    }

    /**
     * Empties all tracking state without cancelling running tasks, which still have this object as
     * their callback.
     */
    public void reset() {
        this.unDownloadedPaths.clear();
        this.completedPaths.clear();
        this.errorPaths.clear();
        this.downloadTasks.clear();
        this.totalCount = 0;
    }

    /***
     * add a listener
     *
     * @return true if adding it succeed
     */
    public boolean addListener(DownloadListener downloadListener) {
        boolean result = false;
        // Listeners are compared with equals, so the same listener is registered at most once.
        if (!this.listeners.contains(downloadListener)) {
            this.listeners.add(downloadListener);
            result = true;
        }

        return result;
    }

    /***
     * remove a listener
     *
     * @return true if removing it succeed
     */
    public boolean removeListener(DownloadListener listener) {
        return this.listeners.remove(listener);
    }

    public int getUnDownloadedCount() {
        return this.unDownloadedPaths.size();
    }

    public int getCompletedCount() {
        return this.completedPaths.size();
    }

    /**
     * 根据本地文件、下载任务和临时文件判断当前url的下载状态
     */
    private DownloadState checkState(String downloadPdfPath,
                                     List<Map<String, DownloadTask>> list) {
        DownloadState state = DownloadState.RESUME;
        // The checks run in a fixed order: a cached final file beats a listed task, and a listed
        // task beats a temp file.
        boolean isNeed = isNeedDownload(downloadPdfPath);
        if (!isNeed) {
            return DownloadState.FINISH;
        }

        // 判断是否正在下载,若是,则返回位置,若不是返回值为-1;
        int position = findTaskIndex(list, downloadPdfPath);
        if (position != -1) {
            return DownloadState.RUN;
        }

        if (hasTempFile(downloadPdfPath)) {
            return DownloadState.CONTINUE;
        }

        return state;
    }

    /**
     * The task is started first and then registered, with this object as its callback, in a new
     * one-key map appended to the list.
     */
    private void createDownloadTask(String downloadUrl, File downloadHome) {
        DownloadTask task = DownloadTask.create(MyApplication.getAppContext(), downloadUrl);
        task.setCallback(this);
        task.start(downloadHome, fileMode);
        Map<String, DownloadTask> map = new HashMap<String, DownloadTask>();
        map.put(downloadUrl, task);
        List<Map<String, DownloadTask>> list = this.downloadTasks;
        list.add(map);
        this.downloadTasks = list;
        LogManager.logTrace(logTag, " fileDownloadMaps size : " + list.size() + " download url : " + downloadUrl);
    }

    /**
     * 判断当前这个url是否已经下载
     */
    public boolean isNeedDownload(String downloadPdfPath) {
        boolean result = true;
        // Only the part after the last '/' is used, so URLs with the same file name map to the
        // same cached file. Example: a URL ending in /docs/a.pdf checks a.pdf in the cache
        // directory, and a string with no '/' is used whole.
        String path = downloadPdfPath.substring(downloadPdfPath.lastIndexOf('/') + 1);
        path = downloadDir + File.separator + path;
        LogManager.logTrace(logTag
                ," isNeedDownload -- abs path : "
                + path
                + " filename : "
                + downloadPdfPath.substring(downloadPdfPath.lastIndexOf('/') + 1));

        File file = new File(path);
        if (file.exists()) {
            result = false;
            // Side effect: a cached URL is also dropped from the queue here, even when the method
            // is only called as a query.
            this.unDownloadedPaths.remove(downloadPdfPath);
            LogManager.logTrace(logTag, " isNeedDownload --  file exist ! " + path);
            LogManager.logTrace(logTag, "isNeedDownload是否进来了 ");
        }

        return result;
    }

    /***
     * 判断是否有断点续传
     */
    private boolean hasTempFile(String downloadPdfPath) {
        boolean result = false;
        String path = downloadPdfPath.substring(downloadPdfPath.lastIndexOf('/') + 1);
        // A partial download is recognized as the same file name plus ".tmp" in the cache
        // directory.
        path = downloadDir + File.separator + path + ".tmp";
        File file = new File(path);
        if (file.exists()) {
            result = true;
            LogManager.logTrace(logTag, " isNeedDownload --  file exist ! " + path);
        }

        return result;
    }

    /***
     * 判断是否可以自动下载，包括设置和wifi状态
     */
    public boolean updateAutoDownloadSetting() {
        // The preference defaults to true when it is unset, so without a setting the flag follows
        // the Wi-Fi state alone.
        boolean isAutoDownload = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
                                                  .getBoolean("auto_download_pdf", true);
        if (isAutoDownload) {
            AppConfig.setFeatureEnabled(NetworkUtils.isWifiConnected(MyApplication.getAppContext()));
        } else {
            AppConfig.setFeatureEnabled(false);
        }
        return AppConfig.featureEnabled;
    }

    /***
     * 是否还有下载任务在执行
     */
    public boolean hasActiveDownloads() {
        // Entries are removed when a task completes or fails, or through stopDownload.
        return this.downloadTasks.size() > 0;
    }

    /**
     * Returns the index of the last map holding path, or -1. The scan continues past a match, so
     * with duplicates the later entry wins.
     */
    private int findTaskIndex(List<Map<String, DownloadTask>> list, String path) {
        LogManager.logDebug(logTag, " iterateFileDownlaerMaps ");
        int position = -1;
        for (int i = 0; i < list.size(); i++) {
            Map<String, DownloadTask> map = list.get(i);
            DownloadTask task = map.get(path);

            if (task != null) {
                position = i;
            }
        }
        LogManager.logDebug(logTag, " iterateFileDownlaerMaps position : " + position);
        return position;
    }

    /**
     * Removes a single entry, the last one keyed by path, and returns false when none is found.
     */
    private boolean removeTaskByPath(String path) {
        boolean result = false;
        List<Map<String, DownloadTask>> list = this.downloadTasks;

        int position = findTaskIndex(list, path);
        LogManager.logTrace(logTag, " removeFileDownlaerMapsElementByPath -- position " + position);
        if (position != -1) {
            if (position < list.size()) {
                list.remove(position);
                result = true;
            }
        }

        return result;
    }

    private boolean removeOtherTasks(String path) {
        boolean result = false;
        List<Map<String, DownloadTask>> list = this.downloadTasks;

        int position = findTaskIndex(list, path);
        LogManager.logTrace(logTag, " removeFileDownlaerMapsOtherElementByPath -- position " + position);

        List<Map<String, DownloadTask>> fdlists = null;
        // When path has no entry, every listed task entry is removed.
        if (position == -1) {
            list.clear();
        } else {
            fdlists = new ArrayList<Map<String, DownloadTask>>();
            fdlists.addAll(list);
            for (int i = 0; i < list.size(); i++) {
                if (position != i) {
                    fdlists.remove(i);
                }
                result = true;
            }

            LogManager.logDebug(logTag, " fileDownloadMaps size " + fdlists.size() + " mFileDownloadMaps sieze : " + this.downloadTasks.size());
            list = fdlists;
        }

        LogManager.logDebug(logTag, " fileDownloadMaps size " + list.size() + " mFileDownloadMaps sieze : " + this.downloadTasks.size());

        return result;
    }

    /**
     * Listeners run on whatever thread reported the progress; only errors are posted to the main
     * handler.
     */
    private void notifyProgress(String downloadUrl, int downloadedBytes, int totalBytes) {
        for (DownloadListener listener : this.listeners) {
            listener.onProgress(downloadUrl, downloadedBytes, totalBytes);
        }
    }

    private void notifyError(String downloadUrl, int error) {
        for (DownloadListener listener : this.listeners) {
            listener.onError(downloadUrl, error);
        }
    }

    @Override
    public void onDownloadError(final String path, final int error) {
        LogManager.logTrace(logTag, " onDownloadError -- path " + path);

        // The failed URL is kept so startDownload can retry it, and its task entry is dropped.
        this.errorPaths.add(path);

        removeTaskByPath(path);

        if (!stopped) {
        }
        // Listeners receive the error on the main thread.
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyError(path, error);
            }
        });

    }

    /**
     * Also called directly by startDownload for an already cached file. Once completedPaths
     * reaches totalCount, the queue is emptied and all tasks are cancelled; otherwise, unless
     * stopped, the next queued URL starts. The PDF is then recorded for the active account, and if
     * its stored flag reads "0" the cached file is passed through AesCipher.
     */
    @Override
    public void onDownloadComplete(String path) {
        LogManager.logTrace(logTag, " 下载完成的回调开始--path=" + path);
        Set<String> set = this.completedPaths;
        LogManager.logTrace(logTag
                , " onDownloadComplete -- path "
                + set.size()
                + "  "
                + totalCount);
        set.add(path);
        removeTaskByPath(path);
        LogManager.logTrace(logTag, "进来了=" + stopped);
        // Example: with totalCount 3, the third distinct URL makes set.size() equal 3, so the
        // batch ends, and setting stopped here skips the autoStartDownload below.
        if (set.size() >= this.totalCount) {
            this.unDownloadedPaths.clear();
            stopAllDownloads();
            stopped = true;
        }
        if (!stopped) {
            autoStartDownload();
        }
        // The file name is everything after the last '/'.
        String pdfName = path.substring(path.lastIndexOf("/") + 1, path.length());

        UserAccount account = StatefulEntityDao.findOneActive(MyApplication.getAppContext());
        try {
            // Any exception from saving is swallowed, so the flag lookup below still runs.
            PdfDbHelper.savePdf(new PdfModel(pdfName, "0", account.getUid()));
        } catch (Exception e) {
        }
        String jiami = PdfDbHelper.findJiaMi(pdfName, account.getUid());
        if (jiami.equals("0")) {
            String path1 = StorageConstants.pdfCacheDir + "/" + pdfName;
            AesCipher aesCipher = new AesCipher();
            // Input and output are the same path, so the cached file is rewritten in place.
            aesCipher.cryptFile(1, path1, path1, "lsx");
            PdfDbHelper.savePdfModel(pdfName, account.getUid());
        }

        LogManager.logTrace(logTag, " 下载完成的回调结束--path=" + path);
    }

    @Override
    public void onDownloadProgress(String path, int downloadedBytes, int totalBytes) {
        notifyProgress(path, downloadedBytes,
                totalBytes);
    }

}
