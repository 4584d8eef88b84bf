/*
 * Picks the SPPodItem implementation that matches a variant name.
 */
package com.cyletra.podcast;

import android.app.Activity;

import com.cyletra.podcast.esl.SPPodItemESL;
import com.cyletra.podcast.global.SPPodItemGen;
import com.cyletra.podcast.gmp.SPPodItemGMP;
import com.cyletra.podcast.sixmin.SPPodItem6MIN;
import com.cyletra.podcast.tal.SPPodItemTAL;

public class SPPodFactory
{
	/**
	 * "StarPodcast" gives the general podcast; "ESL", "GMP", "6MIN" and "TAL" the single-feed ones.
	 */
	public static SPPodItem getPOD(String name, Activity actv)
	{
		// The names are compared exactly and case-sensitively, and any name not listed gets the
		// general item. A null name throws NullPointerException at the first equals.
		if (name.equals("ESL")) return new SPPodItemESL(actv);
		if (name.equals("GMP")) return new SPPodItemGMP(actv);
		if (name.equals("6MIN")) return new SPPodItem6MIN(actv);
		if (name.equals("TAL")) return new SPPodItemTAL(actv);
		return new SPPodItemGen(actv);
	}
}
