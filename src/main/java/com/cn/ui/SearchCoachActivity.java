package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.Category;
import com.cn.model.CnMessage;
import com.cn.model.Coach;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.ui.adapter.MyCoachListViewAdapter;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows coach categories as a row of views and a paged coach list for the chosen category. Worker
 * threads fetch data and post results to the handler, so all view updates run on the main thread.
 */
public class SearchCoachActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private LinearLayout titleLeft;
	private LinearLayout coachCategoryListView;
	private TextView categoryNameView;
	
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private LoadingDialog dialog;
	
	private DisplayImageOptions options;
	private int pageIndex = 1;
	private int categoryId = 0;
	private MyCoachListViewAdapter adapter;
	private boolean finishData = false;
	
	/**
	 * Message codes: COACH_CATEGORY_LIST_GET_ACTION carries a CnMessage with category JSON,
	 * COACH_CATEGORY_LIST_GET_LOCAL_ACTION carries a List<Category> already held by CnApplication,
	 * and COACH_LIST_GET_ACTION carries a CnMessage with one page of coaches (arg1
	 * the page, arg2 the category it was asked for), or null when no more pages should be fetched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == HandlerMessage.COACH_CATEGORY_LIST_GET_ACTION) //获取教练分类
			{
				CnMessage data = (CnMessage)msg.obj;
				if(data.isSuccess())
				{
					try
					{
						JSONArray jarr = new JSONArray(data.getData());
						LayoutInflater inflater = LayoutInflater.from(SearchCoachActivity.this);
						for(int i=0; i<jarr.length(); i++)
						{
							JSONObject obj = jarr.getJSONObject(i);
							Category item = Category.parseFromJSON(obj);
							if(item != null)
							{
								// Each parsed category is saved as it arrives. Items that fail to
								// parse are skipped, but the index i still counts them, so if item
								// 0 fails, no header is set and no view is marked selected.
								item.save();
								if(i == 0)
									categoryNameView.setText(String.format(Globals.getResourceString(R.string.search_coach_category_name_view_text), item.getCategoryName()));
								
								View view = inflater.inflate(R.layout.coach_category_listview_item, coachCategoryListView, false);
								ImageView itemAvatarView = (ImageView)view.findViewById(R.id.categoryAvatarView);
								TextView itemNameView = (TextView)view.findViewById(R.id.categoryNameView);
								itemNameView.setText(item.getCategoryName());
								ImageLoader.getInstance().displayImage(item.getImageUrl(), itemAvatarView, options);
								if(i == 0)
									view.setSelected(true);
								
								view.setTag(item);
								view.setOnClickListener(new View.OnClickListener()
								{
									
									@Override
									public void onClick(View v)
									{
										Category category = (Category)v.getTag();
										categoryNameView.setText(String.format(Globals.getResourceString(R.string.search_coach_category_name_view_text), category.getCategoryName()));
										// Picking a category restarts paging at page 1 and clears
										// the end-of-data flag. The COACH_LIST_GET_ACTION handler then clears the
										// adapter because the reply is for page 1.
										categoryId = category.getCategoryId();
										pageIndex = 1;
										finishData = false;
										dialog.show();
										new CoachDataTask().start();
									}
								});
								coachCategoryListView.addView(view);
							}
						}
					}
					catch(JSONException e)
					{
						Logger.e(e.getMessage());
					}
				}
				else
				{
					hideDialog();
					ToastUtils.showToast(data.getMsg());
				}
			}
			else if(msg.what == HandlerMessage.COACH_CATEGORY_LIST_GET_LOCAL_ACTION) //缓存的方法
			{
				List<Category> list = (List<Category>)msg.obj;
				
				LayoutInflater inflater = LayoutInflater.from(SearchCoachActivity.this);
				for(int i=0; i<list.size(); i++)
				{
					Category item = list.get(i);
					if(i == 0)
						categoryNameView.setText(String.format(Globals.getResourceString(R.string.search_coach_category_name_view_text), item.getCategoryName()));
					
					View view = inflater.inflate(R.layout.coach_category_listview_item, coachCategoryListView, false);
					ImageView itemAvatarView = (ImageView)view.findViewById(R.id.categoryAvatarView);
					TextView itemNameView = (TextView)view.findViewById(R.id.categoryNameView);
					itemNameView.setText(item.getCategoryName());
					ImageLoader.getInstance().displayImage(item.getImageUrl(), itemAvatarView, options);
					if(i == 0)
						view.setSelected(true);
					
					view.setTag(item);
					view.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							Category category = (Category)v.getTag();
							categoryNameView.setText(String.format(Globals.getResourceString(R.string.search_coach_category_name_view_text), category.getCategoryName()));
							categoryId = category.getCategoryId();
							pageIndex = 1;
							finishData = false;
							dialog.show();
							new CoachDataTask().start();
						}
					});
					coachCategoryListView.addView(view);
				}
			}
			else if(msg.what == HandlerMessage.COACH_LIST_GET_ACTION) //获取教练数据
			{
				// A null obj comes from onPullUpToRefresh once finishData is set. It only ends the
				// pull gesture, and the loading dialog is left as it is.
				if(msg.obj == null)
				{
					ToastUtils.showToast(R.string.no_data);
					adapter.notifyDataSetChanged();
					mPullRefreshListView.onRefreshComplete();
				}
				else
				{
					CnMessage data = (CnMessage)msg.obj;
					// A late reply for a category no longer shown is dropped.
					if(msg.arg2 != categoryId)
						return;
					hideDialog();
					if(data.isSuccess())
					{
						try
						{
							JSONArray jarr = new JSONArray(data.getData());
							// Page 1 replaces the list contents, and any later page appends to
							// them; the page is the one the reply was asked for.
							if(msg.arg1 == 1)
								adapter.clearItems();
							for(int i=0; i<jarr.length(); i++)
							{
								adapter.addItem(Coach.parseFromJSON(jarr.getJSONObject(i)));
							}
							// An empty page marks the end of data. Further pull-ups then send a
							// null COACH_LIST_GET_ACTION message instead of asking for pageIndex + 1.
							if(jarr.length() <= 0)
							{
								finishData = true;
								ToastUtils.showToast(Globals.getResourceString(R.string.no_data));
							}
						}
						catch(JSONException e)
						{
							Logger.e(e.getMessage());
						}
					}
					else
					{
						// The failed page is asked for again by the next pull-up.
						if(pageIndex > 1)
							pageIndex--;
						ToastUtils.showToast(data.getMsg());
					}
					
					adapter.notifyDataSetChanged();
					mPullRefreshListView.onRefreshComplete();
				}
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_coach);
		
		TextView  titleCenter = (TextView)findViewById(R.id.title_center);
		titleCenter.setText(Globals.getResourceString(R.string.search_coach_title));
		
		titleLeft = (LinearLayout)findViewById(R.id.title_left);
		coachCategoryListView = (LinearLayout)findViewById(R.id.coachCategoryListView);
		categoryNameView = (TextView)findViewById(R.id.categoryNameView);
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.coachListView);
		mListView = mPullRefreshListView.getRefreshableView();
		
		titleLeft.setOnClickListener(this);
		
		options= new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanwei)
			.showImageForEmptyUri(R.drawable.image_placeholder)
			.showImageOnFail(R.drawable.image_placeholder)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		adapter = new MyCoachListViewAdapter(this);
		mListView.setAdapter(adapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Once the last page is reached, no request is sent. An empty COACH_LIST_GET_ACTION message is
				// posted so the refresh indicator still stops.
				if(finishData)
					handler.sendEmptyMessage(HandlerMessage.COACH_LIST_GET_ACTION);
				else
				{
					pageIndex ++;
					new CoachDataTask().start();
				}
			}
		});
		mListView.setOnItemClickListener(this);
		
		dialog = new LoadingDialog(this);
		dialog.show();
		
		new DataTask().start();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.title_left:
				finish();
				break;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// dismiss rather than hide, so the dialog window is released along with the activity.
		dialog.dismiss();
	}
	
	private void hideDialog()
	{
		// hide keeps the dialog instance, so it can be shown again when another category is
		// picked.
		if(dialog.isShowing())
			dialog.hide();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The list's reported id is used as the adapter index, not position. Pull-to-refresh adds
		// a header row, which shifts position by one.
		if(id >= 0)
		{
			int realPosition = (int)id;
			Coach item = (Coach)adapter.getItem(realPosition);
			Intent intent = new Intent(this, CoachInfoActivity.class);
			intent.putExtra("com.cn.model.user.id", item.getCoachId());
			startActivity(intent);
		}
	}
	
	/**
	 * Loads categories from the application cache, or from the server when the cache is null, and
	 * then loads the first page of coaches.
	 */
	private class DataTask extends Thread
	{
		@Override
		public void run()
		{
			CnMessage msg = null;
			Map<String, String> paras = new HashMap<String, String>();
			
			List<Category> list = CnApplication.getInstance().getCategoryList();
			if(list == null) //教练分类
			{
				paras = new HashMap<String, String>();
				// A fresh map is created here, so the same map is later cleared and reused for the
				// coach request.
				Globals.putAction("VideoCategory/coach", paras);
				msg = HttpHelper.postData(UrlConfig.HTTP, paras);
				handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_CATEGORY_LIST_GET_ACTION, msg));
			}
			else
				handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_CATEGORY_LIST_GET_LOCAL_ACTION, list));
			
			// The coach list is requested only when categories came from the cache or the category
			// request succeeded. A failed category call therefore hides the dialog through the
			// COACH_CATEGORY_LIST_GET_ACTION error branch and fetches nothing more.
			if(list != null || (msg != null && msg.isSuccess())) //教练
			{
				paras.clear();
				Globals.putAction("User/index", paras);
				// The same filter name as CoachDataTask sends.
				paras.put("category_id", "0");
				paras.put("role_id", "2");
				paras.put("page", "1");
				msg = HttpHelper.postData(UrlConfig.HTTP, paras);
				handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_LIST_GET_ACTION, 1, 0, msg));
			}
		}
	}
	
	/**
	 * Fetches page pageIndex of coaches for categoryId. It reads both fields from a background
	 * thread at run time, and the reply carries the values it sent.
	 */
	private class CoachDataTask extends Thread
	{
		@Override
		public void run()
		{
			Map<String, String> paras = new HashMap<String, String>();
			Globals.putAction("User/index", paras);
			int page = pageIndex, category = categoryId;
			paras.put("category_id", category + "");
			paras.put("page", page + "");
			// role_id is sent only for category 0, the initial category with no filter.
			if(category == 0)
				paras.put("role_id", "2");
			CnMessage msg = HttpHelper.postData(UrlConfig.HTTP, paras);
			handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_LIST_GET_ACTION, page, category, msg));
		}
	}
}
