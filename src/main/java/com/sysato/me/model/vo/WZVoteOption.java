/*
 * Represents one vote choice with its name, vote count and optional attached media file.
 * createVoteOption makes a new local option. The URI getters choose between the media file's local
 * copy and its remote address. isVoted checks the option's id against a list of chosen ids.
 */
package com.sysato.me.model.vo;

import android.text.TextUtils;

import com.sysato.me.util.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class WZVoteOption implements Serializable {

    private static final long serialVersionUID = -1573483374251681055L;

    private long id;
    private String name;
    private int count;
    private WZMediaFile media_files;


    /**
     * Uses the current time in milliseconds as the id of a new local option, with the count
     * starting at zero and no media attached.
     */
    public static WZVoteOption createVoteOption(String name) {
        WZVoteOption voteOption = new WZVoteOption();
        voteOption.id = System.currentTimeMillis();
        voteOption.name = name;
        voteOption.count = 0;
        return voteOption;
    }

    /**
     * Returns a file URI built by FileUtils when the media's local file exists. Otherwise it
     * returns the remote url when that is non-empty, and null when neither is available or no
     * media is attached.
     */
    public String getImageUri() {
        String uri = null;
        if (media_files != null) {
            if (FileUtils.isFileExists(media_files.getLocalUrl())) {
                uri = FileUtils.toFileUri(media_files.getLocalUrl());
            } else if (!TextUtils.isEmpty(media_files.getUrl())) {
                uri = media_files.getUrl();
            }
        }
        return uri;
    }

    public String getThumbnailUri() {
        return media_files == null ? null : media_files.getThumbnailUrl();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * When media is attached, the media description is shown instead of the stored name, even if
     * the description is null.
     */
    public String getName() {
        return (media_files != null ? media_files.getDescription() : name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public WZMediaFile getMedia_files() {
        return media_files;
    }

    public void setMedia_files(WZMediaFile media_files) {
        this.media_files = media_files;
    }

    /**
     * Scans the chosen ids linearly for this option's id. A null or empty list gives false.
     */
    public boolean isVoted(ArrayList<Long> voteOptionIds) {
        if (voteOptionIds != null && !voteOptionIds.isEmpty()) {
            for (Long idLong : voteOptionIds) {
                if (this.getId() == idLong.longValue()) {
                    return true;
                }
            }
        }
        return false;
    }
}
