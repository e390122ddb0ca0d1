/*
 * Shows the download manager: the service's PlayItems with their progress and per-item play,
 * resume or cancel actions, plus a delete mode that adds checkboxes and select-all, confirm and
 * cancel controls. toggleDeleteMode flips the mode, tells the service, reloads the list and shows
 * or hides those controls. Entering delete mode rebuilds the static checkedStates map of position
 * to checked flag, which the row checkboxes, select-all and the confirm loop read and write. A
 * Handler lets other code ask for a reload or a progress redraw. show and release add the root
 * view to the activity's content area and remove it.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.PlayItem;
import com.obvanex.appcloud.core.layout.LayoutPosition;
import com.obvanex.appcloud.multimedia.PlayListManager;
import com.obvanex.appcloud.net.DownloadTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 下载管理界面：下载列表，以及全选、确定和取消按钮。
 */
public final class DownloaderView extends ActivityHelper {
    
    /**
     * Snapshot of the service's download list, which the adapter indexes by position. It stays
     * null until refreshItems first runs.
     */
    private List<PlayItem> playItems = null;
    /**
     * True while the checkboxes and the select-all, confirm and cancel controls are shown.
     */
    private volatile boolean deleteMode = false;
    
    DownloadMgrService downloadService = null;
    
    /**
     * The views and the adapter must exist before refreshItems, which touches both. deleteMode
     * starts false, so no checkbox states are built here.
     */
    public DownloaderView(AppcloudActivity activity, DownloadMgrService downloadService) {
        super(activity);
        this.downloadService = downloadService;
        inflater = LayoutInflater.from(activity);
        rootView = inflater.inflate(R.layout.downloader_layout, null);
        listView = (ListView) rootView.findViewById(R.id.listview);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.cb_select_all);
        enterButton = (Button) rootView.findViewById(R.id.btn_enter);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        
        adapter = new CustomAdapter();
        
        refreshItems();
        
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sets every position already in checkedStates to the box's new state and redraws
                // the list. Positions missing from the map are not affected.
                if (selectAllCheckBox.isChecked()) {
                    Set<Map.Entry<Integer, Boolean>> entrySet = checkedStates.entrySet();
                    for (Map.Entry<Integer, Boolean> entry : entrySet) {
                        if (!entry.getValue()) {
                            entry.setValue(true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Set<Map.Entry<Integer, Boolean>> entrySet = checkedStates.entrySet();
                    for (Map.Entry<Integer, Boolean> entry : entrySet) {
                        if (entry.getValue()) {
                            entry.setValue(false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        
        enterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In delete mode, confirm deletes the checked items first; in either case it then
                // toggles the mode.
                if (deleteMode) {
                    // 删除选中的下载条目
                    int deletedCount = 0;
                    Set<Map.Entry<Integer, Boolean>> entrySet = checkedStates.entrySet();
                    for (Map.Entry<Integer, Boolean> entry : entrySet) {
                        if (entry.getValue()) {
                            // An exception for one entry is swallowed, so the remaining checked
                            // entries are still processed.
                            try {
                                // NOTE：只对下载item操作
                                PlayItem item = downloadService.getDownloadSongItems().get(entry.getKey() - deletedCount);
                                downloadService.delete(item);
                                if (item != null) {
                                    // Only non-null items are counted, so a null at this index
                                    // does not shift later positions.
                                    deletedCount ++;
                                }
                            } catch (IndexOutOfBoundsException e) {
                            } catch (UnsupportedOperationException e){
                            } catch(Exception e){}
                        }
                    }
                }
                
                toggleDeleteMode();            
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel leaves delete mode without deleting anything. The checks are discarded
                // the next time delete mode is entered.
                toggleDeleteMode();
            }
        });
        
        listView.setAdapter(adapter);
    }
    
    /**
     * Reloads the list from the service. On entering delete mode it unchecks select-all and
     * rebuilds checkedStates with one false entry per item, so entries from an older list do not
     * carry over.
     */
    private void refreshItems() {
        playItems = downloadService.getDownloadSongItems();
        if (deleteMode) {
            selectAllCheckBox.setChecked(false);
            checkedStates.clear();
            for (int i = 0; i < playItems.size(); i++) {
                checkedStates.put(i, false);
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * 提供给主界面的接口：切换删除模式
     */
    public final void exitDeleteMode() {
        // Flips the mode rather than forcing it off, so it leaves delete mode only when delete
        // mode is on.
        toggleDeleteMode();
    }
    
    private void toggleDeleteMode() {
        // The service learns the new mode before the list is reloaded. The confirm, cancel and
        // select-all controls are visible only in delete mode.
        deleteMode = !deleteMode;
        downloadService.setInDeleteMode(deleteMode);
        refreshItems();
        if (deleteMode) {
            cancelButton.setVisibility(View.VISIBLE);
            enterButton.setVisibility(View.VISIBLE);
            selectAllCheckBox.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
            enterButton.setVisibility(View.GONE);
            selectAllCheckBox.setVisibility(View.GONE);
        }
    }
    
    /**
     * Other code can post message 0 to reload or message 1 to redraw progress. After release this
     * returns null.
     */
    public final Handler getHandler()  {
        return handler;
    }
    
    public final void show() {
        if (playItems.size() == 0) {
            rootView.setBackgroundResource(R.drawable.no_content);
        }
        activity.mLayout.addToArea(LayoutPosition.CONTENT, -1, rootView);
    }

    @Override
    public final void release() {
        // Pending reloads and redraws are dropped before the handler is nulled, and the view is
        // removed from the content area.
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler = null;
        activity.mLayout.removeFromArea(LayoutPosition.CONTENT, rootView);
    }
    
    /**
     * Binds each PlayItem to a row showing progress, name, a status-dependent action button and,
     * in delete mode, a checkbox backed by checkedStates.
     */
    public class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return playItems == null ? 0 : playItems.size();
        }

        @Override
        public Object getItem(int position) {
            return playItems == null ? null : playItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final DownloadItemHolder holder;
            // Rows are recycled through a DownloadItemHolder kept in the view tag, so child
            // lookups happen only when a row is first inflated.
            if (convertView == null) {
                holder = new DownloadItemHolder();
                convertView = inflater.inflate(R.layout.download_mgr_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.download_item_tv);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.download_item_cb);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progressBar1);
                holder.controlButton = (Button) convertView.findViewById(R.id.download_btn_control);
                holder.checkboxLayout = (LinearLayout) convertView.findViewById(R.id.download_layout_checkbox);
                holder.nameView = (TextView) convertView.findViewById(R.id.download_item_name);
                convertView.setTag(holder);
            } else {
                holder = (DownloadItemHolder) convertView.getTag();
            }
            
            // 初始化逻辑
            final PlayItem item = playItems.get(position);
            
            String percent = "0%";
            // A zero size leaves the text at 0% and avoids division by zero. Multiplying before
            // dividing keeps the integer percent: 500 of 2000 bytes gives 50000 / 2000 = 25%.
            if(item.getSize() != 0) {
                long size = item.getSize();
                long downloaded = item.getDownloadedSize();
                percent = downloaded * 100 / size + "%";
            }
        
            holder.titleView.setText(percent);
            holder.progressBar.setMax((int) item.getSize());
            holder.progressBar.setProgress((int) item.getDownloadedSize());
            
            final int status = item.getStatus();
            
            // 添加下载状态（0：可播放，1：可继续下载，2：下载中，3：下载失败）
            switch (status) {
                case 0:
                    holder.controlButton.setText(R.string.download_play);
                    break;
                case 1:
                    holder.controlButton.setText(R.string.download_go_on);
                    break;
                case 2:
                    holder.controlButton.setText(R.string.download_cancel);
                    break;
                case 3:
                    // A failed download adds a failure note to the percent text and offers the
                    // same resume action as status 1.
                    holder.titleView.setText(percent + "(下载失败)");
                    holder.controlButton.setText(R.string.download_go_on);
                    break;
                default:
                    break;
            }

            final String itemInfo = item.getArtist() + "-" + item.getTitle();
            holder.nameView.setText(itemInfo);
            
            if (deleteMode) {
                boolean checked = false;
                // A position missing from checkedStates unboxes null and throws, and the catch
                // leaves the box unchecked.
                try{
                    checked = checkedStates.get(position);
                } catch (Exception e) {
                }
                holder.checkBox.setOnCheckedChangeListener(null);	// a recycled row's listener still holds its old position
                holder.checkBox.setChecked(checked);
            }
            
            // The checkbox area is hidden outside delete mode. Its listeners are rebound on every
            // bind, so they record against this row's current position.
            holder.checkboxLayout.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
            // Tapping anywhere in the area toggles the box and stores the new state. The toggle
            // also fires the checkbox listener below, which stores the same value.
            holder.checkboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //checked状态
                    holder.checkBox.toggle();
                    //还要把状态存入checkbox状态节点中
                    checkedStates.put(position, holder.checkBox.isChecked());
                }
            });
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkedStates.put(position, isChecked);
                }
                });
            
            // 各下载状态的响应行为
            holder.controlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // status is captured when the row is bound, so a click acts on the state that
                    // was shown at that bind.
                    switch (status) {
                        // Resumable (1) and failed (3) items both restart through the download
                        // API.
                        case 1:
                        activity.mInterfaceList.downloadApi.download(item, false);
                            break;
                        case 2:
                            // 取消正在进行的下载任务
                            DownloadTask task = downloadService.isItemDownloading(item);
                            if(task != null) {
                                downloadService.cancelTask(task);
                            }
                            break;
                        case 3:
                            activity.mInterfaceList.downloadApi.download(item, false);
                            break;
                        case 0:
                        { // 播放已下载的歌曲
                            // A downloaded item dispatches its URL when it has one, then is
                            // inserted into the play list, and position 0 is played.
                            final String link = item.buildUrlOrNull();
                            if (link != null) {
                                activity.mSchemaProcesser.dispatchHref(link, null);
                            }
                            PlayListManager.getInstance().insertItem(item, true);
                            activity.mInterfaceList.audioApi.playPos(0);
                        }
                            break;
                        default:
                            break;
                    }
                }
            });
            
            return convertView;
        }
    }

    /**
     * Static, so every DownloaderView shares one map from list position to checked state. It is
     * filled only when delete mode is entered.
     */
    static HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
    private LayoutInflater inflater;
    private View rootView;
    private ListView listView;
    private CheckBox selectAllCheckBox;
    private Button enterButton;
    private Button cancelButton;
    private CustomAdapter adapter;

    final class DownloadItemHolder{
        TextView titleView;
        TextView nameView;
        ProgressBar progressBar;
        Button controlButton;
        CheckBox checkBox;
        LinearLayout checkboxLayout;
    }
    
    /**
     * Message 0 reloads from the service. Message 1 redraws the rows for progress but is ignored
     * in delete mode, so checkbox rows are not redrawn while the user is choosing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshItems();
                    break;
                case 1:
                    if(!deleteMode) {
                        final int positionUpdated = msg.arg1;
                        // 刷新列表
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
