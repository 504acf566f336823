/*
 * Sizes an image view so that the drawable's aspect ratio decides one or both of its sides. The
 * constructor reads the adjust mask, an ancestor id and two ratios from XML attributes once.
 * onMeasure then narrows the available size to a fraction of that ancestor and turns the
 * drawable's intrinsic size into EXACTLY specs for ImageView. With no drawable, a non-positive
 * intrinsic size, or no adjust bit set, the incoming specs pass through unchanged.
 */
package net.ValreDex.djremixterbaru2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can size one or both of its dimensions to match the
 * aspect ratio of its drawable, optionally bounded by the size of an
 * ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * When set alone, the height is derived from the available width
	 */
    private final boolean adjustWidth;

	/**
	 * When set alone, the width is derived from the available height
	 */
	private final boolean adjustHeight;

	/**
	 * The parent view to adjust to, by ID
	 */
	private final int parentId;

	/**
	 * These are the fractions of the ancestor's width and height that bound this view. Both
	 * default to 1.0, and when both are 1.0 the ancestor is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // defStyle is passed as the default style attribute and 0 as the default style resource.
        // Unset attributes therefore come from that theme style or from each getter's default.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // adjust is a bit mask where 0x01 sets adjustWidth and 0x02 sets adjustHeight. So 3
        // sets both and 0 sets neither.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
        // The two bits are tested independently, so a mask of 2 turns on adjustHeight only.
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
        
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestor, View.NO_ID);
        
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ancestorWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ancestorHeightRatio, 1.0f);
		
        // This returns the styled array for reuse. Every value was copied into fields above, so
        // nothing may read it afterwards.
        a.recycle();
	}
	
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
	        // The walk ends at the window's root, whose parent is no View.
	        ViewParent ancestor = this.getParent();
	        while (ancestor instanceof View) {
	        	final View parent = (View)ancestor;
	        	// Only the nearest ancestor with the matching id is used. The break below ends the
	        	// walk there even when its layout params are null.
	        	if (parent.getId() == this.parentId) {
	        		final ViewGroup.LayoutParams lp = parent.getLayoutParams();
	        		if (lp != null) {
		        		final double w, h;
		        		// A positive fixed size in the layout params wins. MATCH_PARENT,
		        		// WRAP_CONTENT or 0 fall back to the measured size, which may be 0 or left
		        		// from an earlier pass; the w > 0 test below then ignores it.
		        		if (lp.width > 0) {
		        			w = lp.width*this.widthRatio - horizontalPadding;
		        		} else {
	        				w = parent.getMeasuredWidth()*this.widthRatio - horizontalPadding;
		        		}
		        		if (lp.height > 0) {
		        			h = lp.height*this.heightRatio - verticalPadding;
		        		} else {
		        			h = parent.getMeasuredHeight()*this.heightRatio - verticalPadding;
		        		}
		        		// The ancestor can only shrink the limits taken from this view's own
		        		// specs, never enlarge them.
		        		if (w > 0 && maxWidth > w) {
		        			maxWidth = w;
		        		}
		        		if (h > 0 && maxHeight > h) {
		        			maxHeight = h;
		        		}
	        		}
	        		break;
	        	}
	        	ancestor = parent.getParent();
	        }
		}
        final Drawable d = this.getDrawable();
        
        if (d != null) {
	        if (this.adjustWidth && this.adjustHeight) {
		        final double imgWidth = d.getIntrinsicWidth();
		        final double imgHeight = d.getIntrinsicHeight();
	        	if (imgWidth > 0 && imgHeight > 0) {
	        		// The smaller scale keeps the whole image inside both limits. For example,
	        		// with 300x400 available and a 100x50 drawable, the scales are 3 and 8, so 3
	        		// gives 300x150 before padding is added back.
	        		final double ratio = Math.min(Math.abs(maxWidth / imgWidth), Math.abs(maxHeight / imgHeight));
	                super.onMeasure(
	                	MeasureSpec.makeMeasureSpec((int)(imgWidth * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
		                MeasureSpec.makeMeasureSpec((int)(imgHeight * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
		            );
	        	} else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	        	}
	        	
	        } else if (this.adjustWidth) {
		        final double imgWidth = d.getIntrinsicWidth();
		        if (imgWidth > 0) {
			        // The height follows the width limit, rounded to the nearest pixel. For
			        // example, 300 wide with a 200x100 drawable gives 150, and the width spec
			        // passes through unchanged.
			        final double bestHeight = maxWidth * d.getIntrinsicHeight() / imgWidth;
		            super.onMeasure(
	                	widthMeasureSpec,
		                MeasureSpec.makeMeasureSpec((int)(bestHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
	                );
		        } else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	        	
	        } else if (this.adjustHeight) {
	        	final double imgHeight = d.getIntrinsicHeight();
		        if (imgHeight > 0) {
			        // This mirrors the case above: the width follows the height limit and the
			        // height spec passes through.
			        final double bestWidth = maxHeight * d.getIntrinsicWidth() / imgHeight;
		            super.onMeasure( 
		            	MeasureSpec.makeMeasureSpec((int)(bestWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
		                heightMeasureSpec
	                );
		        } else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	        } else {
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
