/*
 * Sizes an ImageView so its box follows the drawable's aspect ratio, within the space the parent
 * allows and, if asked, within a fraction of a chosen ancestor's size. The constructor reads four
 * styled attributes into final fields once, and onMeasure uses them on every measure pass.
 * onMeasure first works out the width and height limits, then may tighten them from the ancestor,
 * then picks a sizing branch from the two match flags. When no branch applies, it falls back to
 * ImageView's own measurement.
 */
package com.mivorio.dev676590.app682354;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Index 0 is a bitmask: bit 1 turns on width matching and bit 2 turns on height matching, so a
   * value of 3 sets both. An ancestor id of -1 means no ancestor, and both ratios default to 1.0.
   * The TypedArray is recycled only after all four reads.
   */
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray a = context.obtainStyledAttributes(attrs, ViewStyleables.Styleable.AspectRatioImageView, defStyleAttr, 0);
    matchDrawableWidth = (a.getInt(0, 0) & 1) == 1;
    matchDrawableHeight = (a.getInt(0, 0) & 2) == 2;

    parentViewId = a.getResourceId(2, -1);
    widthRatio = a.getFloat(3, 1.0f);
    heightRatio = a.getFloat(1, 1.0f);

    a.recycle();
  }

  private final boolean matchDrawableWidth;
  private final boolean matchDrawableHeight;
  private final double widthRatio;
  private final double heightRatio;
  private final int parentViewId;

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int parentWidthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    final int parentHeightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    final int paddingWidth = getPaddingLeft() + getPaddingRight();
    final int paddingHeight = getPaddingTop() + getPaddingBottom();
    // An UNSPECIFIED mode gives an infinite limit; otherwise the limit is the spec size less
    // padding. For example, a width spec of 500 with 20 px of padding gives a limit of 480.
    double widthLimit = parentWidthMode == MeasureSpec.UNSPECIFIED
        ? Double.POSITIVE_INFINITY : parentWidthSpecSize - paddingWidth;
    double heightLimit = parentHeightMode == MeasureSpec.UNSPECIFIED
        ? Double.POSITIVE_INFINITY : parentHeightSpecSize - paddingHeight;

    // The ancestor lookup runs only when a ratio differs from 1.0. The search starts at the direct
    // parent, climbs upward, and stops at the first view whose id matches.
    if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View v = (View) getParent();
      while (v != null) {
        if (v.getId() == parentViewId) {
          ViewGroup.LayoutParams p = v.getLayoutParams();
          if (p != null) {
            double i;
            // A positive layout width is a fixed pixel size, so it is used directly. MATCH_PARENT,
            // WRAP_CONTENT and 0 fall back to the ancestor's measured width, which may come from
            // an earlier pass. For example, an ancestor 1000 px wide, a ratio of 0.5 and 20 px of
            // padding give 480.
            if (p.width > 0) {
              i = p.width * widthRatio - paddingWidth;
            } else {
              i = v.getMeasuredWidth() * widthRatio - paddingWidth;
            }
            double j;
            if (p.height > 0) {
              j = p.height * heightRatio - paddingHeight;
            } else {
              j = v.getMeasuredHeight() * heightRatio - paddingHeight;
            }
            // The ancestor bound only applies when it is positive and smaller, so it can shrink a
            // limit but never widen it.
            if (j > 0 && heightLimit > j) {
              heightLimit = j;
            }
            if (i > 0 && widthLimit > i) {
              widthLimit = i;
            }
          }
          break;
        }
        v = (View) v.getParent();
      }
    }

    Drawable d = getDrawable();
    if (d != null) {
      if (matchDrawableWidth && matchDrawableHeight) {
        final double intrinsicWidth = d.getIntrinsicWidth();
        final double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          // Factor of less than 1 means we need to scale down
          double widthRatio = Math.abs(widthLimit / intrinsicWidth);
          double heightRatio = Math.abs(heightLimit / intrinsicHeight);
          double factor = Math.min(widthRatio, heightRatio);
          // This happens only when both limits are infinite, and the drawable then keeps its
          // intrinsic size.
          if (Double.isInfinite(factor)) {
            factor = 1.0;
          }
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(
                  (int) (intrinsicWidth * factor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(
                  (int) (intrinsicHeight * factor + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
          return;
        }
      } else if (matchDrawableWidth) {
        final double intrinsicWidth = d.getIntrinsicWidth();
        if (intrinsicWidth > 0) {
          final double intrinsicHeight = d.getIntrinsicHeight();
          // The parent's width spec passes through unchanged, and the height becomes the width
          // limit times intrinsic height over width. For example, a 480 limit and a 200x100
          // drawable give a height of 240 plus padding. With no width limit, the intrinsic width
          // is used.
          int height = (int) ((Double.isInfinite(widthLimit) ? intrinsicWidth : widthLimit)
              * intrinsicHeight / intrinsicWidth + 0.5) + paddingHeight;
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
          return;
        }
      } else if (matchDrawableHeight) {
        final double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
          final double intrinsicWidth = d.getIntrinsicWidth();
          // This mirrors the width-only branch: the height spec passes through, and the width is
          // derived from the height limit, or from the intrinsic height when that limit is
          // infinite.
          int width = (int) (intrinsicWidth * (Double.isInfinite(heightLimit) ? intrinsicHeight : heightLimit)
              / intrinsicHeight + 0.5) + paddingWidth;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              heightMeasureSpec);
          return;
        }
      }
    }
    // This is reached when there is no drawable, neither flag is set, or the needed intrinsic size
    // is not positive.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
