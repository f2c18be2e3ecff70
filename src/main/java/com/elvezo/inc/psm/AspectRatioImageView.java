package com.elvezo.inc.psm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's aspect ratio along the dimensions flagged in
 * XML, optionally capped to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
  private final int		ratioParentId;
  private final double	widthRatio;
  private final double	heightRatio;
  private final boolean	useWidthRatio;
  private final boolean	useHeightRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    TypedArray	typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The default of 0 sets neither bit, so onMeasure falls through to ImageView's own measuring.
    int			dimensionsToUse = typedArray.getInt(R.styleable.AspectRatioImageView_dimensionsToUse, 0);
    
    // Bit 0x01 scales by width, bit 0x02 scales by height
    useWidthRatio = (dimensionsToUse & 0x01) == 0x01;
    useHeightRatio = (dimensionsToUse & 0x02) == 0x02;
    // View.NO_ID means no ancestor cap is applied.
    ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
    widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    // Both ratios default to 1.0, and the ancestor cap runs only when at least one of them differs
    // from it.
    heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    
    typedArray.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int			widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int			heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int			widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int			heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int			widthPadding = getPaddingLeft() + getPaddingRight();
    int			heightPadding = getPaddingTop() + getPaddingBottom();
    // This is the content size inside padding; it is negative when padding exceeds the spec size.
    double		availableWidth = widthSize - widthPadding;
    double		availableHeight = heightSize - heightPadding;

    // Limit the available size to a fraction of the given ancestor's size
    if ( (this.ratioParentId != View.NO_ID) && ( (this.widthRatio != 1.0) || (this.heightRatio != 1.0) ) ) {
      // The walk stops at the first ancestor whose id matches; if none matches, the walk ends at
      // the root, whose parent is not a View, and no cap is applied.
      View	v = (this.getParent() instanceof View) ? (View) this.getParent() : null;

      while (v != null) {
        if (v.getId() == this.ratioParentId) {
          ViewGroup.LayoutParams	lp = v.getLayoutParams();
          
          if (lp != null) {
            // A fixed positive layout size wins over the measured one. MATCH_PARENT and
            // WRAP_CONTENT fall back to the ancestor's last measured size. For example, lp.width
            // 400, widthRatio 0.5 and padding 20 give 180.
            double			parentAdjustedWidth = ((lp.width > 0) ? lp.width * this.widthRatio : v.getMeasuredWidth() * this.widthRatio) - widthPadding;
            double			parentAdjustedHeight = ((lp.height > 0) ? lp.height * this.heightRatio : v.getMeasuredHeight() * this.heightRatio) - heightPadding;
          
            // The cap can only shrink the available size; a non-positive adjusted size is ignored.
            if ( (parentAdjustedHeight > 0.0) && (availableHeight > parentAdjustedHeight) )
              availableHeight = parentAdjustedHeight;
            if ( (parentAdjustedWidth > 0.0) && (availableWidth > parentAdjustedWidth) )
              availableWidth = parentAdjustedWidth;
          }
        
          break;
        }
        
        v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
      }
    }
    
    Drawable dr = getDrawable();
    
    // A drawable with no intrinsic size reports -1 and falls back to default measuring.
    if (dr != null) {
      if (this.useWidthRatio && this.useHeightRatio) {
        double	bw = dr.getIntrinsicWidth();
        double	bh = dr.getIntrinsicHeight();

        // With both specs UNSPECIFIED there is no size to fit, so default measuring is used.
        if ( (bw > 0.0) && (bh > 0.0) && ( (widthMode != MeasureSpec.UNSPECIFIED) || (heightMode != MeasureSpec.UNSPECIFIED) ) ) {
          // The smaller scale makes both dimensions fit; an UNSPECIFIED dimension sets no bound.
          // For example, a 200x100 drawable in a 300x300 space scales by min(1.5, 3.0) = 1.5,
          // giving 300x150 plus padding.
          double	actualMultiplier = Math.min((widthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(availableWidth / bw),
                                               (heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(availableHeight / bh));

          // EXACTLY forces the computed size; adding 0.5 before truncation rounds to the nearest
          // pixel.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (bw * actualMultiplier + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int) (bh * actualMultiplier + 0.5) + heightPadding, MeasureSpec.EXACTLY));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (this.useWidthRatio) {
        double	bw = dr.getIntrinsicWidth();
        
        if (bw > 0.0) {
          // The width spec passes through unchanged and the height follows from the ratio. For
          // example, a 160x90 drawable with availableWidth 320 gets height 180 plus padding.
          super.onMeasure(widthMeasureSpec,
                          MeasureSpec.makeMeasureSpec((int) (availableWidth * dr.getIntrinsicHeight() / bw + 0.5) + heightPadding, MeasureSpec.EXACTLY));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (this.useHeightRatio) {
        double	bh = dr.getIntrinsicHeight();

        if (bh > 0.0) {
          // This mirrors the width case: the height spec is kept and the width is derived from
          // availableHeight.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (availableHeight * dr.getIntrinsicWidth() / bh + 0.5) + widthPadding, MeasureSpec.EXACTLY),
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
