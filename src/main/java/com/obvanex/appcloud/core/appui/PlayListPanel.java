/*
 * Builds the playlist panel once: an inflated layout whose ListView is fed by PlayListAdapter from
 * PlayListManager's active list. Tapping a row plays that position through audioApi, and the clear
 * button empties the list and hands the adapter the emptied list. refresh moves the highlight to
 * audioApi's current id. The adapter marks the row whose position equals selectedPosition by
 * hiding its number, showing the state icon and selecting its name text.
 */
package com.obvanex.appcloud.core.appui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.clazz.ActivityHelper;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.multimedia.PlayListManager;

import java.util.List;

/**
 * 播放列表面板
 */
public final class PlayListPanel extends ActivityHelper  {

	public PlayListPanel(AppcloudActivity activity) {
		super(activity);
	}
	
	private LinearLayout panelLayout;
	private ListView listView; 
	private PlayListAdapter adapter;

	public final void refresh() {
		if (adapter != null) {
			// The highlight lands on a row only when getCurrentId returns that row's position.
			adapter.setSelectedPosition(activity.mInterfaceList.audioApi.getCurrentId());
			adapter.notifyDataSetInvalidated();
		}
	}
	
	public final View createView() {
		
		Button btnClear;
		
		// The panel is cached, so later calls return it as first built, and refresh is what
		// updates the highlight afterwards.
		if (panelLayout != null){
			return panelLayout;
		}
		
        final LayoutInflater inflater = LayoutInflater.from(activity);		
        
        panelLayout = (LinearLayout)inflater.inflate(R.layout.layout_playlist, null);
        panelLayout.findViewById(R.id.btn_close);
        btnClear = (Button)panelLayout.findViewById(R.id.btn_clear);
        
        btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PlayListManager.getInstance().clearList(true);
				// adapter is assigned further down, before the panel is returned, so it exists by
				// the time a click can arrive.
				adapter.setItems(PlayListManager.getInstance().getActiveList());
			}
		});
        
        
		listView = (ListView)panelLayout.findViewById(R.id.listview);
		
		adapter = new PlayListAdapter();
		
		// The adapter keeps the list reference it is given.
		adapter.setItems(PlayListManager.getInstance().getActiveList());
		adapter.setSelectedPosition(activity.mInterfaceList.audioApi.getCurrentId());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				
				activity.mInterfaceList.audioApi.playPos(position);
			}
		});
		
		// Scrolls to audioApi's play position, which is read separately from the highlighted
		// current id.
		listView.setSelection(activity.mInterfaceList.audioApi.getPlayPosition());
		

		return panelLayout;
	}
	
	public class PlayListAdapter extends BaseAdapter {

		private List<PlayItem> items;
		/**
		 * Until setSelectedPosition is called, the first row is highlighted.
		 */
		private int selectedPosition = 0;

		public final void setItems(List<PlayItem> list) {
			items = list;
			notifyDataSetChanged();
		}

		public final void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		final class ViewHolder {
			ImageView stateIcon;
			TextView nameText;
			TextView singerText;
			TextView indexText;
			TextView downloadStateText;
		}

		@Override
		public final int getCount() {
			// A null list counts as empty.
			return items == null ? 0 : items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public final View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// A row is inflated only when there is no recycled one. Its child views are looked up
			// once and kept in a ViewHolder on the tag, which recycled rows reuse.
			if (convertView == null) {
				convertView = (RelativeLayout) LayoutInflater.from(activity)
						.inflate(R.layout.playlist_item, null);

				holder = new ViewHolder();
				holder.stateIcon = (ImageView) convertView
						.findViewById(R.id.imgview_state);

				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.singerText = (TextView) convertView
						.findViewById(R.id.tv_singer);
				holder.indexText = (TextView) convertView
						.findViewById(R.id.tv_index);
				holder.downloadStateText = (TextView)convertView
						.findViewById(R.id.tv_download_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final PlayItem item = items.get(position);
			
			// 当前播放项不显示序号
			if (selectedPosition == position) {
				// Both branches set the visibility because a recycled row may still carry the
				// state of another position.
				holder.indexText.setVisibility(View.GONE);
			} else {
				holder.indexText.setVisibility(View.VISIBLE);
			}

			holder.nameText.setText(item.getTitle());
			holder.singerText.setText(item.getId());
			// Numbers are one-based, so position 0 shows "1".
			holder.indexText.setText(""+(position + 1));
			if(item.isDownloaded(activity)){
				holder.downloadStateText.setText(R.string.already_loaded_playlist);
			}
			else{
				// Clearing the text removes a label left by a recycled row that showed a
				// downloaded item.
				holder.downloadStateText.setText("");
			}

			if (position == selectedPosition) {
				holder.nameText.setSelected(true);
				holder.stateIcon.setVisibility(View.VISIBLE);
			} else {
				holder.stateIcon.setVisibility(View.GONE);
				holder.nameText.setSelected(false);
			}
			Log.i("playlist", "select pos：" + selectedPosition);
			return convertView;
		}
	}
}
