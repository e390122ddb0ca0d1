/*
 * Shows a book's chapter list from the BookOcfParser passed in the intent and highlights the
 * chapter at the given index. It returns to the caller with RESULT_OK, carrying the book and a
 * chapter index. Tapping a chapter returns its list position. The back button or back key returns
 * the index the activity was opened with, so the reader stays where it was.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.ebook.BookOcfParser;

/** 电子书目录的activity，返回时回传所选章节 **/
public class BookCatalogueActivity extends Activity {
	private ListView mListView;
	private ImageView imageView;
	private BaseAdapter mAdapter;
	private LayoutInflater mLayoutInflater;
	/**
	 * Marks the row the adapter highlights; it is set to mIndex at creation.
	 */
	private int mSelection = -1;
	/**
	 * Chapters with a play order above this number lose the free mark, and a value of 0 marks
	 * every chapter free.
	 */
	private int mChargeNum = 0;
	private int mBuy = 0;
	private int mIndex = 0;
	private BookOcfParser mBookOcfParser;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_book_catalogue);
		mBookOcfParser = (BookOcfParser) getIntent().getSerializableExtra("book");
		// Missing extras default to index 0 and charge number 0, so every chapter shows as free.
		mIndex = getIntent().getIntExtra("index", 0);
		mChargeNum = getIntent().getIntExtra("chargesfirstnum", 0);
		mBuy = getIntent().getIntExtra("has_buy", 0);

		imageView = (ImageView) findViewById(R.id.btn_back);

		mLayoutInflater = this.getLayoutInflater();
		mListView = (ListView) findViewById(R.id.lv_book_catalogue);
		mAdapter = new BookCatalogueAdapter();
		mListView.setAdapter(mAdapter);
		// Scrolls the list so the opening chapter is in view.
		mListView.setSelection(mIndex);
		mSelection = mIndex;
		registerCallbacks();
	}

	private void setSelection(int selection) {
		mSelection = selection;
		mAdapter.notifyDataSetChanged();
	}

	public void registerCallbacks() {
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("book", mBookOcfParser);
				i.putExtra("index", mIndex);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				// The returned index is the list position, not the chapter's play order.
				i.putExtra("index", position);
				i.putExtra("book", mBookOcfParser);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.putExtra("book", mBookOcfParser);
			i.putExtra("index", mIndex);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public class BookCatalogueAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// With no book in the intent, the list is empty and getItem returns null.
			return mBookOcfParser == null ? 0 : mBookOcfParser.getChapterCount();
		}

		@Override
		public Object getItem(int position) {
			return mBookOcfParser == null ? null : mBookOcfParser.getChapterTitle(position);
		}

		@Override
		public long getItemId(int position) {
			return mBookOcfParser == null ? 0 : mBookOcfParser.getPlayOrder(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mLayoutInflater.inflate(R.layout.book_catalogue_item, null);
			TextView tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
			ImageView ivFree = (ImageView) convertView.findViewById(R.id.iv_free);
			CharSequence label = (CharSequence) getItem(position);

			tvLabel.setText(label);
			// For example, with mChargeNum at 5, a chapter with play order 6 hides the free mark
			// and one with play order 5 shows it.
			if (getItemId(position) > mChargeNum&& mChargeNum != 0 ) {
				ivFree.setVisibility(View.GONE);
			} else {
				ivFree.setVisibility(View.VISIBLE);
			}

			if (position == mSelection) {
				tvLabel.setSelected(true);
			} else {
				tvLabel.setSelected(false);
			}
			return convertView;
		}
	}

}
