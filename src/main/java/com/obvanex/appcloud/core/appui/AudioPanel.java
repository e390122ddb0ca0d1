/*
 * Owns the music bar in the layout's bottom area and forwards its buttons to the shared
 * AudioPlayer, keeping PlayListManager's saved position in step with what plays. setStyle must run
 * before setDuration, setStatus or setSongInfo, because it creates the views they write to. The
 * lyric page, the playlist display and downloads are reached through the activity's interface
 * list. onDestroy removes the bar, and the next setStyle builds a fresh one.
 */
package com.obvanex.appcloud.core.appui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.layout.LayoutPosition;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlayListManager;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The music player: the bar over the footer with the song, its time and the play and next
 * buttons, driving AudioPlayer over PlayListManager's list. Tapping the song opens the player
 * page.
 */
public final class AudioPanel extends ActivityHelper {

	private final AudioPlayer player;
	private LinearLayout bar;
	private TextView songText;
	private TextView durationText;
	private Button playButton;

	public AudioPanel(AppcloudActivity activity) {
		super(activity);
		player = AudioPlayer.getInstance(activity.getApplicationContext());
	}

	/**
	 * Shows the bar, in the style's bgColor.
	 */
	public void setStyle(JSONObject style) {
		// The views are built only on the first call. Later calls only recolour the existing bar
		// and show or hide it.
		if (bar == null) {
			bar = new LinearLayout(activity);
			bar.setGravity(Gravity.CENTER_VERTICAL);
			songText = new TextView(activity);
			songText.setSingleLine();
			songText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					expand();
				}
			});
			// Width 0 with weight 1 lets the song text fill whatever space the duration and the
			// buttons leave.
			bar.addView(songText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			durationText = new TextView(activity);
			bar.addView(durationText);
			playButton = button("播放", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle follows the player's own state, not the button's label.
					if (isPlaying()) {
						pause();
					} else {
						play();
					}
				}
			});
			button("下一首", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next();
				}
			});
			layout.addToArea(LayoutPosition.bottom, 0, bar);
		}
		int bgColor = AppConstants.parseColor(JsonUtils.getString(style, "bgColor", null));
		// A parseColor result of -2 is replaced by dark grey. Any other value is used as the
		// colour.
		bar.setBackgroundColor(bgColor == -2 ? Color.DKGRAY : bgColor);
		// visible defaults to true, so a style without it shows the bar.
		bar.setVisibility(JsonUtils.getBoolean(style, "visible", true) ? View.VISIBLE : View.GONE);
	}

	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(listener);
		bar.addView(button);
		return button;
	}

	public boolean isAttributeSetOnce() {
		// True from the first setStyle until onDestroy clears the bar.
		return bar != null;
	}

	public boolean isShowing() {
		return bar != null && bar.getVisibility() == View.VISIBLE;
	}

	public void reDisplay() {
		if (bar != null) {
			bar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the player page with the lyrics.
	 */
	public void expand() {
		activity.mInterfaceList.playerPageApi.showPlayerPage();
	}

	/**
	 * Back to the bar alone.
	 */
	public void pucker() {
		// This only makes the bar visible again. It does not close the player page.
		reDisplay();
	}

	public void setDuration(int duration) {
		// Converts milliseconds to m:ss. For example, 185000 gives 185 seconds, shown as 3:05.
		int seconds = duration / 1000;
		durationText.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
	}

	public void setStatus(int status) {
		// Every state other than playing shows the play label.
		playButton.setText(status == AudioPlayer.STATE_PLAYING ? "暂停" : "播放");
	}

	public void setSongInfo(String songName, String singer, String album, String coverUrl, String lrc) {
		songText.setText(songName + " - " + singer);
	}

	/**
	 * Makes the list the current playlist; unless manualPlay, its first song plays.
	 */
	public void setPlaylist(JSONArray list, boolean manualPlay) {
		// The old list is cleared, the new one is added and position 0 is saved before the display
		// refreshes. That way both playPos(0) and a later play() start from the first song.
		PlayListManager.getInstance().clearList(true);
		PlayListManager.getInstance().addToPlaylist(list);
		PlayListManager.getInstance().savePosition(0);
		activity.mInterfaceList.playListApi.updateDisplay();
		if (!manualPlay) {
			playPos(0);
		}
	}

	public void download(JSONArray list) {
		for (int i = 0; i < list.length(); i++) {
			// Each entry becomes a PlayItem and is queued with tips shown. Download_API drops the
			// request while its service is unbound.
			activity.mInterfaceList.downloadApi.download(PlayListManager.toPlayItem(JsonUtils.getJSONObject(list, i)), true);
		}
	}

	public void playPos(int pos) {
		// The player starts first, and then the index is saved so that play() can come back to it.
		player.playIndex(pos);
		PlayListManager.getInstance().savePosition(pos);
	}

	/**
	 * Goes on where the music stopped, or plays the saved position of the list.
	 */
	public void play() {
		// resume() is tried first. Only when it fails and nothing is playing does the saved
		// position start again.
		if (!player.resume() && !player.isPlaying()) {
			playPos(PlayListManager.getInstance().loadPosition());
		}
	}

	/**
	 * Pauses for something in front, remembering whether the music played.
	 */
	public void forePause() {
		player.pauseAndRemember();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void restart() {
		player.playCurrent();
	}

	public void next() {
		player.playNext();
		// Saves whatever index the player reports after moving on.
		PlayListManager.getInstance().savePosition(player.getCurrentIndex());
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public int getPlayPosition() {
		return player.getCurrentPosition();
	}

	public PlayItem getCurrentItem() {
		return player.getCurrentItem();
	}

	public int getCurrentId() {
		return player.getCurrentIndex();
	}

	public int getPlayState() {
		return player.getState();
	}

	public void onViewPagerSwitchPos(int pos) {
		activity.mInterfaceList.playerPageApi.switchToPos(pos);
	}

	public void onDestroy(AppcloudActivity activity) {
		// Nulling the bar lets a later setStyle build it again. Until then, the methods that write
		// to its views must not be called.
		if (bar != null) {
			layout.removeFromArea(LayoutPosition.bottom, bar);
			bar = null;
		}
	}
}
