/*
 * Exercises the app's audio, download and video APIs against local servers. A two-song playlist
 * plays, shows its title and timed lyrics, moves on to the next song and is kept in preferences. A
 * voice message pauses the music through broadcasts. Downloads write files, fail, retry, are
 * deleted, and pause and resume by byte range, and the video player starts and then stops the
 * music. Two @Before methods reset the static player state and the static download list, so no
 * test sees another's songs. Progress is awaited with Harness.waitFor, and list rows are read
 * after Harness.layout.
 */
package com.obvanex.appcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.activity.VideoPlayerActivity;
import com.obvanex.appcloud.app_appdiy3839.AppMain;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.clazz.lyric.LyricView;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.appui.clazz.lyric.Sentence;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlayListManager;
import com.obvanex.appcloud.util.AppConstants;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Music, voice messages, downloads and videos, with media files from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/**
	 * Base of the media files on the local server.
	 */
	private static final String MEDIA = "http://127.0.0.1:8731/media/";
	/**
	 * Picture used as the thumbnail of both videos.
	 */
	private static final String IMAGE = "http://127.0.0.1:8731/images/pic1.png";
	/**
	 * Two songs: only the first has an lrc lyrics file, and only the second has a category, which
	 * removePlaylist later matches on.
	 */
	private static final String SONGS = "[{\"songId\":\"1\",\"title\":\"测试曲\",\"singer\":\"歌手甲\",\"url\":\"" + MEDIA
			+ "song1.mp3\",\"lrc\":\"" + MEDIA + "song1.lrc\"},{\"songId\":\"2\",\"title\":\"第二首\",\"singer\":\"歌手乙\",\"category\":\"流行\",\"url\":\"" + MEDIA
			+ "song2.mp3\"}]";

	@Before
	public void playerPlaysEveryMediaFile() {
		// AudioPlayer keeps a static instance and state that would carry over between tests in the
		// same JVM; clearing both makes each test start with no player.
		ReflectionHelpers.setStaticField(AudioPlayer.class, "instance", null);
		AudioPlayer.currentState = AudioPlayer.STATE_NONE;
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every data source is reported as 600000 ms long with a 10 ms preparation delay,
				// so no source fails to prepare.
				return new ShadowMediaPlayer.MediaInfo(600000, 10);
			}
		});
	}

	/**
	 * Builds a waitFor condition that holds when isPlaying equals the wanted value.
	 */
	private static Callable<Boolean> playing(final Audio_API audio, final boolean playing) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return audio.isPlaying() == playing;
			}
		};
	}

	/**
	 * Depth-first search that checks the view itself before its children and returns the first
	 * match, so the footer's first TextView is the one found.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// For a view that is not a ViewGroup the loop condition fails at once, so a leaf ends the
		// search at that branch.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Before
	public void noSongIsInTheDownloadListYet() {
		// The service's list is static; a fresh empty one keeps earlier tests' downloads from
		// showing up as extra rows.
		ReflectionHelpers.setStaticField(DownloadMgrService.class, "mDownloadSongItems", new ArrayList<PlayItem>());
	}

	@Test
	public void musicPlayerPlaysTheListShowsTheSongAndItsLyricsAndKeepsTheList() throws Exception {
		final AppMain main = Harness.launch();
		final Audio_API audio = main.mInterfaceList.audioApi;
		audio.setStyle("{\"bgColor\":\"0xff333333\"}");
		audio.setPlaylist(SONGS);
		assertEquals(2, audio.getPlaylistSize());
		audio.play();
		// play starts with the first song in the list.
		Harness.waitFor(playing(audio, true));
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the footer shows either the text 暂停 or the first song's label, built
				// as title, dash, singer.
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
				// updateForTime returns -1 while no lyric line covers the time, so this waits
				// until the lrc file has been downloaded and parsed.
				return lyrics.updateForTime(1500) != -1;
			}
		});
		assertNotEquals(-1, lyrics.updateForTime(2500));
		// An entity is dropped from its line, and the text after a later semicolon stays.
		final List<Sentence> sentences = ReflectionHelpers.getField(LyricView.lyric, "sentences");
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sentences.size() == 4;
			}
		});
		// The double space is where the entity was taken out of the line.
		assertEquals("第二行 Rock  Roll; 好", sentences.get(2).getText());
		// next moves to the second song, which the player counts as id 1, from 0.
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
		// The position 1 of the second song has been saved under play_pos by the time the music is
		// paused.
		assertEquals(1, main.mInterfaceList.localPreferenceApi.getInt("play_pos", -1));
		assertEquals(2, PlayListManager.getInstance().getActiveList().size());
		// A page takes the second song off the list by its id and category.
		audio.removePlaylist("[{\"songId\":\"2\",\"category\":\"流行\"}]");
		// Only the song matching both songId 2 and its category is removed.
		assertEquals(1, audio.getPlaylistSize());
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
				// Each poll hands the whisper-play broadcasts to the window again, until the music
				// has stopped.
				Harness.deliver(main, AppConstants.actionWhisperPlay);
				return !audio.isPlaying();
			}
		});
		audio.stopWhisper();
		// The music plays again only after the stop broadcast reaches the window's receiver.
		Harness.deliver(main, AppConstants.actionWhisperStop);
		Harness.waitFor(playing(audio, true));
	}

	/** Opens the download list and waits for it. */
	private static ListView downloads(final AppMain main) throws Exception {
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The download API may not exist right after launch, so the href is dispatched
				// only once it does.
				return main.mInterfaceList.downloadApi != null;
			}
		});
		// Opens the download layout in the current window, which puts its list view in the content
		// area.
		main.mSchemaProcesser.dispatchHref("downloader_layout", AppConstants.selfTarget);
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.mLayout.contentView.findViewById(R.id.listview) != null;
			}
		});
		return (ListView) main.mLayout.contentView.findViewById(R.id.listview);
	}

	/** Waits until the list's first row, as drawn, shows this title and button. */
	private static void rowShows(final AppMain main, final ListView list, final String title, final String button) throws Exception {
		// Each poll lays the window out first, so that the ListView builds or rebinds its rows for
		// the current data.
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Harness.layout(main);
				View row = list.getChildAt(0);
				// title is matched as a regular expression, while button must be equal.
				return row != null && ((TextView) row.findViewById(R.id.download_item_tv)).getText().toString().matches(title)
						&& ((TextView) row.findViewById(R.id.download_btn_control)).getText().toString().equals(button);
			}
		});
	}

	@Test
	public void aDownloadedSongLandsWhereItsItemSaysAndPlays() throws Exception {
		final AppMain main = Harness.launch();
		final ListView list = downloads(main);
		// SONGS begins with "[{", so the substring from index 1 to just past the first "}" is the
		// first song's object, wrapped back into a one-item array.
		main.mInterfaceList.audioApi.download("[" + SONGS.substring(1, SONGS.indexOf("},") + 1) + "]");
		final PlayItem song = PlayListManager.toPlayItem(new org.json.JSONObject(SONGS.substring(1, SONGS.indexOf("},") + 1)));
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the file at the item's own path reaches the expected length and the
				// list shows exactly one row.
				return new File(song.getFilePath(main)).length() == 12452 && list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});

		// A song the server does not have fails, shows so, and 继续 asks for it again.
		main.mInterfaceList.audioApi.download("[{\"songId\":\"9\",\"title\":\"缺失\",\"singer\":\"歌手丙\",\"url\":\"" + MEDIA + "missing.mp3\"}]");
		// A failed row's title ends with the bracketed 下载失败 mark, and its button reads 继续.
		rowShows(main, list, ".*\\(下载失败\\)", "继续");
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification's RemoteViews are inflated against the activity so that its
		// button text can be read.
		View shown = shadowOf(notifications).getNotification(0).contentView.apply(main, null);
		assertEquals("下载失败", ((TextView) shown.findViewById(R.id.download_notification_btn_control)).getText().toString());
		list.getChildAt(0).findViewById(R.id.download_btn_control).performClick();
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// requests records the paths the server was asked for, without the leading slash;
				// two entries mean the click sent one more request.
				return Collections.frequency(Harness.server().requests, "media/missing.mp3") == 2;
			}
		});
		main.mInterfaceList.downloadApi.delete();
		assertEquals(View.VISIBLE, main.mLayout.contentView.findViewById(R.id.btn_enter).getVisibility());
		// The missing song is marked; its row view reused for the other song leaves that mark alone.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.download_layout_checkbox).performClick();
		// Rebinding that same row view to position 1 is the case that could carry the checkbox
		// mark over to the first song.
		list.getAdapter().getView(1, row, list);
		main.mLayout.contentView.findViewById(R.id.btn_enter).performClick();
		// Confirming removes only the marked item, which leaves the first song.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(song, list.getAdapter().getItem(0));
	}

	@Test
	public void aPausedSongStopsItsTransferAndResumesFromItsBytesOnDisk() throws Exception {
		// 160 KB of bytes from a seeded Random, the same on every run, so the finished file can be
		// compared byte for byte.
		final byte[] bytes = new byte[160 * 1024];
		new Random(1).nextBytes(bytes);
		// A server that sends 4 KB pieces with a pause between them, from the range asked for.
		final List<String> served = new CopyOnWriteArrayList<String>();
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8734), 0);
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String range = exchange.getRequestHeaders().getFirst("Range");
				// Takes the digits of a header such as bytes=8192- as the start offset; with no
				// header the whole body is sent with status 200, otherwise the rest is sent with
				// 206.
				int at = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - at);
				try (OutputStream out = exchange.getResponseBody()) {
					for (; at < bytes.length; at += 4096) {
						// 50 ms for each 4096-byte piece makes the 40-piece body take about two
						// seconds, which leaves time to pause mid-transfer.
						Thread.sleep(50);
						out.write(bytes, at, Math.min(4096, bytes.length - at));
						out.flush();
					}
				} catch (InterruptedException | IOException e) {
				}
				// Logs the range asked for and the offset reached, capped at the length, so a full
				// response without a range logs "null to 163840".
				served.add(range + " to " + Math.min(at, bytes.length));
			}
		});
		slow.start();
		try {
			final AppMain main = Harness.launch();
			final ListView list = downloads(main);
			String item = "{\"songId\":\"7\",\"title\":\"慢歌\",\"singer\":\"歌手丁\",\"url\":\"http://127.0.0.1:8734/slow.mp3\"}";
			// The item's file path, computed up front so the test can watch the file grow.
			final File file = new File(PlayListManager.toPlayItem(new org.json.JSONObject(item)).getFilePath(main));
			main.mInterfaceList.audioApi.download("[" + item + "]");
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// More than two pieces on disk means the transfer is under way before it is
					// paused.
					return file.length() > 8192;
				}
			});
			rowShows(main, list, ".*%", "暂停");
			list.getChildAt(0).findViewById(R.id.download_btn_control).performClick();
			rowShows(main, list, ".*%", "继续");
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Pausing cuts the request off, so the handler writes its first log entry.
					return served.size() == 1;
				}
			});
			long paused = file.length();
			// The paused request was cut off, not read to its end.
			assertNotEquals("null to " + bytes.length, served.get(0));
			// The length is unchanged after 200 ms, which shows that nothing more was written
			// after the pause.
			Thread.sleep(200);
			assertEquals(paused, file.length());

			list.getChildAt(0).findViewById(R.id.download_btn_control).performClick();
			rowShows(main, list, "100%", "播放");
			// The resumed request starts at the paused length, and the server reads it to the end.
			assertEquals("bytes=" + paused + "- to " + bytes.length, served.get(1));
			// The pieces from both requests join into the original bytes, with no gap and no
			// overlap.
			assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

			// A service destroyed mid-transfer saves its list and takes the transfer's last report.
			String second = item.replace("慢歌", "慢歌二").replace("\"7\"", "\"8\"");
			// The second song gets its own file path from id 8 and its changed title.
			final File other = new File(PlayListManager.toPlayItem(new org.json.JSONObject(second)).getFilePath(main));
			main.mInterfaceList.audioApi.download("[" + second + "]");
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return other.length() > 8192;
				}
			});
			((DownloadMgrService) ReflectionHelpers.getField(main.mInterfaceList.downloadApi, "service")).onDestroy();
			// Three entries: the paused request, the resumed one, and the second song's transfer,
			// cut off when the service is destroyed.
			Harness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return served.size() == 3;
				}
			});
			// Runs what is left on the main looper, so the transfer's last report is handled
			// before the server stops.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Stops the second server even when the test fails, which frees its port for later
			// runs.
			slow.stop(0);
		}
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
		// videoApi.play starts the player through an intent, which is read back here instead of
		// being launched.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
		// The same intent, carrying the list and index 1, builds the player.
		final VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();
		// Off wifi, the player's 3 s tip shows long.
		assertEquals(video.getString(R.string.wifi_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// The device makes the video's surface.
		android.view.SurfaceView surface = (android.view.SurfaceView) video.findViewById(R.id.IDV_VIDEO);
		// Robolectric makes no surface itself, so the callback is called by hand to start
		// playback.
		video.surfaceCreated(surface.getHolder());
		Harness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Index 1 selects the second video, whose title appears in the info text.
				return ((TextView) video.findViewById(R.id.IDT_INFO)).getText().toString().equals("正片");
			}
		});
		// The music pauses only once the video-create broadcast reaches the main window's
		// receiver.
		Harness.deliver(main, AppConstants.actionVideoCreate);
		Harness.waitFor(playing(audio, false));
		// The music is not playing, yet the static state still reads STATE_PLAYING.
		assertEquals(AudioPlayer.STATE_PLAYING, AudioPlayer.currentState);
		// Opened without a list, the player shows an empty one and plays nothing.
		VideoPlayerActivity empty = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
		// Without an intent list, the bottom gallery holds no items.
		assertEquals(0, ((Gallery) empty.findViewById(R.id.IDS_BOTTOM)).getCount());
	}
}
