package com.cn.ui.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An interface used to create and obtain header views.
 * 
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter  {
    /**
     * 返回指定位置的头部id
     * @param position The position of the item
     * @return 头部id
     */
    long getHeaderId(int position);

    /**
     * 创建视图为某个位置的头部
     * @param position 头部位置
     * @param convertView 回收的头部视图
     * @param parent 混合视图.
     * @return 填充视图为 position.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
