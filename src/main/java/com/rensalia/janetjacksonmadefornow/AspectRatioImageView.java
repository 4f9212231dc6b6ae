/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads which
 * dimension to derive and an optional ancestor cap from XML attributes into final fields.
 * onMeasure first strips padding from the parent's offered size, then may shrink that content box
 * to a fraction of a named ancestor. It then builds EXACTLY specs from the drawable's proportions,
 * adds the padding back, and hands them to ImageView's own onMeasure.
 */
package com.rensalia.janetjacksonmadefornow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extends <code>ImageView</code> so that the view's size follows the aspect ratio of its drawable.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Id of the ancestor whose size caps this view; it stays -1 when the attribute is missing,
	 * which turns the cap off.
	 */
	private final int ratioViewId;
	/**
	 * Fractions of the ancestor's width and height that this view may take; both default to 1, and
	 * when both are 1 the cap is skipped even if ratioViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Passes defStyle 0, so only the XML attributes and theme defaults apply.
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a bit set: bit 1 derives height from width, bit 2 derives width from
		// height.
		this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		// An aspectAdjust of 3 sets both flags; onMeasure then fits the whole image inside the
		// available box instead of deriving one side.
		this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioView, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);				
		// The TypedArray must not be touched after recycle, so every value is copied into a final
		// field first.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int xPadding = (this.getPaddingLeft()+this.getPaddingRight());
		int yPadding = (this.getPaddingTop()+this.getPaddingBottom());
		// These hold the content box, meaning the spec size minus padding; the scaling below works
		// on content and adds padding back when building specs.
		double width = MeasureSpec.getSize(widthMeasureSpec)-xPadding; 
		double height = MeasureSpec.getSize(heightMeasureSpec)-yPadding;
		
		// Keep the image no bigger than a fraction (widthRatio, heightRatio) of the
		// ancestor view whose id is ratioViewId.
		if(this.ratioViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent parent = this.getParent();
			View parentView = null;
			
			// Climbs the parent chain until it finds a View with the wanted id; reaching a parent
			// that is not a View ends the loop with parentView null, so no cap applies.
			while ((parentView = (parent instanceof View) ? (View) parent : null) != null && parentView.getId() != this.ratioViewId) {
				parent = parentView.getParent();
			}
			
			if(parentView != null) {
				ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
				
				if(parentLayout != null) {					
					// A fixed positive layout width is used directly; MATCH_PARENT and
					// WRAP_CONTENT are negative and fall back to the measured width, which is 0
					// before the ancestor's first measure, so the > 0 checks below skip the cap.
					// Example: layout width 600, widthRatio 0.5 and padding 10+10 give a cap of
					// 280, so a 400 content width drops to 280.
					double parentWidth = (parentLayout.width > 0)?parentLayout.width:parentView.getMeasuredWidth();
					parentWidth = parentWidth*this.widthRatio;
					double parentHeight = (parentLayout.height > 0)?parentLayout.height:parentView.getMeasuredHeight();
					parentHeight = parentHeight*this.heightRatio;
					
					parentWidth = parentWidth-xPadding;
					parentHeight = parentHeight-yPadding;
					
					// The cap only ever shrinks a dimension and is ignored when it is zero or
					// negative.
					if(parentWidth > 0 && width > parentWidth) {
						width = parentWidth;
					}
					
					if(parentHeight > 0 && height > parentHeight) {
						height = parentHeight;
					}
				}
			}			
		}

		Drawable d = getDrawable();

		if (d != null) {
			if(this.heightFromWidth && this.widthFromHeight) {
				// Scale down the image if required
				double dw = d.getIntrinsicWidth(); 
				double dh = d.getIntrinsicHeight();
				
				if (dw > 0d && dh > 0d) {
					// Takes the smaller scale so both sides fit. Example: content 300x400 with a
					// 100x50 drawable gives scales 3 and 8, so 3 is used and the view becomes
					// 300x150 plus padding.
					double ratio = Math.min(Math.abs(width / dw), Math.abs(height / dh));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((dw*ratio)+0.5)+xPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((dh*ratio)+0.5)+yPadding, MeasureSpec.EXACTLY));
				}
				else {										
					// A drawable with no intrinsic size reports -1, so default ImageView measuring
					// is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);					
				}
			}
			else {
				// Calculate the correct height
				if (this.heightFromWidth) {					
					double dw = d.getIntrinsicWidth();
					
					if(dw > 0.0d) {
						double dh = d.getIntrinsicHeight();
						// Example: a content width of 300 and a 200x100 drawable give 150; adding
						// 0.5 before the int cast rounds to the nearest pixel. The width spec is
						// passed on as given.
						double ratio = width*dh/dw;
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(ratio+0.5)+yPadding, MeasureSpec.EXACTLY));
					}
					else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);							
					}
				}
				else {
					// Calculate the correct width
					if (this.widthFromHeight) {						
						double dh = d.getIntrinsicHeight();
						
						if(dh > 0.0) {
							double dw = d.getIntrinsicWidth();
							// Mirror of the height case: a content height of 150 and a 200x100
							// drawable give a width of 300, plus xPadding.
							double ratio = height*dw/dh;
							super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ratio+0.5)+xPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
						}
						else {
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						}
					}
					else {
						// Neither flag is set, so plain ImageView measuring applies.
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}	
}
