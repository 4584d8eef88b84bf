// Stand-in for the Android wheel widget's kankan.wheel.widget.NumericWheelAdapter: the values min to max.
package kankan.wheel.widget;

/**
 * Has none of the real adapter's item methods, such as getItemsCount.
 */
public class NumericWheelAdapter
{
	final int min;
	final int max;

	public NumericWheelAdapter(int min, int max)
	{
		this.min = min;
		this.max = max;
	}
}
