// Stand-in for support-v13's android.support.v13.app.FragmentPagerAdapter (served by no registry):
// pages are android.app.Fragments, each added to the pager once and kept.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter
{
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction = null;

	public FragmentPagerAdapter(FragmentManager fm)
	{
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// getItem runs for every page shown, while support-v13 calls it only when no fragment
		// already has the page's tag.
		Fragment f = getItem(position);
		String tag = "pager:" + container.getId() + ":" + position;
		Fragment old = mFragmentManager.findFragmentByTag(tag);
		if (old != f)
		{
			// A page restored from a saved state gives way to the one getItem returns.
			if (mTransaction == null)
				mTransaction = mFragmentManager.beginTransaction();
			if (old != null)
				mTransaction.remove(old);
			mTransaction.add(container.getId(), f, tag);
		}
		return f;
	}

	/**
	 * Support-v13 detaches the fragment here.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Pages are kept.
	}

	@Override
	public void finishUpdate(ViewGroup container)
	{
		if (mTransaction != null)
		{
			mTransaction.commitAllowingStateLoss();
			mTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return ((Fragment) object).getView() == view;
	}
}
