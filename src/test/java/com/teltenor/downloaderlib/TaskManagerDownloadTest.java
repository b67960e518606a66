/*
 * Drives TaskManager against the file served at URL and compares the bytes on disk with served().
 * The manager helper resets the TaskStore singleton and builds a TaskManager whose listener writes
 * the finished path or the error into completedPath and error, which awaitFile polls from the test
 * thread. The resume case writes a partial .dmdownloading file and a paused TaskInfo row before
 * resumeAll. The check case adds a validator that always fails and expects the file to be reported
 * and deleted.
 */
package com.teltenor.downloaderlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.teltenor.downloaderlib.FileValidator.ADMFileValidator;
import com.teltenor.downloaderlib.FileValidator.IDMDownloaderValidator;
import com.teltenor.downloaderlib.FileValidator.IDMDownloaderValidatorCallback;
import com.teltenor.downloaderlib.Helper.DMDownloaderError;
import com.teltenor.downloaderlib.Helper.DownloadUtils;
import com.teltenor.downloaderlib.Helper.NetworkUtils;
import com.teltenor.downloaderlib.b.DownloadListener2;
import com.teltenor.downloaderlib.b.TaskManager;
import com.teltenor.downloaderlib.store.TaskInfo;
import com.teltenor.downloaderlib.store.TaskStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SDK's downloader fetching the file the ad service stand-in serves: a whole download, and one
 * resumed from a partly written file with a stored offset; and a file that fails its check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskManagerDownloadTest {
    private static final String URL = "https://ads.example:8443/addam/v1/files/app.apk";
    /**
     * 100 KiB, the length of the served file.
     */
    private static final int SIZE = 100 * 1024;

    /**
     * One-element arrays let the listener hand results back to the test and are cleared by hand
     * between downloads; awaitFile only sleeps and never idles the main looper, so these callbacks
     * must arrive without it.
     */
    private final String[] completedPath = new String[1];
    private final DMDownloaderError[] error = new DMDownloaderError[1];

    /** The bytes the stand-in serves. */
    private static byte[] served() {
        // Byte i is (i * 31 + 7) cut to 8 bits, so i = 2 gives 69; any range written at the wrong
        // offset then shows up as a mismatch.
        byte[] b = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            b[i] = (byte) (i * 31 + 7);
        }
        return b;
    }

    private TaskManager manager(Application app) throws Exception {
        // Clearing TaskStore's private static instance means the next getInstance does not return
        // one held by an earlier test or manager.
        java.lang.reflect.Field f = TaskStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        NetworkUtils.init(app);
        TaskManager manager = new TaskManager(app);
        manager.setListener(new DownloadListener2() {
            // A file that is already present is recorded like a completion, so either callback
            // ends awaitFile.
            public void onFileExist(String id, String name, String path, long written) {
                completedPath[0] = path;
            }

            public void onCompleted(String id, String name, String path, long total) {
                completedPath[0] = path;
            }

            public void onStart(String id, String name) {
            }

            public void onProgress(String id, String name, long written, long length) {
            }

            public void onPending(String id, String name) {
            }

            public void onConnected(String id, String name, long length) {
            }

            public void onPaused(String id, String name, long written, long total) {
            }

            public void onCancelled(String id, String name, long written, long total) {
            }

            public void onError(String id, String name, DMDownloaderError err, long written, long total) {
                error[0] = err;
            }
        });
        return manager;
    }

    private byte[] awaitFile() throws Exception {
        // Waits up to 500 rounds of 20 ms, about 10 seconds, for either a path or an error; an
        // error fails the test before the path is read.
        for (int i = 0; i < 500 && completedPath[0] == null && error[0] == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("download error", null, error[0]);
        assertNotNull("download completed", completedPath[0]);
        return Files.readAllBytes(new File(completedPath[0]).toPath());
    }

    @Test
    public void downloadsTheServedFileAndResumesAPartialOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String dir = DownloadUtils.getDirectory(app);

        // a whole download
        manager(app).addDownloadWithName(URL, "first", true, dir, null);
        assertArrayEquals(served(), awaitFile());
        // Deleting the file and clearing the path keep the second download from being answered
        // through onFileExist with the first file.
        new File(completedPath[0]).delete();
        completedPath[0] = null;

        // a download paused after 40000 bytes (written here as zeros) goes on from there
        int offset = 40000;
        // The partial file's name is the final name with .dmdownloading added; its length of 40000
        // equals the row's writtenBytes.
        FileOutputStream out = new FileOutputStream(new File(dir, "app.apk.dmdownloading"));
        out.write(new byte[offset]);
        out.close();
        TaskInfo row = new TaskInfo();
        // The row's id is derived by DownloadUtils.generateTaskId from the same URL with null.
        row.taskId = DownloadUtils.generateTaskId(URL, null);
        row.url = URL;
        row.directory = dir;
        row.fileName = "app.apk";
        row.fileNames = "second";
        row.writtenBytes = offset;
        row.contentLength = SIZE;
        row.allowCellular = 1;
        // The row is stored as paused with cellular allowed, which is the state resumeAll is
        // expected to continue.
        row.state = TaskInfo.TaskState.StoreTaskStatePaused;
        TaskStore.getInstance(app).save(row);

        // manager resets the store's instance after the row was saved, so resumeAll finds the
        // paused row only if save wrote it to lasting storage.
        manager(app).resumeAll();
        byte[] got = awaitFile();
        assertEquals(SIZE, got.length);
        // The first 40000 bytes are still the zeros written here, so they were kept rather than
        // fetched again, and bytes 40000 to 102399 match the served ones, so the request started
        // at the stored offset.
        assertArrayEquals(new byte[offset], Arrays.copyOfRange(got, 0, offset));
        assertArrayEquals(Arrays.copyOfRange(served(), offset, SIZE), Arrays.copyOfRange(got, offset, SIZE));
    }

    @Test
    public void aFileFailingItsCheckIsReportedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // failed and checked are filled by the validator callbacks below.
        final String[] failed = new String[1];
        final String[] checked = new String[1];
        TaskManager manager = manager(app);
        manager.setValidatorCallback(new IDMDownloaderValidatorCallback() {
            @Override
            public void onValidatorBuild(String sessionKey, String taskKey, ArrayList<IDMDownloaderValidator> validators) {
                // A required validator that always rejects the file and records the path it was
                // given.
                validators.add(new ADMFileValidator() {
                    @Override
                    public boolean validateFile(String filePath) {
                        checked[0] = filePath;
                        return false;
                    }

                    @Override
                    public boolean isRequired() {
                        return true;
                    }
                });
            }

            @Override
            public void onValidateFailed(String sessionKey, String taskKey) {
                failed[0] = taskKey;
            }
        });

        // The ?checked query makes this URL, and so the task, different from the other test's
        // download.
        manager.addDownloadWithName(URL + "?checked", "checked", true, DownloadUtils.getDirectory(app), null);
        // The || short-circuits, so checked[0] is read only after onValidateFailed has run, by
        // which time validateFile must have set it; the loop ends once the failure is known and
        // the file is gone.
        for (int i = 0; i < 500 && (failed[0] == null || new File(checked[0]).exists()); i++) {
            Thread.sleep(20);
        }
        // onValidateFailed receives the name given to addDownloadWithName as its taskKey.
        assertEquals("checked", failed[0]);
        assertFalse("the file that failed is removed", new File(checked[0]).exists());
        // A failed check reports neither onCompleted nor onFileExist.
        assertNull(completedPath[0]);
    }
}
