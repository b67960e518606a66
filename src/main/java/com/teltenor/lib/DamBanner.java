/*
 * Wraps a BannerView inside a RelativeLayout and turns the core's numeric actions into the two
 * Callback methods. Each constructor sets the default size and animation and then builds the core,
 * so the core exists from construction on. The core is laid out to fill this layout. The style
 * setters only store values in fields, and handleCoreAction passes them to an ad view when the
 * core reports one ready. load starts the core with the stored ad unit ID and unLoad stops it.
 * onMeasure fixes the height to the chosen width divided by 6.4.
 */
package com.teltenor.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltenor.dam.ad.core.Callbacks;
import com.teltenor.dam.banner.ui.BannerView;
import com.teltenor.dam.ad.interaction.AdBaseView;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.device.DeviceUtils;
import com.teltenor.device.Logger;
import com.teltenor.device.animation.NoneAnimator;
import com.teltenor.device.animation.PayParams;
import com.teltenor.device.animation.RichTextParser;

public class DamBanner extends RelativeLayout {

    /**
     * 横幅广告动画类型
     */
    public enum AnimateType {
        /**
         * 无动画
         */
        None,

        /**
         * 平切(右到左)
         */
        TranslateRight2Left,

        /**
         * 平切(左到右)
         */
        TranslateLeft2Right,

        /**
         * 平切(下到上)
         */
        TranslateBottom2Top,

        /**
         * 平切(上到下)
         */
        TranslateTop2Bottom,

        /**
         * 覆切(右到左)
         */
        CoverRight2Left,

        /**
         * 覆切(左到右)
         */
        CoverLeft2Right,

        /**
         * 覆切(下到上)
         */
        CoverBottom2Top,

        /**
         * 覆切(上到下)
         */
        CoverTop2Bottom
    }

    /**
     * 横幅广告显示尺寸
     *
     */
    public enum Size {
        /**
         * 固定大小
         * 320 * 50
         */
        Banner320x50,

        /**
         * 固定大小
         * 640x100
         */
        Banner640x100,

        /**
         * 自定适配大小
         */
        BannerAuto
    }

    /**
     * 回调接口
     */
    public interface Callback {

        /**
         * 横幅广告行为回调
         *
         * @param action 结果码, 0表示广告就绪
         */
        void bannerDidDisplayed(DamBanner banner, int action);

        /**
         * 横幅广告(选中)回调
         */
        void bannerDidSelected(DamBanner banner);
    }

    //动画类型
    private AnimateType mAnimateType;

    //广告主体
    private BannerView mBannerCore;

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
    //样式 - 背景图
    private int mBackgroundImage = Integer.MIN_VALUE;
    //样式 - 背景拉伸类型
    private ImageView.ScaleType mBackgroundScaleType;

    //样式 - 广告尺寸
    private Size mSize;

    //行为回调
    private Callback mCallback;

    /**
     * 构造方法
     */
    public DamBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Defaults are assigned before setupBannerCore because that method passes mAnimateType to
        // createAnimator, and a switch on a null enum throws a NullPointerException.
        mSize = Size.Banner320x50;
        mAnimateType = AnimateType.TranslateRight2Left;

        setupBannerCore(getContext());
    }

    /**
     * 构造方法
     */
    public DamBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Same order as the two-argument constructor: defaults first, then the core is built from
        // them.
        mSize = Size.Banner320x50;
        mAnimateType = AnimateType.TranslateRight2Left;

        setupBannerCore(getContext());
    }

    /**
     * 构造方法
     */
    @TargetApi(21)
    public DamBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The four-argument RelativeLayout constructor called here exists only from API level 21,
        // which is why @TargetApi(21) marks this constructor.
        super(context, attrs, defStyleAttr, defStyleRes);

        mSize = Size.Banner320x50;
        mAnimateType = AnimateType.TranslateRight2Left;

        setupBannerCore(getContext());
    }

    /**
     * 转换尺寸
     */
    private PointI convertSize(Size size) {
        // Maps each Size to a pixel pair: Banner320x50 gives (320, 50), Banner640x100 gives (640,
        // 100), BannerAuto gives (0, 0), and the default branch falls back to (320, 50).
        PointI result = null;

        switch (size) {
            case Banner320x50:
                result = new PointI(320, 50);
                break;

            case Banner640x100:
                result = new PointI(640, 100);
                break;

            case BannerAuto:
                result = new PointI(0, 0);
                break;

            default:
                result = new PointI(320, 50);
                break;
        }

        return result;
    }

    /**
     * 创建动画方案
     *
     * @param animateType 动画类型
     * @return 动画方案
     */
    private RichTextParser createAnimator(final AnimateType animateType) {
        // Each Translate type calls the matching PayParams direction factory with false, and each
        // Cover type calls the same factory with true, so the boolean alone separates the two
        // families; None and any other value get a NoneAnimator.
        RichTextParser result = null;

        switch (animateType) {
            case TranslateRight2Left:
                result = PayParams.rightToLeft(false);
                break;

            case TranslateLeft2Right:
                result = PayParams.leftToRight(false);
                break;

            case TranslateBottom2Top:
                result = PayParams.bottomToTop(false);
                break;

            case TranslateTop2Bottom:
                result = PayParams.topToBottom(false);
                break;

            case CoverRight2Left:
                result = PayParams.rightToLeft(true);
                break;

            case CoverLeft2Right:
                result = PayParams.leftToRight(true);
                break;

            case CoverBottom2Top:
                result = PayParams.bottomToTop(true);
                break;

            case CoverTop2Bottom:
                result = PayParams.topToBottom(true);
                break;

            case None:
                result = new NoneAnimator();
                break;

            default:
                result = new NoneAnimator();
                break;
        }

        return result;
    }

    /**
     * 处理核心回调
     *
     * @param action 行为类型
     * @param content 行为内容
     */
    private void handleCoreAction(final int action, final Object content) {
        // Action 1 carries an error. An Integer content of 204, 250, 251 or 252 is reported as 4,
        // 5, 6 or 7, and any other content, including null or a non-Integer, is reported as 1. For
        // example, content 251 yields bannerDidDisplayed(this, 6).
        if (mCallback != null && action == 1) {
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

            mCallback.bannerDidDisplayed(this, error);
        }

        // Action 3 is reported with the fixed code 2 and takes no detail from content.
        if (mCallback != null && action == 3) {
            mCallback.bannerDidDisplayed(this, 2);
        }

        // Action 4 delivers the ready ad view. The callback hears 0 first, and the stored style
        // values are pushed even when no callback is set. content must be an AdBaseView here, or
        // the cast throws ClassCastException. Style setters called after this point only affect
        // the next ready view.
        if (action == 4) {

            if (mCallback != null) {
                mCallback.bannerDidDisplayed(this, 0);
            }

            ((AdBaseView)content).dispatchProgress(mTitleColor, mSubTitleColor, mContentColor);
            ((AdBaseView)content).dispatchTimeout(mBackgroundColor);
            ((AdBaseView)content).dispatchScaleChange(mBackgroundImage, mBackgroundScaleType);
        }

        // Action 5 means the ad was selected; action values other than 1, 3, 4 and 5 match no
        // branch and are ignored.
        if (mCallback != null && action == 5) {
            mCallback.bannerDidSelected(this);
        }
    }

    /**
     * 设置广告视图
     *
     * @param context 上下文
     */
    private void setupBannerCore(final Context context) {
        //创建并初始化广告视图
        mBannerCore = new BannerView(context, createAnimator(mAnimateType));

        //设置广告视图行为回调处理
        mBannerCore.setActionHandler(new Callbacks.Callback() {
            @Override
            public void onResult(int action, Object content) {
                // The anonymous listener keeps a reference to this banner, so every core event
                // comes back to the instance that built the core.
                handleCoreAction(action, content);
            }
        });

        //将广告视图添加到横幅广告组件
        addView(mBannerCore, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /*
     * 横幅广告对象被释放回调
     */
    @Override
    protected void finalize() throws Throwable {
        // When the banner is collected, the core is stopped through unLoad after the log line, so
        // an unLoad call made earlier is simply repeated.
        super.finalize();

        Logger.debug("DamBanner finalize...");

        unLoad();
    }

    /**
     * 加载横幅广告
     */
    public void load() {
        // The ID is whatever setAdUnitID stored, which is null if that setter has not run, so set
        // the ID before loading.
        if (mBannerCore != null) {
            mBannerCore.start(mAdUnitID);
        }
    }

    // 布置横幅广告视图
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // l, t, r and b are in the parent's coordinates, so the core gets a size of r - l by b - t
        // while its origin is 0, 0 inside this view.
        Logger.debug("l:"+l+" t:"+t+" r:"+r+" b:"+b);

        // The core is laid out directly to fill this view's own bounds, so RelativeLayout's
        // own child layout does not run.
        mBannerCore.layout(0, 0, r - l, b - t);
    }

    // 重置横幅广告大小
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // Usable width is the offered size minus horizontal padding; under an UNSPECIFIED spec the
        // offered size can be 0, which the clamp below raises to 320.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // The upper bound is the screen's shorter side, so the same width limit holds in portrait
        // and landscape.
        int maxWidthLimited = Math.min(
                DeviceUtils.getScreenSize(getContext()).width,
                DeviceUtils.getScreenSize(getContext()).height);

        // Width is clamped to at least 320 and at most that shorter side. An offer of 1080 on a
        // 1080 by 1920 screen gives 1080, and an offer of 200 gives 320. Because min is applied
        // last, a screen whose shorter side is under 320 wins over the minimum.
        int specWidth = Math.min(Math.max(maxWidth, 320), maxWidthLimited);

        int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();

        // Height keeps the 6.4 to 1 ratio of 320x50 and 640x100, rounded half up: 1080 / 6.4 =
        // 168.75, plus 0.5 truncates to 169, and a width of 320 gives exactly 50.
        int specHeight = (int)(specWidth / 6.4 + 0.5);

        // Both dimensions are passed as EXACTLY, so the parent's modes and offered height do not
        // change the result, and RelativeLayout measures its children against this fixed size.
        super.onMeasure(
                //横幅广告宽度
                MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
                //横幅广告高度
                MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
    }

    /**
     * 设定广告背景颜色
     *
     * @param bgColor 背景颜色
     */
    public void setAdBackgroundColor(int bgColor) {
        // Only stored; the value reaches an ad view at the next ready action in handleCoreAction.
        mBackgroundColor = bgColor;
    }

    /**
     * 设定广告背景图片
     *
     * @param bgImage 背景图片
     * @param scaleType 拉伸类型
     */
    public void setAdBackgroundImage(int bgImage, ImageView.ScaleType scaleType) {
        mBackgroundImage = bgImage;
        mBackgroundScaleType = scaleType;
    }

    /**
     * 设定广告主体颜色
     *
     * @param fgColor 主体颜色
     */
    public void setAdContentColor(int fgColor) {
        mContentColor = fgColor;
    }

    /**
     * 设定广告位尺寸
     *
     * @param size 尺寸
     */
    public void setAdSize(Size size) {
        mSize = size;
    }

    /**
     * 设定广告标题和副标题颜色
     *
     * @param color 标题颜色
     * @param descColor 副标题颜色
     */
    public void setAdTitleColor(int color, int descColor) {
        mTitleColor = color;
        mSubTitleColor = descColor;
    }

    /**
     * 设置广告位ID
     *
     * @param adUnitID 广告位标识
     */
    public void setAdUnitID(String adUnitID) {
        mAdUnitID = adUnitID;
    }

    /**
     * 设置横幅广告动画类型
     *
     * @param animateType 动画类型
     */
    public void setAnimateType(AnimateType animateType) {
        mAnimateType = animateType;

        // mBannerCore is created in every constructor, so it is non-null here; a fresh animator is
        // built for the new type and handed to the core.
        mBannerCore.setSwitchAnimator(createAnimator(mAnimateType));
    }

    /**
     * 设置广告回调
     *
     * @param callback 回调对象
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * 关闭横幅广告
     */
    public void unLoad() {
        if (mBannerCore != null) {
            // The null check matches load; unLoad can run twice, once by the caller and again from
            // finalize.
            mBannerCore.stop();
        }
    }
}
