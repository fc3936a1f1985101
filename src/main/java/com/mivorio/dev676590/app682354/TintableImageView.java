/*
 * An ImageView that tints its image with a ColorStateList, read from the view's styled attributes
 * or set in code. It applies the color for the current drawable state as a color filter and
 * refreshes it whenever that state changes.
 */
package com.mivorio.dev676590.app682354;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN replaces the image's colors with the tint while keeping the image's alpha.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readStyleAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.readStyleAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Picks the list's color for the current drawable state, falling back to 0 when no state
     * matches; a null list leaves any existing filter untouched.
     */
    private void applyTint() {
        if (this.tintList != null) {
            this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
        }

    }

    private void readStyleAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                // When attribute 0 holds a resource id, the list is loaded through
                // context.getColorStateList; otherwise it is read directly from the typed array,
                // which can give null.
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, ViewStyleables.Styleable.TintableImageView, defStyle, 0);
                int resourceId = array.getResourceId(0, 0);
                if (resourceId != 0) {
                    this.tintList = context.getColorStateList(resourceId);
                } else {
                    this.tintList = array.getColorStateList(0);
                }

                array.recycle();
                this.applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
            // A missing tint resource leaves the view untinted.
        }

    }

    /**
     * Passing null clears the color filter but still stores the mode for later calls.
     */
    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists need re-applying, since a stateless list gives the same color for
        // every state.
        if (this.tintList != null && this.tintList.isStateful()) {
            this.applyTint();
        }

    }
}
