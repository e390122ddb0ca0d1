/*
 * Routes playback broadcasts to the audio and player-page APIs taken from the activity. System and
 * app events (a video opening or closing, a whisper voice starting or stopping, an outgoing call)
 * are acted on only when the receiving context is AppMain. They either force-pause the main audio
 * or resume it if it was playing before. Broadcasts on AudioPlayer's control action carry a type
 * code that selects a UI or playback update.
 */
package com.obvanex.appcloud.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.PlayerPageAPI;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.util.AppConstants;

public class AudioControlReceiver extends BroadcastReceiver {
	AppcloudActivity activity;
	AudioControlReceiver self = this;
	private Audio_API audioApi;
	private PlayerPageAPI playerPageApi;

	public AudioControlReceiver(AppcloudActivity activity) {
		super();
		this.activity = activity;
		// Both API references are read once here, so activity.mInterfaceList must already hold
		// them when the receiver is constructed.
		this.audioApi = activity.mInterfaceList.audioApi;
		this.playerPageApi = activity.mInterfaceList.playerPageApi;

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (context instanceof AppMain && action.equals(AppConstants.actionVideoCreate)) {
			Log.i("AudioControlReceiver", "receive ACTION_VEDIO_CREATE");
			audioApi.forePause();
		} else if (context instanceof AppMain && action.equals(AppConstants.actionVideoClosed)) {
			Log.i("AudioControlReceiver", "receive ACTION_VEDIO_BACK");
			// AudioPlayer.currentState is the snapshot stored by pauseAndRemember, so audio
			// resumes only if it was playing or whisper-paused before the interruption.
			if (AudioPlayer.currentState ==  AudioPlayer.STATE_PLAYING || AudioPlayer.currentState ==  AudioPlayer.STATE_WHISPER_PAUSED) {
				audioApi.play();
			}
		} else if (context instanceof AppMain && action.equals(AppConstants.actionWhisperPlay)) {
			Log.i("AudioControlReceiver", "receive ACTION_WHISPER_PLAY");
			audioApi.forePause();
		} else if (context instanceof AppMain && action.equals(AppConstants.actionWhisperStop)) {
			if (AudioPlayer.currentState ==  AudioPlayer.STATE_PLAYING || AudioPlayer.currentState ==  AudioPlayer.STATE_WHISPER_PAUSED) {
				Log.i("AudioControlReceiver", "receive ACTION_WHISPER_STOP");
				audioApi.play();
			}
			
		} else if (context instanceof AppMain && action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			Log.i("AudioControlReceiver", "receive ACTION_NEW_OUTGOING_CALL");
			audioApi.forePause();
		} else if (action.equals(AudioPlayer.audioControlAction)) {
			// A missing type extra defaults to 0 and is handled as a status update.
			int type = intent.getIntExtra(AudioPlayer.audioControlTypeKey, 0);
			Log.i("AudioControlReceiver", "receive BROADCAST_PLAYSTATE");
			switch (type){
			case 2: {
				Object extra;
				try {
					// Reading a serializable extra can throw while deserializing; a bad or missing
					// item is skipped by leaving the switch.
					extra = intent.getSerializableExtra("songinfo_key");
				} catch (RuntimeException e) {
					Log.w("AudioControlReceiver", "unreadable songinfo_key extra", e);
					break;
				}
				if (!(extra instanceof PlayItem)) {
					break;
				}
				PlayItem item = (PlayItem) extra;
				// Type 2 is sent by AudioPlayer.playIndex with the selected PlayItem under this
				// same key.
				audioApi.setSongInfo(item.title, item.artist, item.album, item.coverUrl, item.lyricKey);
				playerPageApi.setPlayItem(item);
				break;
			}
			case 0: {
				int state = intent.getIntExtra("status", 0);
				audioApi.setStatus(state);
				playerPageApi.setStatus(state);
				// When main playback starts, any whisper voice is stopped so the two do not
				// overlap.
				if(state == AudioPlayer.STATE_PLAYING){
						audioApi.stopWhisper();
				}
				break;
			}
			case 1: {
				// Duration arrives under the "status" key because AudioPlayer.broadcastState puts
				// every value there; onPrepared sends it as type 1.
				int duration = intent.getIntExtra("status", 0);
				audioApi.setDuration(duration);
				break;
			}

			case 3: {
				audioApi.expand();
				break;
			}
			case 4: {
				audioApi.pucker();
				break;
			}
			case 5: {
				// Type 5 is sent when buffering or a seek catches up after a whisper pause;
				// playback restarts only in the AppMain context.
				if (context instanceof AppMain) {
					audioApi.play();
				}
				break;
			}
			case 6: {
				audioApi.reDisplay();
				break;
			}
			}
		}
	}
}
