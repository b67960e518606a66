/*
 * Vertical LinearLayout with a text view and, below it, a clickable toggle label. Each measure
 * pass first lays out the full text to count its lines. Only when that count exceeds
 * maxCollapsedLines and expanding is enabled does it clamp the lines (if collapsed), show the
 * toggle with the matching label and measure again. setText, setCollapse and setExpandEnable only
 * store state and request a layout; onMeasure applies it.
 */
package com.calrenex.ExpandableTextView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可折叠的文本：超过 maxCollapsedLines 行时折叠，下方显示“全文/收起”。点击“全文/收起”时，
 * 设置了 CollapseListener 就交给它处理，否则自己切换折叠状态。子视图的 id 取自 R2.Id。
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	public interface CollapseListener {
		void onCollapseClick(View view);
	}

	private TextView textView;
	private TextView collapseView;

	/**
	 * Line limit for the collapsed state; 6 when the attribute is absent.
	 */
	private int maxCollapsedLines;
	private String collapseText;
	private String expandText;

	/**
	 * Starts collapsed, so long text first appears clamped.
	 */
	private boolean collapsed = true;
	private boolean expandEnable = true;
	private CollapseListener collapseListener;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		textView = new TextView(context);
		textView.setId(R2.Id.expandable_text);
		collapseView = new TextView(context);
		collapseView.setId(R2.Id.expand_collapse);
		collapseView.setOnClickListener(this);

		TypedArray a = context.obtainStyledAttributes(attrs, R2.Styleable.ExpandableTextView);
		maxCollapsedLines = a.getInt(R2.Styleable.ExpandableTextView_maxCollapsedLines, 6);
		textView.setText(a.getString(R2.Styleable.ExpandableTextView_text));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R2.Styleable.ExpandableTextView_textSize,
				textView.getTextSize()));
		textView.setTextColor(a.getColor(R2.Styleable.ExpandableTextView_textColor, Color.DKGRAY));
		collapseText = a.getString(R2.Styleable.ExpandableTextView_collapseText);
		expandText = a.getString(R2.Styleable.ExpandableTextView_expandText);
		// The fallback reads textView's size after the body textSize attribute was applied, so
		// without collapseSize the toggle matches the body text.
		collapseView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R2.Styleable.ExpandableTextView_collapseSize,
				textView.getTextSize()));
		collapseView.setTextColor(a.getColor(R2.Styleable.ExpandableTextView_collapseColor, Color.rgb(0x33, 0x66, 0xcc)));
		a.recycle();

		// Missing label attributes fall back to the built-in labels.
		if (collapseText == null) {
			collapseText = "收起";
		}
		if (expandText == null) {
			expandText = "全文";
		}

		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(collapseView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Hidden until onMeasure finds the text long enough.
		collapseView.setVisibility(GONE);
	}

	public TextView getTextView() {
		return textView;
	}

	public void setText(CharSequence text) {
		textView.setText(text);
		requestLayout();
	}

	public CharSequence getText() {
		return textView.getText();
	}

	public void setCollapseListener(CollapseListener listener) {
		this.collapseListener = listener;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapse(boolean collapsed) {
		this.collapsed = collapsed;
		requestLayout();
	}

	/**
	 * false 时总是显示全文，不出现“全文/收起”。
	 */
	public void setExpandEnable(boolean enable) {
		this.expandEnable = enable;
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		// A registered listener takes over the click completely. It must call setCollapse itself
		// if the text should toggle.
		if (collapseListener != null) {
			collapseListener.onCollapseClick(this);
		} else {
			setCollapse(!collapsed);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 先按全文量出行数，再决定是否折叠
		textView.setMaxLines(Integer.MAX_VALUE);
		collapseView.setVisibility(GONE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// With maxCollapsedLines 6, a 10-line text goes on to the second pass. A 6-line text
		// returns here with the toggle hidden, since 6 is not greater than 6.
		if (!expandEnable || textView.getLineCount() <= maxCollapsedLines) {
			return;
		}

		// When expanded, the line limit stays at the MAX_VALUE set in the first pass, so only the
		// label changes.
		if (collapsed) {
			textView.setMaxLines(maxCollapsedLines);
		}
		collapseView.setText(collapsed ? expandText : collapseText);
		collapseView.setVisibility(VISIBLE);
		// The second pass is needed because the clamped text and the now-visible toggle change the
		// height measured in the first pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
