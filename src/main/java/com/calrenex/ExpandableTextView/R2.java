/*
 * Holds integer resource ids for the expandable text view's two child views and its layout, plus
 * the index constants and attribute array used to read its styled attributes.
 */
package com.calrenex.ExpandableTextView;

/**
 * 此类为通过id引用到textview资源文件的便利类 
 */
public final class R2 {

	public static final class Id {
		public static final int expand_collapse = 2131428556;
		public static final int expandable_text = 2131428555;
	};

	public static final class Layout {
		public static final int expandable_textview = 2130903198;
	};

	public static final class Styleable {

		/**
		 * Each index constant below is a position in the ExpandableTextView array, running 0 to 7
		 * over its eight entries, so index 2 selects the third entry.
		 */
		public static final int ExpandableTextView_maxCollapsedLines = 0;

		public static final int ExpandableTextView_text = 1;

		public static final int ExpandableTextView_textSize = 2;

		public static final int ExpandableTextView_textColor = 3;

		public static final int ExpandableTextView_collapseText = 4;

		public static final int ExpandableTextView_expandText = 5;

		public static final int ExpandableTextView_collapseSize = 6;

		public static final int ExpandableTextView_collapseColor = 7;

		public static final int[] ExpandableTextView = { 0x7f010077,
				0x7f010078, 0x7f010079, 0x7f01007a, 0x7f01007b, 0x7f01007c,
				0x7f01007d, 0x7f01007e };
	};

}
