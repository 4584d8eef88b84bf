// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest: ads are not rebuilt.
package com.google.android.gms.ads;

public final class AdRequest
{
	public static final class Builder
	{
		/**
		 * Builds an empty request, while the real Builder can add targeting such as keywords.
		 */
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
