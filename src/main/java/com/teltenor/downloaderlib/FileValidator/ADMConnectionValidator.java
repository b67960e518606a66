/*
 * Adapts IDMDownloaderValidator to checks on a connection: setConnection stores it and validate
 * hands it to validateConnection, so setConnection must come first or the subclass receives null.
 */
package com.teltenor.downloaderlib.FileValidator;

import com.teltenor.downloaderlib.Connection.IDMNetworkConnection;

/**
 * 校验下载连接（响应头等）
 */
public abstract class ADMConnectionValidator implements IDMDownloaderValidator {
    private IDMNetworkConnection connection;

    public void setConnection(IDMNetworkConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean validate() {
        return validateConnection(connection);
    }

    public abstract boolean validateConnection(IDMNetworkConnection connection);
}
