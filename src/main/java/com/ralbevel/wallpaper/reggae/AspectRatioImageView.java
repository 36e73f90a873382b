/*
 * Image view that resizes itself to keep its drawable's aspect ratio, reading a fit bit set, an
 * optional ancestor id and two ratios from XML attributes once, in the constructor. onMeasure
 * turns the incoming specs into content sizes without padding and may shrink them to a fraction of
 * a chosen ancestor's size. Then, depending on which fit bits are set, it passes EXACTLY specs
 * sized from the drawable's intrinsic size to ImageView's own measurement. With no drawable, no
 * fit bit, or a non-positive intrinsic size on the fitted side, the incoming specs pass through
 * unchanged.
 */
package com.ralbevel.wallpaper.reggae;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Id of the ancestor whose size caps the measured size; widthRatio and heightRatio scale that
     * ancestor's size, and the cap applies only when at least one ratio differs from 1.0.
     */
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(
        Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray attrArray = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit set: bit 1 turns on width fitting and bit 2 turns on height fitting, so a
        // value of 3 turns on both.
        fitWidth = (attrArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (attrArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means no ancestor cap, and onMeasure tests for exactly this value.
        parentViewId = attrArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every value has been copied into the final fields by now, so the TypedArray can be
        // recycled here and is not read again.
        attrArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Working sizes exclude padding, so the drawable is fitted to the content area; padding is
        // added back when the exact specs are built.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (parentViewId != View.NO_ID
            && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            ViewParent parent = getParent();
            while (parent != null)
            {
                View parentView = (View)parent;
                // Only the nearest ancestor with the matching id is used; the loop breaks after it
                // whether or not it has layout params.
                if (parentView.getId() == parentViewId)
                {
                    ViewGroup.LayoutParams parentLP = parentView.getLayoutParams();
                    if (parentLP != null)
                    {
                        // An explicit positive layout size is preferred; otherwise, for
                        // match_parent or wrap_content, which are negative constants, the
                        // ancestor's last measured size is used. Example: a 1000px wide ancestor,
                        // widthRatio 0.5 and 20px horizontal padding give a cap of 480.
                        double parentWidth = (parentLP.width > 0 ? parentLP.width : parentView.getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double parentHeight = (parentLP.height > 0 ? parentLP.height : parentView.getMeasuredHeight()) * heightRatio - verticalPadding;
                        // The cap can only shrink the size, and a non-positive cap is ignored.
                        if (parentWidth > 0 && width > parentWidth)
                            width = parentWidth;
                        if (parentHeight > 0 && height > parentHeight)
                            height = parentHeight;
                    }
                    break;
                }
                parent = parentView.getParent();
            }
        }
        Drawable d = getDrawable();
        if (d != null)
        {
            if (fitWidth && fitHeight)
            {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // The smaller of the two scales makes the image fit both sides. Example:
                    // 400x300 content with a 200x100 drawable gives scales 2 and 3, so ratio 2 and
                    // content 400x200, rounded by adding 0.5 before truncation.
                    double ratio = Math.min(Math.abs(width / intrinsicWidth),
                        Math.abs(height / intrinsicHeight));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * ratio) + 0.5)
                            + horizontalPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * ratio) + 0.5)
                            + verticalPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitWidth)
            {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0)
                {
                    // Height follows width by the drawable's ratio, and the width spec is passed
                    // on unchanged. Example: width 300 and a 200x100 drawable give height 150 plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5
                        + ((width * intrinsicHeight) / intrinsicWidth))
                        + verticalPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitHeight)
            {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0)
                {
                    // Mirror of the width case: width is derived from height, and the height spec
                    // is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5
                        + ((height * intrinsicWidth) / intrinsicHeight))
                        + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } 
        else 
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
