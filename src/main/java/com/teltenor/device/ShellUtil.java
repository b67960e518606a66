/*
 * Runs one command through sh, or su when isRoot is set, using -c, and collects its standard
 * output and exit code into a CommandResult.
 */
package com.teltenor.device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ShellUtil {
    public static class CommandResult {
        public int resultCode;
        public String output;

        CommandResult(int resultCode, String output) {
            this.resultCode = resultCode;
            this.output = output;
        }
    }

    /** 执行shell命令，失败时resultCode为-1 */
    public static CommandResult execCommand(String command, boolean isRoot) {
        try {
            Process process = Runtime.getRuntime().exec(new String[] {isRoot ? "su" : "sh", "-c", command});
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // Standard output is read to its end before waiting, so waitFor is not stalled by a
            // full output pipe; standard error is not read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            int code = process.waitFor();
            return new CommandResult(code, out.toString().trim());
        } catch (Exception e) {
            // Any exception, including su being absent, yields code -1 and null output.
            return new CommandResult(-1, null);
        }
    }
}
