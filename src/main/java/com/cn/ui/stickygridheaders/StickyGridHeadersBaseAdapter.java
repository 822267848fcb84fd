package com.cn.ui.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter that groups items under numbered headers; each header's item count comes from
 * getCountForHeader.
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter  {
    
    /**
     * 返回头部下的项目个数
     * @param headerPosition The position of the returned header.
     */
    int getCountForHeader(int headerPosition);

    /**
     * 返回头部个数.
     * @return 头部个数
     */
    int getNumHeaders();

    /**
     * 返回特殊头部给特殊的位置
     * @param position 头部位置
     * @param convertView 回收的头部视图
     * @param parent 混合视图.
     * @return 填充视图为特殊头部
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
