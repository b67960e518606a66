/*
 * Turns a layout JSON into an Android view tree for an ad and remembers which views show which ad
 * fields. The constructor parses the JSON into nested HashMaps and Lists once. Each call to
 * inflate builds a fresh tree from that content and stores the tree's bind holder under its root
 * view. measure scales a tree to the requested width, and getHolder later returns the bound views
 * for a root.
 */
package com.teltenor.dam.layout.cache;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.teltenor.dam.geometry.PointI;
import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 按布局JSON生成广告视图：View为容器，Image为图片，Label为文字（vertical时竖排）。
 * 元素的bind说明它展示广告的哪一项，由AdLayoutHolder取出。
 */
public class AdLayoutBinder {

    /**
     * build fills these slots from each element's bind value. A slot stays null when no element
     * uses that bind, and when two elements share a bind, the one recorded last wins.
     */
    public static class AdLayoutHolder {
        public LayoutElement titleView;
        public LayoutElement subtitleView;
        public LayoutElement contentView;
        public LayoutElement iconView;
        public LayoutElement imageView;
        public LayoutElement containerView;
        public LayoutElement closeView;
    }

    private final Context context;
    private HashMap<String, Object> layout;
    private final HashMap<View, AdLayoutHolder> holders = new HashMap<View, AdLayoutHolder>();

    /** layoutJson不可用时用defaultJson（广告位的默认布局） */
    public AdLayoutBinder(Context context, String layoutJson, String defaultJson) {
        this.context = context;
        layout = parse(layoutJson);
        // The default is also used when the first JSON parses but its content is missing or is not
        // an object.
        if (layout == null || !(layout.get("content") instanceof HashMap)) {
            layout = parse(defaultJson);
        }
    }

    /**
     * Empty or unparseable JSON gives null after a warning, never an exception.
     */
    private static HashMap<String, Object> parse(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (Exception e) {
            Logger.warn("Layout json unreadable: " + e);
            return null;
        }
    }

    private static HashMap<String, Object> toMap(JSONObject json) throws Exception {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * Converts recursively, so the whole tree becomes plain maps and lists. JSONObject.NULL
     * becomes Java null, so a key present with null reads the same as a missing key.
     */
    private static Object toValue(Object v) throws Exception {
        if (v instanceof JSONObject) {
            return toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> content() {
        return layout == null ? null : (HashMap<String, Object>) layout.get("content");
    }

    /** 布局中有绑定AD_CLOSE的关闭视图 */
    public boolean hasCloseButton() {
        return content() != null && hasBind(content(), "AD_CLOSE");
    }

    @SuppressWarnings("unchecked")
    private static boolean hasBind(HashMap<String, Object> conf, String bind) {
        if (StringUtils.equals(TextStyleConfig.str(conf.get("bind")), bind)) {
            return true;
        }
        if (conf.get("sub_views") instanceof List) {
            for (Object sub : (List<Object>) conf.get("sub_views")) {
                if (sub instanceof HashMap && hasBind((HashMap<String, Object>) sub, bind)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 生成视图树，布局不可用时返回null */
    public View inflate() {
        if (content() == null) {
            return null;
        }
        AdLayoutHolder holder = new AdLayoutHolder();
        View root = build(content(), holder);
        holders.put(root, holder);
        return root;
    }

    @SuppressWarnings("unchecked")
    private View build(HashMap<String, Object> conf, AdLayoutHolder holder) {
        String type = TextStyleConfig.str(conf.get("type"));
        View view;
        if ("Image".equals(type)) {
            view = new ImageElement(context, conf);
        } else if ("Label".equals(type)) {
            // Only the JSON boolean true selects the vertical element; a string "true" gives a
            // horizontal TextElement.
            view = Boolean.TRUE.equals(conf.get("vertical")) ? new VerticalTextElement(context, conf) : new TextElement(context, conf);
        } else {
            RoundLayout group = new RoundLayout(context, conf);
            if (conf.get("sub_views") instanceof List) {
                for (Object sub : (List<Object>) conf.get("sub_views")) {
                    if (sub instanceof HashMap) {
                        group.addView(build((HashMap<String, Object>) sub, holder));
                    }
                }
            }
            view = group;
        }
        LayoutElement element = (LayoutElement) view;
        String bind = TextStyleConfig.str(conf.get("bind"));
        if ("AD_TITLE".equals(bind)) {
            holder.titleView = element;
        } else if ("AD_SUBTITLE".equals(bind)) {
            holder.subtitleView = element;
        } else if ("AD_CONTENT".equals(bind)) {
            holder.contentView = element;
        } else if ("AD_LOGO_IMG".equals(bind)) {
            holder.iconView = element;
        } else if ("AD_IMG".equals(bind)) {
            holder.imageView = element;
        } else if ("AD_DEFAULT_BG".equals(bind)) {
            holder.containerView = element;
        } else if ("AD_CLOSE".equals(bind)) {
            holder.closeView = element;
        }
        return view;
    }

    /**
     * 按宽度与参考宽度之比缩放整个视图树；height为0时按参考宽高比算出高度。返回实际尺寸。
     */
    public PointI measure(View view, int width, int height) {
        // Reads the reference size from the top level of the layout, not from content; missing or
        // unreadable values read as 0.
        int referWidth = layout == null ? 0 : TextStyleConfig.intOf(layout.get("refer_width"));
        int referHeight = layout == null ? 0 : TextStyleConfig.intOf(layout.get("refer_height"));
        // With refer_width 320, refer_height 50, width 640 and height 0, scale is 2 and height
        // becomes 100. With no usable reference width or a non-positive width, scale is 1 and the
        // height becomes refer_height unchanged.
        float scale = referWidth > 0 && width > 0 ? (float) width / referWidth : 1f;
        if (height <= 0) {
            height = (int) (referHeight * scale);
        }
        if (view != null) {
            scaleTree(view, scale);
            // Runs after scaleTree has put the root's earlier params back, so the size lands on
            // the params the caller attached. If the root had no params, the ones created by
            // applyScale remain and receive this size.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.width = width;
                params.height = height;
            }
        }
        return new PointI(width, height);
    }

    private static void scaleTree(View view, float scale) {
        // Children of a LayoutElement keep the RelativeLayout params that applyScale builds,
        // because those params carry the alignment rules. The root is scaled for its margins and
        // background but gets its previous params back, so they still match whatever container
        // holds it.
        if (view instanceof LayoutElement && view.getParent() instanceof LayoutElement) {
            ((LayoutElement) view).applyScale(scale);
        } else if (view instanceof LayoutElement) {
            ViewGroup.LayoutParams keep = view.getLayoutParams();
            ((LayoutElement) view).applyScale(scale);
            if (keep != null) {
                view.setLayoutParams(keep);
            }
        }
        if (view instanceof RoundLayout) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleTree(group.getChildAt(i), scale);
            }
        }
    }

    /** inflate()生成的视图树中各绑定项；未知视图得到空的holder */
    public AdLayoutHolder getHolder(View view) {
        // Returns an empty holder instead of null, so callers can read the slots directly; every
        // slot is then null.
        AdLayoutHolder holder = holders.get(view);
        return holder == null ? new AdLayoutHolder() : holder;
    }
}
