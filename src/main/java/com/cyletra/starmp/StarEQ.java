/*
 * Wraps the platform Equalizer, BassBoost and PresetReverb effects for one audio session in a
 * single shared instance, alongside speed and pitch values sent to the native emd call. initEQ
 * must succeed before any equalizer, boost or reverb method is used, because those methods
 * dereference effect fields that start as null. Setters cache their values in fields, so that
 * restoreSettings can apply them again when initEQ rebuilds the effects for a new session. Speed
 * and pitch changes are clamped, passed to emd and reported to an optional listener.
 */
package com.cyletra.starmp;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.util.Log;

import java.util.ArrayList;

public class StarEQ {


	/**
	 * Integer command codes for emd; in the code shown, only CMD_EQU_SET_SPEED and
	 * CMD_EQU_SET_PITCH are actually passed to it.
	 */
	public static final int	  CMD_EQU_SET_ON			=	1000000;
	public static final int	  CMD_EQU_GET_ON			=	1000001;
	public static final int	  CMD_EQU_GET_LVLRANGE		=	1000002;

	public static final int	  CMD_EQU_NUMBAND			=	1000010;
	public static final int	  CMD_EQU_CENTERFREQ		=	1000011;
	public static final int	  CMD_EQU_SETBANDLVL		=	1000021;
	public static final int	  CMD_EQU_GETBANDLVL		=	1000022;
	public static final int	  CMD_EQU_GETPRESETNUM		=	1000030;
	public static final int	  CMD_EQU_GETPRESETNAME		=	1000031;
	public static final int	  CMD_EQU_SETPRESET			=	1000032;
	public static final int	  CMD_EQU_SETPRESETIDX		=	1000033;

	public static final int	  CMD_BOOST_SET_ON			=	1000301;
	public static final int	  CMD_BOOST_GET_ON			=	1000302;
	public static final int	  CMD_BOOST_SET				=	1000303;
	public static final int	  CMD_BOOST_GET				=	1000304;
	public static final int	  CMD_BOOST_IS_OK			=	1000305;

	public static final int	  CMD_REVERB_SET			=	1000201;
	public static final int	  CMD_REVERB_GET			=	1000202;

	public static final int	  CMD_VOL_GETMAX			=	1000101;
	public static final int	  CMD_VOL_SET				=	1000102;
	public static final int	  CMD_VOL_GET				=	1000103;
	public static final int	  CMD_MUTE_SET				=	1000104;
	public static final int	  CMD_MUTE_GET				=	1000105;

	public static final int	  CMD_VOLLR_SET_ON			=	1000110;
	public static final int	  CMD_VOLLR_GET_ON			=	1000111;
	public static final int	  CMD_VOLLR_SET				=	1000112;
	public static final int	  CMD_VOLLR_GET				=	1000113;

	public static final int	  CMD_EQU_INIT_SPEED			=	2000001;
	public static final int	  CMD_EQU_SET_SPEED				= 	2000002;
	public static final int	  CMD_EQU_GET_SPEED 			= 	2000003;
	public static final int	  CMD_EQU_INIT_PITCH			=	2000011;
	public static final int	  CMD_EQU_SET_PITCH				= 	2000012;
	public static final int	  CMD_EQU_GET_PITCH 			=	2000013;


	private static final String LOG_TAG = "StarEQ";
	private static StarEQ sInstance = null;

	int mSpeed = 0, mPitch = 0;
	/**
	 * Last boost strength and reverb index set, kept so restoreSettings can reapply them after the
	 * effects are rebuilt.
	 */
	short mBoostVal = 0, mReverbVal=0;
	/**
	 * Result of the last initEQ attempt; when false, isCPUOK retries initialization with
	 * mLastSSID.
	 */
	boolean bCPUisOK = true;
	int mLastSSID;
	Equalizer mMainEQ = null;
	BassBoost mBoost = null;
	PresetReverb mReverb = null;
	int numBand = 0;
	int nMaxLvl = 0;
	int nMinLvl = 0;
	boolean mEnabled = false;
	int[] aCenterFreq;
	int[] aBandLvl;
	ArrayList<String> aPreset= new ArrayList<String>();
	/**
	 * -1 means no preset has been chosen through the next/previous calls yet, so the first
	 * setNextPreset selects index 0.
	 */
	short aPresetIdx = -1;
	int maxVol = 0;
	/**
	 * Names are in the same order as aReverb, so an index taken from getReverbString is the value
	 * setReverb expects.
	 */
	String[] aReverbString = { "NONE","SMALLROOM","MEDIUMROOM","LARGEROOM", "MEDIUMHALL","LARGEHALL","PLATE" };
	// setReverb(int val)에서 val을 PresetReverb의 preset ID로 바꾸기 위한 배열
	short[] aReverb = new short[] {
			PresetReverb.PRESET_NONE,
			PresetReverb.PRESET_SMALLROOM,
			PresetReverb.PRESET_MEDIUMROOM,
			PresetReverb.PRESET_LARGEROOM,
			PresetReverb.PRESET_MEDIUMHALL,
			PresetReverb.PRESET_LARGEHALL,
			PresetReverb.PRESET_PLATE
	};

	// for SPEED & PITCH CONTROL
	private OnSpeedPitchChangedListener ospl = null;

	/**
	 * Native entry point taking a command code and two ints; the speed and pitch setters pass
	 * their value as arg1 and null for map and path.
	 */
	public native int emd( int cmd, int arg1, int arg2, int[] map, byte[] path );


	private StarEQ () {
		mSpeed = 0;
		mPitch = 0;
		ospl = null;
 	}

	public void initSpeed( ) {
		mSpeed = 0;
		emd( CMD_EQU_SET_SPEED, mSpeed, 0, null, null );
	}

	/**
	 * An equal request returns early without calling emd or the listener; other values are clamped
	 * to -50..100, so 150 becomes 100.
	 */
	public int setSpeed( int speed ) {
		if ( mSpeed == speed )
			return mSpeed;

		mSpeed = speed;

		if ( mSpeed > 100 ) mSpeed = 100;
		else if ( mSpeed < -50 ) mSpeed = -50;

		emd( CMD_EQU_SET_SPEED, mSpeed, 0, null, null );
		if ( ospl != null ) {
			ospl.onChanged( mSpeed, mPitch );
		}
		return mSpeed;
	}

	public int getSpeed( ) {
		return mSpeed;
	}

    public void initPitch( ) {
		emd( CMD_EQU_SET_PITCH, 0, 0, null, null );
		mPitch = 0;
    }

	/**
	 * Same pattern as setSpeed, but clamped to -12..12, so -20 becomes -12.
	 */
	public int setPitch( int pitch ) {
		if ( mPitch == pitch )
			return mPitch;

		mPitch = pitch;

		if ( mPitch > 12 ) mPitch = 12;
		else if ( mPitch < -12 ) mPitch = -12;

		emd( CMD_EQU_SET_PITCH, mPitch, 0, null, null );
		if ( ospl != null ) {
			ospl.onChanged( mSpeed, mPitch );
		}
		return mPitch;
	}

	public int getPitch( ) {
		return mPitch;
	}




	// For MAIN EQUALIZER
	public void setEnable( boolean bEnable ) {
		mEnabled = bEnable;
		mMainEQ.setEnabled( mEnabled );
	}

	public boolean isEnabled( ) {
		return mEnabled;
	}

	public int getNum( ) {
		return numBand;
	}

	public int getMaxLvl( ) {
		return nMaxLvl;
	}

	public int getMinLvl( ) {
		return nMinLvl;
	}

	public int[] getCFreq( ) {
		return aCenterFreq;
	}


	/**
	 * Reads the live levels back into the cached array, so a later restoreSettings reapplies what
	 * the equalizer currently holds.
	 */
	public int[] getBandLvl( ) {
		for ( short i = 0; i < numBand; i++ ) {
			aBandLvl[i] = mMainEQ.getBandLevel( i ) ;
		}
		return aBandLvl;
	}

	public void setBandLvl( int nBand, int level ) {
		// The level is cached before it is applied, so a rebuild in initEQ can restore it; both
		// values are narrowed to short.
		aBandLvl[nBand] = level;
		mMainEQ.setBandLevel( (short)nBand, (short)level );
	}

	public int getPresetNum( ) {
		return aPreset.size( );
	}

	//nIdx : 0 부터
	public void setPreset( int nIdx ) {
		mMainEQ.usePreset( (short)nIdx );
	}

	public void initPreset( ) {
		aPresetIdx = -1;
	}

	public void setNextPreset( ) {
		// Wraps around: with three presets, index 2 advances to 3 and then resets to 0.
		aPresetIdx++;
		if ( aPresetIdx >= aPreset.size() )
			aPresetIdx = 0;
		mMainEQ.usePreset( aPresetIdx );
	}

	public void setPrevPreset( ) {
		// Stepping back from -1 or 0 wraps to the last preset.
		aPresetIdx--;
		if ( aPresetIdx < 0 )
			aPresetIdx =(short) ( aPreset.size()-1 );
		setPreset( aPresetIdx );
	}

	public String getPresetName( ) {
		// Needs aPresetIdx in range, so one of the next/previous calls must come first; the
		// initial -1 is not a valid list index.
		return aPreset.get( aPresetIdx );
	}

	public boolean isCPUOK( ) {
		if ( !bCPUisOK ) {
			bCPUisOK = initEQ( mLastSSID );
		}
		return bCPUisOK;
	}

	//return : EQ 초기화를 했으면 true, Excetpion났으면 false
	boolean initEQ( int nSessionID ) {
		// The session is remembered so isCPUOK can retry with it later.
		mLastSSID = nSessionID;
		if ( mMainEQ == null ) {
			try {
				mMainEQ = new Equalizer( -1,nSessionID );
				mBoost = new BassBoost( -1,nSessionID );
				mReverb = new PresetReverb( -1,nSessionID );
				bCPUisOK = true;
			} catch ( Exception e ) {
				// On failure the effects already made are released and all three cleared
				// together, so none is left half set up.
				release( );
				bCPUisOK = false;
				mMainEQ = null;
				mBoost = null;
				mReverb = null;
				return bCPUisOK;
			}

			// Only the first creation reads the band count, level range, center frequencies and
			// preset names into the cached fields.
			int  nPresetNum = mMainEQ.getNumberOfPresets( );
			numBand = mMainEQ.getNumberOfBands();

			// The pair holds the minimum and maximum band level in millibels.
			short[] gParam = mMainEQ.getBandLevelRange();
			nMinLvl = gParam[0];
			nMaxLvl = gParam[1];

			aCenterFreq = new int[numBand];
			aBandLvl = new int[numBand];

			for ( short i = 0; i < numBand; i++ ) {
				aCenterFreq[i] = mMainEQ.getCenterFreq( i ) ;
				Log.e( LOG_TAG, "aCenterFreq:" + aCenterFreq[i] );
	        }

			//initArray
			aPreset.removeAll( aPreset );
			for ( short i = 0; i < nPresetNum; i++ ) {
				aPreset.add( mMainEQ.getPresetName( i ) );
				Log.e( LOG_TAG, "Preset:" + aPreset.get( i ) );
			}
		} else {
			// When effects already exist, the old ones are released before new instances are
			// attached to the given session.
			mMainEQ.release( );
			mBoost.release( );
			mReverb.release( );

			// When the effects already exist, they are released and rebuilt for the new session,
			// and the cached values are applied again. A failure is handled as in the first
			// branch.
			try {
				mMainEQ = new Equalizer( 0,nSessionID );
				mBoost = new BassBoost( 0,nSessionID );
				mReverb = new PresetReverb( 0,nSessionID );
				restoreSettings( );
			} catch ( Exception e ) {
				release( );
				bCPUisOK = false;
			}
		}

		return bCPUisOK;
	}

	// release 호출 후엔 initEQ를 다시부를 필요가 있다.
	public void release( ) {

		if ( mMainEQ != null )
			mMainEQ.release( );

		if ( mBoost != null )
			mBoost.release( );

		if ( mReverb != null )
			mReverb.release( );

		// Clearing the fields makes the next initEQ take its first-creation branch, which reads
		// bands and presets again.
		mMainEQ = null;
		mBoost = null;
		mReverb = null;
	}


	// For BOOST Controls
	public void boostEnable( boolean bEnable ) {
		mBoost.setEnabled( bEnable );
	}

	public boolean isBoostEnabled( ) {
		return mBoost.getEnabled( );
	}

	public void setBoost( int val ) {
		// The value is cached first; zero also disables the effect, and any other value enables it
		// before setting the strength.
		mBoostVal = (short)val;
		if ( val == 0 ) mBoost.setEnabled( false );
		else mBoost.setEnabled( true );
		mBoost.setStrength( (short)val );
	}

	//최종적으로 설정된 값은 mBoostVal에 가지고 있고, 꺼져 있으면 0을 리턴한다.
	public int getBoost( ) {
		return (mBoost.getEnabled( ))? mBoostVal: 0 ;
	}


	// For Reverb Controls
	public String[] getReverbString( ) {
		return aReverbString;
	}


	public void setReverb( int val ) {
		// val indexes aReverb, so it must be in 0..6; 0 disables the effect and selects
		// PRESET_NONE.
		mReverbVal = (short)val;

		if ( val == 0 ) mReverb.setEnabled( false );
		else mReverb.setEnabled( true );

		mReverb.setPreset( aReverb[val] );
	}

	public int getReverb( ) {
		return mReverbVal;
	}


	public int getTouchGap( boolean bLip ) {
		int nExtra = 0;
		if (bLip)
			nExtra = mSpeed*2;
		// The gap is 400, plus twice the speed when bLip is true; speed 50 gives 500, and speed
		// -50 gives 300.
		return 400+nExtra;
	}

	public void setOnSpeedPitchChangedListener ( OnSpeedPitchChangedListener l) {
		ospl = l;
	}


	/**
	 * Creates the instance lazily; synchronization makes concurrent first calls share a single
	 * object.
	 */
	public static synchronized StarEQ getInstance () {
		if( sInstance == null ) {
			sInstance = new StarEQ ();
		}
		return sInstance;
	}

	private void restoreSettings( ) {
		// Reapplies enable state and band levels directly, then boost and reverb through their
		// setters, then speed and pitch.
		mMainEQ.setEnabled( mEnabled );
		for ( short i = 0; i < numBand; i++ ) {
			mMainEQ.setBandLevel( i, (short)aBandLvl[i] );
		}
		setBoost( mBoostVal );
		setReverb( mReverbVal );
		setSpeed( mSpeed );
		setPitch( mPitch );
	}

	// For SPEED & PITCH CONTROL
    public interface OnSpeedPitchChangedListener {
   	 /**
   	  * Receives the clamped speed and pitch after either one changes.
   	  */
   	 public void onChanged( int nSpeed, int nPitch );
    }

}
