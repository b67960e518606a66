/*
 * Holds one download task as a plain mutable record that mirrors a TaskStore row, with its state
 * kept as an enum that maps to an integer code.
 */
package com.teltenor.downloaderlib.store;

/**
 * 下载任务表中的一行
 */
public class TaskInfo {
    /**
     * Each state carries the integer written to the download_state column. Stored rows are read
     * back by that value, so the codes must not change.
     */
    public enum TaskState {
        StoreTaskStateDefault(0),
        StoreTaskStatePending(1),
        StoreTaskStateStarted(2),
        StoreTaskStateConnected(3),
        StoreTaskStateDownloading(4),
        StoreTaskStatePaused(5),
        StoreTaskStateCompleted(6),
        StoreTaskStateCancelled(7),
        StoreTaskStateFinishedWithError(8);

        private final int value;

        TaskState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans every state in turn. An unknown code such as 42 falls back to
         * StoreTaskStateDefault instead of failing.
         */
        public static TaskState of(int value) {
            for (TaskState s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return StoreTaskStateDefault;
        }
    }

    public String taskId;
    public String url;
    public String backupUrl;
    public String directory;
    public String fileName;
    /** 请求这个下载的各个名字，逗号分隔 */
    public String fileNames;
    public long contentLength;
    public long writtenBytes;
    public TaskState state = TaskState.StoreTaskStateDefault;
    public int errorType;
    /** 1：允许用移动网络下载 */
    public int allowCellular;

    /**
     * Copies field by field. Strings and the enum are immutable, so the copy can be changed
     * without touching the original.
     */
    public TaskInfo copy() {
        TaskInfo t = new TaskInfo();
        t.taskId = taskId;
        t.url = url;
        t.backupUrl = backupUrl;
        t.directory = directory;
        t.fileName = fileName;
        t.fileNames = fileNames;
        t.contentLength = contentLength;
        t.writtenBytes = writtenBytes;
        t.state = state;
        t.errorType = errorType;
        t.allowCellular = allowCellular;
        return t;
    }
}
