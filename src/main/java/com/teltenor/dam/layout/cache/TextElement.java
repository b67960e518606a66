/*
 * A rounded TextView layout element built from a config map. TextStyleData parses the map, and the
 * constructor applies the id, single-line mode, gravity, colour and text it holds. The
 * image-related LayoutElement setters do nothing here. applyScale reapplies the shared styling
 * through TextStyleConfig and then sets the text size in pixels to the configured size times the
 * scale.
 */
package com.teltenor.dam.layout.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;

import com.teltenor.device.ColorPalette;
import com.teltenor.device.StringUtils;
import com.teltenor.device.widget.RoundTextView;

import java.util.HashMap;

public class TextElement extends RoundTextView implements LayoutElement {

  private TextStyleConfig.TextStyleData config;

  public TextElement(Context context, HashMap<String, Object> conf) {
    super(context);

    config = new TextStyleConfig.TextStyleData();
    config.init(context, conf);

    if (config.id != null) {
      setId(config.id);
    }

    // An align of "left" or "right" wins over centerHorizontal, and centerVertical is OR-ed onto
    // whichever was chosen; for example, align "right" with centerVertical true gives RIGHT |
    // CENTER_VERTICAL, and with no flags the gravity stays 0.
    int paramGravity = 0;

    // A missing singleLine flag means the text can wrap onto several lines.
    if (config.singleLine != null) {
      this.setSingleLine(config.singleLine);
    } else {
      this.setSingleLine(false);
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

    // The text colour is set only when one is configured; otherwise the view keeps its default
    // colour.
    if (config.textColor != null) {
      this.setTextColor(ColorPalette.parseColor(config.textColor));
    }

    this.setText(config.text);
  }

  @Override
  public void setLayoutVisibility(int visibility) {
    this.setVisibility(visibility);
  }

  @Override
  public void setLayoutText(String text) {
    this.setText(text);
  }

  @Override
  public void setLayoutTextColor(int color) {
    this.setTextColor(color);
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

  @Override
  public TextStyleConfig.TextStyleData getConfig() {
    return config;
  }

  @Override
  public void applyScale(float scale) {
    TextStyleConfig.applyTo(getContext(), this, config, scale);

    // This runs after applyTo, so it overrides any size applyTo may have set; for example, a
    // textSize of 12 with a scale of 1.5 gives 18 px.
    if (config.textSize != null) {
      this.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * config.textSize);
    }
  }
}
