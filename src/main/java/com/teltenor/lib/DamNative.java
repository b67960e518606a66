package com.teltenor.lib;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.config.DebugFlags;
import com.teltenor.dam.c.a.a.feed.AbstractFeedAd;
import com.teltenor.dam.c.a.a.feed.FeedAdLoader;
import com.teltenor.device.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 信息流广告
 *
 */
public class DamNative {


    public interface Callback {
        /**
         * 广告被选中
         * @param nativeAd 信息流对象
         */
        void damNativeDidSelected(DamNative nativeAd);
    }

    /**
     * 回调
     */
    public interface ContentLoadingCallback {
        /**
         * 当内容加载完成时返回给Delegate对象（异步操作）
         * @param nativeAd 信息流对象
         * @param result 加载结果，包含内容对象和错误码
         *
         */
        public void damNativeDidPreparedAd(DamNative nativeAd, DamNativeContentLoadResult result);
    }

    /**
     * 返回值类，包含了请求获得返回的内容对象本身和错误码（如果请求有错误）
     *
     */
    public class DamNativeContentLoadResult {
        /**
         * 0 means success with a non-null content. On an error, content is null and error is 1, 2,
         * 4, 5, 6 or 7.
         */
        public int error;
        public DamNativeContent content;

        DamNativeContentLoadResult(DamNativeContent contentObject, int errorCode) {
            error = errorCode;
            content = contentObject;
        }
    }


    /**
     * 内容对象类，包含了广告展示和处理事件所必须的信息。一个内容对象实例可以响应多个展示所对应的View容器。
     *
     */
    public class DamNativeContent {
        private AbstractFeedAd mCore;

        DamNativeContent(Context context, AbstractFeedAd core) {
            mCore = core;
        }

        /**
         * 绑定广告容器
         * @param containerView 内容展示容器
         * @return 返回是否绑定成功
         */
        public boolean bind(ViewGroup containerView) {
            return bind(containerView, null);
        }

        /**
         * 绑定广告容器
         * @param containerView 内容展示容器
         * @param downloaderView 附加参数（当前未使用）
         * @return 返回是否绑定成功
         */
        public boolean bind(ViewGroup containerView, HashMap<String, String> downloaderView) {
            if (containerView == null) {
                return false;
            }

            // The key is the content's hash code as a string, and the set is owned by the outer
            // DamNative. Binding the same content twice keeps one entry.
            String key = "" + this.hashCode();
            mBindingContents.add(key);

            // This only logs; binding still proceeds beyond the limit.
            if (mBindingContents.size() >= DebugFlags.getNativeBindingMax()) {
                Log.d("DamNative", "Bind too many contents " + mBindingContents.size() + " you need to unbind some content which undisplayed!");
            }

            mCore.attach(containerView);

            return true;
        }

        /**
         * A content that is collected without unbinding is removed from the binding count here,
         * with a null container.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();

            unbind(null);
        }

        /**
         * 解除广告容器绑定，未解除的绑定在finalize方法中解除
         * @param containerView 之前绑定时所传递的广告容器（可为空）
         * @return 始终返回true
         *
         */
        public boolean unbind(ViewGroup containerView) {

            // containerView may be null; it is passed to detach() unchanged.
            mCore.detach(containerView);

            String key = "" + this.hashCode();
            mBindingContents.remove(key);

            return true;
        }


    }

    /**
     * Sentinel; when both width and height use it, initialize() replaces the width with the screen
     * width.
     */
    public static final int DAM_NATIVE_SIZE_AUTO = -1;

    private int mNativeWidth;
    private int mNativeHeight;

    private FeedAdLoader mCore;
    private String mAdUnitID;

    private Context mContext;
    private Callback mCallback;

    // 该缓冲队列记录当前预加载已经完成但未显示出广告位，当再次请求广告时取走缓冲内的广告进行使用
    private ArrayList<DamNativeContentLoadResult> mReadyContentList = new ArrayList<DamNativeContentLoadResult>();
    /**
     * Holds at most one waiting callback; requestReadyContent(callback) enforces this.
     */
    private ArrayList<ContentLoadingCallback> mReadyContentCallbackList = new ArrayList<ContentLoadingCallback>();

    // 广告主色调
    private int mTitleColor = Integer.MIN_VALUE;
    private int mContentColor = Integer.MIN_VALUE;
    private int mSubTitleColor = Integer.MIN_VALUE;
    private int mBackgroundColor = Integer.MIN_VALUE;
    private int mBackgroundImage = Integer.MIN_VALUE;
    private ImageView.ScaleType mBackgroundScaleType;

    /**
     * 使用默认的高宽（宽度取屏幕宽度）
     * @param context 上下文
     */
    public DamNative(Context context) {
        mNativeWidth = DAM_NATIVE_SIZE_AUTO;
        mNativeHeight = DAM_NATIVE_SIZE_AUTO;
        initialize(context);
    }

    /**
     * 使用指定的高宽创建广告加载器
     * @param context 上下文
     * @param width 宽
     * @param height 高
     */
    public DamNative(Context context, int width, int height) {
        mNativeWidth = width;
        mNativeHeight = height;
        initialize(context);
    }

    private HashSet<String> mBindingContents = new HashSet<String>();


    /**
     * 设置广告单元ID（必须设置才能请求广告）
     *
     * @param unitID 广告单元ID
     */
    public void setAdUnitID(String unitID) {
        mAdUnitID = unitID;
    }

    /**
     * 设置广告图片背景色（用于广告图片刚加载时填充背景色）
     *
     * @param color 颜色
     */
    public void setAdBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    /**
     * 设置广告通用字体颜色
     * @param color 颜色
     */
    public void setAdContentColor(int color) {
        mContentColor = color;
    }

    /**
     * 设置广告图片容器的背景图片和展示样式
     *
     * @param bitmapID 背景图片
     * @param scaleType 图片缩放填充样式
     */
    public void setAdBackgroundImage(int bitmapID, ImageView.ScaleType scaleType) {
        mBackgroundImage = bitmapID;
        mBackgroundScaleType = scaleType;
    }

    /**
     * 设置广告标题和辅助标题的字体颜色
     * @param primary 标题颜色
     * @param secondary 副标题颜色
     */
    public void setAdTitleColor(int primary, int secondary) {
        mTitleColor = primary;
        mSubTitleColor = secondary;
    }

    /**
     * 请求下一条可能的广告内容数据
     * @return 加载结束，返回结果
     */
    public DamNativeContentLoadResult requestReadyContent() {
        // Takes the oldest cached result, which may be an error result, or returns null when the
        // cache is empty. When the cache becomes empty, another load starts with no callback, so
        // its result is cached for the next call.
        DamNativeContentLoadResult content = null;
        if (mReadyContentList.size() > 0) {
            content = mReadyContentList.remove(0);
        }
        if (mReadyContentList.size() == 0) {
            requestReadyContent(null);
        }
        return content;
    }

    /**
     * 请求下一条可能的广告内容数据
     * @param callback 回调对象，加载结束则执行回调
     *
     * @return 没有 caller 等待时返回 true，否则 false
     */
    public boolean requestReadyContent(ContentLoadingCallback callback) {
        // While a callback is waiting, no new load is issued and the new callback is not kept. A
        // null callback still triggers a load, and its result goes to the cache.
        if (mReadyContentCallbackList.size() >= 1) {
            // 只能允许最多一个使用者等待
            return false;
        }
        if (callback != null) {
            mReadyContentCallbackList.add(callback);
        }
        mCore.load(mAdUnitID);

        return true;
    }

    /**
     * 设置回调
     *
     * @param callback 回调接口
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    private void initialize(Context context) {
        // Only when both are automatic. The height stays -1; a single -1 is passed on unchanged.
        if ((mNativeWidth == DAM_NATIVE_SIZE_AUTO) && (mNativeHeight == DAM_NATIVE_SIZE_AUTO)) {
            // 自动使用屏幕宽度
            mNativeWidth = DeviceUtils.getScreenSize(context).width;
            mNativeHeight = DAM_NATIVE_SIZE_AUTO;
        }

        mContext = context;
        mCore = new FeedAdLoader(context, false, mNativeWidth, mNativeHeight);
        mCore.setListener(new Callbacks.Callback() {
            @Override
            public void onResult(final int what, final Object data) {
                handleCoreAction(what, data);
            }
        });
    }

    /**
     * what 1 carries an internal code: 204 maps to 4, 250 to 5, 251 to 6 and 252 to 7; anything
     * else, including a non-Integer, maps to 1. what 3 maps to 2, 4 delivers an ad and 5 is a
     * click. Every result goes to a waiting callback first, otherwise to the cache.
     */
    private void handleCoreAction(int what, Object data) {
        if (what == 1) {
            // 将内部错误码转换为对外错误码
            int ourError = 1;
            if (data instanceof Integer && (Integer)data == 204) {
                ourError = 4;
            } else if (data instanceof Integer && (Integer)data == 250) {
                ourError = 5;
            } else if (data instanceof Integer && (Integer)data == 251) {
                ourError = 6;
            } else if (data instanceof Integer && (Integer)data == 252) {
                ourError = 7;
            }
            DamNativeContentLoadResult errorResult = new DamNativeContentLoadResult(null, ourError);
            if (mReadyContentCallbackList.size() > 0) {
                mReadyContentCallbackList.remove(0).damNativeDidPreparedAd(this, errorResult);
            } else {
                mReadyContentList.add(errorResult);
            }
        }
        if (what == 3) {
            DamNativeContentLoadResult errorResult = new DamNativeContentLoadResult(null, 2);
            if (mReadyContentCallbackList.size() > 0) {
                mReadyContentCallbackList.remove(0).damNativeDidPreparedAd(this, errorResult);
            } else {
                mReadyContentList.add(errorResult);
            }
        }
        if (what == 4) {
            // 广告数据请求完成
            AbstractFeedAd readyAd = (AbstractFeedAd)data;

            DamNativeContent content = new DamNativeContent(mContext, readyAd);
            DamNativeContentLoadResult readyButNotUsed = new DamNativeContentLoadResult(content, 0);

            if (mReadyContentCallbackList.size() > 0) {
                // 有人等待直接给调用者
                mReadyContentCallbackList.remove(0).damNativeDidPreparedAd(this, readyButNotUsed);
            } else {
                // 缓存后给下一次请求
                mReadyContentList.add(readyButNotUsed);
            }

            ((AbstractFeedAd)data).dispatchProgress(mTitleColor, mSubTitleColor, mContentColor);
            ((AbstractFeedAd)data).dispatchTimeout(mBackgroundColor);
            ((AbstractFeedAd)data).dispatchScaleChange(mBackgroundImage, mBackgroundScaleType);
        }
        if (what == 5) {
            // 用户点击了广告
            if (mCallback != null) {
                mCallback.damNativeDidSelected(this);
            }
        }
    }
}
