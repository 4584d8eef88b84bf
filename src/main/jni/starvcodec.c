/*
 * starvcodec: the app's own decoder library, the native side of com.cyletra.starmp.StarMP and
 * StarEQ. It decodes MP3 with libmpg123 to 16-bit PCM at the rate and channel count of StarMP's
 * AudioTrack, changes tempo and pitch with libsonic and hands the PCM to StarMP.OnCodecEvent(100).
 * StarMP is a singleton, so there is one decoder and the handle argument is not used.
 * The file may still be downloading (FileManager fills in a preallocated file), so the library
 * feeds mpg123 itself and seeks to the byte StarMP's mstoPos gives for a position, offset +
 * ms * avgkbps / 8: that byte is what StarMP checked to be downloaded.
 */
#include <fcntl.h>
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>
#include <mpg123.h>
#include <sonic.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; // decFrame runs on StarMP's producer thread
static mpg123_handle *mh;		// kept for the life of the process
static sonicStream ss;			// speed / pitch stream, NULL while no file is open
static jmethodID onCodecEvent;
static int fd = -1;
static int rate, chans, offset0, kbps, durMs, eof;
static int pos0;				// ms where decoding last (re)started
static long long done;			// samples decoded since pos0
static unsigned char in[4096];	// MP3 bytes read for mpg123
static float speed = 1, pitch = 1;	// set by StarEQ.emd, kept across files
static short *out;				// PCM read back from sonic
static int outCap;

static void newSonic(void)
{
	if (ss)
		sonicDestroyStream(ss);
	ss = sonicCreateStream(rate, chans);
	sonicSetSpeed(ss, speed);
	sonicSetPitch(ss, pitch);
}

static void closeFile(void)
{
	if (fd >= 0)
		close(fd);
	fd = -1;
	mpg123_close(mh);
	if (ss)
		sonicDestroyStream(ss);
	ss = NULL;
}

// Decodes from ms on with fresh mpg123 and sonic streams; 0 is the file's first byte.
static void restart(int ms)
{
	lseek(fd, ms > 0 ? offset0 + (off_t)ms * kbps / 8 : 0, SEEK_SET);
	mpg123_open_feed(mh);
	pos0 = ms;
	done = 0;
	eof = 0;
	newSonic();
}

JNIEXPORT void JNICALL Java_com_cyletra_starmp_StarMP_create(JNIEnv *env, jobject thiz, jint maxFrameBufferNum)
{
	onCodecEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "OnCodecEvent", "(III[S)V");
	mh = mpg123_new(NULL, NULL);
	mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
}

JNIEXPORT jint JNICALL Java_com_cyletra_starmp_StarMP_open(JNIEnv *env, jobject thiz, jstring strFile, jint id,
		jint offset, jint samplerate, jint channels, jint avgkbps, jint duration)
{
	const char *path = (*env)->GetStringUTFChars(env, strFile, NULL);

	pthread_mutex_lock(&lock);
	closeFile();
	rate = samplerate;
	chans = channels == 1 ? 1 : 2;
	offset0 = offset;
	kbps = avgkbps;
	durMs = duration;
	// Output exactly the AudioTrack's format: resample to its rate, mix down or duplicate channels.
	mpg123_param(mh, MPG123_FORCE_RATE, rate, 0);
	mpg123_format_none(mh);
	mpg123_format(mh, rate, chans == 1 ? MPG123_MONO : MPG123_STEREO, MPG123_ENC_SIGNED_16);
	fd = open(path, O_RDONLY);
	if (fd >= 0)
		restart(0);
	pthread_mutex_unlock(&lock);

	(*env)->ReleaseStringUTFChars(env, strFile, path);
	return fd >= 0 ? 0 : -1;
}

// Decodes one frame through sonic and hands the PCM out; negative once the file has ended.
JNIEXPORT jint JNICALL Java_com_cyletra_starmp_StarMP_decFrame(JNIEnv *env, jobject thiz, jint handle, jshortArray info)
{
	unsigned char *pcm;
	size_t bytes;
	off_t num;
	int n, r;
	jshortArray arr = NULL;

	pthread_mutex_lock(&lock);
	if (!ss || eof) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	while ((r = mpg123_decode_frame(mh, &num, &pcm, &bytes)) == MPG123_NEED_MORE) {
		n = read(fd, in, sizeof in);
		if (n <= 0)
			break;
		mpg123_feed(mh, in, n);
	}
	if (r == MPG123_OK) {
		n = bytes / (2 * chans);
		sonicWriteShortToStream(ss, (short *)pcm, n);
		done += n;
	} else if (r != MPG123_NEW_FORMAT) { // end of file (or an undecodable rest): drain sonic
		sonicFlushStream(ss);
		eof = 1;
	}
	n = sonicSamplesAvailable(ss) * chans;
	if (n > outCap)
		out = realloc(out, (outCap = n) * sizeof(short));
	if (n > 0) {
		n = sonicReadShortFromStream(ss, out, n / chans) * chans;
		arr = (*env)->NewShortArray(env, n);
		(*env)->SetShortArrayRegion(env, arr, 0, n, out);
	}
	r = eof;
	pthread_mutex_unlock(&lock);

	// Called unlocked: StarMP may wait here while its queue is full.
	if (arr) {
		(*env)->CallVoidMethod(env, thiz, onCodecEvent, 100, 0, 0, arr);
		(*env)->DeleteLocalRef(env, arr);
	}
	return r ? -1 : n;
}

JNIEXPORT jint JNICALL Java_com_cyletra_starmp_StarMP_cmd(JNIEnv *env, jobject thiz, jint what, jint wparam)
{
	int ret = 0;

	pthread_mutex_lock(&lock);
	switch (what) {
	case 11: // CMD_DEC_GETPOS: decoded position in the file's own time, whatever the speed
		if (ss)
			ret = pos0 + (int)(done * 1000 / rate);
		break;
	case 12: // CMD_DEC_DURATION
		ret = durMs;
		break;
	case 10: // CMD_DEC_SEEKTO
		if (ss)
			restart(wparam);
		break;
	}
	// CMD_DEC_PLAY, PAUSE and STOP need nothing here; CMD_DEC_VIDEOSUPPORT is 0 (audio only).
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT void JNICALL Java_com_cyletra_starmp_StarMP_close(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	closeFile();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_cyletra_starmp_StarEQ_emd(JNIEnv *env, jobject thiz, jint cmd, jint arg1, jint arg2,
		jintArray map, jbyteArray path)
{
	pthread_mutex_lock(&lock);
	if (cmd == 2000002) // CMD_EQU_SET_SPEED: arg1 is the offset from 100 %
		speed = (100 + arg1) / 100.0f;
	else if (cmd == 2000012) // CMD_EQU_SET_PITCH: arg1 in semitones
		pitch = powf(2, arg1 / 12.0f);
	if (ss) {
		sonicSetSpeed(ss, speed);
		sonicSetPitch(ss, pitch);
		sonicSetRate(ss, 1); // restarts the resampling position: sonic 0.2 exits on a pitch change otherwise
	}
	pthread_mutex_unlock(&lock);
	return 0;
}
