/*
 * Moves media files between local storage and the server. requestUploadUrls POSTs a JSON list that
 * gives each file an index, a media type, an MD5 and a size, and GsonRequest parses the reply into
 * GetUploadUrlResponse. uploadFiles PUTs each file's bytes to its getUrl, and downloadFiles GETs
 * each getUrl into the file's local path. Each transfer call starts its own worker thread, which
 * handles files in list order, stops at the first failure and reports one integer code to the
 * listener from that thread. The WZMediaFile objects are changed in place: a download can rewrite
 * the local path, and an upload strips the query from the URL.
 */
package com.sysato.me.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.model.response.GetUploadUrlResponse;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.IoUtils;
import com.sysato.me.util.log.LogManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaFileTransfer extends BaseHttpAdapter {

    /**
     * Log tag shared by the request builder and both worker threads.
     */
    private static final String LOG_TAG = MediaFileTransfer.class.getSimpleName();

    public static void requestUploadUrls (final ArrayList<WZMediaFile> files,
            Response.Listener<GetUploadUrlResponse> onSucess,
            Response.ErrorListener onFail) {
        String url = "https://api.example:8443/file/upload/";
        GsonRequest<GetUploadUrlResponse> request = new GsonRequest<GetUploadUrlResponse>(Request.Method.POST,
                url,
                GetUploadUrlResponse.class,
                onSucess,
                onFail) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return MediaFileTransfer.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject objectBody = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // index serves as both the id sent to the server and the array slot, so three
                // files get ids 0, 1 and 2. If a put throws, index is not advanced and the next
                // file reuses that id and slot.
                int index = 0;
                for (WZMediaFile file : files) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("id", index);
                        // Media type and MD5 are computed from the local file when Volley builds
                        // the body, not when requestUploadUrls is called.
                        object.put("media_type", FileUtils.getMediaType(file.getLocalUrl()));
                        object.put("md5", FileUtils.getMd5(file.getLocalUrl()));
                        object.put("size", file.getSize());
                        jsonArray.put(index, object);

                        index = index + 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    objectBody.put("files", jsonArray);
                } catch (JSONException el) {
                    el.printStackTrace();
                }

                byte[] body = null;
                try {
                    body = objectBody.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return body;
            }
        };

        // Nothing is returned; the outcome arrives through onSucess or onFail.
        dispatch(request);
    }

    /**
     * download files
     * @param files
     */
    public static void downloadFiles (final ArrayList<WZMediaFile> files,
                                      final Response.Listener<Integer> onFinish) {
        // Returns at once; the listener is invoked later on the download thread, not on the
        // caller's thread.
        DownloadThread downloadThread = new DownloadThread(files, onFinish);
        downloadThread.start();
    }

    /**
     * upload files
     * @param files
     */
    public static void uploadFiles (final ArrayList<WZMediaFile> files,
                                    final Response.Listener<Integer> onFinish ) {
        // Returns at once; the listener is invoked later on the upload thread.
        UploadThread uploadThread = new UploadThread(files, onFinish);
        uploadThread.start();
    }

    private static class DownloadThread extends Thread {
        private ArrayList<WZMediaFile> files;
        private Response.Listener<Integer> listener;
        /**
         * Set by downloadMedia for each file, so the listener gets the code of the last file
         * tried: 200 after a full success, or that file's error code after a failure.
         */
        private int resultCode;

        public DownloadThread(final ArrayList<WZMediaFile> files, final Response.Listener<Integer> onFinish) {
            this.files = files;
            listener = onFinish;
        }

        @Override
        public void run() {
            Boolean downloadSuccess = true;

            // Stops at the first file that fails; later files are never tried, and files already
            // downloaded stay on disk.
            for (WZMediaFile file : files) {
                downloadSuccess = downloadMedia(file);
                if (!downloadSuccess) {
                    break;
                }
            }
            // With an empty list the loop never runs, resultCode is never assigned and the
            // listener receives 0.
            listener.onResponse(resultCode);
        }

        private Boolean downloadMedia(WZMediaFile file) {
            String serverUrl = file.getUrl();

            LogManager.info(LOG_TAG, "downloadMedia:" + serverUrl);
            // A download needs both a server URL and a local path, and a missing one fails with
            // the same code.
            if (TextUtils.isEmpty(serverUrl)) {
                LogManager.info(LOG_TAG, "Empty Url, can not download file.");
                resultCode = 1000002;
                return false;
            }

            if (TextUtils.isEmpty(file.getLocalUrl())) {
                resultCode = 1000002;
                return false;
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;
            int readFileLength = 0;
            final int bufferSize = 1024;
            Boolean downloadSuccess = false;

            /* create local file */
            File localFile = new File(file.getLocalUrl());
            if (localFile.isDirectory()) {
                if (!localFile.exists()) {
                    FileUtils.createDirectory(file.getLocalUrl());
                }

                String fileName = serverUrl.substring(serverUrl.lastIndexOf("/") + 1,
                        serverUrl.length());
                file.setLocalUrl(file.getLocalUrl() + File.separator + fileName);
                localFile = FileUtils.createFile(file.getLocalUrl());
            } else {
                // A missing file gets its parent directory created first; an existing file is
                // deleted and recreated so old content is never mixed with the new download.
                if (!localFile.exists()) {
                    FileUtils.createDirectory(new File(file.getLocalUrl()).getParent());
                    localFile = FileUtils.createFile(file.getLocalUrl());
                } else {
                    if (localFile.exists()) {
                        localFile.delete();
                        localFile = FileUtils.createFile(file.getLocalUrl());
                    }
                }
            }

            // createFile can yield null, and a download is not started without a file to write
            // into.
            if (localFile == null) {
                LogManager.info(LOG_TAG, "Create file failed, cancel download.");
                resultCode = 10000003;
                return false;
            }

            /* get input stream */
            HttpURLConnection conn = null;
            try {
                URL url = new URL(serverUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Opening the input stream sends the GET request.
                inputStream = conn.getInputStream();
                downloadSuccess = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // This return inside finally runs after either caught exception, so the method
                // leaves before the copy loop with code 10000004.
                if (!downloadSuccess) {
                    IoUtils.closeQuietly(inputStream);
                    resultCode = 10000004;
                    return downloadSuccess;
                }
            }

            /* download */
            downloadSuccess = false;
            try {
                outputStream = new FileOutputStream(localFile);
                byte[] buffer = new byte[bufferSize];
                // Copies the body in 1 KB chunks until read returns no more bytes.
                while ((readFileLength = inputStream.read(buffer)) > 0) {
                    ((FileOutputStream) outputStream).write(buffer, 0, readFileLength);
                }

                LogManager.info(LOG_TAG, "Post file response code: " + conn.getResponseCode());
                // Only exactly 200 counts as success; any other code, other 2xx codes included,
                // fails the file, and the finally block deletes it.
                if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                    resultCode = HttpURLConnection.HTTP_OK;
                    downloadSuccess = true;
                } else {
                    resultCode = 10000004;
                    downloadSuccess = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = 10000004;
            } finally {
                // On any failure the partly written file is removed, so no partial download stays
                // at the local path.
                if (!downloadSuccess) {
                    localFile.delete();
                }

                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(outputStream);
            }

            return downloadSuccess;
        }
    }

    private static class UploadThread extends Thread {
        /**
         * putFile resets this to 0 and then sets it to the HTTP status. The listener therefore
         * gets the status of the last file tried, or 0 if that file failed before any response
         * arrived.
         */
        private int resultCode;
        private ArrayList<WZMediaFile> files;
        private Response.Listener<Integer> listener;

        public UploadThread(final ArrayList<WZMediaFile> files, final Response.Listener<Integer> onFinish) {
            this.files = files;
            listener = onFinish;
        }

        @Override
        public void run() {
            boolean uploadSuccess = true;

            // Uploads run in list order and stop at the first failure; later files keep their URLs
            // and are not sent.
            for (WZMediaFile file : files) {
                uploadSuccess = uploadMedia(file);
                if (!uploadSuccess) {
                    break;
                }

                String url = file.getUrl();
                if (url.indexOf("?") >= 0) {
                    file.setUrl(url.substring(0, url.indexOf("?")));
                }
            }

            // With an empty list resultCode is never assigned, so the listener receives 0.
            listener.onResponse(resultCode);
        }

        /**
         * upload File to server
         * @param file
         */
        private boolean uploadMedia(WZMediaFile file) {
            LogManager.info(LOG_TAG, "uploadFile:" + file.getUrl());
            Boolean success = putFile(file);
            return success;
        }

        private boolean putFile(WZMediaFile file) {
            HttpURLConnection conn = null;
            DataOutputStream outputStream = null;
            InputStream inputStream = null;
            boolean success = false;
            resultCode = 0;
            try {
                URL url = new URL(file.getUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("PUT");
                // Type, length and MD5 headers all come from the local file, and Content-Length
                // uses the stored file.getSize() rather than the number of bytes actually read
                // below.
                conn.setRequestProperty("Content-Type", FileUtils.getMediaType(file.getLocalUrl()));
                conn.setRequestProperty("Content-Length", file.getSize() + "");
                conn.setRequestProperty("Content-MD5", FileUtils.getMd5(file.getLocalUrl()));

                // Request properties must be set before connect, because HttpURLConnection rejects
                // header changes once it is connected.
                conn.connect();

                outputStream = new DataOutputStream(conn.getOutputStream());
                File localFile = new File(file.getLocalUrl());
                inputStream = new FileInputStream(localFile);
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int length = 0;
                // Streams the file in 1 KB chunks until read returns -1 at end of file.
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }

                outputStream.flush();

                // getResponseCode waits for the server's reply; only 200 counts as success, so a
                // 201 or 204 reply is treated as a failure.
                resultCode = conn.getResponseCode();
                LogManager.info(LOG_TAG, "Put file response: " + resultCode);
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    success = true;
                } else {
                    success = false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block logs the outcome for success, a non-200 status and every
                // caught exception alike, before the streams are closed.
                LogManager.info(LOG_TAG, "Put file " + (success ? "success" : "failed"));
                /* close stream */
                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(outputStream);
                IoUtils.closeQuietly((InputStream) null);
            }

            return success;
        }
    }
}
