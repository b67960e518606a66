/*
 * A single download check, run through validate and marked as required or optional.
 */
package com.teltenor.downloaderlib.FileValidator;

public interface IDMDownloaderValidator {
    boolean validate();

    /** 必需的校验失败时整个结果失败 */
    boolean isRequired();
}
