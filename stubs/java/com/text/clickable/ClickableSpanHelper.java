// Stand-in for the unserved clickable-text library (com.text.clickable): applies the added ranges as clickable spans.
package com.text.clickable;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranges added with addRange wait until applyTo, which colours and links each one in the text,
 * shows the text in the view and forgets them.
 */
public class ClickableSpanHelper {

    private static final List<ClickableRange> ranges = new ArrayList<ClickableRange>();

    public static void addRange(ClickableRange range) {
        ranges.add(range);
    }

    public static void applyTo(TextView view, Spannable text, final int color) {
        for (final ClickableRange range : ranges) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (range.getOnClickListener() != null) {
                        range.getOnClickListener().onClick(range);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            }, range.getStart(), range.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ranges.clear();
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
