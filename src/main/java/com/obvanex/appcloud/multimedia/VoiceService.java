/*
 * Bound service that plays one voice clip at a time on a static MediaPlayer; clients reach it
 * through VoiceBinder.getService. Starting playback broadcasts actionWhisperPlay, while pausing or
 * stopping broadcasts actionWhisperStop. AudioControlReceiver turns these into a pause and a
 * resume of the main audio player. The state field decides what getCurrentUrl, getRemainingTime
 * and resume return or do.
 */
package com.obvanex.appcloud.multimedia;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obvanex.appcloud.util.AppConstants;

public class VoiceService extends Service {
	
	private String url;
	/**
	 * Shared by all instances; stop releases it and sets it to null so getPlayer creates a new
	 * one.
	 */
	private static MediaPlayer mediaPlayer = null;
	private final String TAG = "VoiceService";

	/**
	 * These values are separate from AudioPlayer's, and stopped is 3 here.
	 */
	private int STATE_IDLE = 0;
	private int STATE_PLAYING = 1;
	private int STATE_PAUSED = 2;
	private int STATE_STOPPED = 3;
	/**
	 * -1 before playback and after stop or error, but 0 after a clip ends normally.
	 */
	private int remainingTime = -1;

	private int state = STATE_IDLE;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "oncreate");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "return binder");
		return binder;
	}

	private static synchronized MediaPlayer getPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		return mediaPlayer;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		stop();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart");
		super.onStart(intent, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");

		return super.onUnbind(intent);
	}
	
	

	/**
	 * Gives "" unless a player exists and a clip is playing or paused.
	 */
	public final String getCurrentUrl() {
		String result = "";
		
		if (!(mediaPlayer == null || state == STATE_IDLE || state == STATE_STOPPED)) {
			if (url != null) {
				result = url;
			} else {
				result = "";
			}
		}
		return result;
	}

	/**
	 * Any exception while setting up, such as a bad url, ends in stop, which also broadcasts the
	 * whisper stop.
	 */
	public final void play(String url) {
		this.url = url;
		try {
			mediaPlayer = getPlayer();
			mediaPlayer.reset();
			state = STATE_STOPPED;
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
			Log.i(TAG, "play url:" + url);

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					startPlayback();
					Log.i(TAG, "onPrepared");
					// Starts out as the full clip length, in milliseconds.
					remainingTime = mediaPlayer.getDuration();
				}
			});

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					stop();
					// Set after stop, which resets it to -1, so callers can tell a finished clip
					// from a stopped one.
					remainingTime = 0;
				}
			});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					Log.i(TAG, "onError. " + "what:" + what + " extra:"
							+ extra);
					stop();
					return true;
				}

			});

			mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer player, int what, int extra) {
					Log.i(TAG, "onInfo. " + "what:" + what + " extra:"
							+ extra);
					return false;
				}

			});

		} catch (Exception e) {
			Log.i(TAG, "onException");
			this.stop();
		}
	}

	private void startPlayback() {
		MediaPlayer player = getPlayer();
		player.start();
		state = STATE_PLAYING;
		Log.i(TAG, "play");
		sendBroadcast(new Intent(AppConstants.actionWhisperPlay));

	}
	
	/**
	 * A stopped clip is played again from the start on a new player, and a paused one continues;
	 * idle or playing states do nothing.
	 */
	public final void resume(){
		if (url != null) {
			if (state == STATE_STOPPED) {
				play(url);
			}else if(state == STATE_PAUSED){
				startPlayback();
			}
		}
	}

	/**
	 * The stop broadcast is sent only when a player existed.
	 */
	public final void stop() {
		Log.i(TAG, "player stop");
		if(mediaPlayer != null){
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		

			remainingTime = -1;
			state = STATE_STOPPED;

			broadcastStatus();
		}
	}

	public final void pause() {
		if (mediaPlayer != null && isPlaying()) {
			mediaPlayer.pause();
			Log.i(TAG, "paused");
			state = STATE_PAUSED;
			broadcastStatus();
		}
	}

	private void broadcastStatus() {
		sendBroadcast(new Intent(AppConstants.actionWhisperStop));
	}

	/**
	 * For example, a 30000 ms clip at 12000 ms gives 18000, and a negative result becomes 0. In
	 * other states the last stored value is returned.
	 */
	public final int getRemainingTime() {
		if (!(mediaPlayer == null || state == STATE_IDLE || state == STATE_STOPPED)) {
			remainingTime = mediaPlayer.getDuration()
					- mediaPlayer.getCurrentPosition();
			if (remainingTime < 0)
				remainingTime = 0;
		}
		return remainingTime;
	}

	public final boolean isPlaying() {
		return (state == STATE_PLAYING);
	}

	/**
	 * Every bind returns this same binder, which exposes the service itself.
	 */
	public final IBinder binder = new VoiceBinder();

	public final class VoiceBinder extends Binder {
		public final VoiceService getService() {
			return VoiceService.this;
		}
	}

}
