/*
 * Sizes an image view so its box follows the drawable's aspect ratio. The constructor reads the
 * fit bits, an optional ancestor id and two ratios from XML attributes. onMeasure builds a maximum
 * content size from the incoming measure specs, then tightens it with a fraction of the named
 * ancestor's size. It scales the drawable's intrinsic size into that bound and hands exact specs
 * to ImageView for each side it fits. Any side it does not fit keeps the parent's spec.
 */
package com.jalmelin.musicreggae;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally bounded
 * by a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both fit flags come from bits of the fit attribute.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Stays View.NO_ID when the attribute is absent, which turns off the ancestor bound.
     */
    private final int relativeToId;
    /**
     * Both ratios default to 1.0, and the ancestor bound applies only when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // A fit value of 3 sets both bits, so the view scales both sides to keep the ratio.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 0x1;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 0x2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();

        // These bounds exclude padding, and padding is added back once the image size is known.
        // A side whose spec is unspecified has no bound.
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - horizPadding;
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - vertPadding;

        if (relativeToId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View relativeTo = null;
            ViewParent parent = getParent();
            // Walks up the ancestors until the first one whose id matches. The loop also stops
            // when a parent is not a View, such as the root of the window.
            while (relativeTo == null && parent instanceof View) {
                if (((View)parent).getId() == relativeToId) {
                    relativeTo = (View)parent;
                    ViewGroup.LayoutParams relativeLp = relativeTo.getLayoutParams();

                    if (null != relativeLp) {
                        double relativeWidth = 0.0;

                        // A fixed layout width is preferred; otherwise the ancestor's last
                        // measured width is used, which can be 0 before the ancestor has been
                        // measured.
                        if (relativeLp.width > 0) {
                            relativeWidth = relativeLp.width;
                        }
                        else
                            relativeWidth = relativeTo.getMeasuredWidth();

                        // For example, a 1000 px ancestor, widthRatio 0.5 and 20 px of horizontal
                        // padding give a 480 px content bound.
                        double width = relativeWidth * widthRatio - horizPadding;
                        double height = 0.0;

                        if (relativeLp.height > 0)
                            height = relativeLp.height * heightRatio - vertPadding;
                        else
                            height = relativeTo.getMeasuredHeight() * heightRatio - vertPadding;

                        // The ancestor bound can only tighten the limit, and a result of zero or
                        // less is ignored.
                        if (width > 0 && maxWidth > width)
                            maxWidth = width;

                        if (height > 0 && maxHeight > height)
                            maxHeight = height;
                    }
                }
                else
                    parent = parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (null != d) {
            if (fitWidth && fitHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (w > 0 && h > 0) {
                    double widthFactor = Math.abs(maxWidth / w);
                    double heightFactor = Math.abs(maxHeight / h);

                    // The smaller factor keeps both sides within their bounds. For a 200x100
                    // drawable with a 400x300 bound, the factors are 2 and 3, so 2 is used and the
                    // content is 400x200 before padding.
                    double factor = Math.min(widthFactor, heightFactor);
                    // With neither side bounded the drawable keeps its own size.
                    if (Double.isInfinite(factor))
                        factor = 1.0;

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int width = (int)(w * factor + 0.5) + horizPadding;
                    int height = (int)(h * factor + 0.5) + vertPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (w > 0) {
                    // The width keeps the parent's spec and only the height is derived. A 480 px
                    // bound on a 240x120 drawable gives factor 2 and a content height of 240.
                    double factor = maxWidth / w;
                    if (Double.isInfinite(factor))
                        factor = 1.0;
                    int height = (int)(h * factor + 0.5) + vertPadding;

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (h > 0) {
                    // The mirror of the width case: the height spec passes through and the width
                    // is scaled from the height bound.
                    double factor = maxHeight / h;
                    if (Double.isInfinite(factor))
                        factor = 1.0;
                    int width = (int)(w * factor + 0.5) + horizPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
