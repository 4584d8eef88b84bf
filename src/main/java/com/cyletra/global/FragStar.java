/*
 * Lists the star positions held in PlayerState.aDBHistoryS, each row showing feed, episode and the
 * starred time as mm:ss, with alternating backgrounds marking each run of one episode. It reuses
 * the history layout with the sort bar hidden, so the rows keep whatever order aDBHistoryS already
 * has. Tapping a row asks the host activity, which must implement SPPodPlayable, to play that
 * episode from the star. The icon deletes the star from the database, from the player when that
 * episode is loaded, and from the list. update() from the host only redraws.
 */
package com.cyletra.global;

import android.app.Fragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletra.podcast.SPPodPlayable;
import com.cyletra.podcast.SPPodUpdatable;
import com.cyletra.podcast.global.R;

public class FragStar extends Fragment implements SPPodUpdatable {

	PlayerState mPlayState = PlayerState.getInstance();
	
	StarListAdapter mAdapterStar = new StarListAdapter();

	/**
	 * Two backgrounds for alternating episode runs: the same grey radial gradient, one with a
	 * stronger start alpha (0xaa) than the other (0x44).
	 */
	GradientDrawable mBackInactive;
	GradientDrawable mBackInactiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainv = inflater.inflate(R.layout.history, null);
		final ListView lv = (ListView)mainv.findViewById(R.id.listView1);
		View view = mainv.findViewById(R.id.layoutSortBtn);
		view.setVisibility(View.GONE);
		view = mainv.findViewById(R.id.view1);
		view.setVisibility(View.GONE);
		
		lv.setAdapter(mAdapterStar);

		
		mBackInactive = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[] {0xaaaaaaaa, 0x00aaaaaa});
		mBackInactive.setGradientType(GradientDrawable.RADIAL_GRADIENT);	
		mBackInactive.setGradientRadius(getActivity().getWindowManager().getDefaultDisplay().getWidth());
		mBackInactive.setGradientCenter(0.2F, 0.4F);

		mBackInactiver = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[] {0x44aaaaaa, 0x00aaaaaa});
		mBackInactiver.setGradientType(GradientDrawable.RADIAL_GRADIENT);	
		mBackInactiver.setGradientRadius(getActivity().getWindowManager().getDefaultDisplay().getWidth());
		mBackInactiver.setGradientCenter(0.2F, 0.4F);
		return mainv;
	}
	/**
	 * Formats milliseconds as minutes and seconds and drops the remainder: 125999 becomes 125 s
	 * and "02:05"; minutes are not folded into hours, so 3725000 gives "62:05".
	 */
	private String getMMSS(int millisec) {
		int sec = millisec/1000;
		
		return String.format("%02d:%02d", sec / 60, sec%60);
	}

	@Override
	public void update(int type, String title, String auth, String url, String extra) {
		mAdapterStar.notifyDataSetChanged();
	}

	void LOGE(String msg) {
		Log.e("FragStar", msg);
	}
	private class StarListAdapter extends BaseAdapter {
		ColorDrawable mCur;

		@Override
		public int getCount() {
			return mPlayState.aDBHistoryS.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		int mLastId = -1;
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			 View itemView = convertView;
			 ViewHolderHistoryS vhhs;
		        /* create a new view of my layout and inflate it in the row */
		        if ( convertView == null ) {
		        	vhhs = new ViewHolderHistoryS();
		            final LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            itemView = inflater.inflate(R.layout.item_star, null);
		            vhhs.pannel = itemView.findViewById(R.id.layout1);
		            vhhs.feed = (TextView)itemView.findViewById(R.id.textView1);
		            vhhs.epi = (TextView)itemView.findViewById(R.id.textView3);
		            vhhs.playpos = (TextView)itemView.findViewById(R.id.textView2);
		            vhhs.img = (ImageView)itemView.findViewById(R.id.imageView1);
		            itemView.setTag(vhhs);
		        }
		        else {
		        	vhhs = (ViewHolderHistoryS)itemView.getTag();
		        }

		        vhhs.feed.setText(mPlayState.aDBHistoryS.get(pos).feed);
		        vhhs.epi.setText(mPlayState.aDBHistoryS.get(pos).episode);
		        vhhs.playpos.setText(getMMSS(mPlayState.aDBHistoryS.get(pos).playpos));
		        
		        // alternate the background for each run of stars of the same episode
		        boolean bActive = true;
		        // Counts episode changes from the top down to this row and flips bActive at each
		        // one, so the result depends only on list order; with episode ids 5,5,7,7,5, rows
		        // 0–1 get mBackInactive, rows 2–3 get mBackInactiver and row 4 gets mBackInactive
		        // again. Each bind takes time linear in its position.
		        int startid = mPlayState.aDBHistoryS.get(0).epiRowId;
		        for(int i=0; i<=pos; ++i) {
		        	if(startid != mPlayState.aDBHistoryS.get(i).epiRowId) {
		        		bActive = bActive?false:true;
		        		startid = mPlayState.aDBHistoryS.get(i).epiRowId;
		        	}
		        }
		        if(bActive) {
		        	vhhs.pannel.setBackgroundDrawable(mBackInactive);
		        } else {
		        	vhhs.pannel.setBackgroundDrawable(mBackInactiver);
		        }

		        
		        // Plays from the star's stored position, read by index at click time.
		        vhhs.pannel.setOnClickListener(new OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		SPPodPlayable playable = (SPPodPlayable)getActivity();
		        		playable.play(mPlayState.aDBHistoryS.get(pos).feedRowId, mPlayState.aDBHistoryS.get(pos).epiRowId, mPlayState.aDBHistoryS.get(pos).playpos);
		        	}
		        });

		        vhhs.img.setOnClickListener(new OnClickListener(){
		        	@Override
		        	public void onClick(View v) {
				        			SQLiteDatabase mDatabase = getActivity().openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		
				        			// Matches on both time and episode, so every star row of this
				        			// episode at the same position is deleted, duplicates
				        			// included.
				        			mDatabase.delete("starpos", "starpos=? and episodeid=?", new String[]{
				        					String.valueOf(mPlayState.aDBHistoryS.get(pos).playpos),
				        					String.valueOf(mPlayState.aDBHistoryS.get(pos).epiRowId)});
							        mDatabase.close();
							        // The database row and, for the episode loaded now, the
							        // PlayerState star point are removed using this entry's
							        // episode and playpos, so both must run before the entry
							        // leaves the list.
							        if (mPlayState.aDBHistoryS.get(pos).epiRowId == mPlayState.getEpisode().id)
							        	mPlayState.delStarPoint(mPlayState.aDBHistoryS.get(pos).playpos);
							        mPlayState.aDBHistoryS.remove(pos);

							        mAdapterStar.notifyDataSetChanged();
									Toast.makeText(getActivity(), R.string.warn_removed, Toast.LENGTH_SHORT).show();
		        	}
		        });
		        
				return itemView;
		}
	}
	
	/**
	 * Cached child views of one star row, kept in the row's tag; pannel is an inner layout, not
	 * the row itself, which is why getView returns itemView.
	 */
	static class ViewHolderHistoryS {
		View pannel;
		TextView feed;
		TextView epi;
		TextView playpos;
		ImageView img;
	}
}
