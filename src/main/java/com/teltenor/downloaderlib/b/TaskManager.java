/*
 * Coordinates file downloads. The public add calls build or reload a task record keyed by an ID
 * generated from the URL and backup URL, keep it in an in-memory list, and then either report a
 * file that is already present or submit a DownloadTask to the shared executor. The DownloadTask
 * calls back into this object. Each callback writes the change to TaskStore as a partial row
 * update keyed by task_id, updates the in-memory record, and repeats the matching
 * DownloadListener2 callback once for each file name attached to the task. Callers asking for the
 * same URL share one task and one download, and their names accumulate in fileNames. Set the
 * listener and validator callback before adding downloads, since events that arrive while they are
 * null reach no one.
 */
package com.teltenor.downloaderlib.b;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.teltenor.downloaderlib.FileValidator.IDMDownloaderValidator;
import com.teltenor.downloaderlib.FileValidator.IDMDownloaderValidatorCallback;
import com.teltenor.downloaderlib.Helper.DMDownloaderError;
import com.teltenor.downloaderlib.Helper.DownloadExecutor;
import com.teltenor.downloaderlib.Helper.DownloadUtils;
import com.teltenor.downloaderlib.Helper.FileUtils;
import com.teltenor.downloaderlib.store.TaskInfo;
import com.teltenor.downloaderlib.store.TaskStore;
import com.teltenor.downloaderlib.task.DownloadTask;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

public class TaskManager implements DownloadTask.TaskListener {

    private static final String TAG = TaskManager.class.getName();

    private Context context;
    private DownloadExecutor executor;
    /**
     * Tasks currently handled by this manager. Every access synchronizes on the list itself.
     * Entries are removed when a task pauses, cancels, fails, completes or finds its file already
     * present, so a later add of the same URL rebuilds the record from the store.
     */
    private ArrayList<TaskInfo> tasks;
    private TaskStore taskStore;
    private IDMDownloaderValidatorCallback validatorCallback;
    private DownloadListener2 listener;
    /**
     * A single timestamp shared by every task, used by onDownloadedBytes to limit how often
     * progress is written to the store.
     */
    private long lastProgressTime = 0;

    public TaskManager(final Context context) {
        // The executor and store come from their getInstance accessors rather than being created
        // per manager.
        executor = DownloadExecutor.getInstance();
        tasks = new ArrayList<>();
        this.context = context;
        taskStore = TaskStore.getInstance(this.context);
    }


    /**
     * notify error
     * @param error
     * @param listener
     * @param taskInfo
     * @param fileName
     */
    private void notifyError(DMDownloaderError error, DownloadListener2 listener, TaskInfo taskInfo, String fileName) {
        if(listener != null) {
            // Sends the task's current written and total bytes with the error; does nothing when
            // no listener is set.
            listener.onError(taskInfo.taskId, fileName, error, taskInfo.writtenBytes, taskInfo.contentLength);
        }
    }

    /**
     * add a task to a task list
     * @param baseInfo
     */
    private void addTask(TaskInfo baseInfo) {
        synchronized (tasks) {
            // Duplicates are detected through contains, which uses TaskInfo.equals, so adding the
            // same record twice leaves one entry.
            if(tasks.contains(baseInfo) == false) {
                tasks.add(baseInfo);
            }
        }
    }

    /**
     * handle notify a file exist
     * @param baseInfo
     * @param filePath
     */
    private void handleFileExist(TaskInfo baseInfo, String filePath) {
        if(baseInfo != null && filePath != null) {
            String fName = baseInfo.fileNames;
            if(listener != null) {
                // An empty name list gives one callback with that empty or null name. Otherwise
                // the names are split on commas: "a.mp4,b.mp4" gives two onFileExist calls that
                // share one filePath.
                if(!TextUtils.isEmpty(fName)) {
                    String[] files = fName.split(",");
                    if(files.length > 0) {
                        for(int i = 0; i < files.length; i ++) {
                            listener.onFileExist(baseInfo.taskId, files[i], filePath, baseInfo.writtenBytes);
                        }
                    }
                } else {
                    listener.onFileExist(baseInfo.taskId, fName, filePath, baseInfo.writtenBytes);
                }
            }

            // Clears the stored names and drops the task from the list, so resumeAll does not
            // replay these names.
            saveExtData(baseInfo.taskId, "");
            removeTask(baseInfo.taskId);
        }
    }

    /**
     * set cell data allowed
     * @param baseInfo
     * @param allow
     */
    private void setCellDataAllowed(TaskInfo baseInfo, boolean allow) {
        if(baseInfo != null && !TextUtils.isEmpty(baseInfo.taskId)) {
            // Updates both memory and store, and the most recent caller's choice wins for the
            // shared task. A DownloadTask that was already submitted keeps the flag it was built
            // with.
            baseInfo.allowCellular = allow?1:0;
            saveAllowCellData(baseInfo.taskId, allow);
        }
    }

    /**
     * add file name to task & save file name
     * @param name
     * @param baseInfo
     */
    private void addFileName(String name, TaskInfo baseInfo) {
        if(!TextUtils.isEmpty(name) && baseInfo != null && !TextUtils.isEmpty(baseInfo.taskId)) {
            // The name is merged by DownloadUtils.appendFileName, then the whole list is written
            // to ext_data2, which is where resumeTask later reads the names back.
            baseInfo.fileNames = DownloadUtils.appendFileName(baseInfo.fileNames, name);
            saveExtData(baseInfo.taskId, baseInfo.fileNames);
        }
    }

    /**
     * save task error type
     * @param taskID
     * @param type
     * @return
     */
    private boolean saveTaskErrorType(String taskID, int type) {
        // Each save helper writes a partial row made of task_id plus the changed columns.
        // TaskStore.update returning -1 counts as failure; any other value counts as success.
        ContentValues cv = new ContentValues();
        cv.put("task_id", taskID);
        cv.put("task_error_type", type);
        long rc = taskStore.update(cv);
        return (rc == -1) ? false:true;
    }

    /**
     * save task state
     * @param taskID
     * @param state
     * @return
     */
    private boolean saveTaskState(String taskID, TaskInfo.TaskState state) {
        ContentValues cv = new ContentValues();
        cv.put("task_id", taskID);
        cv.put("download_state", state.getValue());
        long rc = taskStore.update(cv);
        return (rc == -1) ? false:true;
    }

    /**
     * save task info
     * @param taskID
     * @param name
     * @return
     */
    private boolean saveTaskInfo(String taskID, String name, long totalLen) {
        ContentValues cv = new ContentValues();
        cv.put("task_id", taskID);
        cv.put("target_file_name", name);
        cv.put("total_length", totalLen);
        long rc = taskStore.update(cv);
        return (rc == -1) ? false:true;
    }

    /**
     * save allow cell data
     * @param taskID
     * @param allow
     * @return
     */
    private boolean saveAllowCellData(String taskID, boolean allow) {
        ContentValues cv = new ContentValues();
        cv.put("task_id", taskID);
        cv.put("allow_celldata", allow);
        long rc = taskStore.update(cv);
        return (rc == -1) ? false:true;
    }

    /**
     * get or create new task
     * @param url
     * @param dir
     * @param allowCellData
     * @param backupUrl
     * @return
     */
    private TaskInfo getOrCreateTask(String url, String dir, boolean allowCellData, String backupUrl) {
        TaskInfo task = null;
        String taskID = "";

        if(TextUtils.isEmpty(url)) {
            return null;
        }

        // The same ID is generated as in addDownloadWithName, so a stored record from an earlier
        // run is reused instead of creating a second row.
        taskID = DownloadUtils.generateTaskId(url, backupUrl);
        task = queryTask(taskID);
        if(task == null) {
            task = createTask(url, dir, allowCellData, backupUrl);
        } else {
            if(TextUtils.isEmpty(task.directory)) {
                // A reloaded record with no directory gets one here. The value is set in memory
                // only and is not written back to the store.
                task.directory = DownloadUtils.getDirectory(context, dir);
            }
        }

        return task;
    }

    /**
     * resume a download task
     * @param task
     */
    private void resumeTask(TaskInfo task) {
        String url = null;
        String fname = null;
        boolean allowCellData = true;
        String backUrl = null;
        String dir = null;

        if(task != null) {
            url = task.url;
            backUrl = task.backupUrl;
            fname = task.fileNames;
            dir = task.directory;
            allowCellData = task.allowCellular == 1;

            // Each stored name is re-added separately. The first call puts the task in the list
            // and submits it, so later calls find it there and only attach their name instead of
            // starting another download. With no names, one add is made with a null name, which
            // addFileName ignores.
            ArrayList<String> fileNames = DownloadUtils.splitFileNames(fname);
            if(fileNames != null && fileNames.size() > 0) {
                for(String n : fileNames) {
                    addDownloadWithName(url, n, allowCellData, dir, backUrl);
                }
            } else {
                addDownloadWithName(url, null, allowCellData, dir, backUrl);
            }
        }
    }

    /**
     * save the download length to db
     * @param taskID
     * @param len
     * @return
     */
    private boolean saveDownloadedLength(String taskID, long len) {
        ContentValues cv = new ContentValues();
        cv.put("task_id", taskID);
        cv.put("downloaded_length", len);
        // This also marks the task as downloading, so any caller that needs a different final
        // state must write it afterwards, as onCompleted does.
        cv.put("download_state", TaskInfo.TaskState.StoreTaskStateDownloading.getValue());
        long rc = taskStore.update(cv);
        return (rc == -1) ? false:true;
    }

    /**
     * save task state & clear ext data
     * @param taskId
     * @param state
     * @return
     */
    private boolean saveTaskStateReset(String taskId, TaskInfo.TaskState state) {
        ContentValues cv = new ContentValues();
        cv.put("task_id", taskId);
        cv.put("download_state", state.getValue());
        // ext_data2 holds the attached file names, and clearing it stops resumeAll from replaying
        // them.
        cv.put("ext_data2", "");
        long rc = taskStore.update(cv);
        return (rc == -1) ? false : true;
    }

    /**
     * create a task & store it into db
     * @param url
     * @param dir
     * @param allowCellData
     * @param bkUrl
     * @return
     */
    private TaskInfo createTask(String url, String dir, boolean allowCellData, String bkUrl) {
        TaskInfo task = null;
        String name = null;

        String taskID = DownloadUtils.generateTaskId(url, bkUrl);
        if(TextUtils.isEmpty(taskID)) {
            return null;
        }

        task = new TaskInfo();
        task.taskId = taskID;
        // The url is non-empty here because getOrCreateTask returns early otherwise. The initial
        // file name comes from the URL, and onConnected later replaces it with the name reported
        // for the connection.
        task.url = url.trim();
        task.directory = DownloadUtils.getDirectory(context, dir);
        name = DownloadUtils.getFileName(url);
        task.fileName = name;
        task.allowCellular = allowCellData?1:0;
        task.backupUrl = bkUrl;

        // Saved at once, so the later update calls keyed by task_id find a row.
        taskStore.save(task);
        return task;
    }

    /**
     * save ext data
     * @param taskId
     * @param data
     * @return
     */
    private boolean saveExtData(String taskId, String data) {
        ContentValues cv = new ContentValues();
        cv.put("task_id", taskId);
        cv.put("ext_data2", data);
        long rc = taskStore.update(cv);
        return (rc == -1) ? false:true;
    }

    /**
     * remove a task
     * @param taskID
     */
    private void removeTask(String taskID) {
        // The record is looked up first because removal goes through list equality with the found
        // object.
        TaskInfo baseInfo = findTask(taskID);
        synchronized (tasks) {
            if (baseInfo != null && tasks.contains(baseInfo)) {
                tasks.remove(baseInfo);
            }
        }
    }

    /**
     * find a task in a list
     * @param taskID
     * @return
     */
    private TaskInfo findTask(String taskID) {
        int index = -1;
        TaskInfo baseInfo = null;

        synchronized (tasks) {
            if(tasks.size() > 0) {
                // Scans from the newest entry backwards and returns the last match. baseInfo is
                // reset on every miss, so an empty list or an unmatched ID yields null.
                for(index = tasks.size() - 1; index >= 0; index -- ) {
                    baseInfo = tasks.get(index);
                    if(baseInfo.taskId.equals(taskID)) {
                        break;
                    } else {
                        baseInfo = null;
                    }
                }
            }
        }

        return baseInfo;
    }

    /**
     * find a task in db
     * @param taskID
     * @return
     */
    private TaskInfo queryTask(String taskID) {
        TaskInfo task = taskStore.query(taskID);
        return task;
    }

    /**
     * add a download task
     * @param url
     * @param name
     * @param cellData
     * @param dir
     * @return
     */
    public String addDownload(String url, String name, boolean cellData, String dir) {
        return addDownloadWithName(url, name, cellData, dir, null);
    }

    /**
     * add a download task with source name
     * @param url
     * @param name
     * @param cellData
     * @param dir
     * @param backUrl
     * @return
     */
    public String addDownloadWithName(String url, String name, boolean cellData, String dir, String backUrl) {
        // Returns the task ID, including when the file already exists. Returns null only when no
        // task record can be built.
        String taskID = DownloadUtils.generateTaskId(url, backUrl);
        TaskInfo existTask = findTask(taskID);
        boolean taskExist = false;
        String dst = null;
        TaskInfo task = null;
        String filePath = null;

        if(existTask != null) {
            // task is already in the running list
            task = existTask;
            // A task already in the list gets no second DownloadTask; the new name and cellular
            // flag are simply attached to it.
            taskExist = true;
        } else {
            task = getOrCreateTask(url, dir, cellData, backUrl);
            if(task == null) {
                return null;
            }
            addTask(task);
        }

        addFileName(name, task);
        setCellDataAllowed(task, cellData);

        // dst is the path in the default directory, where the DownloadTask actually writes;
        // filePath is the path in the task's own directory.
        dst = FileUtils.joinPath(DownloadUtils.getDirectory(context), task.fileName);
        filePath = FileUtils.joinPath(task.directory, task.fileName);

        // A file at either location skips the download and reports onFileExist. For example, with
        // a file present only in the default directory, the second branch runs and pickExisting
        // chooses the path to report.
        if(FileUtils.exists(filePath)) {
            // existed in intended file path -> notify client
            handleFileExist(task, filePath);
        } else if (FileUtils.exists(dst)) {
            // existed in default file path -> notify client
            filePath = FileUtils.pickExisting(dst, filePath);
            handleFileExist(task, filePath);
        } else {
            // file not exist, begin the task
            if(taskExist == false) {
                DownloadTask.TaskInfo taskInfo = new DownloadTask.TaskInfo();
                taskInfo.taskId = task.taskId;
                taskInfo.setUrl(task.url);
                taskInfo.directory = DownloadUtils.getDirectory(context);
                taskInfo.fileName = task.fileName;
                taskInfo.allowCellular = task.allowCellular == 1;
                // Starts from the stored written bytes, so an interrupted download continues where
                // the store left off.
                taskInfo.resumeOffset = task.writtenBytes;
                taskInfo.backupUrl = task.backupUrl;
                taskInfo.contentLength = task.contentLength;
                DownloadTask downloadTask = new DownloadTask(taskInfo, this);
                executor.submit(downloadTask);
            }
        }

        return taskID;
    }

    /**
     * Resume all tasks.
     */
    public void resumeAll() {
        ArrayList<TaskInfo> tasks = null;
        // Every record returned by the store goes through resumeTask. Records whose file already
        // exists are reported through onFileExist rather than downloaded again.
        tasks = taskStore.queryAll();
        if(tasks != null && tasks.size() > 0) {
            Log.d(TAG, "Resume " + tasks.size() + " task(s).");
            for(TaskInfo task : tasks) {
                resumeTask(task);
            }
        }
    }

    /**
     * set validator callback
     * @param callback
     */
    public void setValidatorCallback(IDMDownloaderValidatorCallback callback) {
        validatorCallback = callback;
    }

    /**
     * set listener
     * @param listener
     */
    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    /**
     * handle a pending task
     * @param taskID
     */
    @Override
    public void onPending(String taskID) {
        Log.d(TAG, "onPending - taskID: " + taskID);
        // The state is saved before the lookup, so the store records it even if the task has
        // already left the list.
        saveTaskState(taskID, TaskInfo.TaskState.StoreTaskStatePending);
        TaskInfo task = findTask(taskID);
        if(task != null) {
            task.state = TaskInfo.TaskState.StoreTaskStatePending;
            if(listener != null) {
                ArrayList<String> names = DownloadUtils.splitFileNames(task.fileNames);
                if(names != null && names.size() > 0) {
                    for(String n : names) {
                        listener.onPending(taskID, n);
                    }
                } else {
                    listener.onPending(taskID, null);
                }
            }
        }
    }

    /**
     * handle an downloaded file length
     * @param taskID
     * @param len written bytes
     */
    @Override
    public void onDownloadedBytes(String taskID, long len) {
        TaskInfo task = findTask(taskID);
        long currentTime = System.currentTimeMillis();

        // throttle progress writes to the db
        if(currentTime > lastProgressTime + 200L) {
            saveDownloadedLength(taskID, len);
            lastProgressTime = currentTime + 200L;
        }

        if(task != null) {
            task.state = TaskInfo.TaskState.StoreTaskStateDownloading;
            task.writtenBytes = len;
            if(listener != null) {
                // Progress is reported once with the joined fileNames string, not once per name.
                listener.onProgress(taskID, task.fileNames, len, task.contentLength);
            }
        }
    }

    /**
     * handle a connected event
     * @param taskID
     * @param totalLength
     * @param name
     */
    @Override
    public void onConnected(String taskID, long totalLength, String name) {
        Log.d(TAG, "onConnected - taskID: " + taskID + ", file len: " + totalLength + ", file name: " + name);
        saveTaskState(taskID, TaskInfo.TaskState.StoreTaskStateConnected);
        // Stores the name and total length reported on connection. The in-memory fileName is
        // replaced below, so onCompleted and any later adds use the reported name.
        saveTaskInfo(taskID, name, totalLength);
        TaskInfo task = findTask(taskID);
        if(task != null) {
            task.state = TaskInfo.TaskState.StoreTaskStateConnected;
            task.contentLength = totalLength;
            task.fileName = name;
            if(listener != null) {
                ArrayList<String> names = DownloadUtils.splitFileNames(task.fileNames);
                if(names != null && names.size() > 0) {
                    for(String n : names) {
                        listener.onConnected(taskID, n, totalLength);
                    }
                } else {
                    listener.onConnected(taskID, null, totalLength);
                }
            }
        }
    }

    /**
     * handle an error from downloader
     * @param taskID
     * @param error
     */
    @Override
    public void onError(String taskID, DMDownloaderError error) {
        Log.d(TAG, "onError - error type: " + error.mType + ", error msg: " + error.mMsg);
        // Error type 1016 is saved with the completed state and any other type with
        // finished-with-error. The type code is stored in both cases.
        if(error.mType == 1016) {
            saveTaskState(taskID, TaskInfo.TaskState.StoreTaskStateCompleted);
        } else {
            saveTaskState(taskID, TaskInfo.TaskState.StoreTaskStateFinishedWithError);
        }
        saveTaskErrorType(taskID, error.mType);
        // The record is found before it is removed, so it can still be reported after it leaves
        // the list.
        TaskInfo task = findTask(taskID);
        removeTask(taskID);
        if(task != null) {
            task.state = TaskInfo.TaskState.StoreTaskStateFinishedWithError;
            task.errorType = error.mType;
            ArrayList<String> names = DownloadUtils.splitFileNames(task.fileNames);
            if(names != null && names.size() > 0) {
                for(String n : names) {
                    notifyError(error, listener, task, n);
                }
            } else {
                notifyError(error, listener, task, null);
            }
        }
    }

    /**
     * handle an event when a task complete
     * @param taskID
     * @param name
     */
    @Override
    public void onCompleted(String taskID, String name) {
        Log.d(TAG, "onCompleted - taskID: " + taskID);
        TaskInfo task = findTask(taskID);
        String filePath = null;
        removeTask(taskID);

        String dst = null;
        TaskInfo baseInfo = task;
        if(task != null) {
            // The final size is taken from the bytes actually written, not from the length
            // reported on connection.
            task.contentLength = task.writtenBytes;
            task.state = TaskInfo.TaskState.StoreTaskStateCompleted;
            saveDownloadedLength(taskID, task.contentLength);
            // This must follow saveDownloadedLength, which writes the downloading state. The reset
            // then leaves the row completed and clears the stored names.
            saveTaskStateReset(taskID, TaskInfo.TaskState.StoreTaskStateCompleted);
            dst = FileUtils.joinPath(DownloadUtils.getDirectory(context), name);
            filePath = FileUtils.joinPath(baseInfo.directory, name);
            // pickExisting chooses between the default-directory path and the task-directory path.
            // Only the file name part of the chosen path is stored as the target name.
            filePath = FileUtils.pickExisting(dst, filePath);
            saveTaskInfo(taskID, FileUtils.getFileName(filePath), task.contentLength);
            if(listener != null) {
                ArrayList<String> names = DownloadUtils.splitFileNames(task.fileNames);
                if(names != null && names.size() > 0) {
                    for(String n : names) {
                        listener.onCompleted(taskID, n, filePath, task.contentLength);
                    }
                } else {
                    listener.onCompleted(taskID, null, filePath, task.contentLength);
                }
            }
        }
    }

    /**
     * handle the build validators event
     * @param taskID
     * @param validators
     */
    @Override
    public void onValidatorsLoaded(String taskID, ArrayList<IDMDownloaderValidator> validators) {
        Log.d(TAG, "onValidatorBuild - task ID: " + taskID);
        ArrayList<String> names = null;
        TaskInfo task = findTask(taskID);
        // Runs only when the task has names and a validator callback is set. Only the first name
        // is passed, so there is one validator build per task whatever the number of names.
        if(task != null && !TextUtils.isEmpty(task.fileNames) && validatorCallback != null) {
            names = DownloadUtils.splitFileNames(task.fileNames);
            validatorCallback.onValidatorBuild(task.taskId, names.get(0), validators);
        }
    }

    /**
     * Pause queued tasks that are not allowed to use cellular data.
     */
    public void cancelUnfinishedTasks() {
        DownloadTask task = null;
        TaskInfo r;
        // Only runnables still waiting in the executor queue are examined, and each one is cast to
        // DownloadTask; downloads already running are not touched.
        BlockingQueue<Runnable> downloadQueue = executor.getQueue();
        if(downloadQueue.size() > 0) {
            for(Runnable oneTask : downloadQueue) {
                task = (DownloadTask)oneTask;
                // Queued tasks not allowed on cellular data are paused. Error type 1005 is set on
                // the in-memory record only and is not written to the store.
                if(!task.getTaskInfo().allowCellular) {
                    // pause task
                    task.pause();
                    r = findTask(task.getTaskInfo().taskId);
                    if(r != null) {
                        r.errorType = 1005;
                    }
                }
            }
        }

    }

    /**
     * handle an on start event
     * @param taskID
     */
    @Override
    public void onStarted(String taskID) {
        Log.d(TAG, "onStart - taskID: " + taskID);
        saveTaskState(taskID, TaskInfo.TaskState.StoreTaskStateStarted);
        TaskInfo task = findTask(taskID);
        if(task != null) {
            task.state = TaskInfo.TaskState.StoreTaskStateStarted;
            if(listener != null) {
                ArrayList<String> names = DownloadUtils.splitFileNames(task.fileNames);
                if(names != null && names.size() > 0) {
                    for(String n : names) {
                        listener.onStart(taskID, n);
                    }
                } else {
                    listener.onStart(taskID, null);
                }
            }
        }
    }

    /**
     * handle a hijack for an url
     * @param taskID
     * @param origin
     */
    @Override
    public void onDnsHijack(String taskID, String origin) {
        TaskInfo oldTask = null;
        TaskInfo clone = null;
        oldTask = findTask(taskID);
        if(oldTask != null) {
            // clone old task, queue it + use other url
            clone = oldTask.copy();
            clone.url = origin; // download from the given url
            resumeTask(clone);
        }
    }

    /**
     * handle a pause event
     * @param taskID
     */
    @Override
    public void onPaused(String taskID) {
        Log.d(TAG, "onPause - taskID: " + taskID);
        saveTaskState(taskID, TaskInfo.TaskState.StoreTaskStatePaused);
        TaskInfo task = findTask(taskID);
        // Removed from the list, so a later add of the same URL rebuilds the task from the store
        // and resumes from its written bytes.
        removeTask(taskID);
        if(task != null) {
            task.state = TaskInfo.TaskState.StoreTaskStatePaused;
            if(listener != null) {
                ArrayList<String> names = DownloadUtils.splitFileNames(task.fileNames);
                if(names != null && names.size() > 0) {
                    for(String n : names) {
                        listener.onPaused(taskID, n, task.writtenBytes, task.contentLength);
                    }
                } else {
                    listener.onPaused(taskID, null, task.writtenBytes, task.contentLength);
                }
            }
        }
    }

    /**
     * handle a cancel event
     * @param taskID
     */
    @Override
    public void onCancelled(String taskID) {
        Log.d(TAG, "onCancelled - taskID: " + taskID);
        // Unlike pause, cancel also clears the stored names through saveTaskStateReset, so
        // resumeAll will not reattach them.
        saveTaskStateReset(taskID, TaskInfo.TaskState.StoreTaskStateCancelled);
        TaskInfo task = findTask(taskID);
        removeTask(taskID);
        if(task != null) {
            task.state = TaskInfo.TaskState.StoreTaskStateCancelled;
            if(listener != null) {
                ArrayList<String> names = DownloadUtils.splitFileNames(task.fileNames);
                if(names != null && names.size() > 0) {
                    for(String n : names) {
                        listener.onCancelled(taskID, n, task.writtenBytes, task.contentLength);
                    }
                } else {
                    listener.onCancelled(taskID, null, task.writtenBytes, task.contentLength);
                }
            }
        }
    }

    @Override
    public void onInvalid(String taskID) {
        // Only informs the validator callback, once per name or once with null. The task's state
        // and its place in the list are left unchanged.
        Log.d(TAG, "onValidateFailed - task ID: " + taskID);
        ArrayList<String> names = null;
        TaskInfo task = findTask(taskID);
        if(task != null && validatorCallback != null) {
            names = DownloadUtils.splitFileNames(task.fileNames);
            if(names != null && names.size() > 0) {
                for(String n : names) {
                    validatorCallback.onValidateFailed(taskID, n);
                }
            } else {
                validatorCallback.onValidateFailed(taskID, null);
            }
        }
    }
}
