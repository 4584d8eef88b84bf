/*
 * Shows the play history kept in the shared PlayerState as a list, one row per entry of
 * aDBHistoryF, with sort buttons, a progress-bar toggle and play and remove actions on each row.
 * onCreateView inflates the layout, attaches HistoryListAdapter and wires the buttons. The adapter
 * reads PlayerState again on every getView, so a change to the list only appears after
 * notifyDataSetChanged, which the buttons, the remove dialog and update() each call. Removing an
 * entry deletes its database rows and downloaded file, drops the matching star entries from
 * aDBHistoryS, then asks the host activity to refresh through SPPodUpdatable. The host activity
 * must implement both SPPodPlayable and SPPodUpdatable, because rows cast it to each.
 */
package com.cyletra.global;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletra.podcast.SPPodPlayable;
import com.cyletra.podcast.SPPodUpdatable;
import com.cyletra.podcast.global.R;

import java.io.File;
import java.util.Collections;

public class FragHistory extends Fragment implements SPPodUpdatable {

	/**
	 * Singleton also read by FragStar, so a removal made here changes the star list shown there
	 * too.
	 */
	PlayerState mPlayState = PlayerState.getInstance();
	/**
	 * Whether rows show a progress bar; it is loaded from the "showprog" preference in
	 * onCreateView and flipped by the fourth button.
	 */
	boolean mShowProg = true;
	
	HistoryListAdapter mAdapterHistory = new HistoryListAdapter();

	/**
	 * Radial gradients centred 20% across and 40% down, with a radius equal to the display width;
	 * both are built in onCreateView.
	 */
	GradientDrawable mBackActive;
	GradientDrawable mBackInactive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainv = inflater.inflate(R.layout.history, null);
		final ListView lv = (ListView)mainv.findViewById(R.id.listView1);
		lv.setAdapter(mAdapterHistory);

		int col = getActivity().getResources().getColor(R.color.apptheme_color);

		// Keeps the RGB bits and clears every alpha bit but the top one, so an opaque theme colour
		// such as 0xFF3366CC becomes 0x803366CC, about half transparent, as the gradient's start
		// colour.
		col &= 0x80ffffff;//set alpha
		mBackActive = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[] {col, getActivity().getResources().getColor(R.color.apptheme_color)});
		mBackActive.setGradientType(GradientDrawable.RADIAL_GRADIENT);	
		mBackActive.setGradientRadius(getActivity().getWindowManager().getDefaultDisplay().getWidth());
		mBackActive.setGradientCenter(0.2F, 0.4F);

		mBackInactive = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[] {0xffDDDDDD, 0x00DDDDDD});
		mBackInactive.setGradientType(GradientDrawable.RADIAL_GRADIENT);	
		mBackInactive.setGradientRadius(getActivity().getWindowManager().getDefaultDisplay().getWidth());
		mBackInactive.setGradientCenter(0.2F, 0.4F);

		// The preference is read each time the view is created, so the toggle survives the
		// fragment being recreated.
		SharedPreferences sp = getActivity().getSharedPreferences("starcfg", Context.MODE_PRIVATE);
		mShowProg = sp.getBoolean("showprog", true);

		ImageButton btn = (ImageButton)mainv.findViewById(R.id.imageButton1);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// mSortType is a static on HistoryItem that its compareTo reads, so it must be set
				// before sorting, and it changes the order of every list later sorted that way.
				HistoryItem.mSortType = HistoryItem.SORT_TIME;
				Collections.sort(mPlayState.aDBHistoryF);
				mAdapterHistory.notifyDataSetChanged();
			}
		});
		btn = (ImageButton)mainv.findViewById(R.id.imageButton2);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				HistoryItem.mSortType = HistoryItem.SORT_AZ;
				Collections.sort(mPlayState.aDBHistoryF);
				mAdapterHistory.notifyDataSetChanged();
			}
		});
		btn = (ImageButton)mainv.findViewById(R.id.imageButton3);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				HistoryItem.mSortType = HistoryItem.SORT_ZA;
				Collections.sort(mPlayState.aDBHistoryF);
				mAdapterHistory.notifyDataSetChanged();
			}
		});
		btn = (ImageButton)mainv.findViewById(R.id.imageButton4);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// commit() writes synchronously, so the new value is stored before the rows
				// redraw.
				mShowProg = ! mShowProg;
				getActivity()
				.getSharedPreferences("starcfg", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("showprog", mShowProg)
				.commit();

				mAdapterHistory.notifyDataSetChanged();
			}
		});
		return mainv;
	}
	void LOGE(String msg) {
	}
	
	/**
	 * compareTo returns -1 only when this playtime is non-zero and smaller than the other one;
	 * every other case, equal times included, gives 1, so two items are never reported as equal.
	 */
	class DBHistoryItem implements Comparable {
		int feedRowId;
		String feed;
		int epiRowId;
		String episode;
		String url;
		int playpos;
		long playtime;
		int duration;

		DBHistoryItem() {
		}
		DBHistoryItem(int feedid, String feed, int epiid, String ep, String key, int pos, long time, int dur) {
			feedRowId = feedid;
			this.feed = feed;
			epiRowId = epiid;
			episode = ep;
			url = key;
			playpos = pos;
			playtime = time;
			duration = dur;
		}
		@Override
		public int compareTo(Object another) {
			return playtime != 0 && playtime < ((DBHistoryItem)another).playtime ? -1 : 1;
		}
	}
	
	/**
	 * Positions map straight onto aDBHistoryF indexes; getItem and getItemId both return the
	 * position itself rather than an entry.
	 */
	private class HistoryListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPlayState.aDBHistoryF.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 View itemView = convertView;
			 ViewHolderHistoryF vhhf;
		        /* create a new view of my layout and inflate it in the row */
		        if ( convertView == null ) {
		        	vhhf = new ViewHolderHistoryF();
		            final LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            itemView = inflater.inflate(R.layout.item_history, null);
		            vhhf.pannel = itemView;
		            vhhf.tt = (TextView)itemView.findViewById(R.id.textView1);
		            vhhf.tt1 = (TextView)itemView.findViewById(R.id.textView2);
		            vhhf.img = (ImageButton)itemView.findViewById(R.id.imageButton1);
		            vhhf.progb = (ProgressBar)itemView.findViewById(R.id.progressBar1);
		            itemView.setTag(vhhf);
		        }
		        else {
		        	vhhf = (ViewHolderHistoryF)itemView.getTag();
		        }
		        // Listeners are set again on each bind so that they capture the position this row
		        // shows now; at click time they read the list by that index.
		        final int pos = position;
		        final String dataKey = mPlayState.aDBHistoryF.get(position).url;
		        
		        vhhf.pannel.setOnClickListener(new OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		SPPodPlayable playable = (SPPodPlayable)getActivity();
		        		playable.play(mPlayState.aDBHistoryF.get(pos).feedRowId, mPlayState.aDBHistoryF.get(pos).epiRowId, mPlayState.aDBHistoryF.get(pos).playpos);
		        	}
		        });

		        vhhf.tt.setText(mPlayState.aDBHistoryF.get(position).feed);
		        
		        vhhf.tt1.setText(mPlayState.aDBHistoryF.get(position).episode);
		        if(! mShowProg) {
		        	vhhf.progb.setVisibility(View.GONE);
		        } else {
		        	vhhf.progb.setVisibility(View.VISIBLE);
		        	// The row whose URL is playing now (matched ignoring case) shows the live
		        	// duration and position from the player; any other row, or the same row while
		        	// not playing, shows the duration and play position stored with the entry.
		        	if(mPlayState.getSongUrl() != null
		        		&& dataKey.equalsIgnoreCase(mPlayState.getSongUrl())
		        		&& mPlayState.getCurState() == PlayerState.STATE_PLAYING) {
		        			vhhf.progb.setMax(mPlayState.getDuration());
		        			vhhf.progb.setProgress(mPlayState.getCurPlayPos());
		        	}
		        	else {
			        	vhhf.progb.setMax(mPlayState.aDBHistoryF.get(position).duration);
			        	vhhf.progb.setProgress(mPlayState.aDBHistoryF.get(position).playpos);
		        	}
		        }
		        vhhf.img.setOnClickListener(new OnClickListener(){
		        	@Override
		        	public void onClick(View v) {
		        		AlertDialog ad = new AlertDialog.Builder(getActivity())
						.setMessage(R.string.warn_removeq)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
						        // The episode loaded in the player cannot be removed unless the
						        // player is idle; the toast explains this and nothing is deleted.
						        if(mPlayState.aDBHistoryF.get(pos).epiRowId == mPlayState.getEpisode().id
						        		&& mPlayState.getCurState() != PlayerState.STATE_IDLE) {
						        	Toast.makeText(getActivity(), R.string.warn_remove_cannotrem, Toast.LENGTH_SHORT).show();
						        	return;
						        }
						        SQLiteDatabase mDatabase = getActivity().openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);

						        // Deletes the episode row and all of its star positions, both
						        // keyed by the episode's row id.
						        mDatabase.delete("totalepisode", "id="+mPlayState.aDBHistoryF.get(pos).epiRowId, null);
						        mDatabase.delete("starpos", "episodeid="+mPlayState.aDBHistoryF.get(pos).epiRowId, null);
						        Cursor cSync = mDatabase.query("fmngr", null, "url=?", new String[] {mPlayState.aDBHistoryF.get(pos).url}, null, null, null);
						        // Column 2 of the fmngr row is taken as the local file path; the
						        // file, its MediaStore audio entry and the fmngr row are removed
						        // only when a row for this URL exists.
						        if(cSync.moveToFirst()) {
						        	String aPath = cSync.getString(2);
						        	File f = new File(aPath);
						        	f.delete();
						        	
						        	getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
						        			, MediaStore.Audio.Media.DATA + "=?", new String[] {aPath});
						        	mDatabase.delete("fmngr", "url=?", new String[] {mPlayState.aDBHistoryF.get(pos).url});
						        }
						        cSync.close();
						        mDatabase.close();
						        
						        // Walks backwards so that removing an element does not shift the
						        // indexes still to be checked; the loop reads
						        // aDBHistoryF.get(pos), so the history entry may only be removed
						        // after it ends.
						        for(int i=mPlayState.aDBHistoryS.size()-1; i >= 0; --i) {//remove stars
						        	if(mPlayState.aDBHistoryS.get(i).epiRowId == mPlayState.aDBHistoryF.get(pos).epiRowId) {
						        		mPlayState.aDBHistoryS.remove(i);
						        	}
						        }
						        // Removing the entry shifts later rows down by one; the host
						        // activity is then told to refresh through three update calls, and
						        // this list redraws.
						        mPlayState.aDBHistoryF.remove(pos);
						        ((SPPodUpdatable)getActivity()).update(250, null, null, null, null);
						        ((SPPodUpdatable)getActivity()).update(100, null, null, null, null);
						        ((SPPodUpdatable)getActivity()).update(200, null, null, null, null);
						        mAdapterHistory.notifyDataSetChanged();
								Toast.makeText(getActivity(), R.string.warn_removed, Toast.LENGTH_SHORT).show();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create();
		        		ad.show();
		        	}
		        });
		        
			
		        // Highlights the row of the loaded song whether or not it is playing; the mask
		        // caps the theme colour's alpha at 0x60, so 0xFF3366CC becomes 0x603366CC.
		        if(mPlayState.getSongUrl() != null && dataKey.equalsIgnoreCase(mPlayState.getSongUrl())) {
		        	vhhf.pannel.setBackgroundColor(0x60ffffff & getActivity().getResources().getColor(R.color.apptheme_color));
		        } else {
		        	vhhf.pannel.setBackgroundColor(0x80dddddd);
		        }
		        
				// pannel is the row view itself, so this returns the row that was inflated or
				// recycled.
				return vhhf.pannel;
		}
	}
	
	/**
	 * Any update from the host only redraws the rows from PlayerState; the arguments are ignored.
	 */
	@Override
	public void update(int type, String title, String auth, String url, String extra) {
		mAdapterHistory.notifyDataSetChanged();
		LOGE("mAdapterHistory.notifyDataSetChanged()");
	}

	/**
	 * Cached child views of one history row, stored in the row's tag by getView.
	 */
	class ViewHolderHistoryF {
		View pannel;
		TextView tt;
		TextView tt1;
		ImageButton img;
		ProgressBar progb;
	}
}
