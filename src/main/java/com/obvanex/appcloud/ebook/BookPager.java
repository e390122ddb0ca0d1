/*
 * Lays out and draws one screen at a time of a plain-text book held as a memory-mapped byte
 * buffer. It splits the text into paragraphs at line-feed bytes and wraps each paragraph to the
 * text width with Paint.breakText. Two byte offsets bracket the visible page: readPosition is
 * where it starts and pageEnd is where the next page starts. nextPage lays out forward from
 * pageEnd; prevPage first walks backward from readPosition, then lays out forward again. With a
 * chapter parser, each chapter is its own file, and running off either end of the buffer loads the
 * neighbouring chapter.
 */
package com.obvanex.appcloud.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.EncodingDetector;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * 排版控制类，负责文本文件读取与页面绘制
 */
public final class BookPager 
{
	/**
	 * 记录加载起始点
	 */
	public static int FROM_START = -1;
	/**
	 * 记录加载结束点
	 */
	public static int FROM_END = -2;

	private Context context;

	/**
	 * 每屏的宽高
	 */
	private int pageWidth, pageHeight;

	/**
	 * 每屏文字的高宽，字体大小
	 */
	private float textWidth, contentHeight;
	/**
	 * Font size in pixels, converted from dp in the constructor and changed through setTextSize.
	 */
	private int textSize;
	/**
	 * 每屏文字行数,标题行数
	 */
	private int lineCount,titleLineCount;
	/**
	 * 正文顶部位置,标题高度
	 */
	private float textTop, titleHeight;
	
	/**
	 * Shared by layout and drawing; drawPage leaves it at the footer size, so recomputeLayout
	 * restores textSize before the layout code measures with it.
	 */
	private Paint paint;
	/**
	 * 文字文件的buffer
	 */
	private MappedByteBuffer fileBuffer = null;
	/**
	 * 文件大小
	 */
	private int fileLength = 0;
	/**
	 * 阅读的起始点
	 */
	private int readPosition = 0;
	/**
	 * 阅读的结束点
	 */
	private int pageEnd = 0;
	/**
	 * 章节数量
	 */
	private int chapterCount = 1;
	/**
	 * 当前章节的索引
	 */
	private int chapterIndex = 0;
	/**
	 * 编码方式
	 */
	private String charsetName = "utf-8";
	/**
	 * 背景图片,页脚颜色
	 */
	private Bitmap background = null;
	/**
	 * 背景缩放矩阵
	 */
	private Matrix backgroundMatrix;
	/**
	 * Holds a resource id until the constructor resolves dayFootColor into a color value.
	 */
	private int footColor = R.color.book_foot;
	/**
	 * 标题栏到顶部的间距
	 */
	public int titleOffset;
	/**
	 * 页脚到底部的间距
	 */
	private int footerOffset;
	/**
	 * 解析后的文字,标题文字
	 */
	private Vector<String> lines = new Vector<String>();
	private Vector<String> titleLines = new Vector<String>();
	/**
	 * 日间文字颜色,夜间文字颜色
	 */
	private int dayTextColor = Color.BLACK;
	private int nightTextColor = Color.parseColor("#ff949494");
	/**
	 * 夜间页脚颜色,日间页脚颜色,日间背景,夜间背景
	 */
	private int nightFootColor = Color.parseColor("#ff454945");
	private int dayFootColor = R.color.book_foot;
	private Bitmap dayBackground = null;
	private Bitmap nightBackground = null;
	/**
	 * 文字颜色
	 */
	private int textColor = Color.BLACK;
	/**
	 * 背景颜色
	 */
	private int bgColor = Color.BLACK;
	/**
	 * 左右页边距，上页边距，下页边距
	 */
	public int marginX = 15, marginTop, marginBottom = 20;
	//页眉文字
	private String bookName = "\u4e66\u540d";
	/**
	 * 行距索引
	 */
	private int lineSpacingIndex = 1;
	/**
	 * 进度位置锁定
	 */
	private boolean progressLocked = false;
	/**
	 * Stays null until drawPage first runs; renderPage redraws onto this stored canvas.
	 */
	private Canvas canvas = null;
	/**
	 * 是否日间模式
	 */
	private boolean dayMode = true;
	/**
	 * 是否显示文章标题，上一次是否显示文章标题
	 */
	private boolean hasTitle = false, lastHasTitle = false;
	/**
	 * Set only by prevPage, and nextPage sets atBookEnd the same way; neither changes the page
	 * when it is set.
	 */
	private boolean atBookStart;//首页
	private boolean atBookEnd;//尾页
	/**
	 * Without a parser, chapterCount stays 1, so forward paging never tries to load another
	 * chapter.
	 */
	private BookOcfParser bookParser;
	public BookPager(Context ctx, int w, int h) 
	{
		context = ctx;
		pageWidth = w;
		pageHeight = h;
		// 页脚颜色资源转换为颜色值
		dayFootColor = context.getResources().getColor(dayFootColor);
		footColor = dayFootColor;

		// 左边距15,字体大小18
		textSize = DensityUtils.dpToPx(18);
		footerOffset = DensityUtils.dpToPx(15);
		marginX = DensityUtils.dpToPx(marginX);
		marginTop = DensityUtils.dpToPx(marginTop)+DensityUtils.topInset;
		marginBottom = DensityUtils.dpToPx(marginBottom);
		// Raw pixels, unlike the dp-converted margins above it.
		titleOffset = 60;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

		// 设置初始标题效果
		hasTitle = prepareChapter(false);
		recomputeLayout(hasTitle);
	}

	/**
	 * 是否日间模式
	 */
	public final boolean isDayMode() {
		return dayMode;
	}
	
	public final void setDayMode(boolean dayMode) {
		this.dayMode = dayMode;
		// The new colors take effect on the next drawPage.
		applyTheme();
	}
	
	public final int getReadPosition() {
		return readPosition;
	}

	public final void setReadPosition(int position) {
		// Both offsets move so the next layout starts here; the value is not range-checked against
		// the buffer.
		pageEnd = position;
		readPosition = position;
	}

	public final int getChapterIndex() {
		return chapterIndex;
	}

	public final void setChapterIndex(int index) {
		chapterIndex = index;
	}
	/**
	 * 加载文件，map映射
	 */
	public final void loadFile(String path, String name) throws IOException
	{
		File file = new File(path);
		long len = file.length();
		fileLength = (int) len;
		// The detected charset decides which newline byte pattern readLineBefore and readLineAt
		// scan for.
		charsetName = EncodingDetector.detectCharset(file);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		FileChannel channel = raf.getChannel();
		fileBuffer = channel.map(MapMode.READ_ONLY, 0L, len);
		raf.close();	// the mapping stays valid after the file is closed
		bookName = name;
	}

	public final void setBookParser(BookOcfParser parser)
			throws FileNotFoundException, IOException 
	{
		bookParser = parser;
		chapterCount = parser.getChapterCount();
		// Opens chapterIndex at readPosition, so set both of those first when resuming a saved
		// spot.
		loadChapter(chapterIndex, readPosition);
	}

	/**
	 * 找到由Position向前的一个行的起始点
	 */
	private byte[] readLineBefore(int position) 
	{
		// Walks back from position to the byte after the previous line feed, ignoring a line feed
		// right before position, which ends the paragraph itself. Example in a single-byte charset
		// with "ab\ncd\n" and position 6: index 5 is skipped and index 2 matches, so i becomes 3
		// and "cd\n" is returned.
		int i;
		// UTF-16 line feeds are two bytes, 0x0A 0x00 in little-endian and 0x00 0x0A in big-endian,
		// and the scan tests each byte offset in turn.
		if (charsetName.equalsIgnoreCase("UTF-16LE")) 
		{
			for (i = position - 2;i > 0;i--) 
			{
				byte b1 = fileBuffer.get(i);
				byte b2 = fileBuffer.get(i + 1);
				if (b1 == 10 && b2 == 0) 
				{
					if (i != position - 2) 
					{
						i += 2;
						break;
					}
				}
			}
		} 
		else if (charsetName.equalsIgnoreCase("UTF-16BE")) 
		{
			for (i = position - 2;i > 0;i--) 
			{
				byte b1 = fileBuffer.get(i);
				byte b2 = fileBuffer.get(i + 1);
				if (b1 == 0 && b2 == 10)
				{
					if (i != position - 2) 
					{
						i += 2;
						break;
					}
				}
			}
		} 
		else {
			for (i = position - 1;i > 0;i--) 
			{
				byte b1 = fileBuffer.get(i);
				if (b1 == 10) 
				{
					if (i != position - 1) 
					{
						i++;
						break;
					}
				}
			}
		}
		// Position 0 (or 1 in UTF-16) leaves i at -1; clamping it makes the result empty. If no
		// line feed is found, the loop stops at i = 0 and the paragraph starts at the buffer head.
		if (i < 0) 
		{
			i = 0;
		}
		int nParaSize = position - i;
		byte[] buf = new byte[nParaSize];
		for (int j = 0; j < nParaSize; j++) 
		{
			buf[j] = fileBuffer.get(i + j);
		}
		return buf;
	}

	/**
	 * 找到由Position向后的第一个行的结束点
	 */
	private byte[] readLineAt(int position) 
	{
		// Returns the bytes from position through the next line feed, including it, or through the
		// end of the buffer. Example: "ab\ncd" from 0 gives "ab\n"; at fileLength it gives an
		// empty array.
		int i = position;
		byte b0 = 0, b1 = 0;
		if (charsetName.equalsIgnoreCase("UTF-16LE")) 
		{
			i = position;
			while (i < fileLength - 1) 
			{
				b0 = fileBuffer.get(i++);
				b1 = fileBuffer.get(i++);
				if (b0 == 10 && b1 == 0)
					break;
			}
		} 
		else if (charsetName.equalsIgnoreCase("UTF-16BE")) 
		{
			i = position;
			while (i < fileLength - 1) 
			{
				b0 = fileBuffer.get(i++);
				b1 = fileBuffer.get(i++);
				if (b0 == 0 && b1 == 10)
					break;
			}
		} 
		else 
		{
			i = position;

			while (i < fileLength) 
			{
				b0 = fileBuffer.get(i++);
				if (b0 == 10)
					break;
			}
		}
		int nParaSize = i - position;
		byte[] buf = new byte[nParaSize];
		for (int j = 0; j < nParaSize; j++) 
		{
			buf[j] = fileBuffer.get(position + j);
		}
		return buf;
	}

	/**
	 * 从阅读结束点向后排版一屏文字
	 */
	private Vector<String> layoutForward(boolean hasTitleM)
			throws FileNotFoundException, IOException 
	{
		// 当前页读完时加载新的章节
		if (pageEnd >= fileLength && chapterIndex + 1 < chapterCount) 
		{
			// The page ran off the end of this chapter, so the next chapter is opened at its first
			// byte.
			loadChapter(chapterIndex + 1, FROM_START);
		}

		// A false argument means the title choice is made again: a title is shown only when the
		// page starts at byte 0 of a chapter.
		if (!hasTitleM) 
		{
			hasTitle = prepareChapter(false);
			recomputeLayout(hasTitle);
		}

		Vector<String> mLines = new Vector<String>();
		String strParagraph = "";
		while (mLines.size() < lineCount && pageEnd < fileLength) 
		{
			byte[] paraBuf = readLineAt(pageEnd);
			// pageEnd first takes the whole paragraph; the block below gives back any part that
			// did not fit.
			pageEnd += paraBuf.length;
			try 
			{
				strParagraph = new String(paraBuf, charsetName);
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			String strReturn = "";
			// The stripped newline is kept so its bytes can be added back when pageEnd is rewound.
			if (strParagraph.indexOf("\r\n") != -1) 
			{
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} 
			else if (strParagraph.indexOf("\n") != -1) 
			{
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			// A blank line still takes up one row, so gaps between paragraphs stay visible.
			if (strParagraph.length() == 0)
				mLines.add(strParagraph);
			while (strParagraph.length() > 0) 
			{
				// Counts how many leading characters fit in textWidth at the paint's current size.
				int nSize = paint.breakText(strParagraph, true, textWidth,
						null);
				if (nSize >= strParagraph.length()) 
				{
					mLines.add(strParagraph);
					strParagraph = "";
					break;
				}
				mLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
				// The page is full mid-paragraph; the rest is carried over to the next page.
				if (mLines.size() >= lineCount)
					break;
			}
			// 如果超过一屏，则根据剩余内容修改下一屏开始的指针
			if (strParagraph.length() != 0) 
			{
				try 
				{
					// Example in UTF-8: a 100-character paragraph with 3 bytes per character plus
					// "\n" is 301 bytes. If 40 characters fit, pageEnd drops by 60*3+1 = 181, so
					// the next page starts at character 41.
					pageEnd -= (strParagraph + strReturn)
							.getBytes(charsetName).length;
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return mLines;
	}

	/**
	 * 从阅读起始点向前排版一屏，返回新的阅读起始点
	 */
	private int layoutBackward(boolean hasTitleM)
			throws FileNotFoundException, IOException 
	{
		if (readPosition <= 0 && chapterIndex > 0) 
		{
			// At the start of a later chapter, the previous chapter is opened at its end so the
			// walk back continues there.
			loadChapter(chapterIndex - 1, FROM_END);
		} 
		else if (readPosition < 0) 
		{
			readPosition = 0;
		}

		// Recomputed for the given title state so that lineCount matches the page being built.
		recomputeLayout(hasTitleM);
		Vector<String> mLines = new Vector<String>();

		// 从阅读起始点向前读取
		String strParagraph = "";
		// Whole paragraphs are prepended until at least lineCount rows exist or the chapter start
		// is reached.
		while (mLines.size() < lineCount && readPosition > 0) 
		{
			Vector<String> paraLines = new Vector<String>();
			byte[] paraBuf = readLineBefore(readPosition);
			readPosition -= paraBuf.length;
			try 
			{
				strParagraph = new String(paraBuf, charsetName);
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");

			if (strParagraph.length() == 0)
				paraLines.add(strParagraph);
			while (strParagraph.length() > 0) 
			{
				int nSize = paint.breakText(strParagraph, true, textWidth,
						null);
				if (nSize >= strParagraph.length()) 
				{
					paraLines.add(strParagraph);
					strParagraph = "";
					break;
				}
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			mLines.addAll(0, paraLines);
		}
		// Extra rows are trimmed from the top, and readPosition moves past their encoded bytes.
		// Example: with lineCount 20 and 23 rows, the first 3 rows are dropped.
		while (mLines.size() > lineCount) 
		{
			try 
			{
				readPosition += mLines.get(0).getBytes(charsetName).length;
				mLines.remove(0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// pageEnd is aligned with the new start so a following layoutForward rebuilds this same
		// page.
		pageEnd = readPosition;
		return readPosition;
	}

	/**
	 * 上一页
	 */
	public final void prevPage() throws IOException {
		// At byte 0 of the first chapter, with the title already shown, only the first-page flag
		// is set.
		if (readPosition <= 0 && chapterIndex == 0 && lastHasTitle) {
			readPosition = 0;
			atBookStart = true;
		} else {
			atBookStart = false;
			lines.clear();
			// 尝试查找上一页是否有标题
			hasTitle = prepareChapter(true);
			recomputeLayout(hasTitle);
			layoutBackward(hasTitle);
			// true keeps the title decision made above, and the rows built forward replace the
			// ones from the backward walk.
			lines = layoutForward(true);
		}
	}

	public final void setPageSize(int w, int h) {
		pageWidth = w;
		pageHeight = h;
		// Only the metrics change; the current rows stay until the next layout.
		recomputeLayout(lastHasTitle);
	}

	/**
	 * 下页
	 */
	public final void nextPage() throws IOException 
	{
		// At the end of the last chapter only the flag is set; otherwise the new page starts where
		// the old one ended.
		if (pageEnd >= fileLength && chapterIndex >= chapterCount - 1) 
		{
			atBookEnd = true;
		} 
		else 
		{
			atBookEnd = false;
			lines.clear();
			readPosition = pageEnd;
			lines = layoutForward(false);
		}
	}
	/**
	 * 绘画
	 */
	public final void drawPage(Canvas curCanvas) {
		canvas = curCanvas;
		// The first draw, or a draw after the rows were cleared, lays out a page from pageEnd.
		if (lines.size() == 0) 
		{
			try 
			{
				lines = layoutForward(false);
			}
			catch (FileNotFoundException e)		{e.printStackTrace();} 
			catch (IOException e) 				{e.printStackTrace();}
		}
		paint.setTextSize(textSize);
		if (lines.size() > 0) 
		{
			if (background == null)
				canvas.drawColor(bgColor);
			else
				canvas.drawBitmap(background, backgroundMatrix, null);
			paint.setColor(textColor);
			// drawText takes a baseline y, and each row moves down by textSize plus half the line
			// spacing.
			int y = (int)textTop;
			for (String strLine : lines) 
			{
				canvas.drawText(strLine, marginX, y, paint);
				y += textSize + getLineSpacing()/2;
			}
		}
		// Remembered for prevPage, setPageSize, setTextSize and setLineSpacingIndex, which need
		// the title state of the page on screen.
		lastHasTitle = hasTitle;
		if (hasTitle && titleLines.size() > 0) 
		{
			paint.setTextSize(getTitleSize());
			paint.setTypeface(Typeface.create(Typeface.DEFAULT,
					Typeface.BOLD));
			int y = marginTop + getLineSpacing()/2+titleOffset;
			for (String strLine : titleLines) 
			{
				// Centred within the text area: x = marginX + (textWidth - row width) / 2.
				canvas.drawText(strLine, marginX+ (textWidth- paint.measureText(strLine)) / 2, y, paint);
				y += getTitleSize() + getLineSpacing()/2;
			}
		}
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		paint.setTextSize(DensityUtils.dpToPx(16));
		// The chapter or book name is drawn as a header only when no title block is shown.
		if (!hasTitle) 
		{
			paint.setColor(footColor);
			paint.measureText(bookName);
			canvas.drawText(bookName, marginX, marginTop, paint);
		}
		// 底部显示时间百分比
		float percent = 0f;
		if (fileLength != 0) 
		{
			// Progress is measured within the current mapped file. Example: readPosition 500 of
			// 2000 bytes shows 25.0%.
			percent = (float) (readPosition * 1.0 / fileLength);
			// Unless lockProgress was called, a page that reaches the end shows its end offset, so
			// the last page reads 100.0%.
			if (!progressLocked && pageEnd >= fileLength) 
			{
				percent = (float) (pageEnd * 1.0 / fileLength);
			}
		}
		DecimalFormat df = new DecimalFormat("#0.0");
		String strPercent = df.format(percent * 100) + "%";
		// 分钟,小时
		int nPercentWidth = (int) paint.measureText("999.9%") + 1;
		Calendar calendar = Calendar.getInstance();
		int time_minute = calendar.get(Calendar.MINUTE);
		int time_hour = calendar.get(Calendar.HOUR);
		int state = calendar.get(Calendar.AM_PM);
		String strTime;
		// HOUR runs from 0 to 11. Morning hours are zero-padded and afternoon hours get 12 added,
		// so 3 PM shows 15 and 12:05 PM shows 12:05.
		if (state == 0) 
		{
			strTime = time_hour < 10 ? "0" + time_hour : "" + time_hour;
		} 
		else 
		{
			strTime = 12 + time_hour + "";
		}
		strTime = time_minute < 10 ? (strTime + ":0" + time_minute)
				: (strTime + ":" + time_minute);

		paint.setColor(footColor);
		canvas.drawText(strTime, marginX, pageHeight - footerOffset, paint);
		canvas.drawText(strPercent, pageWidth - nPercentWidth - DensityUtils.dpToPx(10),pageHeight - footerOffset, paint);
	}

	/**
	 * 加载章节
	 */
	public final void loadChapter(int index, int chapterPosition)
			throws FileNotFoundException, IOException 
	{
		// The index is stored before the file is checked; if the parser returns null, nothing else
		// changes.
		chapterIndex = index;
		File file = bookParser.getChapterFile(index);
		if (file != null)
		{
			fileLength = (int) file.length();
			charsetName = EncodingDetector.detectCharset(file);
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			FileChannel channel = raf.getChannel();
			fileBuffer = channel.map(MapMode.READ_ONLY, 0L, fileLength);
			raf.close();
			bookName = bookParser.getChapterTitle(index);
			// FROM_START and FROM_END are sentinel values, and any other value is used as a byte
			// offset. FROM_END places both offsets at fileLength, where layoutBackward begins its
			// walk back.
			if (chapterPosition == FROM_START) 
			{
				pageEnd=readPosition = 0;
			} 
			else if (chapterPosition == FROM_END) 
			{
				pageEnd=readPosition = fileLength;
			} 
			else 
			{
				pageEnd= readPosition = chapterPosition;
			}
		}
	}
	public final int getMarginX() {
		return marginX;
	}

	public final int getMarginTop() {
		return marginTop;
	}
	public final void setBackground(Bitmap bitmap) 
	{
		dayBackground = bitmap;
		if(dayBackground!=null)
		{
			ImageCache.getInstance(context).putBitmap("book_bitmap_temp",dayBackground);
			// The bitmap is stretched on each axis to the current page size. Example: a 360x640
			// bitmap on a 720x1280 page scales by 2 on each axis. setPageSize does not rebuild
			// this matrix.
			backgroundMatrix = new Matrix();
			int w = dayBackground.getWidth();
			int h = dayBackground.getHeight();
			// 计算缩放比例
			float scaleWidth = ((float) pageWidth) / w;
			float scaleHeight = ((float) pageHeight) / h;
			backgroundMatrix.postScale(scaleWidth, scaleHeight);
		}
		// In night mode the bitmap is stored but not shown; applyTheme uses it once day mode
		// returns.
		if (dayMode) 
		{
			background = dayBackground;
		}
	}

	public final boolean isFirstPage() {
		return atBookStart;
	}

	public final boolean isLastPage() {
		return atBookEnd;
	}
	/**
	 * 锁定进度
	 */
	public final void lockProgress() {
		// The lock is never cleared once it is set.
		progressLocked = true;
	}

	private void reflow() {
		try {
			// Lays out again from the current page start with the new metrics; only pageEnd is
			// kept, and the returned rows are discarded.
			pageEnd = readPosition;
			layoutForward(false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void adjustTextSize(boolean enlarge) {
		// The size changes by 2 pixels and is applied only within the range 12dp to 32dp
		// inclusive. Example at density 2: 36 becomes 38, which lies inside 24 to 64, so it is
		// applied.
		int size = enlarge ? textSize + 2 : textSize - 2;
		if (size >= DensityUtils.dpToPx(12)	&& size <= DensityUtils.dpToPx(32)) 
		{
			setTextSize(size);
		}
	}

	public final void setTextSize(int size) {
		textSize = size;
		paint.setTextSize(textSize);
		recomputeLayout(lastHasTitle);
		reflow();
	}
	/**
	 * 重新布局
	 */
	private void recomputeLayout(boolean hasTitleM)
	{
		textWidth = pageWidth - marginX*2;
		String strTitle = bookName;
		paint.setTextSize(getTitleSize());
		titleLines.clear();
		// The title is wrapped at title size, the same way body paragraphs are wrapped.
		while (strTitle.length() > 0) 
		{
			int i = paint.breakText(strTitle, true, textWidth, null);
			if (i >= strTitle.length()) 
			{
				titleLines.add(strTitle);
				break;
			}
			titleLines.add(strTitle.substring(0, i));
			strTitle = strTitle.substring(i);
		}
		titleLineCount = titleLines.size();
		paint.setTextSize(textSize);
		titleHeight = titleLineCount*(getTitleSize()+getLineSpacing()/2)+titleOffset   ;
		// The body height is the page minus the margins, minus the title block or one header band,
		// minus the footer band.
		contentHeight = pageHeight - (marginTop + marginBottom)- (hasTitleM ? titleHeight: footerOffset) - footerOffset;
		// Example: contentHeight 1000, textSize 36 and spacing 20 give 1000 / (36 + 10) = 21 rows.
		lineCount = (int) (contentHeight / (textSize + getLineSpacing()/2));
		textTop = (float)(marginTop+ marginBottom + (hasTitleM ? titleHeight: footerOffset));
	}


	public final boolean toggleDayMode() 
	{
		dayMode = !dayMode;
		applyTheme();
		return dayMode;
	}

	private void applyTheme() 
	{
		if (dayMode) 
		{
			background = dayBackground;
			textColor = dayTextColor;
			footColor = dayFootColor;
		} 
		else 
		{
			background = nightBackground;
			textColor = nightTextColor;
			footColor = nightFootColor;
		}
		paint.setColor(textColor);
	}

	public final void setLineSpacingIndex(int index) {
		lineSpacingIndex = index;
		recomputeLayout(lastHasTitle);
		reflow();
	}

	private int getLineSpacing() {
		// The resource array holds dp values indexed by lineSpacingIndex, so an index outside that
		// array throws when layout runs.
		return DensityUtils.dpToPx(context.getResources().getIntArray(
				R.array.read_line_spacing)[lineSpacingIndex]);
	}

	public final int getLineSpacingIndex() {
		return lineSpacingIndex;
	}

	public final void renderPage(PageWidget pageWidget) {
		// pageEnd is reset to readPosition, so nextPage rebuilds the current page instead of
		// moving on; the result is redrawn on the last canvas.
		rewindToStart();
		try {
			nextPage();
			drawPage(canvas);
			pageWidget.postInvalidate();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void rewindToStart() {
		pageEnd = readPosition;
	}

	public final int getTextSize() {
		return textSize;
	}

	/**
	 * 判断当前页是否显示章节标题，检测后恢复阅读位置
	 */
	private boolean prepareChapter(boolean prev) {
		boolean hasTitleM = false;
		// Going forward, a title appears only at byte 0 of a chapter.
		if (!prev && readPosition == 0) {
			return true;
		}
		if (!prev && readPosition > 0) {
			return false;
		}
		try {
			int curChapterIndex = chapterIndex;
			int curChapterPos = readPosition;
			int curPageEnd = pageEnd;
			// A trial layoutBackward moves the offsets and may load the previous chapter. A title
			// is shown if the previous page begins the same chapter, or if it begins a different
			// chapter reached from a titled start.
			if (prev && !lastHasTitle && layoutBackward(true) == 0 && curChapterIndex == chapterIndex)
				hasTitleM = true;
			else if (prev && lastHasTitle && readPosition == 0
					&& layoutBackward(true) == 0 && curChapterIndex != chapterIndex)
				hasTitleM = true;
			else
				hasTitleM = false;
			// Everything the trial changed is undone, so the real move in prevPage starts from the
			// original chapter and offsets.
			if (curChapterIndex != chapterIndex) {
				loadChapter(curChapterIndex, curChapterPos);
			} 
			readPosition = curChapterPos;
			pageEnd = curPageEnd;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hasTitleM;
	}

	private int getTitleSize() {
		// The title is always 7dp larger than the body text.
		return textSize + DensityUtils.dpToPx(7);
	}
}
