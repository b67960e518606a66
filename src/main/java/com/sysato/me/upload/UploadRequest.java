/*
 * Abstract source of the media files that an upload processes; subclasses supply the list.
 */
package com.sysato.me.upload;

import com.sysato.me.model.vo.WZMediaFile;

import java.util.List;

public abstract class UploadRequest {

    public abstract List<WZMediaFile> getUploadFiles();
    
}
