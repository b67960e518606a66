/*
 * Follows APK downloads already handed to the system DownloadManager, reports their progress as
 * download actions, and starts installation when a download succeeds. enqueue adds a task to a
 * shared list and posts a poll to the main-thread Handler. Each poll asks every task to refresh
 * itself, drops the tasks that reached a final status, and schedules itself again one second later
 * while any tasks remain. A task reports only real status changes, and before installing it
 * compares the file's MD5 with the value in the ad's extinfo.
 */
package com.teltenor.dam.ad.core;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.device.AppContext;
import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

public class ApkDownloadManager {

  private static ApkDownloadManager instance = null;
  
  
  private Handler handler;
  private Runnable pollTask;
  private ArrayList<DownloadTask> tasks;

  private ApkDownloadManager() {
    // Bound to the main looper, so pruneFinished and every refreshStatus call run on the main
    // thread.
    this.handler = new Handler(Looper.getMainLooper());
    this.pollTask = new Runnable() {
      public void run() {
        pruneFinished();
      }
    };
    this.tasks = new ArrayList<DownloadTask>();
  }

  public synchronized static ApkDownloadManager getInstance() {
    if (instance == null) {
      instance = new ApkDownloadManager();
    }
    return instance;
  }


  /**
   * Finished tasks are collected first and removed afterwards, because removing them during the
   * for-each loop would throw ConcurrentModificationException. Polling stops once the list is
   * empty.
   */
  private void pruneFinished() {
    ArrayList<DownloadTask> finishedTasks = new ArrayList<DownloadTask>();
    for (DownloadTask task : this.tasks) {
      boolean finished = task.refreshStatus();
      if (finished) {
        finishedTasks.add(task);
      }
    }
    
    for (DownloadTask task : finishedTasks) {
      this.tasks.remove(task);
    }
    
    if (this.tasks.size() > 0) {
      this.handler.postDelayed(this.pollTask, 1000);
    }
  }

  public synchronized void enqueue(Context ctx, DamModels.Adobj adObj, long downloadId, String apkName) {
    DownloadTask task = new DownloadTask(ctx, adObj, downloadId, apkName);
    this.tasks.add(task);
    // Posts with a zero delay so the new task is polled on the next main-loop pass.
    this.handler.postDelayed(this.pollTask, 0);
  }

  //Inner classes
  static class DownloadTask {
    private Context context;
    private DamModels.Adobj adObj;
    private long downloadId;
    private String apkName;
    private String trackingId;
    /**
     * The -2 default is overwritten with -1 in the constructor before anything reads it.
     */
    private int status = -2;
    private int totalSize = 0;
    private float progress = 0.0f;
    /**
     * Keeps every status this task has recorded, starting with -1.
     */
    private ArrayList<Integer> statusHistory = new ArrayList<Integer>();

    DownloadTask(Context context, DamModels.Adobj adObj, long downloadId, String apkName) {
      this.context = context;
      this.adObj = adObj;
      this.downloadId = downloadId;
      this.apkName = apkName;
      this.trackingId = UUID.randomUUID().toString();
      // -1 marks a download that has just been started
      this.status = -1;

      this.statusHistory.add(this.status);
      // Reports DN_START at construction time, before the first poll.
      this.reportStatus();
    }
    
    void installApk(Uri localUri) {
      // Prefers the application-wide context when it is set and otherwise uses the context given
      // to enqueue.
      Context ctx = AppContext.appContext == null ? this.context : AppContext.appContext;
      try {      
        String expectedMd5 = expectedFileMd5();
        // Verification happens only when an MD5 is expected; a mismatch aborts silently apart from
        // the log line, and the downloaded file stays where it is.
        if (!StringUtils.isEmpty(expectedMd5)) {
          String actualMd5 = fileMd5(new File(localUri.getPath()));
          if (!expectedMd5.equalsIgnoreCase(actualMd5)) {
            Logger.error("Install apk " + localUri + " skipped, md5 does not match");
            return;
          }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // From API 24 on the file is shared through a content URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          File file = new File(localUri.getPath());
          // The authority is the package name plus ".fileprovider", so the host app must declare a
          // FileProvider under that authority, otherwise this throws and the catch below logs it.
          Uri contentUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider",  file);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
          intent.setDataAndType(localUri, "application/vnd.android.package-archive");
        }
        
        ctx.startActivity(intent);
      } catch (Exception ex) {
        ex.printStackTrace();
        Logger.error("Install apk " + localUri + " failed " + ex);
      }
    }

    /**
     * Any failure while reading the expected checksum, such as unparsable extinfo, gives null,
     * which makes installApk skip verification.
     */
    private String expectedFileMd5() {
      try {
        return AdWrapper.getFileMd5(this.adObj);
      } catch (Exception ex) {
        return null;
      }
    }

    /**
     * Reads the file in 8192-byte chunks and writes each digest byte as two lower-case hex digits,
     * giving 32 characters. installApk compares the result case-insensitively.
     */
    private static String fileMd5(File file) throws Exception {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      InputStream in = new FileInputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
          digest.update(buffer, 0, read);
        }
      } finally {
        in.close();
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : digest.digest()) {
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    }

    /**
     * Returns true only when this poll records SUCCESSFUL or FAILED as a new status. A failed
     * query, a missing row or an ignored status returns false, so the task stays in the list and
     * is polled again.
     */
    boolean refreshStatus() {
      DownloadManager dmgr = (DownloadManager)
          context.getSystemService(Context.DOWNLOAD_SERVICE);
      boolean isFinalStatus = false;

      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(this.downloadId);

      Cursor c = null;
      try {
        c = dmgr.query(query);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      if (c != null && c.moveToFirst()) {
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        int totalSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        int bytesSoFar = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        String localUriStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

        // PENDING, an unchanged status, and the first RUNNING right after the start are all
        // skipped, so none of them records a status, reports anything or updates progress.
        if (status == DownloadManager.STATUS_PENDING) {
          // Ignore this status report at this time 
        } else if (status == this.status) {
          // Seems nothing changed?
        } else if (this.status == -1 &&
            status == DownloadManager.STATUS_RUNNING) {
          
          // The first running report right after the start is ignored
        } else {
          // Progress is updated only when the total size is known. For example, 5,000,000 bytes of
          // 10,000,000 gives 0.5.
          if (totalSize > 0) {
            this.totalSize = totalSize;
            this.progress = (float) bytesSoFar / (float) totalSize;
          }
          
          this.status = status;
          this.statusHistory.add(this.status);
          this.reportStatus();
          // The install is attempted after SUCCESS has been reported, and the task counts as final
          // even if the install is skipped or fails.
          if (this.status == DownloadManager.STATUS_SUCCESSFUL) {
            installApk(Uri.parse(localUriStr));
          }
          
          if (this.status == DownloadManager.STATUS_SUCCESSFUL ||
              this.status == DownloadManager.STATUS_FAILED) {
            
            isFinalStatus = true;
          }
        }
      }

      if (c != null) {
        c.close();
      }
      return isFinalStatus;
    }

    /**
     * Maps the current status to a download action. The start marker -1 and each DownloadManager
     * status reachable here have their own action, and anything else is not reported.
     */
    void reportStatus() {
      DamModels.DownloadActionType action = null;
      if (this.status == -1) {
        action = DamModels.DownloadActionType.DN_START;
      } else if (this.status == DownloadManager.STATUS_PAUSED) {
        action = DamModels.DownloadActionType.DN_PAUSE;
      } else if (this.status == DownloadManager.STATUS_RUNNING) {
        action = DamModels.DownloadActionType.DN_RESUME;
      } else if (this.status == DownloadManager.STATUS_SUCCESSFUL) {
        action = DamModels.DownloadActionType.DN_SUCCESS;
      } else if (this.status == DownloadManager.STATUS_FAILED) {
        action = DamModels.DownloadActionType.DN_FAILED;
      } else {
        return;
      }

      DownloadReporter.reportDownloadAction(
          this.adObj.getAdid(), action, 
          this.progress, this.totalSize, 
          this.trackingId, this.apkName);
    }
  }

}
