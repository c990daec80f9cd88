/*
 * Plays pronunciation audio for words, sentence URLs and local files on a dedicated looper thread,
 * caching downloaded audio as files in a directory under Conf.ROOT_DIR. The public pronounce calls
 * only post messages to the WordPronouncerImplement worker, whose handler runs the matching
 * do/speech method. A word or sentence request cancels the current MediaPlayer, downloads into the
 * cache if needed, moves the entry to the front of the cache list and plays it, and it falls back
 * to streaming from the URL when that path throws. Listener callbacks are posted to a main-looper
 * handler, so they always run on the UI thread.
 */
package com.youdao.dictpad.pronoucer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.conf.Conf;
import com.youdao.dictpad.utils.HttpClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebWordPronouncer {

	/**
	 * Suffix of every cache file; initializeCache only recognises files ending in it, and the word
	 * "hello" is stored as hello.ydp.mp3 in the cache directory.
	 */
	private final static String FILE_TOKEN = ".ydp.mp3";
	/**
	 * When caching is off, every download reuses this one file name, so each new download
	 * overwrites the previous one.
	 */
	private final static String TEMP_FILE = "IamAtempFile";

	/**
	 * Codes 1, 5 and 6 go to the worker's handler and codes 2, 4 and 7 go to the main-looper
	 * handler; the two sets must stay distinct.
	 */
	private final static int PRONOUNCE_MESSAGE = 1;
	private final static int START_DOWNLOAD_MESSAGE = 2;
	private final static int PRONOUNCE_ERROR_MESSAGE = 4;
	private final static int PRONOUNCE_SENTENSE = 5;
	private static final int PRONOUNCE_FILE = 6;// local file pronounceSound
	private static final int START_PRONOUNCE_OFFLINE_DICT_MESSAGE = 7;

	/**
	 * Most-recently-used order: index 0 is the newest entry and the last element is evicted first.
	 */
	private LinkedList<String> cacheWords;

	private WordPronouncerImplement implement;

	private boolean needCache; // is need to cache pronounced word.
	private int cacheMaxNumber;
	private File cacheDirectory;

	private String TAG = "WebWordPronouncer";

	private float volume;

	private String lastWord = null;
	private MediaPlayer player = null;

	private WordPronouncerListener listener;
	private Handler handler;

	/**
	 * Static, so it is shared by all instances and replaced by each constructor call.
	 */
	private static HttpClientUtils.HttpApnSetting apnSetting;

	/**
	 * True while a streaming fallback is playing; during that time a repeat of the same query is
	 * ignored, and cancel or the completion listener clears the flag.
	 */
	private boolean isGettingSoundViaUrl;

	private AudioManager am;
	private int maxAudioVolume = 0;
	/**
	 * -1 means no system volume has been saved yet, so resumeSystemVolume does nothing.
	 */
	private int currentAudioVolume = -1;

	private String lastPronouceQuery;

	/**
	 * constructor of the pronouncer
	 * 
	 * @param needCache
	 *            is need to cache words
	 * @param cacheMaxNumber
	 *            how many cache will it cached.
	 * @param cacheDirectory
	 *            the cache dir
	 * @param context
	 *            context
	 */
	public WebWordPronouncer(boolean needCache, int cacheMaxNumber,
			String cacheDirectory, Context context) {

		this.needCache = needCache;
		this.cacheMaxNumber = cacheMaxNumber;
		isGettingSoundViaUrl = false;
		apnSetting = new HttpClientUtils.HttpApnSetting(context);
		player = null;
		this.cacheDirectory = new File(Conf.ROOT_DIR + cacheDirectory);
		volume = 1.0f;
		// Runs before the worker starts, so cacheWords exists before any message can reach
		// doPronounceWord.
		initializeCache();
		implement = new WordPronouncerImplement();
		// Blocks until the worker's handler exists, so pronounce calls made right after
		// construction have a handler to post to.
		implement.start();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				// UI
				if (listener != null)
					switch (msg.what) {
					case START_DOWNLOAD_MESSAGE:
						listener.onDownloadFileStart();
						break;
					case PRONOUNCE_ERROR_MESSAGE:
						listener.onPronounceError((Exception) msg.obj);
						break;
					case START_PRONOUNCE_OFFLINE_DICT_MESSAGE:
						listener.onPronounceOfflineDictFile();
						break;
					default:
						break;
					}
			}
		};

		this.am = (AudioManager) DictApplication.getInstance()
				.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		maxAudioVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Restores the system volume, releases the player and stops the worker looper; implement is
	 * null afterwards, so pronounceWord, pronounceSentence and pronounceFile would throw
	 * NullPointerException if called later.
	 */
	public void interruptPronouncer() {
		Log.d(TAG, "interruptPronouncer");
		resumeSystemVolume();
		cancel();
		if (implement != null) {
			implement.quit();
			implement = null;
		}
	}

	/**
	 * WordPronouncer listener interface
	 * 
	 */
	public interface WordPronouncerListener {
		/**
		 * 下载文件开始
		 */
		void onDownloadFileStart();

		/**
		 * 播放文件错误
		 */
		void onPronounceError(Exception e);

		/**
		 * 播放本地离线字典文件
		 */
		void onPronounceOfflineDictFile();
	}

	/**
	 * set a new listener
	 * 
	 * @param listener
	 *            listener
	 */
	public void setListener(WordPronouncerListener listener) {
		this.listener = listener;
	}

	/**
	 * set current volume
	 * 
	 * @param volume
	 *            volume
	 */
	public void setVolume(float volume) {
		// Applied directly to a playing player; when Conf.needAdjustSystemVolume is set, the
		// stream volume is also scaled.
		this.volume = volume;
		if (player != null) {
			player.setVolume(volume, volume);
		}
		setSystemVolume();
	}

	/**
	 * prounce words use internet
	 * 
	 * @param word
	 *            word will be prounced
	 */
	public void pronounceWord(String word) {
		implement.pronounceWord(word);
	}

	/**
	 * prounce sentences use internet
	 * 
	 * @param url
	 *            url of the sentence audio
	 */
	public void pronounceSentence(String url) {
		implement.pronounceSentence(url);
	}

	/**
	 * 播放本地音频文件
	 * 
	 * @param filePath
	 *            文件路径
	 */
	public void pronounceFile(String filePath) {
		implement.pronounceFile(filePath);
	}

	/**
	 * Rebuilds the cache list from the files on disk in directory-listing order, not recency
	 * order; the directory is created even without caching, because the temp file lives there too.
	 */
	public void initializeCache() {

		this.cacheDirectory.mkdirs();
		if (needCache) {
			cacheWords = new LinkedList<String>();
			if (cacheDirectory.exists()) {
				File[] files = cacheDirectory.listFiles();
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					String name = f.getName();
					if (f.exists() && name.endsWith(FILE_TOKEN)) {
						cacheWords.add(name.substring(0, name.length()
								- FILE_TOKEN.length()));
					}
				}
			}
		}
	}

	/**
	 * The inner catch turns any failure of the cached-download path into a streaming attempt, and
	 * the outer catch reports a failure of that attempt to the listener through the main-looper
	 * handler.
	 */
	private void doPronounceWord(String word) {
		try {
			try {
				// While a streaming fallback for the same word is still playing, a repeated
				// request is dropped instead of restarting playback.
				if (isGettingSoundViaUrl && isTheSameQuery(word)) {

					Log.d(TAG, "pronounce is under doing");
				} else {
					lastPronouceQuery = word;

					cancel();
					Log.d(TAG, "cancel");
					if (!inCache(word)) {
						downloadPronounceFile(word);
					}
					// Runs on cache hits too, which moves an existing entry back to the front.
					updateCache(word);
					speechWord(word);
				}
			} catch (Exception e) {

				// the failed player can't take another source
				cancel();
				// Set before streaming starts, so the same query arriving during playback is
				// skipped until the completion listener clears it.
				isGettingSoundViaUrl = true;

				// speech via url
				String speechUrl = "http://speech-service.example/speech?audio="
						+ word;
				Log.d(TAG, "speechWordViaUrl1");
				speechWordViaUrl(speechUrl);
				Log.d(TAG, "speechWordViaUrl2");

			}
		} catch (Exception e) {
			e.printStackTrace();
			isGettingSoundViaUrl = false;
			Log.d(TAG, "isGettingSoundViaUrl is set to false in catch");
			Message msg = new Message();
			msg.what = PRONOUNCE_ERROR_MESSAGE;
			msg.obj = e;
			handler.sendMessage(msg);
		}
	}

	private void doPronounceSentence(String url) {
		try {
			if (isGettingSoundViaUrl && isTheSameQuery(url)) {

				Log.d(TAG, "pronounce is under doing");
			} else {
				lastPronouceQuery = url;

				cancel();
				Log.d(TAG, "cancel");
				if (!inCache(url)) {
					downloadSentenFile(url);
				}
				updateCache(url);
				speechWord(url);
			}
		} catch (Exception e) {
			try {
				cancel();
				isGettingSoundViaUrl = true;
				speechWordViaUrl(url);
			} catch (Exception f) {
				f.printStackTrace();
				isGettingSoundViaUrl = false;
				Message msg = new Message();
				msg.what = PRONOUNCE_ERROR_MESSAGE;
				// The listener receives the first exception, from the download path, not the
				// streaming failure f.
				msg.obj = e;
				handler.sendMessage(msg);
			}
		}
	}

	private boolean isTheSameQuery(String word) {
		if (null == word) {
			// A null query counts as a repeat, so it is ignored while streaming.
			return true;
		}
		return word.equals(this.lastPronouceQuery);
	}

	/**
	 * Moves the word to the front and evicts from the end; with cacheMaxNumber 3 and list [c, b,
	 * a], the new word d deletes a's file and leaves [d, c, b], while the existing word b gives
	 * [b, c, a].
	 */
	private void updateCache(String word) {
		if (needCache) {

			int position = cacheWords.indexOf(word);
			if (position >= 0) {
				cacheWords.remove(position);
			} else {
				if (cacheWords.size() >= this.cacheMaxNumber) {

					File old = new File(getFileName(cacheWords.getLast()));
					old.delete();
					cacheWords.removeLast();
				}
			}
			cacheWords.add(0, word);
		}
	}

	/**
	 * Releasing frees the native player; nulling it makes the next playback build a fresh
	 * MediaPlayer.
	 */
	private void cancel() {
		if (player != null) {
			player.release();
			player = null;
		}
		// a released player never completes
		isGettingSoundViaUrl = false;
	}

	private void downloadPronounceFile(String word) throws IOException {
		// Skips the network when the last successful download was this same word, which matters
		// when caching is off and the temp file still holds that audio.
		if (lastWord == null || !lastWord.equals(word)) {
			// Cleared first so that a download failing partway is not taken as complete on a
			// retry.
			lastWord = null;
			handler.sendEmptyMessage(START_DOWNLOAD_MESSAGE);
			String url = "http://speech-service.example/speech?audio=" + word;
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			apnSetting.setApn(client);
			HttpResponse response = client.execute(post);
			InputStream is = response.getEntity().getContent();
			try {
				OutputStream fos = new FileOutputStream(getFileName(word));
				try {
					byte tmp[] = new byte[1024];
					int len = is.read(tmp);
					// read returns -1 at end of stream; chunks of up to 1024 bytes are copied
					// until then.
					while (len >= 0) {
						fos.write(tmp, 0, len);
						len = is.read(tmp);
					}
					fos.flush();
				} finally {
					fos.close();
				}
			} finally {
				is.close();
			}
			lastWord = word;
		}
	}

	/**
	 * Same flow as downloadPronounceFile, but the argument is used as the request URL itself and
	 * also as the cache file name.
	 */
	private void downloadSentenFile(String sentensId) throws IOException {
		if (lastWord == null || !lastWord.equals(sentensId)) {
			lastWord = null;
			handler.sendEmptyMessage(START_DOWNLOAD_MESSAGE);
			String url = sentensId;
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			apnSetting.setApn(client);
			HttpResponse response = client.execute(post);
			InputStream is = response.getEntity().getContent();
			try {
				OutputStream fos = new FileOutputStream(getFileName(sentensId));
				try {
					byte tmp[] = new byte[1024];
					int len = is.read(tmp);
					while (len >= 0) {
						fos.write(tmp, 0, len);
						len = is.read(tmp);
					}
					fos.flush();
				} finally {
					fos.close();
				}
			} finally {
				is.close();
			}
			lastWord = sentensId;
		}
	}

	/**
	 * Worker thread that owns a Looper; all downloading and MediaPlayer preparation for queued
	 * requests happens here, off the UI thread.
	 */
	private class WordPronouncerImplement extends Thread {
		private Handler handler;

		/**
		 * Returns once the worker's handler exists, so that a word pronounced right after start is
		 * not lost.
		 */
		@Override
		public synchronized void start() {
			super.start();
			// Re-checks in a loop, so a spurious wakeup does not return before run has created the
			// handler.
			while (handler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		public void pronounceWord(String word) {
			Message msg = new Message();
			msg.obj = word;
			msg.what = PRONOUNCE_MESSAGE;
			handler.sendMessage(msg);
		}

		public void pronounceSentence(String id) {
			Message msg = new Message();
			msg.obj = id;
			msg.what = PRONOUNCE_SENTENSE;
			handler.sendMessage(msg);
		}

		public void pronounceFile(String path) {
			Message msg = new Message();
			msg.obj = path;
			msg.what = PRONOUNCE_FILE;
			handler.sendMessage(msg);
		}

		public void run() {
			Looper.prepare();
			// Created after Looper.prepare, so it is bound to this thread's looper.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == PRONOUNCE_MESSAGE) { // pronounce the word
						doPronounceWord(msg.obj.toString());
					} else if (msg.what == PRONOUNCE_SENTENSE) { // pronounce
						// sentence
						doPronounceSentence(msg.obj.toString());
					} else if (msg.what == PRONOUNCE_FILE) { // pronounce local
						// file
						speechwordFromLocalFile(msg.obj.toString());
					} else { // unknow message
						super.handleMessage(msg);
					}
				}
			};
			// notifyAll must be called while holding the monitor that start is waiting on, or it
			// throws IllegalMonitorStateException.
			synchronized (this) {
				notifyAll();
			}
			Looper.loop();
		}

		public void quit() {
			// Ends the loop; messages still queued are discarded.
			handler.getLooper().quit();
		}
	}

	private void speechWord(String word) throws IOException {
		if (player == null) {
			player = new MediaPlayer();
		}
		// With system-volume adjustment on, the player stays at full level and loudness is set
		// through the stream volume instead.
		if (Conf.needAdjustSystemVolume) {
			player.setVolume(1.0f, 1.0f);
		} else {
			player.setVolume(volume, volume);
		}

		player.setDataSource(getFileName(word));
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// prepare is synchronous and blocks the worker until the file is decoded enough to play.
		player.prepare();
		player.start();
	}

	/**
	 * 播放本地音频文件
	 * 
	 * @param filePath
	 *            文件路径
	 */
	private void speechwordFromLocalFile(String filePath) {

		// Goes to the main-looper handler, so the listener hears of offline playback before it
		// starts; later errors are only logged and never reach the listener.
		this.handler.sendEmptyMessage(START_PRONOUNCE_OFFLINE_DICT_MESSAGE);

		cancel();
		if (player == null) {
			player = new MediaPlayer();
		}
		try {
			if (Conf.needAdjustSystemVolume) {
				player.setVolume(1.0f, 1.0f);
			} else {
				player.setVolume(volume, volume);
			}
			player.setDataSource(filePath);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Streams straight from the URL and always uses the volume field, whatever
	 * Conf.needAdjustSystemVolume says; the completion listener clears isGettingSoundViaUrl.
	 */
	private void speechWordViaUrl(String url) throws IllegalArgumentException,
			IllegalStateException, IOException {

		if (player == null) {
			player = new MediaPlayer();
		}

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				isGettingSoundViaUrl = false;
				Log.d(TAG, "isGettingSoundViaUrl is set to false after apeech");
			}
		});

		player.setVolume(volume, volume);
		player.setDataSource(url);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.prepare();
		player.start();
	}

	private void setSystemVolume() {
		if (Conf.needAdjustSystemVolume) {
			currentAudioVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Scales the stream maximum by volume and truncates; a maximum of 15 at volume 0.5
			// gives 7.
			int localSetting = (int) ((float) maxAudioVolume * volume);
			Log.d(TAG, "current Volume saved: " + currentAudioVolume
					+ " set to volume : " + localSetting
					+ " current setting is: " + volume);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, localSetting, 0);
		}
	}

	public void resumeSystemVolume() {
		if (currentAudioVolume != -1 && Conf.needAdjustSystemVolume) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, currentAudioVolume, 0);
			Log.d(TAG, "resume volume at : " + currentAudioVolume);
		}
	}

	private boolean inCache(String word) {
		if (!needCache) {
			return false;
		}
		return cacheWords.contains(word);
	}

	/**
	 * With caching on, "hello" maps to the absolute cache path plus /hello.ydp.mp3; with caching
	 * off, every word maps to the single temp file.
	 */
	private String getFileName(String word) {
		StringBuffer fileName = new StringBuffer();
		fileName.append(this.cacheDirectory.getAbsolutePath());
		fileName.append("/");
		if (!needCache) {
			fileName.append(TEMP_FILE);
		} else {
			fileName.append(word);
		}
		fileName.append(FILE_TOKEN);
		ensureInCacheDirectory(new File(fileName.toString()), word);
		return fileName.toString();
	}

	/**
	 * Canonical paths resolve ".." and separators, so a name like "../x" or "a/b" yields a parent
	 * other than the cache directory and is rejected with IllegalArgumentException. A failed
	 * canonicalization is reported the same way, which in doPronounceWord leads to the streaming
	 * fallback.
	 */
	private void ensureInCacheDirectory(File file, String word) {
		try {
			File parent = file.getCanonicalFile().getParentFile();
			if (parent == null
					|| !parent.equals(this.cacheDirectory.getCanonicalFile())) {
				throw new IllegalArgumentException("Invalid cache file name: "
						+ word);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid cache file name: "
					+ word);
		}
	}
}
