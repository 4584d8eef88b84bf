package com.cyletra.starmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * 파일진행률 상태 저장/복원위해 파일분할정보 클래스
 *
 */
public class FileSegment {




	private static final String TAG = "FileSegment";

	private static final int MAX_SEG_NUM = 10;
	private static final int MIN_FRAME_SIZE = 8 * 1024 ;

	public boolean bCompleted = false;		//다 받았었나?
	ArrayList<SegInfo> maFileSeg = new ArrayList<SegInfo>();
	private int mDnSegIdx = 0;				//주로 다운로드에 쓰이는 인덱스
	private int mTargetFileSize = 0;
	private int mCurFileSz = 0;


	/**
	 * Restores download progress from bytes produced by getByteArray. A target size of 0 means the
	 * size is not known yet, so the saved bytes are ignored and the file starts as one empty
	 * segment at 0. Otherwise the file counts as complete once the saved lengths reach the target.
	 */
	public FileSegment( int TargetSz, byte[] btFileData ) {
		mTargetFileSize = TargetSz;

		//mTargetFileSize가 상태저장이 아니라서 0인 상태가 들어올 수 있다.
		if ( mTargetFileSize == 0 ) {
			initSeg();
			mDnSegIdx = 0;
			mCurFileSz = 0;
			mTargetFileSize = 0;

		} else {	// Target File Size가 세팅되었을 때..
			initFileSegment( btFileData );
			mCurFileSz = getSegSum();
			if ( mTargetFileSize <= mCurFileSz )
				bCompleted = true;
			LogE ( "FileSegment" + " - (" + mCurFileSz + "/" + mTargetFileSize + ")" );
		}
	}


	public int[][] getAvailBuf(  ) {
		//Make the buffer
		int[][] aaBuf = new int[ maFileSeg.size() ][2];
		for( int i=0; i < maFileSeg.size() ; i++ ) {
			aaBuf[i][0] = maFileSeg.get(i).startPos;
			aaBuf[i][1] = maFileSeg.get(i).endPos;
		}
		return aaBuf;
	}




	public byte[] getByteArray( ) {
		byte[] bt = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream( bos );

			// Stored as a flat array: start0, end0, start1, end1 and so on. Returns null if
			// writing fails.
			oos.writeObject( toIntArray() );
			oos.flush();
			bt = bos.toByteArray();
			oos.close();
			bos.close();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return bt;
	}


	public void initFileSegment(byte[] bt) {
		if ( bt != null ) {
			Object o = null;
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(bt);
				ObjectInputStream ois = new ObjectInputStream(bis);
				o = ois.readObject();
				bis.close();
				ois.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Expects the flat start/end array written by getByteArray. Null bytes leave the
			// segments unchanged; bytes that cannot be read start over from one empty segment.
			int[] aSeg = (int[]) o;
			if (aSeg == null) initSeg();
			else fromIntArray(aSeg);
		}
	}

	/** 현재 상태로 현재파일의 사이즈를 리턴
	 * */
	public int getCurFileSize( ) {
		return mCurFileSz;
	}

	/** 타깃 파일의 사이즈를 리턴
	 * */
	public int getTargetFileSize( ) {
		return mTargetFileSize;
	}

	public void setTargetFileSize( int nFileSize ) {
		mTargetFileSize = nFileSize;
	}



	public int getDnSegStartPos() {
		return maFileSeg.get(mDnSegIdx).startPos;
	}
	public int getDownEnd(  ) {
		//0 or 통채로
		int lastidx = maFileSeg.size()-1;
		// Returns 0 when the download segment is the last one, meaning download to the end.
		// Otherwise returns the byte before the next segment starts: a next start of 500 gives
		// 499.
		return (mDnSegIdx == lastidx)?0:maFileSeg.get(mDnSegIdx+1).startPos-1;
	}

	/**
	 * Return the end position of download.<br>
	 */
	public int getDnSegEndPos() {
		return maFileSeg.get(mDnSegIdx).endPos;
	}


	/**
	 * Add the length to the end position of the download segment.<br>
	 */
	public void setDownInc(int len) {
		// Called as data arrives: the download segment grows from its end.
		maFileSeg.get(mDnSegIdx).endPos += len;
	}



	/**
	 * Return whether the nPos is in the start-end position of a segment<br>
	 */
	public boolean isExistingPos(int nPos) {
		boolean ret = true;

		// Positions at or past the target size count as existing. The download segment is checked
		// first, then every segment.
		if (nPos < mTargetFileSize) {
			ret = false;
			//현재 다운로드 영역에 없으면 나머지 영역도 본다.
			if (maFileSeg.get(mDnSegIdx).startPos <= nPos && nPos <= maFileSeg.get(mDnSegIdx).endPos )
				ret = true;
			else {
				for (int i=0; i<maFileSeg.size(); i++) {
					if (maFileSeg.get(i).startPos <= nPos && nPos <= maFileSeg.get(i).endPos) {
						ret = true;
						break;
					}
				}
			}
			LogE("isExistingPos:" + nPos + " ret:" + ret);
		}
		return ret;
	}


	// 현재터치한 경우의 경우, 마지막 다운로드 위치와 터치한 위치를 비교하여..
	// 이 다운로드가 돌면 바로 재생할 수 있는 지를 검토한다.
	// 같은 분할영역안에 있던가 마지막 분할영역이 파일 끝까지 받아진 경우에 바로 재생할 수 있으므로...

	/**
	 * Check whether the download will be able to play continuously<br>
	 * <탐색재생 지원>
	 */
	public boolean checkDownloadPosition(int nSeekPos) {
		// True if the seek lies in the download segment, or at or after the start of the last
		// segment when that segment already ends at the target size.
		boolean ret = false;

		if ( maFileSeg.get( mDnSegIdx ).startPos <= nSeekPos &&
			 nSeekPos <= maFileSeg.get( mDnSegIdx ).endPos ) {
			ret = true;
		} else {
			int lastidx = maFileSeg.size()-1;
			if ( maFileSeg.get( lastidx ).startPos <= nSeekPos &&
				mTargetFileSize == maFileSeg.get( lastidx ).endPos )	ret = true;
		}
		LogE("checkPosition:" + nSeekPos + " ret:" + ret);
		return ret;
	}

	// 선택된 영역영 이미 다운로드된 영역이면 true
	// 선택된 영역이 새로 다운로드가 필요한 영역이면 false ( 이 경우에는 앞뒤로 이미 다운로드된 영역사이에 insert됨 )

	/**
	 * Move the pointer to the start position as user's selected position.<br>
	 * <탐색재생 지원>
	 */
	public boolean setDownloadPosition(int nSeekPos) {
		// Assumes segments are sorted by start. Returns true when the seek position can already be
		// played: it lies in the download segment, or in a segment that reaches the file end.
		// Returns false when mDnSegIdx has moved and downloading must restart from that segment. A
		// seek that falls in a gap or past every segment gets a new zero-length (seek, seek)
		// segment at that place.
		LogE("setDownloadPosition:" + nSeekPos);
		//이부분이 이어지면 이부분만 틀어주면되므로, return true;
		if (maFileSeg.get(mDnSegIdx).startPos <= nSeekPos && nSeekPos <= maFileSeg.get(mDnSegIdx).endPos ) {
			return true;
		}

		//다운로드 미완료된 부분을 touch한 경우..
		int idx = 0;
		for(idx=0; idx<maFileSeg.size(); idx++) {
			if ( nSeekPos <= maFileSeg.get(idx).endPos ) {
				if ( nSeekPos >= maFileSeg.get(idx).startPos ) {		//시작점보다 클 경우에 타고들어온다.
					//끝까지 다운됐으니 더 touch할것토 없다는 것..
					if (maFileSeg.get(idx).endPos == mTargetFileSize) {
						return true;
					}

					mDnSegIdx = idx;
					LogE("setDownloadPosition 1 mDnSegIdx:" + mDnSegIdx);
					return false;	// 이 새로운 position을 기반으로 다시 다운 버퍼를 연결.
				} else {
					maFileSeg.add(idx, new SegInfo(nSeekPos, nSeekPos));
					mDnSegIdx = idx;
					LogE("setDownloadPosition 2 mDnSegIdx:" + mDnSegIdx);

					return false;	// 이 새로운 position을 기반으로 다시 다운 버퍼를 연결.
				}
			}
		}
		maFileSeg.add(idx, new SegInfo(nSeekPos, nSeekPos));	// position 기반으로 한 segment 추가...
		mDnSegIdx = idx;
		LogE("setDownloadPosition 3 mDnSegIdx:" + mDnSegIdx);

		return false;
	}




	/**
	 * Globbing the fragmented download area out<br>
	 * <탐색재생 지원>
	 */
	public void refreshSeg( ) {
		LogE("refreshSeg mDnSegIdx:" + mDnSegIdx);
		int cnt = maFileSeg.size();
		int i = 0;

		// Drops zero-length segments, except the one being downloaded. i and cnt step back so the
		// element that shifted in is checked too, and mDnSegIdx keeps pointing at its segment.
		for (i=0; i<cnt; i++) {

			//길이가 0이면서 현재 downloading영역이 아니면 remove
			if ( i != mDnSegIdx && maFileSeg.get(i).endPos == maFileSeg.get(i).startPos) {
				maFileSeg.remove(i);
				//뒤로 붙으니까, cnt는 그만큼 줄여주고, i는 내려주면 다시 검사할 수 있다.
				if ( mDnSegIdx > i )	mDnSegIdx--;
				i--; cnt--;
			}
		}

		cnt = maFileSeg.size();
		//붙어야할 것을 찾는다.
		for (i=0; i < cnt-1; i++) {
			// Joins segments that touch or overlap, so (0,99) and (100,300) become (0,300). The
			// joined end comes from the later segment, and mDnSegIdx shifts down if it pointed at
			// or past the removed one.
			if ( maFileSeg.get(i).endPos+1 >= maFileSeg.get(i+1).startPos ) {
				maFileSeg.get(i).endPos =  maFileSeg.get(i + 1).endPos;
				maFileSeg.remove(i+1);
				if (mDnSegIdx >= i + 1)	mDnSegIdx--;
				i--; cnt--;
			}
		}

		//Check the completion condition
		if ( maFileSeg.get(mDnSegIdx).endPos >= mTargetFileSize) {
			// The download segment has reached the file end, so the index goes back to the first
			// segment.
			mDnSegIdx = 0;
		}

		// Complete only when the summed lengths equal the target exactly.
		if ( getSegSum( ) == mTargetFileSize) {
			LogE( " mCurFileSz:" + mCurFileSz + " mTargetFileSize:" + mTargetFileSize);
			bCompleted = true;
		} else {
			LogE( " mCurFileSz:" + mCurFileSz + " mTargetFileSize:" + mTargetFileSize);
			bCompleted = false;
		}
	}


	/**
	 * Initialize the download area<br>
	 * <탐색재생 지원>
	 */
	public void initSeg( ) {
		// Removing the list from itself empties it. One empty segment at 0 is then added.
		maFileSeg.removeAll(maFileSeg);
		maFileSeg.add( new SegInfo( 0,0 ) );
	}



	public int getSegSum( ) {
		mCurFileSz = 0;
		for ( int idx=0; idx < (maFileSeg.size()); idx++) {
			// A segment's length is end minus start, so (0,100) and (500,800) sum to 400. This
			// also overwrites mCurFileSz.
			mCurFileSz += maFileSeg.get(idx).endPos - maFileSeg.get(idx).startPos;
		}
		return mCurFileSz;
	}



	public void printSeg( String mes ) {
		LogE( mes );
		for (int i=0; i < maFileSeg.size(); i++) {
			LogE( i + " " + maFileSeg.get(i).startPos + ", " +maFileSeg.get(i).endPos);
		}
	}


	private void LogE( String msg ) {
	}



	class SegInfo {
		int startPos, endPos;
		SegInfo( int s, int e ) {
			startPos = s;
			endPos = e;
		}
	}

	private int[] toIntArray( ) {
		int iArray[] = new int[maFileSeg.size()*2];
		for (int i=0; i<maFileSeg.size(); i++) {
			iArray[i*2] = maFileSeg.get(i).startPos;
			iArray[i*2+1] = maFileSeg.get(i).endPos;
		}
		return iArray;
	}


	private void fromIntArray( int[] iArray  ) {
		maFileSeg.removeAll(maFileSeg);
		for (int i=0; i<iArray.length; i+=2) {
			maFileSeg.add( new SegInfo( iArray[i], iArray[i+1] ));
		}
	}





	/**
	 * Reads the same flat format as getByteArray into rows of [start, end]. Returns null for null
	 * or unreadable bytes.
	 */
	public static int[][] getIntIntArray( byte[] bt ) {
		int[][] retArray = null;

		//byte 배열이 없을 때
		if (bt == null) {
			retArray = null;
		} else {
			Object o = null;
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(bt);
				ObjectInputStream ois = new ObjectInputStream(bis);

				o = ois.readObject();
				bis.close();
				ois.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			int[] aSeg = (int[]) o;
			// Bytes that cannot be read give null, as null bytes do.
			if (aSeg == null) return null;
			retArray = new int[aSeg.length/2][2];
			for (int i=0; i<retArray.length; i++) {
				retArray[i][0] = aSeg[i*2];
				retArray[i][1] = aSeg[i*2+1];
			}
		}

		return retArray;
	}
}
