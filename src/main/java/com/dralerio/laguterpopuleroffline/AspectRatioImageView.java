/*
 * An ImageView that sizes itself from its drawable's own aspect ratio, and can also cap the space
 * it uses to a fraction of the size of a chosen ancestor view. The constructor reads the fit mode,
 * the ancestor id and the two ratios once from XML attributes into final fields. onMeasure first
 * narrows the bounds it was given by the ancestor limit. It then, depending on the fit flags,
 * replaces one or both measure specs with exact sizes before handing off to ImageView. With no
 * drawable, no fit flag, or a drawable with no intrinsic size, ImageView's own measuring is used
 * unchanged.
 */
package com.dralerio.laguterpopuleroffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a =
				context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Fit mode flags: 1 = fit width, 2 = fit height
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;

		// Bit 2 of the same attribute; a fitMode of 3 sets both flags, which makes onMeasure fit
		// the drawable inside both bounds.
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;

		// -1 means no ancestor was given, and onMeasure then skips the ancestor lookup entirely.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);

		// Both ratios default to 1, and onMeasure ignores the ancestor when both are exactly 1, so
		// setting relativeTo alone changes nothing.
		widthRatio =
				a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);

		heightRatio =
				a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// The TypedArray goes back to a shared pool here, so every attribute must be read before
		// this call.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Padding is taken off so the max sizes describe the content area; it is added back when
		// exact specs are built below.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// The spec size is taken whatever the spec mode is, so an AT_MOST or UNSPECIFIED spec is
		// treated as a hard bound too.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent p = this.getParent();
			View parent = null;
			// Walks up until an ancestor with relativeToId is found; p ends at the window's root,
			// which is no View, or null when none matches.
			while (p instanceof View) {
				parent = (View)p;
				if (parent.getId() == relativeToId) {
					break;
				}
				p = parent.getParent();
			}
			// Only limit the size when an ancestor with the given id was found
			if (p instanceof View) {
				ViewGroup.LayoutParams lp = parent.getLayoutParams();
				if (lp != null) {
					// A positive explicit layout width wins; MATCH_PARENT and WRAP_CONTENT are
					// negative and fall back to the ancestor's last measured width. Example:
					// lp.width 400, widthRatio 0.5, padding 20 gives newMaxWidth 180.
					double lpWidth = (lp.width > 0) ? lp.width : parent.getMeasuredWidth();
					double newMaxWidth = lpWidth * widthRatio - paddingWidth;
					double newMaxHeight;
					if (lp.height > 0) {
						newMaxHeight = lp.height * heightRatio - paddingHeight;
					} else {
						newMaxHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
					}
					// The ancestor limit can only narrow the bound, never widen it, and a
					// non-positive limit is ignored.
					if (newMaxWidth > 0.0 && maxWidth > newMaxWidth) {
						maxWidth = newMaxWidth;
					}
					if (newMaxHeight > 0.0 && maxHeight > newMaxHeight) {
						maxHeight = newMaxHeight;
					}
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			// ASPECT HANDLING
			if (fitWidth && fitHeight) {
				double originalWidth = d.getIntrinsicWidth();
				double originalHeight = d.getIntrinsicHeight();
				// A drawable with no intrinsic size (for example a plain color) has no aspect
				// ratio, so normal measuring is used.
				if (originalWidth <= 0.0 || originalHeight <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Calculate scale
				double widthScale = Math.abs(maxWidth / originalWidth);
				double heightScale = Math.abs(maxHeight / originalHeight);
				double scale = Math.min(widthScale, heightScale);
				// Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
				int scaledWidth = (int) ((originalWidth * scale) + 0.5);
				int scaledHeight = (int) ((originalHeight * scale) + 0.5);

				super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(scaledHeight + paddingHeight, MeasureSpec.EXACTLY));
				return;
			}
			if (fitWidth) {
				double originalWidth = d.getIntrinsicWidth();
				if (originalWidth > 0.0) {
					double originalHeight = d.getIntrinsicHeight();
					// The width spec is passed on unchanged and the height follows the drawable's
					// ratio. Example: maxWidth 300 with a 200x100 drawable gives a height of 150
					// plus padding.
					int scaledHeight = ((int) ((maxWidth * originalHeight / originalWidth) + 0.5));
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(scaledHeight + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (fitHeight) {
				double originalHeight = d.getIntrinsicHeight();
				if (originalHeight > 0.0) {
					double originalWidth = d.getIntrinsicWidth();
					int scaledWidth = ((int) ((maxHeight * originalWidth / originalHeight) + 0.5));
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		// Reached with no drawable, no fit flag, or a zero or negative intrinsic size in the
		// single-axis modes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
