/*
 * Base for tab fragments that build their view once and load their data only when the tab is first
 * shown. onCreateView creates the view and sets prepared. onActivityCreated and setUserVisibleHint
 * both call loadIfVisible, which runs lazyLoad once when the view exists, the tab is visible and
 * an activity is attached. setLoaded(false) lets the next such check load again.
 */
package com.cn.ui.controls;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 首页各Tab的基类：视图只创建一次，Tab第一次对用户可见时才加载数据(lazyLoad)。
 */
public abstract class HomeBaseFragment extends Fragment {
	private View rootView;
	/** createView已执行，控件已存在 */
	private boolean prepared = false;
	/** lazyLoad已执行 */
	private boolean loaded = false;
	private LoadingDialog loadingDialog;

	public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected abstract void lazyLoad();

	public abstract void loginStateChange();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pager destroys the views of far tabs; the same view is handed back so the
		// subclass fields and pages stay valid.
		if (rootView == null) {
			rootView = createView(inflater, container, savedInstanceState);
			prepared = true;
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadIfVisible();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		loadIfVisible();
	}

	private void loadIfVisible() {
		// Either callback may be the one that finds all four conditions true. loaded is set before
		// lazyLoad, so a call that comes in during the load does not start it twice.
		if (prepared && !loaded && getUserVisibleHint() && getActivity() != null) {
			loaded = true;
			lazyLoad();
		}
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void showProgress(String title, String message) {
		// The dialog is created on first use and reused after that.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity());
		}
		loadingDialog.setLoadingText(message);
		loadingDialog.show();
	}

	public void hideProgress() {
		if (loadingDialog != null) {
			// hide keeps the dialog for reuse; onDestroy dismisses it.
			loadingDialog.hide();
		}
	}

	@Override
	public void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
}
