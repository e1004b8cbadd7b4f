package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. Its bounds can be capped
 * at a fraction of an enclosing view's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int viewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFlags is a bit field: bit 1 sets adjustWidth and bit 2 sets adjustHeight. A value
		// of 3 sets both.
		adjustWidth = (a.getInt(
				R.styleable.AspectRatioImageView_aspectFlags,
				0) & 1) == 1;				// 1st bit of flags
		adjustHeight = (a.getInt(
				R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;			// 2nd bit of flags
		// NO_ID means no bounding ancestor. Both ratios default to 1.
		viewId = a.getResourceId(R.styleable.AspectRatioImageView_viewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthPadding = getPaddingLeft() + getPaddingRight();
		int heightPadding = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		// Ancestors are searched only when an id is set and at least one ratio differs from 1.
		if (viewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			while (parent instanceof View) {
				View view = (View)parent;
				if (view.getId() == viewId) {
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A positive layout size is used directly. For match_parent or
						// wrap_content the last measured size is used, which can be 0 before the
						// first layout; the resulting non-positive bound is then ignored. Example:
						// ancestor 400 wide, widthRatio 0.5, padding 20 gives a cap of 180.
						int w = lp.width > 0 ? lp.width
								: view.getMeasuredWidth();
						double newWidth = w * widthRatio - widthPadding;
						int h = lp.height > 0 ? lp.height
								: view.getMeasuredHeight();
						double newHeight = h * heightRatio - heightPadding;
						// Bounds only ever shrink toward the ancestor limit, never grow.
						if (newWidth > 0 && width > newWidth)
							width = newWidth;
						if (newHeight > 0 && height > newHeight)
							height = newHeight;
					}
					break;	// Stop at first enclosing element
				}
				parent = view.getParent();
			}
		}
		// If not bounded by any containing view, or we failed get its layout
		// params, then fall back to the bounds in the measure specs
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				// Adjust both width and height so as to preserve aspect ratio
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Choose the largest conforming image bounds whose aspect
					// ratio is equal to that of the mapped image
					double wFactor = Math.abs(width / intrinsicWidth);
					double hFactor = Math.abs(height / intrinsicHeight);
					double scale = Math.min(wFactor, hFactor);
					// Use the view's existing padding
					int newWidth = (int)(intrinsicWidth * scale + 0.5);
					newWidth += widthPadding;
					int newHeight = (int)(intrinsicHeight * scale + 0.5);
					newHeight += heightPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight,
									MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Despite the flag name, this keeps the incoming width spec and derives the
					// height. Example: width 200 and image 100x50 give scale 2 and height 100.
					double scale = width / intrinsicWidth;
					// Use the view's existing padding
					int newHeight = (int)(d.getIntrinsicHeight() * scale + 0.5);
					newHeight += heightPadding;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(newHeight,
									MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double scale = height / intrinsicHeight;
					// Use the view's existing padding
					int newWidth = (int)(d.getIntrinsicWidth() * scale + 0.5);
					newWidth += widthPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidth,
									MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
			// Reached when the drawable reports no positive intrinsic size (getIntrinsicWidth
			// returns -1 for none).
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
