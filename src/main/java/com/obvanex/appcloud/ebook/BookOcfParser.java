/*
 * Reads a book's table of contents from META-INF/book.ncx under the given directory once, at
 * construction, and then serves chapter titles, order numbers, nested title paths and per-chapter
 * text files from that parsed index. parseNcx fills a single BookIndexInfo, and the accessors read
 * its chapters list. getChapterFile joins rootDir, the NCX rootpath text and a chapter's src to
 * find the chapter markup. extractParagraphs then writes that markup's paragraph text into a cache
 * file under a chapters folder, which later calls reuse. If the NCX cannot be opened, the index
 * keeps zero chapters.
 */
package com.obvanex.appcloud.ebook;

import android.util.Xml;

import com.obvanex.appcloud.util.AppConstants;
import com.obvanex.appcloud.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public class BookOcfParser implements Serializable {
	private BookIndexInfo indexInfo = null;
	private String rootDir = null;

	public BookOcfParser(String bookPath) {
		rootDir = bookPath;
		indexInfo = new BookIndexInfo();
		// indexInfo has to exist before this call, because parseNcx writes straight into it.
		parseNcx(indexInfo, openStream(rootDir + File.separator + "META-INF/book.ncx"));
	}
	
	/**
	 * 返回书中资源文件流
	 * @param res
	 * 			资源路径
	 * @return
	 * 			资源输入流
	 */
	private static InputStream openStream(String res) {
		// Any failure to open the file is printed and turned into a null return. Both callers
		// treat null as nothing to parse.
		InputStream is = null;
		try {
			is = FileUtil.readFileToStream(new File(res));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return is;
	}
	
	/**
	 * 解析NCX文档
	 * @param info
	 * 			图书索引信息
	 * @param is
	 * 			NCX文档流
	 */
	@SuppressWarnings("unchecked")
	private void parseNcx(BookIndexInfo info, InputStream is) {
		if (is == null) {
			return;
		}
		
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			// stack holds the innermost open docAuthor, docTitle, navPoint or navLabel element, so
			// a text element can be routed to the right field. subTitleStack holds the label text
			// of each navPoint still open, outermost first.
			Stack<String> stack = new Stack();
			Stack<String> subTitleStack = new Stack();
			
			xmlPullParser.setInput(is, "UTF-8");
			int event = xmlPullParser.getEventType();
			// chapter is one slot. A nested navPoint start replaces the outer entry, and the inner
			// end tag adds that entry and clears the slot. So only navPoints without nested
			// navPoints reach info.chapters, in document order.
			ChapterInfo chapter = null;
			String parent = null;
			
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						parent = xmlPullParser.getName();
						if (parent.equalsIgnoreCase("rootpath")) {
							info.rootPath = xmlPullParser.nextText();
						} else if (parent.equalsIgnoreCase("docAuthor")) {
							stack.push(parent);
						} else if (parent.equalsIgnoreCase("docTitle")) {
							stack.push(parent);
						} else if (parent.equalsIgnoreCase("navPoint")) {
							stack.push(parent);
							
							// The play order is read by name. A missing or empty value gives 0.
							String playOrder = xmlPullParser.getAttributeValue(null, "playOrder");
							chapter = new ChapterInfo();
							
							if (playOrder != null && playOrder.length() !=0) {
							    chapter.order = Integer.parseInt(playOrder);
							} else {
							    chapter.order = 0;
							}
							
						} else if (parent.equalsIgnoreCase("navLabel")) {
							stack.push(parent);
						} else if (parent.equalsIgnoreCase("text")) {
							// peek on an empty stack throws. That ends parsing through the catch
							// below, keeping whatever was collected so far.
							if (stack.peek().equalsIgnoreCase("docAuthor")) {
								info.author = xmlPullParser.nextText();
							} else if (stack.peek().equalsIgnoreCase("docTitle")) {
								info.title = xmlPullParser.nextText();
							} else if (stack.peek().equalsIgnoreCase("navLabel")) {
								chapter.title = xmlPullParser.nextText();
								// The label is kept here so that navPoints nested deeper can read
								// it as an ancestor title.
								subTitleStack.add(chapter.title);
							}
						} else if (parent.equalsIgnoreCase("content") && stack.peek().equalsIgnoreCase("navPoint")) {
							chapter.src = xmlPullParser.getAttributeValue(null, "src");
						}
						break;
					case XmlPullParser.END_TAG:
						parent = null;
						String name = xmlPullParser.getName();
						if (name.equalsIgnoreCase("docAuthor") || name.equalsIgnoreCase("docTitle") || 
								name.equalsIgnoreCase("navPoint") || name.equalsIgnoreCase("navLabel")) {
							parent = stack.pop();
						}

						// Popping at a navPoint end removes this chapter's own label and leaves
						// only the labels of its enclosing navPoints.
						if (parent != null && parent.equalsIgnoreCase("navPoint")) {
							if (subTitleStack.size() > 0)
								subTitleStack.pop();
							
							if (chapter != null) {
								// The copy runs from the top of the stack down, so the nearest
								// ancestor comes first. For a section in Chapter 1 of Part A,
								// parentTitles holds Chapter 1, then Part A.
								for (int i = 0; i < subTitleStack.size(); i++) {
									chapter.parentTitles.add(subTitleStack.get(subTitleStack.size()-i-1));
								}
								info.chapters.add(chapter);
								chapter = null;
							}
						}
						break;
				}
				event = xmlPullParser.next();
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 取得章节数目
	 * @return
	 */
	public final int getChapterCount() {
		return indexInfo.chapters.size();
	}
	
	/**
	 * 取得指定章节名称
	 * @param index
	 * 		章节索引
	 * @return
	 */
	public final String getChapterTitle(int index) {
		// An index past the end gives null rather than an exception.
		return (index >= getChapterCount()) 
				? null : indexInfo.chapters.get(index).title;
	}
	
	/**
	 * 取得指定章节路径
	 * @param index
	 * 			章节索引
	 * @return
	 * 			章节路径，多级章节时，显示包括上级章节的索引路径
	 */
	public final String getChapterPath(int index) {
		if (index >= getChapterCount()) {
			return null;
		}
		
		// Ancestor titles are joined in stored order, each followed by a space, and the chapter's
		// own title comes last. The example above gives "Chapter 1 Part A Section".
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < indexInfo.chapters.get(index).parentTitles.size(); i++) {
			stringBuffer.append(indexInfo.chapters.get(index).parentTitles.get(i));
			stringBuffer.append(" ");
		}
		
		return stringBuffer.append(indexInfo.chapters.get(index).title).toString();
	}

	/**
	 * 取得指定章节顺序号
	 * @param index
	 * 			章节索引
	 * @return
	 * 			指定章节顺序号
	 */
	public final int getPlayOrder(int index) {
		return  indexInfo.chapters.get(index).order;
	}
	
	/**
	 * 取得指定章节段落文本文件
	 * @param index
	 * 			指定章节索引
	 * @return
	 * 			指定章节段落文本文件
	 */
	public final File getChapterFile(int index) {
		File file = null;
		
		if (index+1 > indexInfo.chapters.size()) {
			return file;
		}
		
		String src = indexInfo.chapters.get(index).src;
		if (index >= getChapterCount() || src == null) {
			return file;
		}
		
		// The cache name is AppConstants.md5 of src, so one src always maps to one file. Once that
		// file exists, it is returned without reading the source again.
		String chapters =  rootDir + File.separator + "chapters";
		file = new File(chapters + File.separator + AppConstants.md5(src));
		if (!file.exists()) {
			File dir = new File(file.getParent());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The source is rootDir, then the NCX rootpath, then src. If that cannot be opened,
			// nothing is written and the returned File does not exist.
			extractParagraphs(openStream(rootDir + File.separator + indexInfo.rootPath + File.separator + src), file);
		}
		
		return file;
	}

	/**
	 * 提取段落文本，并保存到指定文件中
	 * @param is
	 * 			章节文件
	 * @param file
	 * 			存放文件
	 */
	private static void extractParagraphs(InputStream is, File file) {
		if (is == null) {
			return;
		}
		
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(is, "UTF-8");

			int event = xmlPullParser.getEventType();
			String parent = null;
			String text = null;

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						parent = xmlPullParser.getName();
						// nextText gives the text of a p that holds only text. A p with child
						// elements makes it throw, which lands in the outer catch.
						if (parent.equalsIgnoreCase("p")) {
							text = xmlPullParser.nextText() + "\n";
							try {
								// The file is opened in append mode for each paragraph, so each
								// paragraph extends the earlier ones. The writer uses the platform
								// default charset.
								FileWriter writer = new FileWriter(file, true);
								writer.write(text);
								writer.close();

							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						break;
				}
				event = xmlPullParser.next();
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A half-written cache would be taken as the whole chapter later.
			file.delete();
			try {
				is.close();
			} catch (IOException ex) {
			}
		}
	}
	
	/**
	 * 图书索引信息类
	 */
	public class BookIndexInfo implements Serializable {
		/**
		 * 标题
		 */
		String title;
		/**
		 * 作者
		 */
		String author;
		/**
		 * 图书资源根目录
		 */
		String rootPath;
		/**
		 * 章节列表
		 */
		List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
	}

	/**
	 * Holds one leaf navPoint: order from playOrder, title from its navLabel text, src from its
	 * content element, and parentTitles from the labels of enclosing navPoints.
	 */
	public class ChapterInfo implements Serializable {
		/**
		 * 顺序号
		 */
		int order;
		/**
		 * 章节标题
		 */
		String title;
		/**
		 * 上级标题列表
		 */
		List<String> parentTitles = new ArrayList<String>();
		/**
		 * 章节文件路径
		 */
		String src;
	}
}
