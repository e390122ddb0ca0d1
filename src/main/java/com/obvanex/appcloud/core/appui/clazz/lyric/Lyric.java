/*
 * Holds a song's lyric as a list of sentences ordered by time, and finds the sentence that covers
 * a playback time. load() first parses any cached file for the item, named by the md5 of its lyric
 * key in the player cache dir. It then starts a download whose callback re-parses the fetched file
 * only if the item is still current. Parsing reads the bracketed time tags on each line and may
 * take a whole-song offset from an offset tag. It then sorts the sentences by start, puts a title
 * sentence first and chains the end times so each sentence ends 1 ms before the next one starts.
 */
package com.obvanex.appcloud.core.appui.clazz.lyric;

import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.net.LyricDownloadTask;
import com.obvanex.appcloud.net.NetCallbacks;

import java.io.BufferedReader;
import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lyric implements Serializable {

	private int offset;
	private LyricView view;
	private transient PlayItem playItem;
	private static Logger LOGGER = Logger.getLogger(Lyric.class.getName());

	/**
	 * LyricView reads this list directly. After text is parsed it is sorted by start time, and
	 * each entry ends 1 ms before the next one starts.
	 */
	List<Sentence> sentences = new ArrayList<Sentence>();

	private boolean scrollable = true;
	private long nextStartTime = Integer.MAX_VALUE;
	private String lyricDir;
	private boolean loaded;

	public Lyric(LyricView lyricView) {
		lyricDir = CacheDirs.getCacheDir(lyricView.getContext(), CacheDirs.playerDir);

		loaded = false;
		view = lyricView;
	}

	final public void load(final PlayItem item) {
		// Resets the offset from the item before parsing, because an offset tag in the lyric may
		// overwrite it.
		offset = item.getOffset();
		playItem = item;
		File lyricFile = new File(lyricDir, AppConstants.md5(item.getLyricKey()));
		// An empty or missing cache file has length 0 and goes to parseText(""). That leaves a
		// single "无歌词" sentence until the download completes.
		if (lyricFile.length() > 0) {
			loadFile(lyricFile);
		} else {
			parseText("");
		}
		LyricDownloadTask task = new LyricDownloadTask(view.getContext(), item, new NetCallbacks.DownloadCallback() {

			@Override
			public void onComplete(Object target, Object param) {
				// The playItem check stops a download that finishes after a later load() from
				// replacing the newer item's lyric.
				if (target != null && item.equals(playItem)) {
					loadFile((File) target);
				}
			}
		});
		task.executeParallel(item.getLyricKey());
	}

	public final void loadFile(File file) {
		String str = FileUtil.readFileDetectCharset(file);
		if (str != null && str.trim().length() > 0) {
			// Strips <br/> tags, HTML entities and literal "/n" before the text is parsed.
			str = str.replaceAll("<br\\s*/>", "");
			str = str.replaceAll("&#?\\w+;", "");
			str = str.replaceAll("/n", "");
			parseText(str);
		} else {
			// A blank result deletes the file, so the next load() sees length 0 and does not parse
			// it again.
			file.delete();
		}
	}

	/**
	 * Matches the text between each '[' and the next ']' without the brackets, e.g. "00:10.60"
	 * from "[00:10.60]".
	 */
	private static final Pattern PATTERN = Pattern.compile("(?<=\\[).*?(?=\\])");

	private void parseText(String text) {
		sentences.clear();
		if (text != null && !text.trim().equals("")) {
			sentences.clear();
			try {
				BufferedReader br = new BufferedReader(new StringReader(text));
				String lineStr = "";
				while ((lineStr = br.readLine()) != null) {
					parseLine(lineStr.trim());
				}
				br.close();
				Collections.sort(sentences, new Comparator() {
					public final int compare(Object o1, Object o2) {
						Sentence s1 = (Sentence) o1, s2 = (Sentence) o2;
						return (int) (s1.getStartTime() - s2.getStartTime());
					}
				});
				// When no tagged line gave a sentence, the whole lyric becomes one title sentence
				// that covers 0 to Integer.MAX_VALUE.
				if (sentences.size() == 0) {
					sentences.add(new Sentence(playItem.getTitle(), 0, Integer.MAX_VALUE));
				} else {
					Sentence s = sentences.get(0);
					// Adds a title sentence from 0 up to the first line's start, so times before
					// the first lyric line still map to an index.
					sentences.add(0, new Sentence(playItem.getTitle(), 0, s.getStartTime()));

					// Sets each end to the next start minus 1. For example, starts 0, 10600 and
					// 20000 give ends 10599 and 19999.
					for (int i = 0, len = sentences.size(); i < len; i++) {
						Sentence cur = null;
						if (i + 1 < len) {
							cur = sentences.get(i + 1);
						}
						s = sentences.get(i);
						if (cur != null) {
							s.setEndTime(cur.getStartTime() - 1);
						}
					}

					if (sentences.size() == 1) {
						Sentence sentence = sentences.get(0);
						sentence.setEndTime(Integer.MAX_VALUE);
					} else {
						// The last sentence stays current up to Integer.MAX_VALUE, so indexAt
						// finds it for any later time.
						Sentence sentence = sentences.get(sentences.size() - 1);
						sentence.setEndTime(Integer.MAX_VALUE);
					}
				}
			} catch (Exception e) {
				Logger.getLogger(Lyric.class.getName()).log(Level.SEVERE, null, e);
			}

		} else {
			// Blank text gives one placeholder sentence that covers every time from
			// Integer.MIN_VALUE on.
			sentences.add(new Sentence("无歌词", Integer.MIN_VALUE, Integer.MAX_VALUE));
		}
	}

	/**
	 * [00:10.60][01:30.60]我们都是[00:20]阴沟里的老鼠[00:40]，[00:10.60][01:30.60]都是阴沟里爬出来的老鼠
	 */
	private void parseLine(String line) {
		if (line.equals("")) {
			return;
		}
		Matcher m = PATTERN.matcher(line);
		// preIndex and prelen hold the previous tag's position and inner length, so preIndex +
		// prelen + 2 is the first character after its ']'. searchFrom stops indexOf from finding
		// an earlier, identical tag.
		int preIndex = -1, index = -1, prelen = -1, searchFrom = 0;
		String content, str, tag;
		List<String> times = new ArrayList<String>();
		while (m.find()) {
			tag = m.group();
			str = "[" + tag + "]";
			index = line.indexOf(str, searchFrom);
			// Text between the previous tag and this one closes a group, and every collected time
			// gets that text. For example, in "[00:20]阴沟里的老鼠[00:40]", reaching [00:40] adds
			// "阴沟里的老鼠" at 20000.
			if (preIndex != -1 && index - preIndex > prelen + 1 + 1) {
				content = line.substring(preIndex + prelen + 1 + 1, index);
				for (String time : times) {
					long t = parseTime(time);
					if (t != -1) {
						System.out.println("content = " + content);
						System.out.println("t = " + t);
						// Text longer than 16 characters becomes two sentences, the second
						// starting 1000 ms later. It splits at the last space within the first 15
						// characters, or else at character 15.
						if (content.length() > 16 * 1) {
							String content1 = null;
							String content2 = null;
							int i = content.substring(0, 16 - 1).lastIndexOf(' ');
							if (-1 != i) {
								content1 = content.substring(0, i);
								content2 = content.substring(i, content.length());
							} else {
								content1 = content.substring(0, 16 - 1);
								content2 = content.substring(16 - 1, content.length());
							}
							sentences.add(new Sentence(content1, t));
							sentences.add(new Sentence(content2, t + 1000));
						} else {
							sentences.add(new Sentence(content, t));
						}
					}
				}
				times.clear();
			}
			if (line.substring(preIndex + prelen + 1 + 1, index).equals("")) {
				times.clear();
			}
			times.add(tag);
			searchFrom = index + str.length();
			prelen = tag.length();
			preIndex = index;
		}
		if (!times.isEmpty()) {// 解析出时间
			try {
				// Skips past the last tag's ']' (position + inner length + 2). The index is
				// clamped to the line length, and the rest of the line goes to the remaining
				// times.
				index = index + prelen + 1 + 1;
				content = line.substring(index > line.length() ? line.length() : index);
				// A line made only of tags, such as "[offset:500]", sets the whole-lyric offset
				// when none is set yet and adds no sentence.
				if (content.equals("") && offset == 0) {
					for (String t : times) {
						String[] arr = t.split("\\:");
						if (arr.length == 2) {
							int o;
							if (arr[0].equalsIgnoreCase("offset")) {
								o = Integer.parseInt(arr[1]);
								System.err.println("整体的偏移量：" + o);
							} else {
								continue;
							}
							if (o != Integer.MAX_VALUE) {
								offset = o;
								playItem.setOffset(offset);
								return;
							}
						}
					}
					return;
				}
				for (String time : times) {
					long t = parseTime(time);
					if (t != -1) {
						sentences.add(new Sentence(content, t));
						System.out.println("content = " + content);
						System.out.println("t = " + t);
					}
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Turns "mm:ss" or "mm:ss.xx" into milliseconds, e.g. "01:30.60" gives (1*60+30)*1000 + 60*10
	 * = 90600. It returns -1 for other shapes, for out-of-range fields and for numbers that fail
	 * to parse. An "offset:n" tag sets the offset while it is 0 and also returns -1.
	 */
	private long parseTime(String time) {
		long t = -1;
		String[] arr = time.split("\\:|\\.");
		if (arr.length < 2) {
			return -1;
		}
		int min = 0, sec = 0, mil = 0;
		try {
			if (arr.length == 2) {
				if (offset == 0 && arr[0].equalsIgnoreCase("offset")) {
					offset = Integer.parseInt(arr[1]);
					playItem.setOffset(offset);
					System.err.println("整体的偏移量：" + offset);
				} else {
					min = Integer.parseInt(arr[0]);
					sec = Integer.parseInt(arr[1]);
					if (min >= 0 && sec >= 0 && sec < 60) {
						t = (min * 60 + sec) * 1000L;
					} else {
						throw new RuntimeException("数字不合法!");
					}
				}
			} else if (arr.length == 3) {
				min = Integer.parseInt(arr[0]);
				sec = Integer.parseInt(arr[1]);
				mil = Integer.parseInt(arr[2]);
				if (min >= 0 && sec >= 0 && sec < 60 && mil >= 0 && mil <= 99) {
					t = (min * 60 + sec) * 1000L + mil * 10;
				} else {
					throw new RuntimeException("数字不合法!");
				}
			}
		} catch (Exception e) {
		}
		return t;
	}

	/**
	 * Scans the list in order and returns the first sentence whose inclusive range holds the time,
	 * or -1 when none does.
	 */
	final int indexAt(long time) {
		int ret = -1;
		for (int i = 0; i < sentences.size(); i++) {
			if (sentences.get(i).containsTime(time)) {
				ret = i;
				break;
			}
		}
		return ret;
	}
}
