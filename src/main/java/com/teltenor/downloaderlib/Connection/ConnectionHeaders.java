/*
 * Reads download-related response headers from an IDMNetworkConnection: the attachment file name,
 * range support, content length and redirect location. Every method accepts a null connection and
 * returns null, false or 0 for it. getContentLength combines the status code and headers into a
 * single long that uses negative sentinel values.
 */
package com.teltenor.downloaderlib.Connection;

import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectionHeaders {
    /**
     * Tried first. For attachment; filename="a b.apk", group 1 is a b.apk without the quotes.
     * Matching is case-sensitive, so a value containing only Attachment; matches neither pattern.
     */
    private static final Pattern QUOTED_FILENAME_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
    /**
     * Fallback that captures everything after the equals sign, so attachment; filename=a.apk;
     * size=3 yields a.apk; size=3.
     */
    private static final Pattern UNQUOTED_FILENAME_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*(.*)");

    public static String getContentDispositionFileName(IDMNetworkConnection connection){
        String fileName = null;
        if(connection != null){
            String contentDisposition = connection.getResponseHeaderField("Content-Disposition");
            // null when the header is missing or can't be parsed
            fileName = parseFileName(contentDisposition);
        }
        return fileName;
    }

    private static String parseFileName(String contentDisposition) {
        String fileName = null;
        if (contentDisposition != null) {
            try {
                Matcher m = QUOTED_FILENAME_PATTERN.matcher(contentDisposition);
                if (m.find()) {
                    fileName = m.group(1);
                } else {
                    m = UNQUOTED_FILENAME_PATTERN.matcher(contentDisposition);
                    if (m.find()) {
                        fileName = m.group(1);
                    }
                }
            }
            catch (IllegalStateException e) {
                // This function is defined as returning null when it can't parse the header
            }
        }
        return fileName;
    }

    public static boolean supportsRanges(IDMNetworkConnection connection)throws IOException{
        if(connection == null){
            return false;
        }else {
            // A 206 counts as range support whatever the headers say, and an IOException from
            // reading the status propagates to the caller.
            if (connection.getResponseCode() == 206) {
                // HTTP status code 206 means partial content
                return true;
            } else {
                String acceptRanges = connection.getResponseHeaderField("Accept-Ranges");
                // If no accept ranges header, no resume support.
                return "bytes".equals(acceptRanges);
            }
        }
    }

    /**
     * Returns -1 for a 302, -2 for a chunked Transfer-Encoding and the parsed Content-Length
     * otherwise. Returns 0 when the connection is null or the header is empty or not a number.
     */
    public static long getContentLength(IDMNetworkConnection connection){
        long length = 0;
        if(connection != null){
            int httpCode;
            try {
                httpCode = connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed status read is treated as a non-redirect, so the header checks still
                // run.
                httpCode = 0;
            }
            if(httpCode == 302) {
                length = -1;
            }else{
                String transferEncoding = connection.getResponseHeaderField("Transfer-Encoding");
                // Trimmed but case-sensitive: " chunked " gives -2, while Chunked or gzip, chunked
                // falls through to Content-Length.
                if(!TextUtils.isEmpty(transferEncoding) && transferEncoding.trim().equals("chunked")){
                    length = -2;
                }else {
                    try{
                        String len = connection.getResponseHeaderField("Content-Length");
                        if(!TextUtils.isEmpty(len)){
                            length = Long.parseLong(len);
                        }
                    }catch(NumberFormatException e){
                        length = 0;
                    }
                }
            }
        }
        return length;
    }

    public static String getRedirectLocation(IDMNetworkConnection connection){
        return connection == null ? null : connection.getResponseHeaderField("Location");
    }
}
