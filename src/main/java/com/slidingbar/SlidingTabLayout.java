/*
 * A tab strip that draws its own dividers and a moving indicator. setCustomTabImageView must be
 * called before setViewPager. setViewPager adds one supplied view per adapter page, makes each
 * view select its page when tapped, and registers a page listener. That listener stores the page
 * and scroll offset, redraws, and passes each event on to the listener given to
 * setOnPageChangeListener. onDraw paints from the stored state and adds nothing until a colorizer
 * is set.
 */
package com.slidingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The tab strip over the pager: one image tab per pager page. A tap selects the tab's page, and an
 * indicator bar in the colorizer's colour follows the pager as it scrolls.
 */
public class SlidingTabLayout extends LinearLayout
{
	/**
	 * The indicator colour is asked for by the selected page, and a divider's colour by the tab to
	 * its left.
	 */
	public interface TabColorizer
	{
		int getIndicatorColor(int position);
		int getDividerColor(int position);
	}

	private final Paint mPaint = new Paint();
	private ImageView[] mTabViews;
	private TabColorizer mColorizer;
	private ViewPager.OnPageChangeListener mListener;
	private int mPosition = 0;
	private float mOffset = 0f;

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// A LinearLayout skips onDraw unless this flag is cleared, so without it neither dividers
		// nor indicator would appear.
		setWillNotDraw(false);
	}

	public void setCustomTabImageView(ImageView[] views)
	{
		// Must hold at least as many views as the adapter has pages, since setViewPager indexes
		// the array by page.
		mTabViews = views;
	}

	public void setCustomTabColorizer(TabColorizer colorizer)
	{
		mColorizer = colorizer;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		// The field is read at each event, so the listener may be set before or after
		// setViewPager.
		mListener = listener;
	}

	public void setViewPager(final ViewPager pager)
	{
		// Clears tabs left by an earlier call, so views are not added twice.
		removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
		{
			final int page = i;
			mTabViews[i].setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					pager.setCurrentItem(page);
				}
			});
			// Zero width with weight 1 splits the strip's width evenly among the tabs.
			addView(mTabViews[i], new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		// Starts from the pager's current page, so the indicator is in place before any scroll.
		mPosition = pager.getCurrentItem();
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// During a swipe, position is the page on the left, and positionOffset runs from 0
				// toward 1 as the next page comes in.
				mPosition = position;
				mOffset = positionOffset;
				invalidate();
				if (mListener != null)
					mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			public void onPageSelected(int position)
			{
				mPosition = position;
				mOffset = 0f;
				invalidate();
				if (mListener != null)
					mListener.onPageSelected(position);
			}

			public void onPageScrollStateChanged(int state)
			{
				if (mListener != null)
					mListener.onPageScrollStateChanged(state);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int n = getChildCount();
		if (n == 0 || mColorizer == null)
			return;
		// Density turns dp into pixels: dividers are 1dp wide and the indicator is 3dp tall.
		float density = getResources().getDisplayMetrics().density;
		// Dividers between tabs.
		for (int i = 1; i < n; i++)
		{
			mPaint.setColor(mColorizer.getDividerColor(i - 1));
			float x = getChildAt(i).getLeft();
			// Each divider covers the middle half of the strip's height, at the left edge of tab
			// i.
			canvas.drawRect(x, getHeight() / 4f, x + density, getHeight() * 3 / 4f, mPaint);
		}
		// Indicator under the selected tab, moved along with the scroll offset.
		View tab = getChildAt(Math.min(mPosition, n - 1));
		// Math.min stops a stored page beyond the tab count from reading a missing child.
		float left = tab.getLeft();
		float right = tab.getRight();
		if (mOffset > 0f && mPosition + 1 < n)
		{
			View next = getChildAt(mPosition + 1);
			// Example: tab 0 spans 0 to 100 and tab 1 spans 100 to 200, so an offset of 0.25 gives
			// an indicator from 25 to 125.
			left += (next.getLeft() - left) * mOffset;
			right += (next.getRight() - right) * mOffset;
		}
		// The colour follows mPosition, so it switches once the scroll reaches the next page
		// rather than blending.
		mPaint.setColor(mColorizer.getIndicatorColor(mPosition));
		canvas.drawRect(left, getHeight() - 3 * density, right, getHeight(), mPaint);
	}
}
