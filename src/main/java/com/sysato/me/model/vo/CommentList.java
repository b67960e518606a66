/*
 * Keeps a local, ordered cache of comments and a cursor string for the next server page, and hands
 * out slices of it. Comments are added at the front or appended at the tail, and any whose id is
 * already cached is skipped. indexAfterComment drives both that duplicate check and the position
 * just past a given comment. getComments and hasCommentAfter use that position to page forward
 * from a known comment. reset, getComments, appendComments, remove and hasCommentAfter synchronize
 * on the list object itself.
 */
package com.sysato.me.model.vo;

import com.sysato.me.model.response.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>评论列表</p>
 *
 */
public class CommentList {

    private String nextPage;

    private List<Comment> commentList = new ArrayList<Comment>();

    public void reset() {

        synchronized (commentList) {

            commentList.clear();
        }

        this.nextPage = null;
    }

    public String getNextPage() {

        return nextPage;
    }

    public void setNextPage(String nextPage) {

        this.nextPage = nextPage;
    }

    public boolean isEmpty() {

        return commentList.isEmpty();
    }

    /**
     * Returns up to commentSize comments starting just after the comment with commentId, or from
     * the start when commentId is null. Returns null when the cache is empty or the id is not
     * cached. For example, with 5 cached and the id at index 1, the start is 2 and an end of 12 is
     * clamped to 5, so three comments come back.
     */
    public List<Comment> getComments(Long commentId, int commentSize) {

        List<Comment> comments = null;

        if (!commentList.isEmpty()) {

            comments = new ArrayList<Comment>();

            synchronized (commentList) {

                int indexAfterComment = 0;
                int commentEndIndex = 0;

                if (commentId != null) {

                    indexAfterComment = this.indexAfterComment(commentId);

                    if (indexAfterComment < 0) {
                        return null;
                    }
                }

                // The given comment is the last one cached, so nothing follows it. The result is
                // null, the same as for an unknown id.
                if (indexAfterComment == commentList.size()) {

                    return null;

                } else {

                    commentEndIndex = indexAfterComment + commentSize;

                    if (commentEndIndex > commentList.size()) {

                        commentEndIndex = commentList.size();
                    }

                    for (int i = indexAfterComment; i < commentEndIndex; i++) {

                        comments.add(commentList.get(i));
                    }
                }
            }
        }

        return comments;
    }

    /**
     * Inserts at index 0 only when no cached comment has the same id.
     */
    public void addFront(Comment comment) {

        if (comment != null) {

            int index = this.indexAfterComment(comment.getId());

            if (index < 0) {

                commentList.add(0, comment);
            }
        }
    }

    /**
     * Appends in the given order and drops any comment whose id is already cached. Each comment is
     * checked after the earlier ones are added, so repeats inside the same batch are dropped too.
     * Null or empty input is ignored.
     */
    public void appendComments(List<Comment> comments) {

        if (comments != null && !comments.isEmpty()) {

            synchronized (commentList) {

                for (Comment comment : comments) {

                    int index = this.indexAfterComment(comment.getId());

                    if (index < 0) {

                        commentList.add(comment);
                    }
                }
            }
        }
    }

    public void remove(long commentId) {

        synchronized (commentList) {

            for (Comment comment : commentList) {

                if (comment.getId() == commentId) {

                    // The break right after removal stops the for-each before its iterator
                    // advances over the modified list, which would throw
                    // ConcurrentModificationException.
                    commentList.remove(comment);

                    break;
                }
            }
        }
    }

    /**
     * True only when the comment is cached and is not the last entry. For example, with 3 cached
     * and the id at index 2, indexAfterComment returns 3, which equals the size, so the result is
     * false.
     */
    public boolean hasCommentAfter(long commentId) {

        boolean hasCommentFlag = false;

        synchronized (commentList) {

            int index = indexAfterComment(commentId);

            hasCommentFlag = index >= 0 && index < commentList.size();
        }

        return hasCommentFlag;
    }

    /**
     * Linear scan that returns the 1-based position of the first comment with the id, which is
     * also the 0-based index of the element after it. Returns -1 when the id is absent; callers
     * read a negative value both as "not cached" and as "not a duplicate".
     */
    private int indexAfterComment(long commentId) {

        int index = 0;

        for (Comment comment : commentList) {

            index++;

            if (comment.getId() == commentId) {

                return index;
            }
        }

        return -1;
    }
}
