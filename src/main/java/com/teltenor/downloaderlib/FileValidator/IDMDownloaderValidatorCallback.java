/*
 * Hooks keyed by task id and request name: one lets the caller fill a task's validator list, the
 * other reports a failed check.
 */
package com.teltenor.downloaderlib.FileValidator;

import java.util.ArrayList;

public interface IDMDownloaderValidatorCallback {
    /** 为任务加入校验器 */
    void onValidatorBuild(String sessionKey, String taskKey, ArrayList<IDMDownloaderValidator> validators);

    void onValidateFailed(String sessionKey, String taskKey);
}
