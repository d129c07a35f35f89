/*
 * Sizes an ImageView so its measured size follows the drawable's aspect ratio. The constructor
 * reads the lock bits, two ratios and an ancestor id from XML attributes once. onMeasure then
 * takes the space inside the padding and may cap it by a fraction of that ancestor's size. It
 * scales the drawable's intrinsic size to fit that space and passes the locked dimensions to
 * ImageView's own measuring as EXACTLY specs.
 */
package com.lorlevel.nbagain.kompakdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean lockWidth;
	private final boolean lockHeight;
	/**
	 * These are fractions of the ancestor's width and height that cap this view. Both default to
	 * 1, and the ancestor is looked up only when at least one of them differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * This is the id of the ancestor whose size caps this view, or View.NO_ID when the attribute
	 * is absent.
	 */
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// defStyle is used as the default style attribute. The array is recycled once all values
		// have been read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectLock is a bit mask: 0x01 locks width, 0x02 locks height, and both together fit
		// the drawable inside both bounds.
		lockWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectLock, 0) & 0x01) == 0x01;
		lockHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectLock, 0) & 0x02) == 0x02;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		// This is the content space inside the padding. The ancestor cap and the scaling below
		// work in these units, and padding is added back when the final sizes are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// locate the parent so we can determine how much space we have at most
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent viewParent = getParent();
			// Walks up the parents until a View with parentId is found. If a non-View parent is
			// reached first, the loop ends and nothing is capped.
			while (viewParent instanceof View) {
				if ( ((View)viewParent).getId() == parentId) {
					ViewGroup.LayoutParams parentParams = ((View)viewParent).getLayoutParams();
					if (parentParams != null) {
						// Uses the ancestor's fixed layout size when it is positive, and otherwise
						// its last measured size, times the ratio, minus this view's padding.
						// Example: ancestor width 400, widthRatio 0.5 and horizontal padding 20
						// give a cap of 180.
						double parentMaxWidth = (parentParams.width > 0) ?
								parentParams.width * widthRatio - paddingHorizontal : ((View)viewParent).getMeasuredWidth() * widthRatio - paddingHorizontal;
						double parentMaxHeight = (parentParams.height > 0) ?
								parentParams.height * heightRatio - paddingVertical : ((View)viewParent).getMeasuredHeight() * heightRatio - paddingVertical;

						// A cap only ever shrinks the bound, and a cap of 0 or less is ignored,
						// for example when the ancestor has not been measured yet.
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
							maxWidth = parentMaxWidth;
						}
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
							maxHeight = parentMaxHeight;
						}
					}
					break;
				}
				viewParent = viewParent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (lockWidth && lockHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller of the two fit factors keeps the drawable inside both bounds.
					// Example: bounds 300x300 and a 600x200 drawable give factors 0.5 and 1.5, so
					// the scale is 0.5 and the content is 300x100 before padding.
					double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight) );
					drawableWidth *= scale;
					drawableHeight *= scale;
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					widthSize = (int)(0.5 + drawableWidth) + paddingHorizontal;
					heightSize = (int)(0.5 + drawableHeight) + paddingVertical;
					widthMode = MeasureSpec.EXACTLY;
					heightMode = MeasureSpec.EXACTLY;
				}
			} else if (lockWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// Only the height is forced here; the width keeps its incoming spec. Example:
					// maxWidth 200 and a 100x50 drawable give a ratio of 2 and a height of 100
					// plus vertical padding.
					double ratio = maxWidth / drawableWidth;
					double drawableHeight = ratio * drawable.getIntrinsicHeight();
					heightSize = (int)(0.5 + drawableHeight) + paddingVertical;
					heightMode = MeasureSpec.EXACTLY;
				}
			} else if (lockHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// This mirrors the width lock: the width follows from maxHeight and the height
					// spec is left as it came.
					double ratio = maxHeight / drawableHeight;
					double drawableWidth = ratio * drawable.getIntrinsicWidth();
					widthSize = (int)(0.5 + drawableWidth) + paddingHorizontal;
					widthMode = MeasureSpec.EXACTLY;
				}
			}
		}
		// Where no lock applied, or the drawable had no intrinsic size, the original size and mode
		// pass through unchanged.
		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
	}

}
