/*
 * Reads a layout element's JSON map into typed fields and turns them into RelativeLayout params,
 * margins, rules and a background on a view. Every size is multiplied by the scale that
 * AdLayoutBinder.measure computes. Numbers may arrive as JSON numbers or numeric strings, and num,
 * intOf and str accept both. Each element calls init once in its constructor and calls applyTo
 * every time it is scaled.
 */
package com.teltenor.dam.layout.cache;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teltenor.device.ColorPalette;
import com.teltenor.device.widget.RoundDelegate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 布局JSON元素的样式与位置，尺寸以布局的参考宽度为单位
 */
public class TextStyleConfig {

    /**
     * Parsed style of one element. layout keeps the original map so that applyTo can read rule
     * keys that have no field of their own.
     */
    public static class TextStyleData {
        public String type;
        public String bind;
        public String src;
        public String scale;
        public Integer id;
        public String text;
        public String textColor;
        public Float textSize;
        public Boolean singleLine;
        public String align;
        public Boolean centerHorizontal;
        public Boolean centerVertical;
        public String backgroundColor;
        public Integer width;
        public Integer height;
        public int marginLeft;
        public int marginTop;
        public int marginRight;
        public int marginBottom;
        public Map<String, Object> bounds;
        public Map<String, Object> layout = new HashMap<String, Object>();
        public List<Object> subViews;

        @SuppressWarnings("unchecked")
        public void init(Context context, HashMap<String, Object> conf) {
            // The map itself is kept, not copied, so later changes to it appear in applyTo's rule
            // lookups.
            layout = conf;
            type = str(conf.get("type"));
            bind = str(conf.get("bind"));
            src = str(conf.get("src"));
            scale = str(conf.get("scale"));
            // Numeric keys accept 12, 12.7 or "12". intValue truncates, so 12.7 becomes 12, and
            // unreadable values become null.
            id = num(conf.get("id")) == null ? null : num(conf.get("id")).intValue();
            text = str(conf.get("text"));
            textColor = str(conf.get("text_color"));
            textSize = num(conf.get("text_size")) == null ? null : num(conf.get("text_size")).floatValue();
            singleLine = (Boolean) conf.get("text_single_line");
            align = str(conf.get("text_align"));
            centerHorizontal = (Boolean) conf.get("text_center_horizontal");
            centerVertical = (Boolean) conf.get("text_center_vertical");
            backgroundColor = str(conf.get("background_color"));
            width = num(conf.get("width")) == null ? null : num(conf.get("width")).intValue();
            height = num(conf.get("height")) == null ? null : num(conf.get("height")).intValue();
            marginLeft = intOf(conf.get("margin_left"));
            marginTop = intOf(conf.get("margin_top"));
            marginRight = intOf(conf.get("margin_right"));
            marginBottom = intOf(conf.get("margin_bottom"));
            bounds = (Map<String, Object>) conf.get("bounds");
            subViews = (List<Object>) conf.get("sub_views");
        }
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Numbers pass through unchanged. Anything else is parsed from its string form as a Double,
     * and both a parse failure and a null input give null.
     */
    static Number num(Object o) {
        if (o instanceof Number) {
            return (Number) o;
        }
        try {
            return o == null ? null : Double.valueOf(String.valueOf(o));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int intOf(Object o) {
        Number n = num(o);
        return n == null ? 0 : n.intValue();
    }

    /**
     * Pairs a JSON key with a RelativeLayout verb. The verb is stored as text and converted back
     * with Integer.parseInt when it is applied.
     */
    private static final String[][] PARENT_RULES = {
            {"align_parent_left", "" + RelativeLayout.ALIGN_PARENT_LEFT},
            {"align_parent_right", "" + RelativeLayout.ALIGN_PARENT_RIGHT},
            {"align_parent_top", "" + RelativeLayout.ALIGN_PARENT_TOP},
            {"align_parent_bottom", "" + RelativeLayout.ALIGN_PARENT_BOTTOM},
            {"center_horizontal", "" + RelativeLayout.CENTER_HORIZONTAL},
            {"center_vertical", "" + RelativeLayout.CENTER_VERTICAL},
    };

    /**
     * Each sibling key holds the id of another element, and that id must match one set through the
     * other element's id key.
     */
    private static final String[][] SIBLING_RULES = {
            {"below", "" + RelativeLayout.BELOW},
            {"above", "" + RelativeLayout.ABOVE},
            {"to_right", "" + RelativeLayout.RIGHT_OF},
            {"to_left", "" + RelativeLayout.LEFT_OF},
            {"align_top", "" + RelativeLayout.ALIGN_TOP},
            {"align_bottom", "" + RelativeLayout.ALIGN_BOTTOM},
    };

    /**
     * 设置视图在父RelativeLayout中的大小、边距、规则和背景；宽高为0或缺省时包裹内容，
     * 同时指定左右（上下）对齐时撑满
     */
    public static void applyTo(Context context, View view, TextStyleData config, float scale) {
        Map<String, Object> l = config.layout;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                size(config.width, scale), size(config.height, scale));
        for (String[] rule : PARENT_RULES) {
            if (Boolean.TRUE.equals(l.get(rule[0]))) {
                // A parent rule applies only when its key is the JSON boolean true.
                params.addRule(Integer.parseInt(rule[1]), RelativeLayout.TRUE);
            }
        }
        for (String[] rule : SIBLING_RULES) {
            if (num(l.get(rule[0])) != null) {
                params.addRule(Integer.parseInt(rule[1]), num(l.get(rule[0])).intValue());
            }
        }
        // Checked after the rules, so pinning both sides overrides the width from size(). For
        // example, width 100 with both align_parent_left and align_parent_right becomes
        // MATCH_PARENT.
        if (Boolean.TRUE.equals(l.get("align_parent_left")) && Boolean.TRUE.equals(l.get("align_parent_right"))) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (Boolean.TRUE.equals(l.get("align_parent_top")) && Boolean.TRUE.equals(l.get("align_parent_bottom"))) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Margins are truncated after scaling, so margin 5 at scale 1.5 gives 7.
        params.setMargins((int) (config.marginLeft * scale), (int) (config.marginTop * scale),
                (int) (config.marginRight * scale), (int) (config.marginBottom * scale));
        view.setLayoutParams(params);

        // Only a RoundLayout with bounds sends radius, stroke and background to its delegate.
        // Otherwise a background colour is set directly on the view when one is given.
        if (config.bounds != null && view instanceof RoundLayout) {
            RoundDelegate delegate = ((RoundLayout) view).getRoundDelegate();
            delegate.setRadius(intOf(config.bounds.get("radius")) * scale);
            delegate.setStroke((int) (intOf(config.bounds.get("width")) * scale), color(str(config.bounds.get("color"))));
            delegate.setBackgroundColor(color(config.backgroundColor));
        } else if (config.backgroundColor != null) {
            view.setBackgroundColor(color(config.backgroundColor));
        }
    }

    private static int size(Integer value, float scale) {
        // Zero or missing means WRAP_CONTENT. Any other value is scaled and truncated but never
        // drops below 1: 1 at scale 0.5 gives 1, and negative values also give 1.
        return value == null || value == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.max(1, (int) (value * scale));
    }

    /**
     * A null or unparseable colour gives 0, which is fully transparent as an Android ARGB int.
     */
    static int color(String value) {
        try {
            return value == null ? 0 : ColorPalette.parseColor(value);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
