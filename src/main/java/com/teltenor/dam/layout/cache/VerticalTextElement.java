/*
 * Lays text out vertically: each newline-separated line becomes its own vertical LinearLayout
 * column, and each character becomes a RotatedCharView stacked in that column. CJK ideographs stay
 * upright, while every other character is rotated 90 degrees. charViews keeps every character view
 * so that colour changes can reach all of them; setLayoutText empties both the children and that
 * list before rebuilding. Styling is applied to each character as it is created, while applyScale
 * works only on the container.
 */
package com.teltenor.dam.layout.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltenor.device.ColorPalette;
import com.teltenor.device.StringUtils;
import com.teltenor.device.widget.RoundLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class VerticalTextElement extends RoundLinearLayout implements LayoutElement {
  private TextStyleConfig.TextStyleData config;
  /**
   * Must be emptied together with the child views, or setLayoutTextColor would keep recolouring
   * detached views.
   */
  private ArrayList<RotatedCharView> charViews = new ArrayList<>();

  public VerticalTextElement(Context context, HashMap<String, Object> conf) {
    super(context);

    config = new TextStyleConfig.TextStyleData();
    config.init(context, conf);

    if (config.id != null) {
      setId(config.id);
    }

    clearViews();
    layoutColumns(config.text);
  }

  /**
   * Single-line mode and colour go to the character view, but the computed gravity is set on this
   * container, not on the view passed in.
   */
  private void applyStyle(TextView view, TextStyleConfig.TextStyleData config) {
    int paramGravity = 0;

    if (config.singleLine != null) {
      view.setSingleLine(config.singleLine);
    } else {
      view.setSingleLine(false);
    }

    if (StringUtils.equals(config.align, "left")) {
      paramGravity = Gravity.LEFT;
    } else if (StringUtils.equals(config.align, "right")) {
      paramGravity = Gravity.RIGHT;
    } else if (config.centerHorizontal != null && config.centerHorizontal) {
      paramGravity = Gravity.CENTER_HORIZONTAL;
    }

    if (config.centerVertical != null && config.centerVertical) {
      paramGravity |= Gravity.CENTER_VERTICAL;
    }
    this.setGravity(paramGravity);

    if (config.textColor != null) {
      view.setTextColor(ColorPalette.parseColor(config.textColor));
    }
  }

  /**
   * Splits on '\n' by hand and keeps empty lines: "ab\n\ncd" gives "ab", "", "cd", and the empty
   * line still adds an empty column. Null text adds no columns, while "" adds one empty column.
   */
  private void layoutColumns(String text) {
    ArrayList<String> lines = new ArrayList<>();

    if (text != null) {
      StringBuilder sb = new StringBuilder();
      for (int j = 0; j < text.length(); j++) {
        char ch = text.charAt(j);

        if (ch == '\n') {
          lines.add(sb.toString());
          sb = new StringBuilder();
        } else {
          sb.append(ch);
        }
      }
      lines.add(sb.toString());
    }

    for (String line : lines) {
      LinearLayout column = new LinearLayout(getContext());
      column.setOrientation(VERTICAL);
      // The column is added before its layout params are edited because addView supplies default
      // params; before that, getLayoutParams would return null.
      addView(column);
      column.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      column.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
      for (int i = 0; i < line.length(); i++) {
        char ch = line.charAt(i);
        // For example, '中' stays upright while 'A' is drawn turned 90 degrees.
        boolean isCjk = isCjk(ch);
        RotatedCharView view =
            new RotatedCharView(
                getContext(),
                String.valueOf(ch),
                isCjk ? RotatedCharView.Rotation.Rotate0 : RotatedCharView.Rotation.Rotate90);
        charViews.add(view);
        applyStyle(view, config);
        column.addView(view);
        // This runs after applyStyle and after the view is attached, so each glyph is centred in
        // its own cell and its params exist to be edited.
        view.setGravity(Gravity.CENTER);
        view.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        ((LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;
      }
    }
  }

  private boolean isCjk(char ch) {
    // Only the CJK Unified Ideographs range U+4E00 to U+9FA5 counts; CJK punctuation, kana and
    // other scripts fall outside it and are rotated.
    return ch >= 0x4E00 && ch <= 0x9FA5;
  }

  private void clearViews() {
    // the char views sit in the columns, which are this element's only children
    removeAllViews();
    // Without this, charViews would keep references to views that are no longer shown.
    charViews.clear();
  }

  @Override
  public TextStyleConfig.TextStyleData getConfig() {
    return config;
  }

  @Override
  public void applyScale(float scale) {
    // Only the container is handed to applyTo; the character views are not passed.
    TextStyleConfig.applyTo(getContext(), this, config, scale);
  }

  @Override
  public void setLayoutVisibility(int visibility) {
    this.setVisibility(visibility);
  }

  @Override
  public void setLayoutText(String text) {
    // The characters are rebuilt from the original config, so they take the configured colour, not
    // a colour set earlier through setLayoutTextColor.
    clearViews();
    layoutColumns(text);
  }

  @Override
  public void setLayoutTextColor(int color) {
    // Only the characters that exist now change colour; text set later falls back to the
    // configured colour.
    for (RotatedCharView view : charViews) {
      view.setTextColor(color);
    }
  }

  @Override
  public void setLayoutBackgroundColor(int color) {
    this.setBackgroundColor(color);
  }

  @Override
  public void setLayoutImageResource(int resId) {}

  @Override
  public void setLayoutImageBitmap(Bitmap bitmap) {}

  @Override
  public void setLayoutScaleType(ImageView.ScaleType type) {}

  /**
   * A single-character TextView that swaps its measured width and height and rotates the canvas
   * when drawing, so a glyph turned by 90 or 270 degrees fits its box.
   */
  @SuppressLint("AppCompatCustomView")
  static class RotatedCharView extends TextView {
    private String text;

    public enum Rotation {
      Rotate0,
      Rotate90,
      Rotate270
    }

    private Rotation rotation = Rotation.Rotate0;

    public RotatedCharView(Context context, String text, Rotation rotation) {
      super(context);
      setText(text);
      this.text = text;
      this.rotation = rotation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      TextPaint paint = getPaint();
      // The paint colour and drawable state are set by hand because the text layout is drawn
      // directly instead of through TextView's own drawing.
      paint.setColor(getCurrentTextColor());
      paint.drawableState = getDrawableState();
      canvas.save();
      switch (rotation) {
        case Rotate90:
          // Shifting right by the width and then turning clockwise maps the text origin to the
          // top-right corner, so the text runs downward and its height fills the swapped width.
          canvas.translate(getWidth(), 0);
          canvas.rotate(90);
          break;
        case Rotate270:
          // Shifting down by the height and then turning 270 degrees maps the origin to the
          // bottom-left corner, so the text reads from bottom to top.
          canvas.translate(0, getHeight());
          canvas.rotate(270);
          break;
      }
      // The padding is applied after the rotation, so it is measured in the text's own unrotated
      // frame.
      canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
      getLayout().draw(canvas);
      canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The superclass measures the unrotated text first, and the rotated cases then swap the
      // result; for example, a box 20 wide and 30 tall becomes 30 wide and 20 tall.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      switch (rotation) {
        case Rotate0:
          setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
          break;

        case Rotate90:
          setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
          break;

        case Rotate270:
          setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
          break;
        default:
          setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
          break;
      }
    }
  }
}
