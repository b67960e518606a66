package com.selnevo.image.bubble;

/**
 * 气泡图片的样式：尺寸限制，以及拼成气泡外形（遮罩）和描边的九块图片资源
 */
public class BubbleStyle {
    /* 最长边 */
    public int a;
    /* 最短边（调用者排版时参考） */
    public int b;
    /* 遮罩：左上、右上、左下、右下、左、右、上、下 */
    public int c, d, e, f, g, h, i, j;
    /* 描边：左上、右上、左下、右下、左、右、上、下 */
    public int k, l, m, n, o, p, q, r;
}
