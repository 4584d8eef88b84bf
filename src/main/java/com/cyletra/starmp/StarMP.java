/*
 * A singleton MP3 player that plays a file FileManager is still downloading, decodes it in native
 * code and sends the PCM to an AudioTrack. setDataSource opens the decoder at once if the file is
 * already identified, and otherwise leaves that to evHnd when FileManager reports it. start
 * launches a producer thread that calls native decFrame, whose PCM frames arrive through
 * OnCodecEvent into a small bounded list, and a consumer thread that writes that list to the
 * track. Positions are mapped to file bytes to check downloaded ranges, and missing data posts
 * buffering events and restarts the download.
 */
package com.cyletra.starmp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class StarMP {

	private static final String LOG_TAG = "StarMP";

	/**
	 * The single instance built by getInstance; evHnd passes it to the listeners.
	 */
	private static StarMP std = null;
	/**
	 * Shared FileManager set once in getInstance; nearly every method dereferences it, so
	 * getInstance must run before any other call.
	 */
	private static FileManager fMngr = null;

	public native void create(int maxFrameBufferNum);

	public native void destory();

	public native void close();

	public native int decFrame(int handle, short[] info);

	public native int decThread(int handle);
	public native int open(String strFile, int id, int offset, int samplerate, int channels, int avgkbps, int duration);

	public native int cmd(int what, int wparam);

	public static final int STATUS_TYPE_READY = 1;

	public static final int STATUS_TYPE_COMPLETED = 2;
	public static final int STATUS_TYPE_BUFFERING = 10;

	public static final int STATUS_TYPE_CONNECTION_FAIL = 400;
	public static final int STATUS_TYPE_FILE_NOT_FOUND = 404;

	public static final int CMD_DEC_STATUS	= STATUS_TYPE_READY;
	public static final int CMD_DEC_PLAY	= 2;
	public static final int CMD_DEC_PAUSE	= 3;
	public static final int CMD_DEC_STOP	= 4;

	public static final int CMD_DEC_DURATION	= 12; // ms
	public static final int CMD_DEC_GETPOS		= 11; // ms
	public static final int CMD_DEC_SEEKTO		= 10; // ms

	public static final int CMD_DEC_SAMPLERATE	= 501;
	public static final int CMD_DEC_CHANNEL		= 502;
	public static final int CMD_DEC_SAMPLESIZE	= 503; // byte

	public static final int CMD_DEC_VIDEOSUPPORT= 201; // bInSupport
	public static final int CMD_DEC_VWIDTH		= 210;
	public static final int CMD_DEC_VHEIGHT		= 211;

	public static final int CMD_DEC_SETSPEED	= 0x0064;
	public static final int CMD_DEC_SETPITCH	= 0x006E;

	/**
	 * Decoded frames shared by the producer, through OnCodecEvent and pcmBufInsert, and the
	 * consumer through pcmBufRemove; both methods hold this object's monitor.
	 */
	private ArrayList<short[]> lstPCMBuf;

	/**
	 * Last value returned by decFrame; a negative value ends the producer loop.
	 */
	int frSize;

	// Callback from native
	public void OnCodecEvent(int what, int param1, int param2, short[] info) {
		// Frames are queued on the native caller's thread, which may block there for up to 200 ms
		// when the list is full.
		if (what == 100) { // decoded PCM frame
			pcmBufInsert(info);
		} else if (what == 0 && param1 == 0 && param2 == 0) {
			// Unlike the consumer's EOF path, this completion goes straight to the listener on the
			// native caller's thread, not through compH.
			ocl.onCompletion(this);
		}
	}

	/**
	 * Bytes per millisecond, from a bitrate in kbps divided by 8; 128 kbps gives 16 bytes per ms.
	 */
	int mMStoPos;
	/**
	 * File offset of the first audio byte, added to every converted position.
	 */
	int mOffset = 0;


	/**
	 * True while waiting for data; it decides whether connection and not-found failures reach the
	 * listener and whether seekTo posts a new buffering notice.
	 */
	private boolean mNoData = false;
	/**
	 * Position handed to the listener as the extra value of the next ready, completed or
	 * identified event, then reset to 0.
	 */
	int mReqPos = 0;

	/**
	 * Returns the length in ms, or 0 when opening is deferred until the file is identified.
	 */
	public int setDataSource(String serverAddr, String siteFile, String subFile, int pos) {
		int ret = 0;

		fMngr.initFile(serverAddr, siteFile, subFile);

		// When the file is not identified yet, 0 is returned and open() is left to the
		// STATUS_TYPE_IDENTIFIED branch of evHnd, which reports pos as the position to start from.
		if (!fMngr.isIdentified()) {
			mReqPos = pos;
			mNoData = true;
			evHnd.sendEmptyMessage(STATUS_TYPE_BUFFERING);
		} else {
			mMStoPos = fMngr.mMP3Info.getBitrate() / 8;
			mOffset = fMngr.mMP3Info.getStartOffset();

			open(
					fMngr.getLocalPath(),
					0,
					mOffset,
					fMngr.mMP3Info.getSampleRate(),
					fMngr.mMP3Info.getChannelNum(),
					fMngr.mMP3Info.getBitrate(),
					(int)fMngr.mMP3Info.getLengthInMilliseconds()
					);
			ret = (int)fMngr.mMP3Info.getLengthInMilliseconds();
			int chCfg = fMngr.mMP3Info.getChannelNum() == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			int bufSize_PCM = AudioTrack.getMinBufferSize(fMngr.mMP3Info.getSampleRate(), chCfg, AudioFormat.ENCODING_PCM_16BIT);
			// The old track is released before the field is replaced with one matching the file's
			// rate and channels.
			track.release();
			track = new AudioTrack(AudioManager.STREAM_MUSIC, fMngr.mMP3Info.getSampleRate(), chCfg, AudioFormat.ENCODING_PCM_16BIT, bufSize_PCM, AudioTrack.MODE_STREAM);
		}
		return ret;
	}

    public boolean start() { // asap
    	if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
    		return true;
    	}

    	int curPos = cmd(CMD_DEC_GETPOS, 0);

    	// At 128 kbps with offset 0, a position of 10000 ms checks bytes 160000 and 192000; both
    	// must be downloaded to begin.
    	if (!fMngr.checkPos(mstoPos(curPos)) || !fMngr.checkPos(mstoPos(curPos + 2000))) { // If 2 sec. is not ready
        	// The download is restarted only when one is not already running.
        	if (!fMngr.mbIsDownloading) {
        		fMngr.stopDownloading();
        		fMngr.startDown();
        	}
        	mNoData = true;
    		evHnd.sendEmptyMessage(STATUS_TYPE_BUFFERING);
    		return false;
    	}

    	// The native decoder is set to play before the track starts and the threads begin feeding
    	// it.
    	cmd(CMD_DEC_PLAY, 0);
    	track.play();
    	startThread(false);

    	return true;
    }

    /**
     * bForceStop ends both thread loops, and notifyBuffer wakes any wait in the buffer methods so
     * the joins below finish quickly.
     */
    public void pause() {
    	bForceStop = true;
    	notifyBuffer();

        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
        	track.pause();
        }

    	pauseThread();
    }

    /**
     * Only the producer stops: pcmBufInsert drops new frames, and the consumer plays what is
     * queued and then pauses the track itself.
     */
    public void pauseLate() {
    	bLatePause = true;
    	pauseThread();
    };

    public void stop() {
    	// The state is read before the threads are stopped, because the consumer may itself stop
    	// the track at end of file.
    	int state = track.getPlayState();
    	bForceStop = true;
    	notifyBuffer();
    	finishThread();

		if (state != AudioTrack.PLAYSTATE_STOPPED) {
	    	track.stop();
		}
    }

    /**
     * Releases the native decoder, the track and the FileManager's state in that order after
     * playback is stopped.
     */
    public void reset() {
    	stop();
    	close();
    	track.release();

    	fMngr.exit();
    }

    public void release() {
    	reset();
    }

    public String getLocalPath() {
    	return fMngr.getLocalPath();
    }

    /* Network */

	public int[][] getBufPosition() {
		int[][] ps = fMngr.getAvailBuf();
		if (ps == null) {
			return null;
		}

		// The byte ranges are converted in place to milliseconds using the offset and the
		// bytes-per-ms ratio.
		fMngr.toMSfromPos(ps, mOffset, mMStoPos);

		return ps;
	}

	// Native Interface Wrapper
    public int getCurrentPosition() {
    	int pos;

    	if (isCompleted()) {
    		// Once completed, the full duration is reported instead of the decoder position.
    		pos = cmd(CMD_DEC_DURATION, 0);
    	} else {
    		pos = cmd(CMD_DEC_GETPOS, 0);
    	}

    	if (pos < 0) {
    		pos = 0;
        // For network stream
    	} else if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
    		// While playing, a missing 2 seconds ahead only posts buffering and restarts the
    		// download; playback itself is not paused here.
    		if (!fMngr.checkPos(mstoPos(pos + 2000))) {
    			mNoData = true;
        		evHnd.sendEmptyMessage(STATUS_TYPE_BUFFERING);

        		if (!fMngr.mbIsDownloading) {
        			fMngr.stopDownloading();
            		fMngr.startDown();
            	}
    		}
    	}

    	return pos;
    }

    public int getDuration() {
    	if (fMngr.mMP3Info == null) {
    		return 0;
    	}
    	return (int)fMngr.mMP3Info.getLengthInMilliseconds();
    }

    public int getDownPer() {
    	if (fMngr.mMP3Info == null) {
    		return 0;
    	}
    	return fMngr.getLocalPer();
    }

    public boolean isLocalFile() {
    	return fMngr.isDownloadCompleted();
    }

    public boolean isVideoSupport() {
    	return cmd(CMD_DEC_VIDEOSUPPORT, 0) != 0;
    }

    // Native Interface Wrapper
    public void seekTo(int msec) {
    	// Seeking is ignored until the file has been identified.
    	if (fMngr.mMP3Info == null) {
    		return;
    	}

    	if (msec < 0) {
    		msec = 0;
    	}

    	// Queued frames from the old position are dropped before the native seek so they are not
    	// played after it.
    	if (fMngr.seekPos(mstoPos(msec))) {
    		pcmEmptyBuffer();
    		cmd(CMD_DEC_SEEKTO, msec);
    	} else {
    		// Only the first unmet seek while waiting records mReqPos and posts buffering; later
    		// seeks during that wait keep the earlier position.
    		if (!mNoData) {
                mReqPos = msec; // Inform application, asap
	        	mNoData = true;
	    		evHnd.sendEmptyMessage(STATUS_TYPE_BUFFERING);
    		}

    		if (!fMngr.mbIsDownloading) {
        		fMngr.stopDownloading();
        		fMngr.startDown();
        	}
    	}
    }

    public boolean isPlaying() {
    	return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean isPaused() {
    	return track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }

    // Custom Interface Wrapper
    public boolean isStopped() {
    	return track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED;
    }

    // Custom Interface Wrapper
    public boolean isCompleted() {
    	return (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) && bDecodeCompletedByEOF;
    }

    // Listener

    // OnCompletionListener
    public interface OnCompletionListener {
        void onCompletion(StarMP smp);
    }

    /**
     * A no-op default keeps completion calls working before a listener is set.
     */
    private OnCompletionListener ocl = new OnCompletionListener() {
		public void onCompletion(StarMP smp) {
		}
	};

    public void setOnCompletionListener(OnCompletionListener l) {
		ocl = l;
    }

    // OnInfoListener
    public interface OnDecStatusListener {
        void onInfo(StarMP smp, int what, int extra);
    }

    private OnDecStatusListener oil = new OnDecStatusListener() {
		public void onInfo(StarMP smp, int what, int extra) {
		}
	};

    public void setDecStatusListener(OnDecStatusListener l) {
		oil = l;
    }

    /* ----------------------------------------------------------------------------------------------- */

	Handler evHnd = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FileManager.STATUS_TYPE_IDENTIFIED: {
				// File info is available: open the decoder and recreate the track, then report as ready
				mMStoPos = fMngr.mMP3Info.getBitrate() / 8;
				mOffset = fMngr.mMP3Info.getStartOffset();

				open(
						fMngr.getLocalPath(),
						0,
						mOffset,
						fMngr.mMP3Info.getSampleRate(),
						fMngr.mMP3Info.getChannelNum(),
						fMngr.mMP3Info.getBitrate(),
						(int)fMngr.mMP3Info.getLengthInMilliseconds()
						);
				int chCfg = fMngr.mMP3Info.getChannelNum() == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
				int bufSize_PCM = AudioTrack.getMinBufferSize(fMngr.mMP3Info.getSampleRate(), chCfg, AudioFormat.ENCODING_PCM_16BIT);
				track.release();
				track = new AudioTrack(AudioManager.STREAM_MUSIC, fMngr.mMP3Info.getSampleRate(), chCfg, AudioFormat.ENCODING_PCM_16BIT, bufSize_PCM, AudioTrack.MODE_STREAM);
			}
				// falls through
			case STATUS_TYPE_READY: // from Native
			case STATUS_TYPE_COMPLETED:
				// mMP3Info is null when the message is handled after release()
				if (fMngr.mMP3Info == null) {
					break;
				}

				// Data is available again, so later failures are no longer reported until mNoData
				// is set again.
				mNoData = false;

				oil.onInfo(std, msg.what, mReqPos);

				mReqPos = 0;
				break;

			case STATUS_TYPE_BUFFERING:
				oil.onInfo(std, msg.what, 0);
				break;
			case STATUS_TYPE_CONNECTION_FAIL:
				// Failures reach the listener only while waiting for data, and only once per wait.
				if (mNoData) {
					mNoData = false;

					oil.onInfo(std, STATUS_TYPE_CONNECTION_FAIL, 0);
				}
				break;
			case STATUS_TYPE_FILE_NOT_FOUND:
				if (mNoData) {
					mNoData = false;

					// The player is reset before the listener learns the file was not found.
					reset();
					oil.onInfo(std, STATUS_TYPE_FILE_NOT_FOUND, 0);
				}
				break;
			}
		}
	};

	/**
	 * Moves the end-of-file completion from the consumer thread onto the handler's thread.
	 */
	Handler compH = new Handler() {
		public void handleMessage(Message msg) {
			ocl.onCompletion(StarMP.this);
		}
	};

	private AudioTrack track;

	private int decHandle = 0;

	/**
	 * Set by pause, stop and finishThread to end both loops; cleared by startThread.
	 */
	private boolean bForceStop = false;
	/**
	 * Set by pauseLate to end decoding without marking it complete.
	 */
	private boolean bLatePause = false;

	private Thread thProducer = null;
	private Thread thConsumer = null;

	// streaming, download
	private FileManager.OnFileStatusChangedListener fsc = new FileManager.OnFileStatusChangedListener() {
        public void onFileStatusChanged(int bufPos, int msgWhat) {
            // A pending message of the same type is dropped first, so at most one of each status
            // stays queued.
            evHnd.removeMessages(msgWhat);
        	evHnd.sendEmptyMessage(msgWhat);
        }
    };

    /**
     * Set by the producer when its loop ends without a late pause; the consumer treats an empty
     * list after this as the end.
     */
    private boolean bDecodeCompleted = false;
    /**
     * Set only by the consumer after draining a completed decode without a forced stop.
     */
    private boolean bDecodeCompletedByEOF = false;

    /**
     * With clearBuffer true only the producer runs, and nothing reads the list.
     */
    public void startThread(boolean clearBuffer) {
    	// Set various state
    	bForceStop = false;
    	bLatePause = false;
    	bDecodeCompleted = false;
    	bDecodeCompletedByEOF = false;

    	thProducer = (new Thread() {
            @Override public void run() {
        		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        		// Runs until decFrame returns a negative value or either stop flag is set. A late
        		// pause ends decoding without completing it, so the consumer pauses the track.
        		do {
        			frSize = decFrame(decHandle, null);
        		} while (!bForceStop && !bLatePause && frSize >= 0);

        		if (!bLatePause)
        			bDecodeCompleted = true;
            }
        });
        thProducer.start();

        if (!clearBuffer) {
	        thConsumer = (new Thread() {
	            @Override public void run() {
	            	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	            	short[] sBuf;
	            	while (!bForceStop) {
	                	// Returns null after up to 20 ms without a frame, or at once after a
	                	// forced stop.
	                	sBuf = pcmBufRemove();

	                	if (sBuf != null) {
	                		track.write(sBuf, 0, sBuf.length);
	                	} else {
	                		if (bDecodeCompleted) {
                    			if (!bForceStop) {
                    				bDecodeCompletedByEOF = true;
                    				track.stop(); // To prevent "The track is running as underrun mode"
                    				compH.sendEmptyMessageDelayed(0, 50);
                    				// delay to give a chance on the last event
                    			}
	                			break;
	                		}
	                		if (bLatePause) {
	                			track.pause();
	                			break;
	                		}
	                	}
	                }
	            }
	        });
	        thConsumer.start();
        }
    }

    /**
     * Sets no flags itself; it only waits up to 1 s per thread, so a thread may still be running
     * afterwards.
     */
    public void pauseThread() {
    	try {
    		if (thProducer != null) {
    			thProducer.join(1000);
    		}
    		if (thConsumer != null) {
    			thConsumer.join(1000);
    		}
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    }

    public void finishThread() {
    	bForceStop = true;

    	try {
    		if (thProducer != null) {
    			thProducer.join(1000);
    		}
    		if (thConsumer != null) {
    			thConsumer.join(1000);
    		}
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}

    	// The list is cleared after the joins so no frame from this run is played by a later one.
    	for (int i = lstPCMBuf.size() - 1; i >= 0; i--) {
    		lstPCMBuf.remove(i);
        }
    }

    // tune this parameters for optimizing size

    // Buffering master
    int BUF_MAX_FRAME_NUM = 3;
    int BUF_WATER_MARK = 1;

    private synchronized void notifyBuffer() {
    	notifyAll();
    }

    private synchronized void pcmEmptyBuffer() {
    	for (int i = lstPCMBuf.size() - 1; i >= 0; i--) {
    		lstPCMBuf.remove(i);
        }

    	notifyAll();
    }

    private synchronized void pcmBufInsert(short[] pData) {
    	if (bForceStop || bLatePause) {
    		return;
    	}

    	if (lstPCMBuf.size() >= BUF_MAX_FRAME_NUM) {
    		try {
				// After at most 200 ms the frame is added anyway, so the list can grow past the
				// limit.
				wait(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}

    	lstPCMBuf.add(pData);

    	// Offer "ASAP" Buffering Policy: the less data, the better
    	if (lstPCMBuf.size() >= BUF_MAX_FRAME_NUM - BUF_WATER_MARK) {
    		notify();
    	}
    }

    private synchronized short[] pcmBufRemove() {
    	if (bForceStop) {
    		return null;
    	}

    	if (lstPCMBuf.size() == 0) {
			try {
				wait(20); // Between decode buffer
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

    	short[] s = null;
    	if (lstPCMBuf.size() > 0) {
	    	s = lstPCMBuf.remove(0);
	    	// Wakes a producer blocked on the full list once room is made.
	    	if (lstPCMBuf.size() <= BUF_MAX_FRAME_NUM - BUF_WATER_MARK) {
	    		notify();
	    	}
    	}

    	return s;
    }

    /**
     * At 16 bytes per ms and offset 417, 1000 ms maps to byte 16417.
     */
    private int mstoPos(int ms) {
    	return mMStoPos * ms + mOffset;
    }

    /* Singleton */

	public static synchronized StarMP getInstance(Context ctx) {
		if (std == null) {
			std = new StarMP();

			fMngr = FileManager.getInstance(ctx); // Singleton
			fMngr.setOnFileStatusChangedListener(std.fsc);

			// The library must load before create, the first native call.
			System.loadLibrary("starvcodec");

			std.create(0);

			std.lstPCMBuf = new ArrayList<short[]>();

			// The initial 44100 Hz stereo track means track is never null before a source is set;
			// setDataSource and evHnd's STATUS_TYPE_IDENTIFIED case build one that matches the file.
			int bufSize_PCM
				= AudioTrack.getMinBufferSize(
						44100,
						AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.ENCODING_PCM_16BIT
						);
			std.track
				= new AudioTrack(
						AudioManager.STREAM_MUSIC,
						44100,
						AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.ENCODING_PCM_16BIT,
						bufSize_PCM,
						AudioTrack.MODE_STREAM
						);
		}

		return std;
	}
}
