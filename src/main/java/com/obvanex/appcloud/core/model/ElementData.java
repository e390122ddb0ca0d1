/*
 * Holds one element's parsed layout attributes as public mutable fields with no logic; the nested
 * classes group spacing, shadow, font and border values.
 */
package com.obvanex.appcloud.core.model;

import android.content.Context;
import android.graphics.Color;

/**
 * What the layout document says of one element: ids, link, colours, images, text and spacing.
 * A colour of -2 is unset.
 */
public final class ElementData {

	public static class Spacing {
		public int top;
		public int right;
		public int bottom;
		public int left;
	}

	public class TextShadow {
		public float blur;
		public float offsetX;
		public float offsetY;
		public int color;
	}

	public static class BoxShadow {
		public float blur;
		public float offsetX;
		public float offsetY;
		public int color;
	}

	public static class Font {
		public String family;
		public int size = 12;
		public int style;
	}

	public static class Border {
		public int width;
		public int radius;
		public Spacing color;
	}

	public boolean singleton;
	public boolean visible = true;
	public int identifier = -1;
	public int type = -1;
	public int context = -1;
	public int viewId;
	public int buttonType;
	public int bgColor = -2;
	public int foreColor = -2;
	/**
	 * Unlike the other colours, text colour starts as black rather than -2, so it is never unset
	 * unless something assigns -2.
	 */
	public int textColor = Color.BLACK;
	public int textActiveColor = -2;
	public int textAlign;
	public int layout;
	/**
	 * Ems of text an element shows when the document gives none.
	 */
	public int maxEms = 10;
	public int iconTextPadding;
	public int iconWidth;
	public int iconHeight;
	public int minHeight;
	public String href;
	public String target;
	public String defaultTarget;
	public String onClickCallback;
	public String onLeaveCallback;
	public String bgImage;
	public String foreImage;
	public String text;
	public String icon;
	public String toggleIcon;
	public String clickIcon;
	/**
	 * padding and font are created up front, so callers can write into them directly; margin,
	 * textShadow, boxShadow and border stay null until assigned and must be checked.
	 */
	public Spacing padding = new Spacing();
	public Spacing margin;
	public TextShadow textShadow;
	public BoxShadow boxShadow;
	public Font font = new Font();
	public Border border;

	/**
	 * The context argument is not kept.
	 */
	public ElementData(Context context) {
	}
}
