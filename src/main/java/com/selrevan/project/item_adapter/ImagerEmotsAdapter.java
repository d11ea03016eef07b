/*
 * List adapter that shows one image per map in a list and leaves filling each image to a subclass
 * through onSetImageView. getView builds a new ImageView for each row, tags it with a holder, and
 * passes the row's map and position to the subclass.
 */
package com.selrevan.project.item_adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selrevan.project.widget.ListUtils;

import java.util.ArrayList;
import java.util.Map;

public abstract class ImagerEmotsAdapter extends BaseAdapter {

    private Context context;
    private int size;
    private ArrayList<Map<String, String >> imageIdList;


    public ImagerEmotsAdapter(Context context, ArrayList<Map<String, String >> imageIdList) {
        this.context = context;
        this.imageIdList = imageIdList;
        // The count is read once here, so later changes to the list do not change getCount.
        this.size = ListUtils.getSize(imageIdList);
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Object getItem(int position) {
        return imageIdList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();


        ImageView imHead = new ImageView(context);
        holder.imageView = imHead;
        onSetImageView(holder.imageView,imageIdList.get(position),position);
        //绑定ViewHolder对象
        imHead.setTag(holder);

        return imHead;
    }
    public abstract void onSetImageView(ImageView imageView,  Map<String, String > model, int position);

    /**
     * 存放控件
     */
    private static class ViewHolder {
        ImageView imageView;
    }



}
