/*
 * Builds slide transitions: each public method picks an entry direction as a unit step and wraps
 * it in a Slide. Slide makes the new view visible and moves it into place from one own-size step
 * away over 500 ms. It calls done when that move ends. Without cover the old view moves out the
 * opposite way at the same time; with cover the new view is brought to the front and the old view
 * stays put.
 */
package com.teltenor.device.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 平移切换动画：新内容从一侧移入；cover为false时旧内容同时向另一侧移出，为true时新内容盖住旧内容
 */
public class PayParams {
    private static final int DURATION = 500;

    public static RichTextParser rightToLeft(boolean cover) {
        // dx 1 means the new view starts one width to the right and ends in place, so the content
        // travels right to left.
        return new Slide(1, 0, cover);
    }

    public static RichTextParser leftToRight(boolean cover) {
        return new Slide(-1, 0, cover);
    }

    public static RichTextParser bottomToTop(boolean cover) {
        return new Slide(0, 1, cover);
    }

    public static RichTextParser topToBottom(boolean cover) {
        return new Slide(0, -1, cover);
    }

    /** dx、dy为新内容进入时的起点方向（以自身宽高为单位） */
    private static class Slide implements RichTextParser {
        private final int dx;
        private final int dy;
        private final boolean cover;

        Slide(int dx, int dy, boolean cover) {
            this.dx = dx;
            this.dy = dy;
            this.cover = cover;
        }

        @Override
        public void switchViews(View oldView, View newView, final Runnable done) {
            newView.setVisibility(View.VISIBLE);
            // RELATIVE_TO_SELF scales dx and dy by the view's own width and height, so dy 1 is one
            // full height below.
            Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, dx, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, dy, Animation.RELATIVE_TO_SELF, 0);
            in.setDuration(DURATION);
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // done waits only for the new view's move; the old view's move has the same
                    // duration but no listener.
                    done.run();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (oldView != null && !cover) {
                // The old view leaves toward -dx, -dy, away from the side the new one enters; with
                // dx 1 it ends one width to the left.
                Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -dx,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -dy);
                out.setDuration(DURATION);
                oldView.startAnimation(out);
            } else if (oldView != null) {
                // 覆盖时新内容在上层
                newView.bringToFront();
            }
            newView.startAnimation(in);
        }
    }
}
