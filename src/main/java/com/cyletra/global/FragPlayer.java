/*
 * Drives a podcast player screen: it inflates the player layout, wires its buttons, seek bar and
 * sleep-timer dialog to commands sent through the IStarPodSvc remote interface, and redraws title,
 * times, speed, repeat range and buffer level from the shared PlayerState singleton. Commands go
 * out as SetCommand/GetValue calls, and results come back through the position and play-state
 * listeners registered on PlayerState, which update the widgets and sometimes write durations,
 * positions and star marks to the starpod.db SQLite database. The host activity must implement
 * SPPodUpdatable, because several handlers cast getActivity() to it. setPlayer may come before or
 * after onCreateView, but the button handlers call the service without a null check, so it must be
 * set before they are used.
 */
package com.cyletra.global;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletra.podcast.IPlayer;
import com.cyletra.podcast.SPPodUpdatable;
import com.cyletra.podcast.global.R;
import com.cyletra.starmp.StarEQ;
import com.cyletra.starpodcast.IStarPodSvc;

import java.io.File;
import java.util.Collections;

import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.WheelView;

public class FragPlayer extends Fragment implements IPlayer {
	/**
	 * Colour multiplied into the button drawables; it is reapplied after every setImageResource,
	 * because that installs a new drawable that lacks the old filter.
	 */
	final int BTN_COL = 0x80aaaaaa;
	ImageButton playbtn;
	SeekBar mSeekBar;
	ProgressDialog mProgBuff;
	ProgressBar mProgBar;
	StarEQ stareq;
	/**
	 * Singleton state that outlives this view; its listeners feed the widgets, and its stored
	 * position is used when playback is not running.
	 */
	PlayerState mPlayState = PlayerState.getInstance();
	TextView tvProc, tvRpt, tvDown, tvSpeed;
	Toast globalTst;
	ImageView ivBackImg;
	ViewPager vp_main = null;
	TextView vtTitle = null;
	boolean bInitSpeedConfigured = true;
	/**
	 * Speed as an offset from 100 percent, moved in steps of 5; for example -10 is shown as 90%.
	 */
	int mCurSpeed = 0;
	
	/**
	 * Remote player service; it stays null until setPlayer is called.
	 */
	IStarPodSvc iSPSvc = null;
	
	public void setPlayer(IStarPodSvc ip){
		this.iSPSvc = ip;
		// vtTitle is assigned only in onCreateView, so this skips the refresh until the views
		// exist.
		if(this.vtTitle != null){
			refreshUI();
		}
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// One Toast is reused for every message, so a new message replaces the text in place
		// instead of queueing another toast.
		globalTst = Toast.makeText(getActivity(), "speed", Toast.LENGTH_SHORT);
		stareq = StarEQ.getInstance();
		mProgBuff = new ProgressDialog(getActivity());
		mProgBuff.setMessage("Buffering...");
		mProgBuff.setCanceledOnTouchOutside(false);
		// Neither back nor outside taps close this buffering dialog; only the play-state listener
		// shows and dismisses it.
		mProgBuff.setCancelable(false);
		
		View view = inflater.inflate(R.layout.player, null);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        mSeekBar.setThumb(null);
        mSeekBar.setPadding(8, 0, 8, 0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// Fires for user drags and also for this class's own setProgress calls, and fromUser
			// tells them apart. When not playing, the value only updates the stored position. When
			// playing, only user moves are sent to the service, using the command code seekTo also
			// uses, while every change notifies the activity with update code 200.
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				try {
					LOGE("OnSeekPositionChanged fromUser:" + fromUser + " pos:" + progress);
					if(mPlayState.getCurState() != PlayerState.STATE_PLAYING){
						mPlayState.setPlayPosition(progress);
					} else{					
						if(fromUser){
							iSPSvc.SetCommand(109, progress, null);							
						}
						((SPPodUpdatable)getActivity())
							.update(200, null, null, null, null);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
        });
                
		vtTitle = (TextView)view.findViewById(R.id.textView3);
		tvRpt = (TextView)view.findViewById(R.id.textViewRpt);
		tvProc = (TextView)view.findViewById(R.id.textViewProc);
		tvDown = (TextView)view.findViewById(R.id.textViewDn);
		tvSpeed = (TextView)view.findViewById(R.id.textViewSpeed);
		
		ivBackImg = (ImageView)view.findViewById(R.id.imageView1);
		
		playbtn = (ImageButton) view.findViewById(R.id.imageButton7);  
		playbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY);
		playbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// An empty episode URL means nothing is loaded, so an info dialog is shown instead
				// of starting playback.
				if(mPlayState.getEpisode().url.length() == 0){
					new AlertDialog.Builder(getActivity())
					.setMessage(R.string.info_usage_b)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int which){
			                dialog.dismiss();
			            }
			        }).show();
				    return;
				}
				// Any state other than playing starts playback from the position stored in
				// PlayerState.
				if (mPlayState.getCurState() != PlayerState.STATE_PLAYING) {
					startPlay(mPlayState.getCurPlayPos());
				} else {
					stopPlay();
				}
			}
		});
		// Playback may already be running when the view is created, so the first icon follows the
		// current state.
		if (mPlayState.getCurState() == PlayerState.STATE_PLAYING) {
        	playbtn.setImageResource(R.drawable.gmppause);
        	playbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY);
        } else {
        	playbtn.setImageResource(R.drawable.gmpplay);
        	playbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY);
        }
		
		// This button and the next three send command 112 or 113 with argument 0 or 2, and leave
		// any visible change to the service callbacks.
		ImageButton imgbtn = (ImageButton) view.findViewById(R.id.imageButton5);
		imgbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY); 
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					iSPSvc.SetCommand(112, 0, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		imgbtn = (ImageButton) view.findViewById(R.id.imageButton2);
		imgbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY); 
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					iSPSvc.SetCommand(112, 2, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		imgbtn = (ImageButton) view.findViewById(R.id.imageButton6);
		imgbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY); 
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					iSPSvc.SetCommand(113, 0, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		imgbtn = (ImageButton) view.findViewById(R.id.imageButton1);
		imgbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY); 
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					iSPSvc.SetCommand(113, 2, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		imgbtn = (ImageButton) view.findViewById(R.id.imageButton8);  
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					iSPSvc.SetCommand(104, 0, null);
					// The UI is refreshed right after the command, without waiting for a state
					// callback.
					refreshUI();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		imgbtn = (ImageButton) view.findViewById(R.id.imageButton9);
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// A star needs a stored episode (id >= 0) and a non-negative position from the
				// service. The mark is added to PlayerState, the database and the history list,
				// and the activity is then notified with update code 100.
				if(mPlayState.mEpisode.id >= 0){
					try {
						int pos = iSPSvc.GetValue(101);
						if(pos >= 0){
							mPlayState.addStarPoint(pos);
							addStar(pos);
							((SPPodUpdatable)getActivity())
								.update(100, null, null, null, null);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		imgbtn = (ImageButton) view.findViewById(R.id.imageButton10); 
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Unless nCState is 137, the offset cannot go below -20 (80%) and a purchase
				// dialog opens a store page instead. For example, from -15 one press passes and
				// gives setSpeed(-20), shown as 80%; the next press is refused.
				if((mPlayState.nCState != 137)
				   && mCurSpeed <= -20){
					new AlertDialog.Builder(getActivity())
					.setMessage(R.string.buy_pro)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int which){
			                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyletra.starpodcastunlock")));
			                dialog.dismiss();
			            }
			        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int which){
			                dialog.dismiss();
			            }
			        }).show();
					return;
				}
				// The return value of setSpeed is kept, so the label shows the speed StarEQ
				// actually accepted rather than the requested one.
				mCurSpeed = stareq.setSpeed(mCurSpeed - 5);
	            tvSpeed.setText("" + (100 + mCurSpeed) + "%");
    			// The speed is saved under lastspd in the starcfg preferences; commit writes
    			// synchronously on the UI thread.
    			SharedPreferences prefs =
    					getActivity().getSharedPreferences("starcfg", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putInt("lastspd", mCurSpeed);               
    			editor.commit();		                
			}
		});
				
		imgbtn = (ImageButton) view.findViewById(R.id.imageButton11); 
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Mirror of the slower button: without nCState 137, an offset of 20 (120%) is the
				// highest. For example, from 15 one press gives 20 and shows 120%.
				if((mPlayState.nCState != 137)
				   && mCurSpeed >= 20){
					new AlertDialog.Builder(getActivity())
					.setMessage(R.string.buy_pro)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int which){
			                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyletra.starpodcastunlock")));
			                dialog.dismiss();
			            }
			        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int which){
			                dialog.dismiss();
			            }
			        }).show();
					return;
				}
				mCurSpeed = stareq.setSpeed(mCurSpeed + 5);
	            tvSpeed.setText("" + (100 + mCurSpeed) + "%");
    			SharedPreferences prefs =
    					getActivity().getSharedPreferences("starcfg", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putInt("lastspd", mCurSpeed);               
    			editor.commit();
			}
		});
		
		imgbtn = (ImageButton) view.findViewById(R.id.imageButtonMemo);
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					iSPSvc.SetCommand(1090, 0, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		imgbtn = (ImageButton) view.findViewById(R.id.imageButtonTimer);
		imgbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Builds a picker with two wheels, 0-2 hours and 0-59 minutes, sharing one layout
				// param with weight 0.5 so they split the width equally.
				LinearLayout ll = new LinearLayout(getActivity()); 
				LinearLayout.LayoutParams hLP = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT);
				hLP.weight = 0.5f;
				
				final WheelView vHour = new WheelView(getActivity());
				vHour.setLayoutParams(hLP);
				vHour.setAdapter(new NumericWheelAdapter(0, 2));
				vHour.setLabel(" hr ");
				final WheelView vMin = new WheelView(getActivity());
				vMin.setLayoutParams(hLP);
				vMin.setAdapter(new NumericWheelAdapter(0, 59));
				vMin.setLabel(" min ");				
				
				// 4dp converted to pixels for the current screen density.
				int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, 
		        		getResources().getDisplayMetrics()); 
                ll.setPadding(padding, padding, padding, padding);
				ll.addView(vHour);
				ll.addView(vMin);
				
				// remaining sleep timer time in ms
				int time = 0;
				try {
					time = iSPSvc.GetValue(250);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Preloads the wheels from the remaining time, dropping seconds; for example
				// 5,400,000 ms is 90 minutes, giving 1 hr and 30 min.
				if(time > 0){
					vHour.setCurrentItem(time / 60 / 1000 / 60);
					vMin.setCurrentItem((time/ 60 / 1000) % 60);
				}
				
				new AlertDialog.Builder(getActivity())
				.setView(ll)
				.setTitle(R.string.sleep_timer)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which){
						try {
							// Sends the chosen span in ms; for example 1 hr 15 min gives 3,600,000
							// + 900,000 = 4,500,000. Picking 0 hr 0 min sends 0, and the toast
							// then reports the timer as canceled.
							iSPSvc.SetCommand(150000, 
								vHour.getCurrentItem() * 60 * 60 * 1000+ vMin.getCurrentItem() * 60  * 1000,
								null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if(vHour.getCurrentItem() == 0 && vMin.getCurrentItem() == 0){
				        	globalTst.setText(getResources().getString(R.string.timer_canceled));
						} else{
							globalTst.setText(getResources().getString(R.string.timer_started));
						}
			        	globalTst.show();
		            }
		        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which){
						try {
							// Cancel sends the same zero span as picking 0 hr 0 min and shows the
							// same message.
							iSPSvc.SetCommand(150000, 0, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
			        	globalTst.setText(R.string.timer_canceled);
			        	globalTst.show();
		            }
		        }).show();
            }
		});
		
		mPlayState.setOnPositionChangedListener(
				new PlayerState.OnPositionChangedListener(){
			public void OnPositionChanged(int nPos) {
				// Position updates are ignored while idle, so a late update cannot move the seek
				// bar.
				if(mPlayState.getCurState() == PlayerState.STATE_IDLE){
					return;
				}
				// setProgress runs the seek listener again with fromUser false, so this path never
				// sends a seek back to the service.
				mSeekBar.setProgress(nPos);
				tvProc.setText("" + (getMMSS(nPos)) + "/" + (getMMSS(mPlayState.getDuration())));
				updateDownload();
			}
			public void OnAvailablePositionChanged(int[][] aPoint) {
				updateDownload();
			}
		});
		mPlayState.setOnPlayStateChangedListener(
				new PlayerState.OnPlayStateChangeListener(){
			public void OnPlayStateChanged(int nCurState, int nNewState,
					int nReason) {
				LOGE("OnPlayStateChanged oldState:" + nCurState + " newState:" + nNewState
						+ " reason:" + nReason);
	            if(nNewState == PlayerState.STATE_PLAYING) {
	                playbtn.setImageResource(R.drawable.gmppause);
	                playbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY);
	                mProgBuff.dismiss();
	                // A zero duration means it is not known yet. It is read from the service,
	                // stored in PlayerState, written to the episode's database row by URL, and the
	                // seek bar is rescaled to it.
	                if (mPlayState.getDuration() == 0) {
						int dur = 0;
						try {
							dur = iSPSvc.GetValue(103);
							LOGE("CMD_GET_DURATION:" + dur);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						mPlayState.setDuration(dur);
						updateEpisodeTime(mPlayState.getEpisode().url, mPlayState.getDuration());
	                    mSeekBar.setMax(mPlayState.getDuration());
	                    mSeekBar.setProgress(0);
	                    tvProc.setText(getMMSS(0));
	                    refreshUI();
	                }
	            } else {
	            	playbtn.setImageResource(R.drawable.gmpplay);
	            	playbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY);
	            	// Buffering shows the blocking dialog; no connection and file not found close
	            	// it and show a warning; any other reason only switches the icon.
	            	if(nReason == PlayerState.REASON_BUFFERING){
	            		mProgBuff.show();
	            	} else if(nReason == PlayerState.REASON_NOCONN){
	            		mProgBuff.dismiss();
	            		new AlertDialog.Builder(getActivity())
						.setMessage(R.string.warn_network)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				            public void onClick(DialogInterface dialog, int which){
				                dialog.dismiss();
				            }
				        }).show();
	            	} else if(nReason == PlayerState.REASON_FILENOTFOUND){
	            		mProgBuff.dismiss();
	            		new AlertDialog.Builder(getActivity())
						.setMessage(R.string.warn_network404)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				            public void onClick(DialogInterface dialog, int which){
				                dialog.dismiss();
				            }
				        }).show();
	            	}
	            }
	            // This check runs whatever the new state is, so a finished download is reported
	            // during playback too.
	            if(nReason == PlayerState.REASON_COMPLETED_DOWN){
	            	globalTst.setText(R.string.info_downcomp);
		        	globalTst.show();
		        	updateDownload();
	            }
			}
		});
		
		refreshUI();
        return view;
	}

	/**
	 * Redraws every widget from PlayerState, so any handler can call it after a change. A missing
	 * feed shows a warning title and leaves the artwork untouched.
	 */
	private void refreshUI(){
		LOGE("refreshUI title:" + (mPlayState.getFeed() != null ? mPlayState.getFeed().title : null)
				+ " getSongName:" + mPlayState.getSongName());
		LOGE("refreshUI getDuration:" + mPlayState.getDuration() + " getCurPlayPos:" + mPlayState.getCurPlayPos());
		
		if(mPlayState.getFeed() != null){
			vtTitle.setText(mPlayState.getSongName());
			imageUpdate();
		} else{
			vtTitle.setText(R.string.warn_noepisodes);
		}
		
		// update player bottom bar
        if(mPlayState.getDuration() > 0){
			tvProc.setText("" + (getMMSS(mPlayState.getCurPlayPos())
				+ "/" + getMMSS(mPlayState.getDuration())));
			int nCur = mPlayState.getCurPlayPos();
			mSeekBar.setMax(mPlayState.getDuration());
			mSeekBar.setProgress(nCur);
		} else{
			// Without a known duration the bar uses a scale of 100 and sits at zero.
			tvProc.setText("00:00/00:00");
			mSeekBar.setMax(100);
			mSeekBar.setProgress(0);
		}
        
        // sync player speed info to gui
        if(iSPSvc != null){
        	// The speed is read back from StarEQ only once the service is set.
        	mCurSpeed = stareq.getSpeed();
	        tvSpeed.setText("" + (100 + mCurSpeed) + "%");
        }
		// Shows the repeat range: A 65000 and B 125000 give "[01:05-02:05]", only A gives "[01:05-
		// ]", and no A gives a blank label.
		if(mPlayState.abA > 0){
			if(mPlayState.abB > 0){
				tvRpt.setText("[" + getMMSS(mPlayState.abA) + "-" + getMMSS(mPlayState.abB) + "]");
			} else{
				tvRpt.setText("[" + getMMSS(mPlayState.abA) + "-     ]");
			}
		} else{
			tvRpt.setText(" ");
		}
		updateDownload();
	}
	
	/**
	 * Writes the duration and the current time in ms to every totalepisode row whose url matches,
	 * and returns the number of rows changed (0 when none match). The database is opened and
	 * closed on every call.
	 */
	private int updateEpisodeTime(String url, int dur){
		long lCurTime = System.currentTimeMillis();
        ContentValues value = new ContentValues();
        value.put("dur", dur); 
        value.put("time", lCurTime);
        SQLiteDatabase mDatabase =
        	getActivity().openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        int idx = mDatabase.update("totalepisode", value,
                            url2Where(url), null);
        mDatabase.close();
        LOGE("updateEpisodeTime url:" + url + " dur:" + dur);
        return idx;
	}
	
	/**
	 * Stores the position and the current time on the totalepisode row with this id; negative ids
	 * are skipped, and a missing row changes nothing without any sign.
	 */
	private void saveHistory(int epiId, int newPos){
		LOGE("saveFHistory epiId:" + epiId + " pos:" + newPos);
		if(epiId >= 0){
			long lCurTime = System.currentTimeMillis();
	        ContentValues value = new ContentValues();
	        value.put("time", lCurTime);
	        value.put("playpos", newPos);
	        SQLiteDatabase mDatabase = 
	        	getActivity().openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
	        mDatabase.update("totalepisode", value, "id="+epiId, null);
	        mDatabase.close();
		}
	}
	
	/**
	 * Inserts a star row with feed id, episode id, position and reserved -1, then adds a matching
	 * HistoryItem with playtime 0 to the shared list. The list is re-sorted with Collections.sort,
	 * which needs HistoryItem's natural ordering. Both feed and episode must be non-null.
	 */
	private void addStar(int pos){
		ContentValues value = new ContentValues();
		value.put("rssid", mPlayState.getFeed().id);
		value.put("episodeid", mPlayState.getEpisode().id);
        value.put("starpos", pos);
        value.put("reserved", -1);
        SQLiteDatabase mDatabase =
        	getActivity().openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        mDatabase.insert("starpos", null, value);
        mDatabase.close();
        
        HistoryItem dss = new HistoryItem();
        dss.feed = mPlayState.getFeed().title;
        dss.episode = mPlayState.getEpisode().title;
        dss.feedRowId = mPlayState.getFeed().id;
        dss.epiRowId = mPlayState.getEpisode().id;
        dss.playpos = pos;
        dss.playtime = 0;
        mPlayState.aDBHistoryS.add(dss);
        Collections.sort(mPlayState.aDBHistoryS);
	}

	/**
	 * Returns the requested position, not a service result; a RemoteException is only printed.
	 */
	@Override
	public int seekTo(int nPos) {
		try {
			iSPSvc.SetCommand(109, nPos, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return nPos;
	}

	/**
	 * Sends the feed title, the episode title, and then the URL with the start position, in that
	 * order. nErr holds the result of the last call that returned, or -1 if the first call throws.
	 * The widgets switch to the playing look at once instead of waiting for OnPlayStateChanged.
	 */
	@Override
	public int startPlay(int nPos) {
		int nErr = -1;
		LOGE("startPlay >>>>>>>>> pos:" + nPos);
		try {
			nErr = iSPSvc.SetCommand(200000, 0, mPlayState.getFeed().title);
			nErr = iSPSvc.SetCommand(200001, 0, mPlayState.getEpisode().title);
			nErr = iSPSvc.SetCommand(100, nPos, mPlayState.getEpisode().url);
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
		playbtn.setImageResource(R.drawable.gmppause);
		playbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY);
		vtTitle.setText(mPlayState.getEpisode().title);
		mSeekBar.setMax(mPlayState.getEpisode().duration);
		mSeekBar.setProgress(nPos);
		// With a known duration, the bar shows the position stored in PlayerState, replacing nPos.
		if(mPlayState.getEpisode().duration > 0){
			mSeekBar.setProgress(mPlayState.getCurPlayPos());	
		}
		tvRpt.setText("");
		// Same artwork lookup as imageUpdate: the feed's saved image if its file exists, otherwise
		// the default picture.
		File imgFile = new File(SPUtil.getImagePath(mPlayState.getFeed().title));
		if(imgFile.exists()){
		    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		    ivBackImg.setBackgroundDrawable(new BitmapDrawable(myBitmap));
		} else{
			ivBackImg.setBackgroundResource(R.drawable.radiobig);
		}
		return nErr;
	}

	/**
	 * Sends command 100 with no URL, saves the current position to history, and restores the play
	 * icon without waiting for a state callback.
	 */
	@Override
	public void stopPlay() {
		try {
			iSPSvc.SetCommand(100, 0, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		saveHistory(mPlayState.getEpisode().id, mPlayState.getCurPlayPos());
		playbtn.setImageResource(R.drawable.gmpplay);
		playbtn.getDrawable().setColorFilter(BTN_COL, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void updateSkin() {
		refreshUI();
		// As in refreshUI, there is no picture to show without a feed.
		if(mPlayState.getFeed() != null){
			imageUpdate();
		}
	}
	
	/**
	 * Loads the picture from the path SPUtil derives from the feed title, so the feed must be
	 * non-null.
	 */
	private void imageUpdate(){
		String imgPath = SPUtil.getImagePath(mPlayState.getFeed().title);
		File imgFile = new File(imgPath);
		if(imgFile.exists()){
		    Bitmap myBitmap = BitmapFactory.decodeFile(imgPath);
		    ivBackImg.setBackgroundDrawable(new BitmapDrawable(myBitmap));
		} else{
			ivBackImg.setBackgroundResource(R.drawable.radiobig);
		}
	}
	
	/**
	 * Local files show a storage icon and no percentage. For streams, the percentage is the total
	 * length of the buffered ranges over the duration, using integer division; for example ranges
	 * [0,30000] and [60000,90000] over 120000 give 60000*100/120000 = 50%.
	 */
	void updateDownload(){
		if(mPlayState.isLocalFile()){
			tvDown.setText("");
			tvDown.setCompoundDrawablesWithIntrinsicBounds(null, 
				this.getResources().getDrawable(R.drawable.microsd), null, null);
		} else{
			int nRes = 0;
			int nCur = mPlayState.getCurPlayPos();
			int[][] aBuf = mPlayState.getBufferPosition();
			// A null range list or a zero duration shows 0%, which also keeps the division below
			// from dividing by zero.
			if(aBuf == null || mPlayState.getDuration() == 0){
				tvDown.setText("0%");
				tvDown.setCompoundDrawablesWithIntrinsicBounds(null, 
						this.getResources().getDrawable(R.drawable.downloading), null, null);
				return;
			}
			// sum of buffered ranges as a percentage of the duration
			for(int i = 0; i < aBuf.length; i++){
				nRes += aBuf[i][1] - aBuf[i][0];
				if(nCur >= aBuf[i][0] && nCur <= aBuf[i][0]){
					
				}
			}
			nRes = nRes * 100 / mPlayState.getDuration();
			tvDown.setText("" + nRes + "%");
			tvDown.setCompoundDrawablesWithIntrinsicBounds(null, 
					this.getResources().getDrawable(R.drawable.downloading), null, null);
		}
	}
	
	private String url2Where(String url){
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside, so a url
		// of it's becomes url='it''s'.
		return "url=" + DatabaseUtils.sqlEscapeString(url);
	}
	
	/**
	 * Formats milliseconds as minutes:seconds with no hour field: 125000 gives "02:05" and
	 * 3,725,000 gives "62:05".
	 */
	private String getMMSS(int nMill){
		int nSec = nMill / 1000;
		return String.format("%02d:%02d", nSec / 60, nSec % 60);
	}

	// debug logging is disabled
	void LOGE(String str){
	}

}
