/*
 * Loads focus ads through an AdLoader and hands each outcome to callers in one of two ways: a
 * single waiting callback, or a queue polled with requestReadyContent. Two lists form the
 * hand-off. Every core result goes to the oldest waiting ContentLoadingCallback if one exists;
 * otherwise it is appended to the ready list. A successful result wraps the core's AdViewBase in a
 * DamFocusContent after the stored style values have been pushed to it. The style chosen at
 * construction decides how AdLoader is built and whether a content's getters return data.
 */
package com.teltenor.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.ads.view.AdLoader;
import com.teltenor.dam.ads.view.AdViewBase;
import com.teltenor.dam.geometry.PointI;

import java.util.ArrayList;
import java.util.HashMap;

public class DamFocus {

    /**
     * 焦点广告内容组件
     */
    public class DamFocusContent {

        /**
         * 创建广告内容
         *
         * @param contentCore 核心对象
         */
        DamFocusContent(AdViewBase contentCore) {
            // Ad type 2 maps to App and 1 maps to Image, while any other value leaves Unknown; the
            // two checks are independent, but only one can match a single value.
            mCore = contentCore;
            contentType = DamFocusContentType.Unknown;

            if (mCore.getAdConfig().getAdType() == 2) {
                contentType = DamFocusContentType.App;
            }

            if (mCore.getAdConfig().getAdType() == 1) {
                contentType = DamFocusContentType.Image;
            }
        }

        /*
         * 焦点广告内容 - 回收回调
         */
        @Override
        protected void finalize() throws Throwable {
            // When the content object is collected, its core is detached with a null root view.
            super.finalize();

            unbind(null);
        }

        /*
         * 焦点广告内容类型
         */
        public DamFocusContentType contentType;

        // 广告内容核心对象
        private AdViewBase mCore;

        /**
         * 获取广告主体
         *
         * @return 广告主体,null表示获取失败
         */
        public String getContent() {
            // As an inner class, each content reads the owning DamFocus's mStyle, so under Default
            // style this getter and the other data getters return null even when the ad config has
            // data.
            String result = null;

            //只有在手动布局时可以使用
            if (mStyle != DamFocusStyle.Manual) {
                return result;
            }

            result = mCore.getAdConfig().getAdContent();

            return result;
        }

        /*
         * 获取广告展示图片
         */
        public Bitmap getCreativeImage() {
            Bitmap result = null;

            //只有在手动布局时可以使用
            if (mStyle != DamFocusStyle.Manual) {
                return result;
            }

            result = mCore.getAdConfig().getCrtImageBitmap();

            return result;
        }

        /*
         * 获取广告图标
         */
        public Bitmap getIcon() {
            Bitmap result = null;

            //只有在手动布局时可以使用
            if (mStyle != DamFocusStyle.Manual) {
                return result;
            }

            result = mCore.getAdConfig().getIconBitmap();

            return result;
        }

        /*
         * 获取广告素材(APP应用展示使用)
         */
        public Bitmap getMaterialImage() {
            Bitmap result = null;

            //只有在手动布局时可以使用
            if (mStyle != DamFocusStyle.Manual) {
                return result;
            }

            // The material image comes from getImageBitmap, which is a separate source from the
            // creative image that getCreativeImage reads.
            result = mCore.getAdConfig().getImageBitmap();

            return result;
        }

        /**
         * 获取价格
         *
         * @return 始终返回0
         */
        public float getPrice() {
            // Returns 0 in every style; no price is read from the ad config.
            float result = 0;

            return result;
        }

        /**
         * 获取广告描述
         *
         * @return 广告描述,null表示获取失败
         */
        public String getSubTitle() {
            String result = null;

            //只有在手动布局时可以使用
            if (mStyle != DamFocusStyle.Manual) {
                return result;
            }

            result = mCore.getAdConfig().getSubtitle();

            return result;
        }

        /**
         * 获取广告标题
         *
         * @return 广告标题,null表示获取失败
         */
        public String getTitle() {
            String result = null;

            //只有在手动布局时可以使用
            if (mStyle != DamFocusStyle.Manual) {
                return result;
            }

            result = mCore.getAdConfig().getAdTitle();

            return result;
        }

        /*
         * 绑定广告位(支持手动和模块视图布局)
         */
        public void bind(final ViewGroup rootView) {
            // Delegates to the two-argument form with a null map.
            bind(rootView, null);
        }

        /*
         * 绑定广告位(支持手动和模块视图布局)
         */
        public void bind(final ViewGroup rootView, final HashMap<String, String> mapValue) {
            //根视图
            if (rootView == null)
            {
                // A null root view returns quietly without attaching anything.
                return;
            }

            //广告核心对象存在
            if (mCore != null) {
                mCore.attach(rootView);
            }
        }

        /*
         * 解绑广告位
         */
        public void unbind(final ViewGroup rootView) {
            // rootView is passed to detach unchecked, unlike in bind; finalize calls this with
            // null.
            mCore.detach(rootView);
        }
    }

    public enum DamFocusContentType {
        App,
        Image,
        Unknown
    }

    /*
     * 焦点就绪广告内容(结果)
     */
    public class DamFocusContentLoadResult {

        /*
         * 构造方法
         */
        DamFocusContentLoadResult(final DamFocusContent content, final int error) {
            this.content = content;
            this.error = error;
        }

        /*
         * 广告内容
         */
        public DamFocusContent content;

        /*
         * 错误码
         */
        public int error;
    }

    /**
     * 样式
     *
     */
    public enum DamFocusStyle {
        Default,
        Manual
    };

    /**
     * 就绪内容加载回调接口
     */
    public interface ContentLoadingCallback {
        void damFocusDidPreparedAd(DamFocus damFocus, DamFocusContentLoadResult result);
    }

    /**
     * 回调接口
     */
    public interface Callback {

        /**
         * 广告点击回调
         */
        void damFocusDidSelected(DamFocus damFocus);
    }

    //请求就绪的广告结果
    private ArrayList<DamFocusContentLoadResult> mReadyContentList;

    //回调
    private ArrayList<ContentLoadingCallback> mReadyContentCallback;

    //广告主体
    private AdLoader mCore;

    //广告位ID
    private String mAdUnitID;

    //样式 - 标题颜色
    private int mTitleColor = Integer.MIN_VALUE;
    //样式 - 副标题颜色
    private int mSubTitleColor = Integer.MIN_VALUE;
    //样式 - 内容文字颜色
    private int mContentColor = Integer.MIN_VALUE;
    //样式 - 背景颜色
    private int mBackgroundColor = Integer.MIN_VALUE;
    //样式 - 背景图片
    private int mBackgroundImage = Integer.MIN_VALUE;
    //样式 - 背景拉伸
    private ImageView.ScaleType mBackgroundScaleType;
    //行为回调
    private Callback mCallback;

    //样式
    private DamFocusStyle mStyle;

    /**
     * 初始化
     *
     * @param context 上下文
     * @param width 宽
     * @param height 高
     */
    private void initialize(Context context, int width, int height) {
        // mStyle must be set before this runs, since the Manual flag given to AdLoader is read
        // from it; both constructors assign it first. Width and height reach the loader as one
        // PointI.
        mCore = new AdLoader(context, mStyle == DamFocusStyle.Manual, new PointI(width, height));
        mCore.setListener(new Callbacks.Callback() {
            @Override
            public void onResult(int action, Object content) {
                handleCoreAction(action, content);
            }
        });
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     *
     */
    public DamFocus(Context context, int width, int height) {

        // Both lists are created before initialize registers the listener, so handleCoreAction
        // always finds them.
        mReadyContentList = new ArrayList<DamFocusContentLoadResult>();
        mReadyContentCallback = new ArrayList<ContentLoadingCallback>();

        // With Default style, the data getters of every content from this instance return null.
        mStyle = DamFocusStyle.Default;

        initialize(context, width, height);
    }

    public DamFocus(Context context, DamFocusStyle style, int width, int height) {

        mReadyContentList = new ArrayList<DamFocusContentLoadResult>();
        mReadyContentCallback = new ArrayList<ContentLoadingCallback>();

        mStyle = style;

        initialize(context, width, height);
    }

    /**
     * 处理核心回调
     *
     * @param action 行为类型
     * @param content 行为内容
     */
    private void handleCoreAction(final int action, final Object content) {
        if (action == 1) {
            // Same error mapping as the other ad types: an Integer 204, 250, 251 or 252 becomes 4,
            // 5, 6 or 7, and anything else becomes 1. The failed result carries no content.
            int error = 1;
            if (content instanceof Integer && (((Integer)content).intValue() == 204)) {
                error = 4;
            } else if (content instanceof Integer && (((Integer)content).intValue() == 250)) {
                error = 5;
            } else if (content instanceof Integer && (((Integer)content).intValue() == 251)) {
                error = 6;
            }else if (content instanceof Integer && (((Integer)content).intValue() == 252)) {
                error = 7;
            }

            DamFocusContentLoadResult result = new DamFocusContentLoadResult(null, error);

            //存在回调对象
            if (mReadyContentCallback.size() > 0) {
                // remove(0) hands the result to the oldest waiting callback and clears its slot,
                // so requestReadyContent(callback) will accept a new one.
                ContentLoadingCallback callback = mReadyContentCallback.remove(0);
                callback.damFocusDidPreparedAd(this, result);
            } else {
                // With no waiting callback, the result is kept for a later requestReadyContent()
                // poll; the list has no size limit.
                mReadyContentList.add(result);
            }
        }

        if (action == 3) {
            // Action 3 becomes a result with code 2 and no content, delivered or queued the same
            // way as an error.
            DamFocusContentLoadResult result = new DamFocusContentLoadResult(null, 2);

            //存在回调对象
            if (mReadyContentCallback.size() > 0) {
                ContentLoadingCallback callback = mReadyContentCallback.remove(0);
                callback.damFocusDidPreparedAd(this, result);
            } else {
                mReadyContentList.add(result);
            }
        }

        if (action == 4) {
            // content must be an AdViewBase. Styles are pushed before wrapping, so the content
            // handed out already carries the colors and background set so far.
            AdViewBase contentCore = (AdViewBase)content;

            contentCore.dispatchProgress(mTitleColor, mSubTitleColor, mContentColor);
            contentCore.dispatchTimeout(mBackgroundColor);
            contentCore.dispatchScaleChange(mBackgroundImage, mBackgroundScaleType);

            //数据封装到内容对象里面去
            DamFocusContent damFocusContent = new DamFocusContent(contentCore);
            DamFocusContentLoadResult result = new DamFocusContentLoadResult(damFocusContent, 0);

            //存在回调对象
            if (mReadyContentCallback.size() > 0) {
                ContentLoadingCallback callback = mReadyContentCallback.remove(0);
                callback.damFocusDidPreparedAd(this, result);
            } else {
                mReadyContentList.add(result);
            }
        }

        // Selection goes only to the Callback from setCallback and never to the loading callbacks.
        if (action == 5) {
            if (mCallback != null) {
                mCallback.damFocusDidSelected(this);
            }
        }
    }

    /**
     * 请求就绪内容
     */
    public DamFocusContentLoadResult requestReadyContent() {

        //就绪内容列表非空，才拷贝
        DamFocusContentLoadResult readyObject = null;
        // Takes the oldest queued result, or leaves null when nothing is queued.
        if (mReadyContentList.size() > 0) {
            readyObject = mReadyContentList.remove(0);
        }

        //如果没有提供就绪广告，则再请求一次广告
        if (mReadyContentList.size() == 0) {
            // A load starts whenever the queue is now empty, both when the last result was just
            // taken and when none was queued. The load uses a null callback, so its result lands
            // in the queue. With two queued results, the first is returned and no load starts. If
            // a loading callback is already waiting, the inner call returns false and nothing is
            // loaded.
            requestReadyContent(null);
        }

        //返回就绪内容
        return readyObject;
    }

    /**
     * 请求就绪内容
     *
     * @param callback 回调对象
     * @return true-表示请求内容
     *         false-表示就绪回调还没有反应
     */
    public boolean requestReadyContent(final ContentLoadingCallback callback) {

        // Only one loading callback may wait at a time; a second caller gets false, and no load is
        // started for it.
        boolean result = true;

        /*
         * 当前存在请求任务(焦点广告一次只支持{1}个请求)
         */
        if (mReadyContentCallback.size() >= 1) {
            result = false;
        } else {
            /*
             * 有回调才设置
             */
            if (callback != null) {
                // A null callback still starts a load and returns true, and its result goes to the
                // ready list instead.
                mReadyContentCallback.add(callback);
            }

            // mAdUnitID is whatever setAdUnitID stored, which is null if it was never called.
            mCore.loadAd(mAdUnitID);
        }

        return result;
    }

    /**
     * 设定焦点广告背景颜色
     *
     * @param bgColor 背景颜色
     */
    public void setAdBackgroundColor(final int bgColor) {
        // Style values are read when a load succeeds, so set them before requesting content for
        // them to apply.
        mBackgroundColor = bgColor;
    }

    /**
     * 设定焦点广告背景图片
     *
     * @param bgImage 背景图片
     * @param scaleType 缩放类型
     */
    public void setAdBackgroundImage(final int bgImage, ImageView.ScaleType scaleType) {
        mBackgroundImage = bgImage;
        mBackgroundScaleType = scaleType;
    }

    /**
     * 设定焦点广告主体颜色
     *
     * @param fgColor 主体颜色
     */
    public void setAdContentColor(final int fgColor) {
        mContentColor = fgColor;
    }

    /**
     * 设定广告标题和副标题颜色
     *
     * @param color 标题颜色
     * @param descColor 副标题颜色
     */
    public void setAdTitleColor(final int color, final int descColor) {
        mTitleColor = color;
        mSubTitleColor = descColor;
    }

    /**
     * 设置焦点广告位ID
     *
     * @param adUnitID 广告位标识
     */
    public void setAdUnitID(String adUnitID) {
        mAdUnitID = adUnitID;
    }

    /**
     * 设置广告点击回调
     *
     * @param callback 回调对象
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
