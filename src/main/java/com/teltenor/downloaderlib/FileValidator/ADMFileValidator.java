/*
 * Adapts IDMDownloaderValidator to checks on a saved file: setFilePath stores the path and
 * validate hands it to validateFile, which receives null if it was never set.
 */
package com.teltenor.downloaderlib.FileValidator;

/**
 * 校验下载好的文件
 */
public abstract class ADMFileValidator implements IDMDownloaderValidator {
    private String filePath;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean validate() {
        return validateFile(filePath);
    }

    public abstract boolean validateFile(String filePath);
}
