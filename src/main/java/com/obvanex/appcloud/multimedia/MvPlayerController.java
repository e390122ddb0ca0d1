/*
 * Keeps one shared MediaPlayer and runs its reset, pause, seek and stop on short-lived threads, so
 * the caller never waits on the player. A busy flag makes reset, pause and seekTo drop a request
 * while an earlier one is pending, while stop always runs, clears the player and leaves getPlayer
 * to build a new one on next use. A registered Handler is told when a reset ends (what 10) and
 * gets a delayed what 11 five seconds after each accepted reset.
 */
package com.obvanex.appcloud.multimedia;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 视频播放控制类
 *
 */
public final class MvPlayerController {

	private static Handler playerHandler;
	private static MediaPlayer player;
	/**
	 * Busy flag: reset, pause and seekTo are dropped while another of them, or stop, is still
	 * running on its worker thread. The workers and stop hold the class lock, and a worker that
	 * runs after stop finds no player and does nothing to it.
	 */
	private static boolean ready = true;
	
	public static void setHandler(Handler handler) {
		playerHandler = handler;
	}
	
	public static boolean isReady() {
		return ready;
	}
	
	public static MediaPlayer getPlayer() {
		// A player released by stop is replaced here, and ready is forced back to true so start
		// and the worker operations accept the new player.
		if (player == null) {
			player = new MediaPlayer();
			ready = true;
		}
		return player;
	}
	
	/**
	 * 在子线程中重置播放器，完成后发送消息10；同时延迟5秒发送消息11
	 */
	public static void reset() {
		if (ready) {
			ready = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (MvPlayerController.class) {
						Log.v("MVPlayer", "start reset");
						if (player != null) {
							player.reset();
						}
						Log.v("MVPlayer", "reset end");
						ready = true;
					}
					// Sent after the lock is released and ready is already true, so the handler
					// can start another operation straight away.
					if (playerHandler != null) {
						Message msg = playerHandler.obtainMessage();
						msg.what = 10;
						playerHandler.sendMessage(msg);
					}
				}
			}).start();
			// Posted 5000 ms after the reset is accepted, whether or not the worker has finished
			// by then.
			if (playerHandler != null) {
				Message msg = playerHandler.obtainMessage();
				msg.what = 11;
				playerHandler.sendMessageDelayed(msg, 5*1000);
			}
		}
	}

	public static void pause() {
		if (ready) {
			ready = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (MvPlayerController.class) {
						if (player != null) {
							player.pause();
						}
						ready = true;
					}
				}
			}).start();
		}
	}

	public static void seekTo(int position) {
		final int pos = position;
		if (ready) {
			ready = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (MvPlayerController.class) {
						if (player != null) {
							player.seekTo(pos);
						}
						ready = true;
					}
				}
			}).start();
		}
	}
	
	public static void start() {
		// Runs on the caller's thread; it is skipped while an operation is pending or when no
		// player exists yet.
		if (ready && player != null) {
			player.start();
		}
	}
	
	public static void stop() {
		// Unlike the other operations, stop does not check ready and always schedules its worker;
		// ready stays false until the player has been released.
		ready = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (MvPlayerController.class) {
					// The field is cleared under the lock before stop and release, so any worker
					// that runs later sees null and leaves the released player alone.
					MediaPlayer temp = player;
					player = null;
					if (temp != null) {
						temp.stop();
						temp.release();
					}
					ready = true;
				}
			}
		}).start();
	}
	
}
