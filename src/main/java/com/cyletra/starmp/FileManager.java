/*
 * Plays an audio file from local storage, or downloads a remote one into a local file on a
 * background thread while playback proceeds from the parts already present. Downloaded byte ranges
 * are kept in a FileSegment and stored as a row of the SQLite table "fmngr", so a later initFile
 * for the same path resumes rather than restarts. Callers get the shared instance from
 * getInstance, call initFile, then poll checkPos, seekPos, getAvailBuf and getLocalPer while
 * status changes arrive through the listener. The download thread and the caller's thread share
 * mFileseg, mReqPos, mbMP3Identified and bForceStop; stopDownloading joins the thread before a new
 * file is set up.
 */
package com.cyletra.starmp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.mpatric.mp3agic.Mp3File;
import com.cyletra.global.SPDog;
import com.cyletra.global.SPUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One instance per process, created by getInstance; initFile must run before any method that reads
 * mFileseg.
 */
public class FileManager {

	/**
	 * 
	 * Status Type
	 * 
	 */	
		
	public static final int STATUS_TYPE_IDENTIFIED 			= 0;
	public static final int STATUS_TYPE_READY				= 1;
	public static final int STATUS_TYPE_COMPLETED			= 2;
	
	/**
	 * Failure statuses: CONNECTION_FAIL comes from the watchdog timeout or any other download
	 * exception, FILE_NOT_FOUND from a response status of 400 or more or a local file that can't
	 * be opened or parsed.
	 */
	public static final int STATUS_TYPE_CONNECTION_FAIL		= 400;
	public static final int STATUS_TYPE_FILE_NOT_FOUND		= 404;	
	
	

	private static FileManager std = null;
	/**
	 * Byte ranges of the target file already on disk; its byte form is the segdata column.
	 */
	private FileSegment mFileseg;
	RandomAccessFile mFp=null;
	/**
	 * Parsed MP3 header; it stays null until enough of the file is on disk to parse.
	 */
	public Mp3File mMP3Info=null;
	public static interface OnFileStatusChangedListener {
		public void onFileStatusChanged(
				int pos, 	// target position
				int status
		);
    }
	
	
	
	/**
	 * Byte position asked for by seekPos that the running request will not reach; 0 means no
	 * pending seek, and the download loop resets it to 0 once it restarts the request.
	 */
	int mReqPos;
	/**
	 * Row id of the current file in "fmngr", used by every DBUpdate.
	 */
	int mDBID;
	boolean mbIsDownloading;
	String mPath;
	/**
	 * Body stream of the latest response from httpRequest, read by the download loop.
	 */
	InputStream mHttpInputStream=null;
	HttpGet mHttpget=null;

	HttpClient mHttpClient;
	String mURL;
	boolean mbMP3Identified;
	SQLiteDatabase mDB;
	Thread mDnThread;
	Context mCtxt;
	SegInfo maDnSeg=null;
	SegInfo maPlaySeg=null;
	/**
	 * Interval handed to the watchdog; the loop kicks it after each response and each chunk it
	 * reads.
	 */
	static final int HTTP_TIMEOUT = 12000; // milliseconds
	
	// Set by stopDownloading on the caller's thread and polled by the download thread.
	volatile boolean bForceStop=false;
	class SegInfo{
		int startPos; // start position
		int endPos;   // end position
		int len;
		/**
		 * For example, SegInfo(100, 4196) has len 4096.
		 */
		SegInfo(int s, int e){
			startPos = s;
			endPos = e;
			len = e-s;
		}
	}
	/**
	 * Default listener only discards statuses; replacements are called mostly from the download
	 * thread, not the caller's.
	 */
	OnFileStatusChangedListener mPlayerClient
	 = new OnFileStatusChangedListener() { 
		 
      public void onFileStatusChanged(final int pos, final int status) {
    	  LOGE("onFileStatusChanged:"+status);    	  
      }

    };
    
    /**
     * Stopping first ensures the old thread no longer writes mPath or mFileseg once they are
     * replaced.
     */
    public void initFile(String fname, String fdate, String url){
    	
    	if(mDnThread!=null)
    		stopDownloading();
    	
    	// A local file needs no download: one completed segment covering the MP3 length.
    	if(SPUtil.isLocalFile(url)){
    		LOGE("LOCAL FILE:"+url);
        	mURL = url;
        	mPath = url;
    		try {
				mMP3Info = new Mp3File(url);
				mbMP3Identified = true;
				int fsz = (int)mMP3Info.getLength();
				mFileseg = new FileSegment(fsz,null);
				mFileseg.bCompleted = true;
			} catch (Exception e) {
				e.printStackTrace();
				// Not a readable MP3: nothing of the previous file may be left to answer for it.
				mMP3Info = null;
				mbMP3Identified = false;
				mFileseg = new FileSegment(0,null);
				mFileseg.bCompleted = true;
				// The failure is reported at position 0, with a zero-length completed segment so
				// no download starts.
				mPlayerClient.onFileStatusChanged(0, STATUS_TYPE_FILE_NOT_FOUND);
			}
    		
    	}else{
    		mURL = url;
        	String extdir = SPUtil.getLocalDirPath(fname);
        	LOGE("mExternalPath:"+extdir);
        	File fl = new File(extdir);
        	if(!fl.exists()){
        		fl.mkdirs();
        	}
        	mPath = SPUtil.getLocalFilePath(fname,fdate,url);
        	LOGE("mURL:"+url);
        	LOGE("mPath:"+mPath);
        	
        	mbMP3Identified = false;
        	mMP3Info = null;
        	
        	// Opened here and closed before startDown, which opens its own handle on the download
        	// thread.
        	mDB = mCtxt.openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        	/*
        	 * check if have the file path
        	 * */
        	Cursor cSync = mDB.query("fmngr", 
        			null, 
        			"path=?",
        			new String[]{mPath}, null, null, null);
        	
        	
        	// First time for this path: a new row with zero lengths and an empty segment list;
        	// insert returns the row id.
        	if(cSync.getCount() == 0){
        		LOGE("Not found in DB");
        		mFileseg = new FileSegment(0,null);
            	ContentValues initialValues = new ContentValues();    		
        		initialValues.put("url", mURL);
        		initialValues.put("path", mPath);
        		initialValues.put("totlength", 0);
            	initialValues.put("curlength", 0);
            	initialValues.put("segdata", mFileseg.getByteArray());
            	mDBID = (int)mDB.insert("fmngr", null, initialValues);
        	}else{
        		LOGE("Found in DB");
        		cSync.moveToFirst();
        		// Columns are read by position: 0 as the id, 3 as the total length and 6 as the
        		// segment bytes, the same positions getFileBufInfo uses.
        		mDBID = Integer.parseInt(cSync.getString(0));
        		int tgtsz = Integer.parseInt(cSync.getString(3));        		
        		byte[] eqVal = cSync.getBlob(6);    
        		mFileseg = new FileSegment(tgtsz,eqVal);
        		mFileseg.printSeg("tgtsz:"+tgtsz+"["+mPath+"] ----------");
        		// check existence of file
        		
        		File f = new File( mPath );
        		LOGE("f.exists():"+ f.exists() + " PLAY From SDCARD? "+mFileseg.bCompleted);
        		
        		// Stored progress is reused only when the partial file is still on disk and its
        		// total size was learned; a header parse failure here is only printed.
        		if( f.exists() && mFileseg.getTargetFileSize()>0) {
        			mbMP3Identified = true;
        			
        			try {
        				mMP3Info = new Mp3File(mPath);
        				LOGE("dur:"+mMP3Info.getLengthInMilliseconds());
        				LOGE("offset:"+mMP3Info.getStartOffset());
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}else{        			
        			// previous data is unusable, reset the entry
        			mFileseg = new FileSegment(0,null);
                	ContentValues initialValues = new ContentValues();    	        		
                	initialValues.put("url", mURL);
                	initialValues.put("path", mPath);
                	initialValues.put("totlength", 0);
                	initialValues.put("curlength", 0);
                	initialValues.put("segdata", mFileseg.getByteArray());
        			// The row keeps its id, so mDBID stays valid after the reset.
        			mDB.update("fmngr",initialValues, "id="+mDBID,null);	        			
        		}
        	}
        	cSync.close();
        
        	mDB.close();

        	
        	mFileseg.printSeg("---------Init----------");
        	// New or reset entries start with no completed flag, so they always reach startDown.
        	if(!mFileseg.bCompleted)
        	 startDown();
    	}
    	    	
    }	    
    /**
     * Each outer pass requests the range from getDnSegEndPos to getDownEnd and copies it in
     * 4096-byte chunks at the matching file offset. Every WRITE_POINT chunks it either tries to
     * parse the MP3 header or stores progress, and it leaves the pass on stream end, a pending
     * seek or stopDownloading.
     */
    void startDown(){
				bForceStop = false;				
		        SPDog mSpDog = new SPDog( HTTP_TIMEOUT, new SPDog.OnTimeoutListener(){
		   		 public void OnTimeout() {
		   			LOGE("OnTimeout:"+mPath);
		   			stopDownloading();
		   			mPlayerClient.onFileStatusChanged(mFileseg.getDnSegEndPos(),STATUS_TYPE_CONNECTION_FAIL );		   			
		   		 } 		            
			    });
		        
				Runnable mDnProc = new Runnable(){		
				public void run(){

					LOGE("startDown Runnable():"+mPath);
					mbIsDownloading = true;
					mDB = mCtxt.openOrCreateDatabase("starpod.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			    	try {
			    		mFp = new RandomAccessFile(mPath, "rw");
			    		while(!bForceStop){
				    		// The content length is taken as the full file size only while the
				    		// target size is still 0, that is, on the first request for this file.
				    		int fileSize = httpRequest(mURL,mFileseg.getDnSegEndPos(),mFileseg.getDownEnd());
				    		mSpDog.KickDog();
				    		if(mFileseg.getTargetFileSize() == 0){
				    			LOGE("very first time mTgtFileSz:"+fileSize);
				    			mFileseg.setTargetFileSize(fileSize);
				    			// Sizing the file up front lets later passes seek to any missing
				    			// range inside it.
				    			mFp.setLength(fileSize);	
				    			mFp.seek(0);
				    			
				    		}else{ // seek
				    			LOGE("mFp len:"+ mFp.length() +" mFileseg.getDnSegEndPos():"+mFileseg.getDnSegEndPos());
				    				mFp.seek(mFileseg.getDnSegEndPos());
				    		}
				    		LOGE("httpRequest fileSize:"+fileSize +" mTgtFileSz:"+mFileseg.getTargetFileSize());
				    		int wcount=0;
							// 10 chunks of 4096 bytes is 40960 bytes between checks; once
							// identified, 100 chunks, about 400 KB, between database writes.
							int WRITE_POINT = 10; // every 40k bytes 	            
							byte[] buffer = new byte[4096];
				    		int len1 = 0;
							if(mbMP3Identified)
				    			WRITE_POINT = 100;
				            while(!bForceStop){
				            	len1 = mHttpInputStream.read(buffer);				                
				                if(len1<=0) break;
				                mSpDog.KickDog();
				            	mFp.write(buffer, 0, len1);
				            	
				            	// set downloaded 
				            	mFileseg.setDownInc(len1);				            	
				            	wcount++;	
				            	
				            	if(wcount % WRITE_POINT ==0){
				            		// check mMP3Info available
				            		if(!mbMP3Identified){
					            		try{
											// Parsing the partial file fails until enough of the
											// header is present; on failure the attempt repeats
											// after the next WRITE_POINT chunks.
											mMP3Info = new Mp3File(mPath);
											mbMP3Identified = true;
											WRITE_POINT = 100;
											
											LOGE(" getStartOffset:"+mMP3Info.getStartOffset()+" getBitrate:"+mMP3Info.getBitrate()+" getChannelNum:"+mMP3Info.getChannelNum());
											LOGE(" getSampleRate:"+mMP3Info.getSampleRate()+" hasId3v2Tag:"+mMP3Info.hasId3v2Tag());
				            				// After setLength, mFp.length() is the target size, so
				            				// this also writes totlength to the row.
				            				DBUpdate(mDBID ,(int)mFp.length());
				            				mPlayerClient.onFileStatusChanged(mFileseg.getDnSegEndPos(),STATUS_TYPE_IDENTIFIED );
				            			}catch(Exception e){
				            				mbMP3Identified = false;
				            				mMP3Info = null;
				            				e.printStackTrace();
				            			}
				            		}
				            		else{
				            			DBUpdate(mDBID);
										// READY is reported only while no seek is pending, so the
										// player isn't told to resume at the old position.
										if(mReqPos==0)
				    						mPlayerClient.onFileStatusChanged(mFileseg.getDnSegEndPos(),STATUS_TYPE_READY );
				            		}
				            	}				            	
				            	/*
				            	 *  new seek position: if the requested position
				            	 *  can't be reached in this segment, restart
				            	 *  the request from there
				            	 * */
				            	if(mReqPos>0 && mbMP3Identified && !mFileseg.setDownloadPosition(mReqPos)){
				            		LOGE("mReqPos set to 0");
									mReqPos=0;
									break;
				            	}	            	
				            }
				            closeConn();
				            // A read of -1 means the response body ended; refreshSeg and DBUpdate
				            // then decide whether the file is complete or another missing range
				            // must be fetched.
				            if(!bForceStop && len1<0){
				            	LOGE("len1<0 mReqPos:"+mReqPos);    
				            	// need to refresh segment
									
				            	mFileseg.refreshSeg();
			            		DBUpdate(mDBID);
			            		if(mFileseg.bCompleted){
			            			mPlayerClient.onFileStatusChanged(mFileseg.getDnSegEndPos(),STATUS_TYPE_COMPLETED );
			            			break;
			            		}	            		
			            		mPlayerClient.onFileStatusChanged(mFileseg.getDnSegEndPos(),STATUS_TYPE_READY );										
			            	}					           		
			    		}
			    	}catch (FileNotFoundException e) {
			    		e.printStackTrace();
			    		closeConn();	            		
						mPlayerClient.onFileStatusChanged(mFileseg.getDnSegEndPos(),STATUS_TYPE_FILE_NOT_FOUND );
		        		
			        }catch (Exception e) { 	
			        	e.printStackTrace();
			        	// A failed connection or read is reported now, unless the download was
			        	// being stopped.
			        	if(!bForceStop)
			        		mPlayerClient.onFileStatusChanged(mFileseg.getDnSegEndPos(),STATUS_TYPE_CONNECTION_FAIL );
			        }finally{
			        	// The watchdog and the file end with the thread, however it ends.
			        	mSpDog.cancel();
			        	try {
			        		if(mFp!=null) mFp.close();
			        	} catch (IOException e) {
			        		e.printStackTrace();
			        	}
			        	// A file never identified as MP3 is forgotten: segments and row are reset
			        	// so the partial data is not reused.
			        	if(!mbMP3Identified)
	            			DBUpdateInit(mDBID);
	            		mDB.close();
			        	mbIsDownloading = false;
			        }	    	
				}
		};	
				// The thread handle is kept so stopDownloading can join it.
				mDnThread = new Thread(mDnProc);
				mDnThread.start();
    }
    /**
     * Converts byte ranges to milliseconds in place: (pos - Offset) / Brate, negatives clamped to
     * 0. With Offset 1000 and Brate 16 (128 kbps / 8, bytes per ms), byte 17000 becomes 16000 / 16
     * = 1000 ms.
     */
    public static void toMSfromPos(int[][] src, int Offset,  int Brate){
		if(src !=null ){
			for(int i=0; i<src.length; i++){
				src[i][0] = (int)((src[i][0]-Offset)*1.0/Brate); 
				if(src[i][0]<0) src[i][0] = 0;
				src[i][1] = (int)((src[i][1]-Offset)*1.0/Brate); 
				if(src[i][1]<0) src[i][1] = 0;
			}
		}
	}
    /**
     * Reads the stored row for a URL: per[0] gets curlength and per[1] totlength, so per needs at
     * least two slots. Returns null when no row exists, when the lengths are equal, or when the
     * MP3 header can't be parsed; otherwise the segment ranges in milliseconds.
     */
    public static int[][] getFileBufInfo(SQLiteDatabase DB,  String url, int[] per){
    	Cursor cSync = DB.query("fmngr", 
        									 null, 
        									 "url=?", 
        									 new String[]{url}, null, null, null);
    	int [][] aai=null;
    	if(cSync.getCount()>0){
			cSync.moveToFirst();
			per[0] = Integer.parseInt(cSync.getString(4));
			per[1] = Integer.parseInt(cSync.getString(3));
			
			// Equal lengths cover a finished download and a fresh row with both at 0.
			if(per[0] == per[1]){
				cSync.close();
				return null;
			}else{
				
				byte[] ba = cSync.getBlob(6);		
	    		aai = FileSegment.getIntIntArray(ba);
	    		
	    		try{
	    			Mp3File mpp = new Mp3File(cSync.getString(2));
	    			// mp3agic reports bitrate in kbps, so dividing by 8 gives bytes per
	    			// millisecond.
	    			toMSfromPos(aai, mpp.getStartOffset(),mpp.getBitrate()/8);	    			
	    		}catch(Exception e){
	    			e.printStackTrace();
	    			cSync.close();
	    			return null;    			
	    		} 
				
				cSync.close();				
			}
	    	
		}else
			cSync.close();
    	return aai;
    } 
    
    public String getLocalPath(){
    	return mPath;
    }
        
    public boolean isIdentified(){
    	return this.mbMP3Identified;
    }
    
    /**
     * The flag stops the loop at its next check, and the join waits for the thread's finally
     * block, so the file and the database are closed when this returns.
     */
    public void stopDownloading(){
    	bForceStop = true;
    	LOGE("stopDownloading");
    	closeConn();
    	LOGE("stopDownloading closeConn");
    	try {
    		if(mDnThread!=null)
    			mDnThread.join();
			mbIsDownloading = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	LOGE("stopDownloading mDnThread");
    	mDnThread = null;
    	
    }
    public boolean isDownloadCompleted(){
    	return mFileseg.bCompleted;
    }
    public int[][] getAvailBuf(){
    	
    	return mFileseg.bCompleted?null:mFileseg.getAvailBuf();
    }
    /**
     * The 1L keeps the product in long: 30,000,000 bytes times 100 exceeds the int range. For
     * 2,500,000 of 10,000,000 bytes the result is 25.
     */
    public int getLocalPer(){    	    	
    	return mFileseg.bCompleted?100:(mFileseg.getTargetFileSize()==0?0: 
    			(int)((1L*mFileseg.getCurFileSize()*100L) / mFileseg.getTargetFileSize() ));   
    	
    }
    
    public boolean checkPos(int pos){    	
    	return (mFileseg.bCompleted 
    			||  mFileseg.isExistingPos(pos)
    			);
    }
    
    
    /**
     * Returns true only when the file is complete or both pos and pos+4096 are on disk, so a full
     * read buffer is available there. When the download won't reach pos on its own, the position
     * is left in mReqPos for the download thread; a false result means the caller must retry
     * later.
     */
    public  boolean seekPos(int pos){
    	boolean ret=false;
    	// check pos
    	if(mFileseg.bCompleted){
    		ret = true;
    	}else{
    		
    		if(mFileseg.isExistingPos(pos)){
    			if(mFileseg.isExistingPos(pos+4096))
    				ret= true;
    		}
    		
    		
    		if(!mFileseg.checkDownloadPosition(pos)){
    			mReqPos = pos;
    		}	
    	}
    	LOGE("ret:"+ret+" checkPos:"+pos+" mReqPos:"+mReqPos);
        return ret;
    }
    
    public void setOnFileStatusChangedListener(OnFileStatusChangedListener l){
    	this.mPlayerClient = l;
    }
        
    
    /**
     * Builds the Range header: from 40960 with to 0 gives "bytes=40960-", from 0 to 99999 gives
     * "bytes=0-99999". Returns the entity's content length, which is negative when the server
     * gives none, and 0 with no stream when there is no entity.
     */
    private int httpRequest(	
    		String url,
			int from,
			int to
    )throws java.io.IOException, FileNotFoundException{
    	  
    	int dnlen=0;
    	String range = "bytes="+from+"-";
    	if(to>from) range  = range +to;
    	LOGE("HTTPREQUEST:"+url+"  RANGE:"+range);
    	mHttpClient = new DefaultHttpClient();
		mHttpget = new HttpGet(url);
		mHttpget.setHeader("Range",range); // get the data beyond current download size.for the restore point		
		HttpResponse response = mHttpClient.execute(mHttpget);
		if(response.getStatusLine().getStatusCode() >= 400 )
			throw new FileNotFoundException();		
		HttpEntity resEntityGet = response.getEntity();
		if (resEntityGet != null) {
			dnlen = (int)resEntityGet.getContentLength();
			mHttpInputStream = resEntityGet.getContent();
		}			
		return dnlen;
    }
    
    private void closeConn(){
    	class FClose extends AsyncTask<Void,Void,Void>{
            protected Void doInBackground(Void ... params){
            	mHttpClient.getConnectionManager().shutdown();
            	mHttpClient = null;
    	 		return null;
    		}             	
    	}
    	LOGE("closeConn:"+mHttpClient);
    	if(mHttpClient!=null){
    	}
    }
    
    /**
     * Resets both the in-memory segments and the stored row of the current file to an empty
     * download.
     */
    private void DBUpdateInit(int id){
    	mFileseg = new FileSegment(0,null);
    	LOGE("DBUpdateInit");
        ContentValues initialValues = new ContentValues();    		
        initialValues.put("url", mURL);
        initialValues.put("path", mPath);
        initialValues.put("totlength", 0);
        initialValues.put("curlength", 0);
        initialValues.put("segdata", mFileseg.getByteArray());
		mDB.update("fmngr",initialValues, "id="+mDBID,null);
    }
    /**
     * Also records the total size, for when it becomes known.
     */
    private void DBUpdate(int id, int totlen){
    	mFileseg.setTargetFileSize(totlen);
    	ContentValues initialValues = new ContentValues();    		
        initialValues.put("totlength", totlen);
        initialValues.put("curlength", mFileseg.getSegSum());
        initialValues.put("segdata", mFileseg.getByteArray());
		int res = mDB.update("fmngr",initialValues, "id="+id,null);    	
    	LOGE("DB DBUpdate res:"+res);
    }
    /**
     * Stores only progress: the sum of segment lengths and the segment bytes.
     */
    private void DBUpdate(int id){
    	int sum = mFileseg.getSegSum();
    	ContentValues initialValues = new ContentValues();    		
        initialValues.put("curlength", sum);
        initialValues.put("segdata", mFileseg.getByteArray());
		int res = mDB.update("fmngr",initialValues, "id="+id,null);    	
    	LOGE("DB DBUpdate res:"+res+" SUM:"+sum);
    }
    public void exit(){
    	stopDownloading();    	
    }
	/**
	 * Only the first caller's context is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static synchronized  FileManager getInstance(Context c)     
	   {  
	    if (std == null){  
	    	std = new FileManager();
	    	std.mCtxt = c;
	    }
	        
	    return std;  
	   }   	
	private void LOGE(String msg){
	}    
}
