/*
 * Supplies emoticon cells: each position holds a face name, and getView shows the delete-key
 * drawable looked up by resource name or, for any other name, the resource the SmileyParser map
 * gives for that name.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obvanex.appcloud.app_appdiy3839.R;
import com.obvanex.appcloud.util.SmileyParser;

import java.util.List;

/**
 * 描述:
 * 表情适配器
 */
public class FaceAdapter extends BaseAdapter {
    private List<String> faces;
    private LayoutInflater inflater;
    private Context context;

    @Override
    public Object getItem(int position) {
        return getFace(position);
    }

    public FaceAdapter(Context context, List<String> faces) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.faces = faces;
    }

    @Override
    public int getCount() {
        // A null list reports zero items, so getFace is never reached for it.
        return faces == null ? 0 : faces.size();
    }

    private String getFace(int index) {
        return faces.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String face = getFace(position);
        FaceItemHolder holder;
        // Cells are recycled with a FaceItemHolder kept in the view tag.
        if (convertView == null) {
            holder = new FaceItemHolder();
            convertView = inflater.inflate(R.layout.face_item, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.itemImage);
            convertView.setTag(holder);
        }else{
            holder = (FaceItemHolder)convertView.getTag();
        }

        // Only ic_keyboard_delete is resolved by name as a drawable in this package. Every other
        // name must be a key in the smiley map, which supplies its image resource id.
        if(face.equals("ic_keyboard_delete")){
        	holder.imageView.setVisibility(View.VISIBLE);
        	holder.imageView.setImageResource(context.getResources().getIdentifier(face, "drawable", context.getPackageName()));
        }else{
        	// Visibility is set in both branches, so a recycled cell always shows its image.
        	holder.imageView.setVisibility(View.VISIBLE);
        	holder.imageView.setImageResource(SmileyParser.getInstance().getSmileyToRes().get(face));
        }
        return convertView;
    }

    final class FaceItemHolder{
        public ImageView imageView;
    }
}
