// Stand-in for the Android wheel widget's kankan.wheel.widget.WheelView: the current value with
// up and down buttons.
package kankan.wheel.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WheelView extends LinearLayout
{
	private final TextView mValue;
	private NumericWheelAdapter mAdapter;
	private String mLabel = "";
	private int mCurrent = 0;

	public WheelView(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		mValue = new TextView(context);
		mValue.setGravity(Gravity.CENTER_HORIZONTAL);
		mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		addView(stepButton(context, "\u25B2", -1));
		addView(mValue);
		addView(stepButton(context, "\u25BC", 1));
	}

	private Button stepButton(Context context, String text, final int step)
	{
		Button b = new Button(context);
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setCurrentItem(mCurrent + step);
			}
		});
		return b;
	}

	public void setAdapter(NumericWheelAdapter adapter)
	{
		mAdapter = adapter;
		setCurrentItem(0);
	}

	public void setLabel(String label)
	{
		mLabel = label;
		setCurrentItem(mCurrent);
	}

	public void setCurrentItem(int index)
	{
		// An out-of-range index is clamped to the nearest end here, while the wheel library
		// ignores it unless the wheel is cyclic.
		mCurrent = Math.max(0, Math.min(index, mAdapter.max - mAdapter.min));
		mValue.setText((mAdapter.min + mCurrent) + mLabel);
	}

	public int getCurrentItem()
	{
		return mCurrent;
	}
}
