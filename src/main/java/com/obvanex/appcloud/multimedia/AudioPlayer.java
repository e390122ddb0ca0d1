/*
 * Plays the PlayListManager playlist through one lazily created MediaPlayer held by a singleton,
 * and reports each change as a broadcast on audioControlAction, which AudioControlReceiver
 * handles. The play path runs selectItem, then a type 2 broadcast of the item, then prepare, which
 * stops and resets the player. prepare then resolves non-mp3 http urls through ContentTask before
 * prepareUrl calls prepareAsync, and onPrepared starts playback. The ready flag keeps overlapping
 * operations off the player, and the instance state field tracks the current state. The static
 * currentState keeps a snapshot across interruptions. Completion, errors and the watchdog timer
 * all advance through playNext, whose choice depends on the static playMode.
 */
package com.obvanex.appcloud.multimedia;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.util.ContentTask;
import com.obvanex.appcloud.util.StatsHelper;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class AudioPlayer {

	/**
	 * Cleared while a seek, resume or prepare step is in flight; prepare refuses and seekTo does
	 * nothing while it is false.
	 */
	private boolean ready = false; // 播放器实例是否空闲
	private boolean autoPlay = true;
	/**
	 * Order matters: prepare compares state against STATE_STOPPED, so playing, paused and
	 * whisper-paused all count as active.
	 */
	public static int STATE_NONE = -1;
	public static int STATE_STOPPED = 0;
	public static int STATE_PLAYING = 1;
	public static int STATE_PAUSED = 2;
	public static int STATE_WHISPER_PAUSED = 3;
	public static String audioControlTypeKey = "audio_control_type";
	/**
	 * Used both as the action of every broadcast sent here and as the action AudioControlReceiver
	 * matches.
	 */
	public static String audioControlAction = "com.obvanex.appcloud.app_appdiy3839.AudioControlReceiver";
	public int state = STATE_NONE; // 播放器状态
	public PlayItem currentItem;
	/**
	 * Counts consecutive player errors; onPrepared resets it to 0.
	 */
	public static int errorCount = 0;

	/**
	 * Written only by pauseAndRemember and read by AudioControlReceiver to decide whether to
	 * resume.
	 */
	public static int currentState = STATE_NONE;

	public static PlayMode playMode = PlayMode.PLAY_MODE_CYCLE;

	public static enum PlayMode {
		PLAY_MODE_CYCLE(0), PLAY_MODE_RANDOM(1), PLAY_MODE_SINGLE(2);

		private int value = 0;

		private PlayMode(int value) { // 必须是private的，否则编译错误
			this.value = value;
		}

		/**
		 * Returns null for values outside 0 to 2; cyclePlayMode always passes a value in range.
		 */
		public static PlayMode valueOf(int value) { // 手写的从int到enum的转换函数
			switch (value) {
			case 0:
				return PLAY_MODE_CYCLE;
			case 1:
				return PLAY_MODE_RANDOM;
			case 2:
				return PLAY_MODE_SINGLE;

			default:
				return null;
			}
		}

		public final int getValue() {
			return value;
		}
	}

	/**
	 * Created on the first getInstance call and kept for the process; the context given then is
	 * the one used for every broadcast.
	 */
	private static AudioPlayer instance = null;
	MediaPlayer mediaPlayer;
	String TAG = "AudioPlayer";
	private Context context;
	private Timer timer;
	int duration = 0;
	private ContentTask realUrlLoader;
	/**
	 * Set by pauseForWhisper and cleared once buffering or a seek shows the current position is
	 * covered.
	 */
	boolean resumeOnBuffer = false;
	int bufferPercent = 0;

	private AudioPlayer(Context context) {
		super();
		this.currentItem = null;
		this.context = context;
		this.duration = 0;
		this.autoPlay = true;
		this.ready = true;
		this.state = STATE_NONE;
	}

	/**
	 * The context argument is ignored on every call after the first.
	 */
	public static AudioPlayer getInstance(Context context) {
		if (instance == null) {
			instance = new AudioPlayer(context);
		}
		return instance;
	}

	/**
	 * Gives -1 when there is no current item, the playlist is empty, or the item is not in the
	 * list.
	 */
	public final int getCurrentIndex() {
		int result = -1;
		if (currentItem != null) {
			List<PlayItem> list = PlayListManager.getInstance().getPlaylist();
			if (list.size() != 0)
				result = list.indexOf(currentItem);
		}
		return result;
	}

	public final PlayItem getCurrentItem() {
		return currentItem;
	}

	public final int getDuration() {
		return duration;
	}

	/**
	 * Gives 0 when there is no player or the call throws in the player's current state.
	 */
	public final int getCurrentPosition() {
		int result = 0;
		if (mediaPlayer != null) {
			try {
				result = mediaPlayer.getCurrentPosition();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * selectItem inside playIndex rejects every out-of-range position, including one equal to the
	 * list size.
	 */
	public final void playAtIndex(int position) {
		int n = PlayListManager.getInstance().getPlaylist().size();
		if (n >= position) {
			this.playIndex(position);
		}
	}

	/**
	 * The key is matched against each item's artist and the first match wins; with no match the
	 * index stays -1 and playIndex returns false. keyType is only null-checked.
	 */
	public final void playByKey(String key, String keyType) {
		if (key == null || keyType == null)
			return;
		int n = PlayListManager.getInstance().getPlaylist().size();
		int index = -1;
		for (int i = 0; i < n; i++) {
			if (key.equals(PlayListManager.getInstance().getPlaylist().get(i).artist)) {
				index = i;
				break;
			}
		}
		this.playIndex(index);
	}

	/**
	 * Stores the state before pausing so AudioControlReceiver can later tell whether to resume.
	 */
	public final void pauseAndRemember() {
		currentState = state;
		pause();
	}

	/**
	 * state becomes paused at once while the actual pause and its broadcast run on a new thread.
	 * Returns false only when there is no player, and the watchdog restarts in every case.
	 */
	public final boolean pause() {
		boolean result = true;
		if (mediaPlayer != null) {
			synchronized (mediaPlayer) {
				state = STATE_PAUSED;
				if (!ready)
					return true;
				// The thread keeps its own reference so it acts on this player even if stop clears
				// the field first.
				final MediaPlayer pausing = mediaPlayer;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						ready = false;
						ready = true;

						pausing.pause();
						broadcastState(0, STATE_PAUSED);
					}
				});
				thread.start();
			}
		} else {
			result = false;
		}
		resetWatchdog();
		return result;
	}

	/**
	 * Only a player that exists and is not playing can resume; otherwise it returns false.
	 */
	public final boolean resume() {
		boolean result = true;
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			synchronized (mediaPlayer) {
				state = STATE_PLAYING;
				if (!ready)
					return true;
				// A position of 0 or less means nothing has played on this player yet, so the next
				// track is started instead.
				if (mediaPlayer.getCurrentPosition() <= 0) {
					playNext();
				} else {
					final MediaPlayer resuming = mediaPlayer;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							ready = false;
							resuming.start();
							ready = true;
							broadcastState(0, STATE_PLAYING);
						}
					});
					thread.start();
				}
			}
		} else {
			result = false;
		}
		resetWatchdog();
		return result;
	}

	/**
	 * ready stays false until the seek call returns, so a seek issued in the meantime is dropped;
	 * onSeekComplete may then broadcast a resume.
	 */
	public final void seekTo(final int position) {
		if (mediaPlayer != null) {
			synchronized (mediaPlayer) {
				if(ready){
					ready = false;
					final MediaPlayer seeking = mediaPlayer;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							seeking.seekTo(position);
							ready = true;
						}
					});
					thread.start();
				}
			}
		}
	}

	/**
	 * No broadcast is sent here; the buffering and seek listeners send type 5 later because
	 * resumeOnBuffer is set.
	 */
	public final void pauseForWhisper() {
		state = STATE_WHISPER_PAUSED;
		resumeOnBuffer = true;
		mediaPlayer.pause();
	}

	/**
	 * Returns false for an out-of-range position, or when the same item is already playing so that
	 * it is not restarted; otherwise currentItem changes before any preparing happens.
	 */
	public final boolean selectItem(int position) {
		List<PlayItem> playList = PlayListManager.getInstance().getPlaylist();
			if ((position < 0) || (position >= playList.size())) {
			return false;
		}

		PlayItem temp = playList.get(position);
		if ((currentItem != null) && currentItem.equals(temp)) {
			if (isPlaying()) {
				return false;
			}
		}
		currentItem = temp; // 切换到新的item
		return true;
	}

	public final void playCurrent() {
		int position = this.getCurrentIndex();
		this.playIndex(position);
	}

	/**
	 * For example, position 2 in a list of 5 selects the third item and broadcasts it as type 2. A
	 * downloaded item (status 0) then plays from its local file with bufferPercent set to 100.
	 */
	public final boolean playIndex(int position) {
		if (!this.selectItem(position)) {
			return false;
		}
		List<PlayItem> playList = PlayListManager.getInstance().getPlaylist();

		if ((position < 0) || (position >= playList.size())) {
			return false;
		}

		PlayItem temp = playList.get(position);
		Intent intent = new Intent();
		intent.setAction(audioControlAction);
		intent.putExtra(audioControlTypeKey, 2);
		Bundle bundle = new Bundle();
		bundle.putSerializable("songinfo_key", temp);
		intent.putExtras(bundle);
		this.context.sendBroadcast(intent);

		StatsHelper.trackPage(null);

		String url = temp.url;
		bufferPercent = 0;
		// 已下载完成的项目从本地播放
		if(temp.getStatus() == 0){
			url = temp.getFilePath(context);
			bufferPercent = 100;
		}
		boolean result = this.prepare(url);
		return result;
	}

	/**
	 * Returns null for an empty list, the new title on success, and "" when playIndex refuses.
	 */
	public final String playNext() {
		String result = null;
		List<PlayItem> list = PlayListManager.getInstance().getPlaylist();
		int n = list.size();
		if (n == 0) {
			return null;
		}
		int position = -1;
		if (currentItem != null) {
			position = list.indexOf(currentItem);
		}
		switch (playMode) {
		case PLAY_MODE_RANDOM:
			position = new Random().nextInt(n);
			break;
		case PLAY_MODE_CYCLE:
			// With 4 items and the current one at index 3, (3+1)%4 gives 0; with no current item,
			// -1+1 gives 0.
			position = (position + 1) % n;
			break;
		case PLAY_MODE_SINGLE:
			// -1 makes playIndex refuse, so in single mode a finished track is followed by
			// nothing.
			position = -1;
			break;
		}
		if (this.playIndex(position)) {
			result = list.get(position).title;
		} else {
			result = "";
		}
		return result;
	}

	public final void setAutoPlay(boolean val) {
		autoPlay = val;
	}

	public final String playPrevious() {
		String result = null;
		List<PlayItem> list = PlayListManager.getInstance().getPlaylist();
		int n = list.size();
		if (n == 0) {
			return null;
		}
		int position = 0;
		if (currentItem != null) {
			position = list.indexOf(currentItem);
		}
		switch (playMode) {
		case PLAY_MODE_RANDOM:
			position = new Random().nextInt(n);
			break;
		case PLAY_MODE_CYCLE: {
			// With 4 items and the current one at index 0, (0-1+4)%4 gives 3; with no current item
			// the start value 0 also leads to the last item.
			position = (position - 1 + n) % n;
			break;
		}
		case PLAY_MODE_SINGLE: {
			position = -1;
			break;
		}
		}
		if (this.playIndex(position)) {
			result = list.get(position).title;
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Listeners are installed only when a new player is created. Returns false while another
	 * operation holds ready; otherwise it returns true before the asynchronous prepare has
	 * finished.
	 */
	private boolean prepare(final String rawUrl) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (mediaPlayer != null) {
				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								try {
									duration = mp.getDuration();
								} catch (Exception e) {
									Log.v(TAG, "get mediaPlayer duration error.");
									// A duration of five minutes is used when the player cannot
									// report one, so position percentages can still be computed.
									duration = 5*60*1000;
								}
								// Duration is broadcast as type 1 before playback starts so the UI
								// has it with the playing state.
								broadcastState(1, duration);
								state = STATE_PLAYING;
								mp.start();
								broadcastState(0,
										STATE_PLAYING);
								errorCount = 0;
							}
						});
				mediaPlayer
						.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							@Override
							public void onBufferingUpdate(MediaPlayer mp,
									int percent) {
								bufferPercent = percent;
								if (duration > 0) {
									// For example, at 60000 ms of a 240000 ms track the target is
									// 25, and playback resumes once percent reaches 25 or more.
									int targetPercent = mediaPlayer.getCurrentPosition() * 100 / duration;
									if (resumeOnBuffer
											&& targetPercent < percent + 1) {
										resumeOnBuffer = false;
										broadcastState(5, 0);
										state = STATE_PLAYING;
									}
								}
							}
						});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						state = STATE_STOPPED;
						broadcastState(0, STATE_STOPPED);
						// The first two consecutive errors skip to the next track; from the third
						// on, playback stays stopped.
						if(++errorCount < 3)
							playNext();
						return true;
					}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Advances according to playMode once the stopped state has been
						// announced.
						broadcastState(0, STATE_STOPPED);
						playNext();
					}
				});
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Same coverage test as the buffering listener, but uses the last buffer
						// percent seen.
						int targetPercent = mediaPlayer
								.getCurrentPosition() * 100 / duration;
						if (bufferPercent >= targetPercent) {
							resumeOnBuffer = false;
							broadcastState(5, 0);
							state = STATE_PLAYING;
						}
					}
				});
			}
		}

		synchronized (mediaPlayer) {
			if (!ready)
				return false;
			ready = false;
			// stop can throw in some player states, and that exception is ignored because reset
			// follows either way.
			if (state > STATE_STOPPED)
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException e) {
				}
			state = STATE_STOPPED;
			broadcastState(0, STATE_STOPPED);
			mediaPlayer.reset();
			ready = true;
			// The url field is shared with prepareUrl and with the loader callback, which may
			// replace it.
			this.url = rawUrl;
			if (this.url != null && this.url.startsWith("http") && !this.url.endsWith(".mp3")) {
				// Any earlier lookup is cancelled so that only the latest request reaches
				// prepareUrl.
				if (realUrlLoader != null) {
					realUrlLoader.cancel(true);
					realUrlLoader = null;
				}
				realUrlLoader = new ContentTask(context, new ContentTask.Player() {
					@Override
					public void play(String content) {
						url = content;
						// An empty or null lookup result falls back to the raw url.
						if (url == null || url.length() == 0) {
							url = rawUrl;
						}
						prepareUrl();
					}
				});
				Log.i(TAG, "rawUrl:" + rawUrl);
				realUrlLoader.execute(rawUrl);
			} else {
				prepareUrl();
			}
			return true;
		}
	}

	/**
	 * setDataSource is skipped for an empty url, but prepareAsync is still attempted. Failures are
	 * only printed, and the watchdog restarts afterwards.
	 */
	protected final void prepareUrl() {
		try {
			Log.i(TAG, "play realurl:" + url);
			if (url != null && url.length() > 0)
				mediaPlayer.setDataSource(this.url);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			mediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resetWatchdog();
	}

	/**
	 * Clearing mediaPlayer makes the next prepare build a fresh player with new listeners.
	 */
	public final void stop() {
		if (mediaPlayer != null) {
			// The stopping player is taken off the field at once, so a track started before the
			// thread ends gets a new player.
			final MediaPlayer stopping = mediaPlayer;
			mediaPlayer = null;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (getState() > STATE_STOPPED) {
						try {
							stopping.stop();
							state = STATE_STOPPED;
							broadcastState(0, STATE_STOPPED);
						} catch (IllegalStateException e) {
						}
					}
					
					stopping.reset();
					stopping.release();
				}
			});
			thread.start();
			currentItem = null;
			duration = 0;
			state = STATE_STOPPED;
		}
	}

	/**
	 * A whisper pause counts as playing, so selectItem will not restart the current item during
	 * one.
	 */
	public final boolean isPlaying() {
		return mediaPlayer != null
				&& (state == STATE_PLAYING || state == STATE_WHISPER_PAUSED);
	}

	public final int getState() {
		return this.state;
	}

	private String url;

	/**
	 * Only one timer exists at a time; every pause, resume and prepareUrl call restarts the
	 * countdown.
	 */
	private void resetWatchdog() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		// 15秒后仍未就绪则切到下一首
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The skip happens only if some operation still holds ready when the timer fires.
				if (!ready) {
					Log.v("AudioPlayerNew", "play error: timer XXXXXXX");
					playNext();
				}
				timer = null;
			}
		}, 15000);
	}

	/**
	 * Every value goes under "status", whether it is a state, a duration or the 0 sent with type
	 * 5.
	 */
	public final void broadcastState(int stateType, int state) {
		Intent intent = new Intent();
		intent.setAction(audioControlAction);
		intent.putExtra(audioControlTypeKey, stateType);
		intent.putExtra("status", state);
		context.sendBroadcast(intent);
	}

	/**
	 * Steps CYCLE(0) to RANDOM(1) to SINGLE(2), and back to CYCLE because (2+1)%3 is 0.
	 */
	public static void cyclePlayMode() {
		playMode = PlayMode.valueOf((playMode.getValue() + 1) % 3);
	}
}
