// Stand-in for the item of the baoyz ActionSheet fork: a title, the id handed to the listener, a text colour, a checked mark.
package com.baoyz.actionsheet;

public class a_2 {
	final String title;
	final int id;
	final int color;
	final boolean checked;

	public a_2(String title, int id) {
		this(title, id, 0, false);
	}

	public a_2(String title, int id, int color) {
		this(title, id, color, false);
	}

	public a_2(String title, int id, int color, boolean checked) {
		this.title = title;
		this.id = id;
		this.color = color;
		this.checked = checked;
	}
}
