/*
 * Draws a row of page-indicator circles for an attached ViewPager: the current page is filled and
 * the others are outlined, cross-fading between fill and outline while the pager scrolls.
 * setViewPager registers this view as the page-change listener. The scroll and selection callbacks
 * feed a fractional page position into setSelectedPage, which invalidates the view so onDraw
 * repaints. The page count is read live from the pager's adapter each time, and measuring sizes
 * the row as circles plus dividers plus padding. Sizes start as dip defaults, which XML attributes
 * and setters can override.
 */
package com.pririrex.libs.commons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.pririrex.libs.commons.R;

public class ViewPagerIndicator extends BaseView implements ViewPager.OnPageChangeListener {

  /**
   * Both default colours are white at alpha 204 of 255.
   */
  public static final int CIRCLE_BORDER_COLOR = Color.argb(204, 255, 255, 255);
  public static final int CIRCLE_SOLID_COLOR = Color.argb(204, 255, 255, 255);
  /**
   * These defaults are in dip and converted to pixels in init.
   */
  public static final float CIRCLE_BORDER_SIZE_DIP = 1f;
  public static final float CIRCLE_RADIUS_DIP = 5f;
  public static final float DIVIDER_SIZE_DIP = 5f;
  /**
   * One Paint is reused for every circle, so onDraw sets colour, alpha and style before each
   * circle rather than relying on what the previous circle left.
   */
  private final Paint mPaint = new Paint();
  private int mCircleBorderColor = CIRCLE_BORDER_COLOR;
  private int mCircleSolidColor = CIRCLE_SOLID_COLOR;
  /**
   * These are pixel values, either converted from the dip defaults or read from XML.
   */
  private float mCircleBorderSize, mCircleRadius, mDividerSize;
  private ViewPager mViewPager;
  /**
   * Fractional page position. It stays -1 until a pager with pages is attached, and then every
   * circle is drawn as an outline.
   */
  private float mSelectedPage = -1f;

  public ViewPagerIndicator(Context context) {
    super(context);
    // Without attributes the converted dip defaults are kept.
    init(null);
  }

  public ViewPagerIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(attrs);
  }

  private final void init(AttributeSet attrs) {
    // The converted defaults are computed first so they serve as fallbacks when an XML attribute
    // is absent.
    mCircleBorderSize = applyDimensionDip(CIRCLE_BORDER_SIZE_DIP);
    mCircleRadius = applyDimensionDip(CIRCLE_RADIUS_DIP);
    mDividerSize = applyDimensionDip(DIVIDER_SIZE_DIP);
    if (attrs != null) {
      TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
          R.styleable.Nw_Commons__ViewPagerIndicator);
      mCircleBorderColor = typedArray.getColor(
          R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_border_color,
          mCircleBorderColor);
      mCircleSolidColor = typedArray.getColor(
          R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_solid_color,
          mCircleSolidColor);
      mCircleBorderSize = typedArray.getDimension(
          R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_border_size,
          mCircleBorderSize);
      mCircleRadius = typedArray.getDimension(
          R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__circle_radius, mCircleRadius);
      mDividerSize = typedArray.getDimension(
          R.styleable.Nw_Commons__ViewPagerIndicator_nw_commons__divider_size, mDividerSize);
      // The TypedArray must be recycled once all values are read.
      typedArray.recycle();
    }

    mPaint.setAntiAlias(true);
    // Stroke width is set here and again by setCircleBorderSize.
    mPaint.setStrokeWidth(mCircleBorderSize);
  }

  @Override
  protected int measureMinWidth() {
    int pageCount = getPageCount();
    if (pageCount == 0) {
      return 0;
    }
    // For example, 3 pages with a 5px radius, 5px dividers and no padding gives 3*10 + 2*5 = 40px,
    // truncated to int.
    return (int) (pageCount * mCircleRadius * 2 + (pageCount - 1) * mDividerSize + getPaddingLeft()
        + getPaddingRight());
  }

  @Override
  protected int measureMinHeight() {
    if (getPageCount() == 0) {
      return 0;
    }
    // The height is one circle's diameter plus vertical padding.
    return (int) (mCircleRadius * 2 + getPaddingTop() + getPaddingBottom());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final int pageCount = getPageCount();
    final float selectedPage = getSelectedPage();
    // Centres start one radius inside the padding, which measuring counts as well.
    float cx = getPaddingLeft() + mCircleRadius;
    float cy = getPaddingTop() + mCircleRadius;
    for (int position = 0; position < pageCount; position++) {
      // This exact match can only occur when the selection is a whole number.
      if (selectedPage == position) {
        mPaint.setColor(mCircleSolidColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, mCircleRadius, mPaint);
      } else {
        // Example with selection 1.25: page 1 has delta 0.25, so its fill alpha is 0.75*204=153
        // and its outline alpha is 51; page 2 has delta 0.75, so its fill is 51 and its outline is
        // 153; pages further away get only an outline.
        final float delta = Math.abs(selectedPage - position);
        if (delta < 1) {
          mPaint.setColor(mCircleSolidColor);
          mPaint.setAlpha((int) ((1f - delta) * Color.alpha(mCircleSolidColor)));
          mPaint.setStyle(Paint.Style.FILL);
          canvas.drawCircle(cx, cy, mCircleRadius, mPaint);

          mPaint.setColor(mCircleBorderColor);
          mPaint.setAlpha((int) (delta * Color.alpha(mCircleBorderColor)));
          mPaint.setStyle(Paint.Style.STROKE);
          // The radius is reduced by the border size so the stroke, which straddles the path,
          // stays inside the measured circle.
          canvas.drawCircle(cx, cy, mCircleRadius - mCircleBorderSize, mPaint);
        } else {
          // setColor also resets the alpha to the colour's own alpha, undoing any fade left by an
          // earlier circle.
          mPaint.setColor(mCircleBorderColor);
          mPaint.setStyle(Paint.Style.STROKE);
          canvas.drawCircle(cx, cy, mCircleRadius - mCircleBorderSize, mPaint);
        }
      }
      // Advances one diameter plus one divider to the next centre.
      cx += mCircleRadius * 2 + mDividerSize;
    }
  }

  /**
   * Returns 0 with no pager or no adapter, which makes measuring return 0 and onDraw draw nothing.
   */
  public int getPageCount() {
    if (mViewPager == null) {
      return 0;
    }
    PagerAdapter adapter = mViewPager.getAdapter();
    return (adapter != null) ? adapter.getCount() : 0;
  }

  public void setSelectedPage(float selectedPage) {
    // Repeats, negatives and values at or beyond the page count are ignored; with 3 pages, 2.0 is
    // accepted and 3.0 is not.
    if (mSelectedPage != selectedPage && selectedPage >= 0 && selectedPage < getPageCount()) {
      mSelectedPage = selectedPage;
      invalidate();
    }
  }

  public float getSelectedPage() {
    return mSelectedPage;
  }

  public void setCircleRadius(float circleRadius) {
    if (mCircleRadius != circleRadius) {
      mCircleRadius = circleRadius;
      // The radius changes the measured size, so the view needs a new layout as well as a redraw.
      requestLayout();
      invalidate();
    }
  }

  public float getCircleRadius() {
    return mCircleRadius;
  }

  public void setCircleBorderSize(float circleBorderSize) {
    if (mCircleBorderSize != circleBorderSize) {
      mCircleBorderSize = circleBorderSize;
      mPaint.setStrokeWidth(circleBorderSize);
      requestLayout();
      invalidate();
    }
  }

  public float getCircleBorderSize() {
    return mCircleBorderSize;
  }

  /**
   * Colour changes only need a repaint, since the size is unaffected.
   */
  public void setCircleSolidColor(int circleSolidColor) {
    if (mCircleSolidColor != circleSolidColor) {
      mCircleSolidColor = circleSolidColor;
      invalidate();
    }
  }

  public int getCircleSolidColor() {
    return mCircleSolidColor;
  }

  public void setCircleBorderColor(int circleBorderColor) {
    if (mCircleBorderColor != circleBorderColor) {
      mCircleBorderColor = circleBorderColor;
      invalidate();
    }
  }

  public int getCircleBorderColor() {
    return mCircleBorderColor;
  }

  public void setViewPager(ViewPager viewPager) {
    // Detaches from the previous pager so its scrolling no longer moves this indicator.
    if (mViewPager != null) {
      mViewPager.removeOnPageChangeListener(this);
    }
    mViewPager = viewPager;
    if (mViewPager != null) {
      mViewPager.addOnPageChangeListener(this);
      // Syncs to the pager's current item right away, before any page-change callback arrives.
      setSelectedPage(mViewPager.getCurrentItem());
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // position is the page on the left and offset its fraction towards the next; page 1 halfway to
    // page 2 gives 1.5.
    setSelectedPage(position + positionOffset);
  }

  @Override
  public void onPageSelected(int position) {
    setSelectedPage(position);
  }

  /**
   * The scroll state is not used; the position alone drives drawing.
   */
  @Override
  public void onPageScrollStateChanged(int state) {
  }
}
