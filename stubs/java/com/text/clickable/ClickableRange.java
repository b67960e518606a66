// Stand-in for the unserved clickable-text library (com.text.clickable): one clickable part of a text.
package com.text.clickable;

public class ClickableRange {

    private int id;
    private int start;
    private int end;
    private CharSequence text;
    private OnRangeClickListener onClickListener;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public OnRangeClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(OnRangeClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
