/*
 * Generic list adapter for live-room rows that inflates one of two row layouts and lets a subclass
 * bind each item through convert. getView gets a holder from RoomItemHolder using the chosen
 * layout id, then passes the holder, the item and the position to convert. The add methods only
 * change the list, so callers must call notifyDataSetChanged afterwards.
 */
package com.selrevan.project.item_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrevan.project.R;

import java.util.List;

public abstract class RoomItemAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;
    protected LayoutInflater mInflater;
    protected final int mItemLayoutId;

    public RoomItemAdapter(Context context, List<T> mDatas, int type) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.mDatas = mDatas;
        // Type 1 picks the message row layout; any other value picks the interaction row.
        if (type == 1) {
            mItemLayoutId = R.layout.live_room_message_item;
        } else {
            mItemLayoutId = R.layout.live_room_interaction_item;
        }

    }

    //增加最后一个元素
    public void addItem(T modle, boolean isBottom) {
        // With isBottom true, the oldest item is dropped once ten are held, so a list of 10 is
        // still 10 after the append. With isBottom false, the list keeps growing.
        if (mDatas.size() >= 10 && isBottom) {
            mDatas.remove(0);
        }
        mDatas.add(modle);
    }

    //往头部添加一个元素
    public void addUpItem(T modle) {
        mDatas.add(0, modle);
    }

    //往头部添加集合
    public void addUpItem(List<T> list) {
        mDatas.addAll(0, list);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomItemHolder viewHolder = getViewHolder(position, convertView, parent);
        convert(viewHolder, getItem(position), position);
        return viewHolder.getConvertView();

    }

    private RoomItemHolder getViewHolder(int position, View convertView,
                                         ViewGroup parent) {
        return RoomItemHolder.get(mContext, convertView, parent, mItemLayoutId, position);
    }

    public abstract void convert(RoomItemHolder helper, T item, int position);
}
