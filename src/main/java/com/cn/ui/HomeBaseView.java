/*
 * An abstract LinearLayout page tied to a RecordFragment that redraws only when marked stale:
 * setRefreshFlag(true) arms it, and the next refreshData call runs innerRefresh once and clears
 * the flag.
 */
package com.cn.ui;

import android.widget.LinearLayout;

/**
 * HomePager基类
 */
public abstract class HomeBaseView extends LinearLayout{
    protected RecordFragment fragment;
    private boolean refreshFlag = false;

    public HomeBaseView(RecordFragment fragment){
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    //刷新界面
    public void refreshData(){
        if (refreshFlag){
            innerRefresh();
            refreshFlag = false;
        }
    }

    protected abstract void innerRefresh();

    public boolean isRefreshFlag() {
        return refreshFlag;
    }

    public void setRefreshFlag(boolean refreshFlag) {
        this.refreshFlag = refreshFlag;
    }

    public abstract void clearViews();
}
