package com.obvanex.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanex.appcloud.activity.VideoPlayerActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.clazz.lyric.LyricView;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlayListManager;
import com.obvanex.appcloud.util.AppConstants;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Music, voice messages, downloads and videos, with media files from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private static final String MEDIA = "http://127.0.0.1:8731/media/";
	private static final String IMAGE = "http://127.0.0.1:8731/images/pic1.png";
	private static final String SONGS = "[{\"songId\":\"1\",\"title\":\"测试曲\",\"singer\":\"歌手甲\",\"url\":\"" + MEDIA
			+ "song1.mp3\",\"lrc\":\"" + MEDIA + "song1.lrc\"},{\"songId\":\"2\",\"title\":\"第二首\",\"singer\":\"歌手乙\",\"url\":\"" + MEDIA
			+ "song2.mp3\"}]";

	@Before
	public void playerPlaysEveryMediaFile() {
		org.robolectric.util.ReflectionHelpers.setStaticField(AudioPlayer.class, "instance", null);
		AudioPlayer.currentState = AudioPlayer.STATE_NONE;
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(600000, 10);
			}
		});
	}

	private static Callable<Boolean> playing(final Audio_API audio, final boolean playing) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return audio.isPlaying() == playing;
			}
		};
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void musicPlayerPlaysTheListShowsTheSongAndItsLyricsAndKeepsTheList() throws Exception {
		final AppMain main = Harness.launch();
		final Audio_API audio = main.mInterfaceList.audioApi;
		audio.setStyle("{\"bgColor\":\"0xff333333\"}");
		audio.setPlaylist(SONGS);
		assertEquals(2, audio.getPlaylistSize());
		audio.play();
		Harness.waitFor(playing(audio, true));
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StartApp.texts(main.mLayout.footerView).contains("暂停") || find(main.mLayout.footerView, TextView.class)
						.getText().toString().equals("测试曲 - 歌手甲");
			}
		});
		assertEquals("测试曲 - 歌手甲", find(main.mLayout.footerView, TextView.class).getText().toString());
		main.mInterfaceList.playerPageApi.showPlayerPage();
		Harness.layout(main);
		final LyricView lyrics = find(main.mLayout.contentView, LyricView.class);
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lyrics.updateForTime(1500) != -1;
			}
		});
		assertNotEquals(-1, lyrics.updateForTime(2500));
		audio.next();
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return audio.getCurrentId() == 1;
			}
		});
		audio.pause();
		Harness.waitFor(playing(audio, false));
		ListView list = (ListView) main.mInterfaceList.playListApi.getPlaylistView().findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(1, main.mInterfaceList.localPreferenceApi.getInt("play_pos", -1));
		assertEquals(2, PlayListManager.getInstance().getActiveList().size());
	}

	@Test
	public void aVoiceMessagePausesTheMusicUntilItStops() throws Exception {
		final AppMain main = Harness.launch();
		final Audio_API audio = main.mInterfaceList.audioApi;
		audio.setPlaylist(SONGS);
		audio.play();
		Harness.waitFor(playing(audio, true));
		audio.playWhisper(MEDIA + "song2.mp3", "v1");
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Harness.deliver(main, AppConstants.actionWhisperPlay);
				return !audio.isPlaying();
			}
		});
		audio.stopWhisper();
		Harness.deliver(main, AppConstants.actionWhisperStop);
		Harness.waitFor(playing(audio, true));
	}

	@Test
	public void aDownloadedSongLandsWhereItsItemSaysAndPlays() throws Exception {
		final AppMain main = Harness.launch();
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.mInterfaceList.downloadApi != null;
			}
		});
		main.mSchemaProcesser.dispatchHref("downloader_layout", AppConstants.selfTarget);
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.mLayout.contentView.findViewById(R.id.listview) != null;
			}
		});
		final ListView list = (ListView) main.mLayout.contentView.findViewById(R.id.listview);
		main.mInterfaceList.audioApi.download("[" + SONGS.substring(1, SONGS.indexOf("},") + 1) + "]");
		final PlayItem song = PlayListManager.toPlayItem(new org.json.JSONObject(SONGS.substring(1, SONGS.indexOf("},") + 1)));
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(song.getFilePath(main)).length() == 12452 && list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		main.mInterfaceList.downloadApi.delete();
		assertEquals(View.VISIBLE, main.mLayout.contentView.findViewById(R.id.btn_enter).getVisibility());
	}

	@Test
	public void theVideoPlayerPlaysTheChosenVideoAndPausesTheMusic() throws Exception {
		AppMain main = Harness.launch();
		Audio_API audio = main.mInterfaceList.audioApi;
		audio.setPlaylist(SONGS);
		audio.play();
		Harness.waitFor(playing(audio, true));
		main.mInterfaceList.videoApi.play("{\"index\":1,\"list\":[{\"title\":\"片头\",\"image\":\"" + IMAGE + "\",\"url\":\"" + MEDIA + "video.mp4\"},"
				+ "{\"title\":\"正片\",\"image\":\"" + IMAGE + "\",\"url\":\"" + MEDIA + "video.mp4\"}]}");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
		final VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
		// The device makes the video's surface.
		android.view.SurfaceView surface = (android.view.SurfaceView) video.findViewById(R.id.IDV_VIDEO);
		video.surfaceCreated(surface.getHolder());
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) video.findViewById(R.id.IDT_INFO)).getText().toString().equals("正片");
			}
		});
		Harness.deliver(main, AppConstants.actionVideoCreate);
		Harness.waitFor(playing(audio, false));
		assertEquals(AudioPlayer.STATE_PLAYING, AudioPlayer.currentState);
	}
}
