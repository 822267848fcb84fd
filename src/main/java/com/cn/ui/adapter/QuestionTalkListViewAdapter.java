/*
 * Backs a ListView that shows a question's conversation as chat bubbles built from Reply items.
 * getView picks a side from the current user's role and the item's from value; showLeft or
 * showRight then picks a layout by the item's type (0 text, 1 picture, 2 voice, 3 video) and swaps
 * it into the row's container. Each recycled row caches every child layout it has inflated under a
 * key such as "l2" or "r0", so each combination is inflated at most once per row. One MediaPlayer,
 * created in the constructor with this adapter as all four of its listeners, plays voice clips for
 * every row, and destory() stops and releases it.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.Reply;
import com.cn.model.User;
import com.cn.ui.R;
import com.cn.ui.VideoPlayerActivity;
import com.cn.utils.Globals;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionTalkListViewAdapter extends BaseAdapter implements
		OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener, OnErrorListener {
	private LayoutInflater inflater;
	/**
	 * Rows in the order added. addItem only appends and nothing here notifies the ListView, so the
	 * caller calls notifyDataSetChanged after adding for new rows to appear.
	 */
	private List<Reply> dataList = new ArrayList<Reply>();
	/**
	 * Shared by every avatar and picture load: the logo drawable stands in while loading, for an
	 * empty URI and on failure. RGB_565 stores 2 bytes per pixel instead of 4 with ARGB_8888,
	 * halving bitmap memory but dropping alpha.
	 */
	private DisplayImageOptions options;
	/**
	 * A single player for the whole list: a voice click on any row resets it, so starting one clip
	 * cuts off whichever clip was playing.
	 */
	private MediaPlayer player;
	/**
	 * Kept to build and start the VideoPlayerActivity intent from video clicks.
	 */
	private Context context;

	public QuestionTalkListViewAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo)
				.showImageForEmptyUri(R.drawable.logo)
				.showImageOnFail(R.drawable.logo).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Listeners are set once here, before any clip is loaded, so the first prepareAsync
		// already reports to onPrepared and onError.
		player = new MediaPlayer();
		// Music stream, so the media volume controls these clips.
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnBufferingUpdateListener(this);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	public void addItem(Reply item) {
		dataList.add(item);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id; since addItem only appends, an existing row keeps its id as more
		// rows are added.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		// Holder pattern: the outer row layout and its ItemHolder are created once per recycled
		// view and found again through the tag, while the per-type child views live in the
		// holder's childViews.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.chatting_item_msg, parent,
					false);
			holder = new ItemHolder();
			holder.chattingItemContainer = (LinearLayout) convertView
					.findViewById(R.id.chattingItemContainer);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		Reply item = dataList.get(position);
		// A user whose role id is 2 sees messages with from 0 on the left and from 1 on the right;
		// every other role, and a guest, sees the reverse. Items whose from value is neither 0 nor 1
		// leave the recycled row showing whatever it showed before.
		User user = CnApplication.getInstance().getCurrentUser();
		if (user != null && user.getRoleId() == 2) {
			switch (item.getFrom()) {
			case 0:
				showLeft(holder, item);
				break;
			case 1:
				showRight(holder, item);
				break;
			default:
				break;
			}
		} else {
			switch (item.getFrom()) {
			case 0:
				showRight(holder, item);
				break;
			case 1:
				showLeft(holder, item);
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	/**
	 * Fills the row with the left-hand layout for the item's type. For each type the child view is
	 * looked up in the row's cache under "l" plus the type, inflated and wrapped in its holder
	 * only on a miss, then refilled with this item's data. Example: a row first bound to a left
	 * text reply and later to a left voice reply holds both views in childViews, with only the
	 * voice view attached. A type outside 0 to 3 changes nothing, so the row keeps its previous
	 * content.
	 */
	private void showLeft(ItemHolder parentHolder, Reply item) {
		MsgHolder msgHolder;
		View msgView;
		PictureHolder pictureHolder;
		View pictureView;
		VoiceHolder voiceHolder;
		View voiceView;
		VideoHolder videoHolder;
		View videoView;
		// Belongs to this row only, so a cached child view is never shared with another row's
		// container; a View can have only one parent.
		Map<String, View> childViews = parentHolder.childViews;
		switch (item.getType()) {
		case 0:
			if (!childViews.containsKey("l0")) {
				// The container is passed only so the layout params resolve; attachToRoot false
				// leaves the attaching to addView below.
				msgView = inflater.inflate(R.layout.chatting_item_msg_text_left,
						parentHolder.chattingItemContainer, false);
				msgHolder = new MsgHolder();
				msgHolder.sendTimeView = (TextView) msgView
						.findViewById(R.id.sendTimeView);
				msgHolder.avatarView = (ImageView) msgView
						.findViewById(R.id.avatarView);
				msgHolder.contentView = (TextView) msgView
						.findViewById(R.id.contentView);
				msgHolder.soundTimeView = (TextView) msgView
						.findViewById(R.id.soundTimeView);
				msgHolder.nameView = (TextView) msgView
						.findViewById(R.id.nameView);
				msgView.setTag(msgHolder);
				childViews.put("l0", msgView);
			} else {
				msgView = childViews.get("l0");
				msgHolder = (MsgHolder) msgView.getTag();
			}
			msgHolder.sendTimeView.setText(Globals.getChatTimeText(item
					.getCreateTime()));
			msgHolder.contentView.setText(item.getContent());
			msgHolder.nameView.setText(item.getUserName());
			// displayImage loads asynchronously, and the library ties each ImageView to its latest
			// URI, so a recycled row does not end up showing an earlier row's avatar.
			ImageLoader.getInstance().displayImage(item.getAvatar(),
					msgHolder.avatarView, options);
			// Remove before add: this clears whatever child the row showed before. If the chosen
			// child is already attached, removing it first also keeps addView from throwing
			// because the view already has a parent.
			parentHolder.chattingItemContainer.removeAllViews();
			parentHolder.chattingItemContainer.addView(msgView);
			break;
		case 1:
			if (!childViews.containsKey("l1")) {
				pictureView = inflater.inflate(
						R.layout.chatting_item_msg_picture_left,
						parentHolder.chattingItemContainer, false);
				pictureHolder = new PictureHolder();
				pictureHolder.sendTimeView = (TextView) pictureView
						.findViewById(R.id.sendTimeView);
				pictureHolder.avatarView = (ImageView) pictureView
						.findViewById(R.id.avatarView);
				pictureHolder.contentView = (ImageView) pictureView
						.findViewById(R.id.contentView);
				pictureView.setTag(pictureHolder);
				childViews.put("l1", pictureView);
			} else {
				pictureView = childViews.get("l1");
				pictureHolder = (PictureHolder) pictureView.getTag();
			}
			pictureHolder.sendTimeView.setText(Globals.getChatTimeText(item
					.getCreateTime()));
			ImageLoader.getInstance().displayImage(item.getAvatar(),
					pictureHolder.avatarView, options);
			// For pictures the content field holds the image URI, loaded with the same options as
			// the avatar.
			ImageLoader.getInstance().displayImage(item.getContent(),
					pictureHolder.contentView, options);
			parentHolder.chattingItemContainer.removeAllViews();
			parentHolder.chattingItemContainer.addView(pictureView);
			break;
		case 2:
			if (!childViews.containsKey("l2")) {
				voiceView = inflater.inflate(
						R.layout.chatting_item_msg_voice_left,
						parentHolder.chattingItemContainer, false);
				voiceHolder = new VoiceHolder();
				voiceHolder.sendTimeView = (TextView) voiceView
						.findViewById(R.id.sendTimeView);
				voiceHolder.avatarView = (ImageView) voiceView
						.findViewById(R.id.avatarView);
				voiceHolder.voiceView = (ImageView) voiceView
						.findViewById(R.id.voiceView);
				voiceView.setTag(voiceHolder);
				childViews.put("l2", voiceView);
			} else {
				voiceView = childViews.get("l2");
				voiceHolder = (VoiceHolder) voiceView.getTag();
			}
			voiceHolder.sendTimeView.setText(Globals.getChatTimeText(item
					.getCreateTime()));
			ImageLoader.getInstance().displayImage(item.getAvatar(),
					voiceHolder.avatarView, options);
			// The Reply rides on the button's tag so the click handler reads the item bound to
			// this row now; the listener is also replaced on every bind.
			voiceHolder.voiceView.setTag(item);
			voiceHolder.voiceView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Reply item = (Reply) v.getTag();
					// reset() returns the player to the idle state from whatever it was doing,
					// which setDataSource requires, and stops any clip in progress.
					player.reset();
					try {
						player.setDataSource(item.getVoiceUrl());
						// prepareAsync() loads the stream off the UI thread; onPrepared then
						// starts playback. A stream that fails to load reaches onError; the
						// failures caught here are only printed.
						player.prepareAsync();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			parentHolder.chattingItemContainer.removeAllViews();
			parentHolder.chattingItemContainer.addView(voiceView);
			break;
		case 3:
			if (!childViews.containsKey("l3")) {
				videoView = inflater.inflate(
						R.layout.chatting_item_msg_video_left,
						parentHolder.chattingItemContainer, false);
				videoHolder = new VideoHolder();
				videoHolder.sendTimeView = (TextView) videoView
						.findViewById(R.id.sendTimeView);
				videoHolder.avatarView = (ImageView) videoView
						.findViewById(R.id.avatarView);
				videoHolder.videoView = (ImageView) videoView
						.findViewById(R.id.videoView);
				videoView.setTag(videoHolder);
				childViews.put("l3", videoView);
			} else {
				videoView = childViews.get("l3");
				videoHolder = (VideoHolder) videoView.getTag();
			}
			videoHolder.sendTimeView.setText(Globals.getChatTimeText(item
					.getCreateTime()));
			ImageLoader.getInstance().displayImage(item.getAvatar(),
					videoHolder.avatarView, options);
			// Same tag scheme as the voice button; the click opens the video in
			// VideoPlayerActivity with its URL under the "videoUrl" extra.
			videoHolder.videoView.setTag(item);
			videoHolder.videoView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Reply item = (Reply) v.getTag();
					Intent intent = new Intent(context,
							VideoPlayerActivity.class);
					intent.putExtra("videoUrl", item.getVideoUrl());
					context.startActivity(intent);
				}
			});
			parentHolder.chattingItemContainer.removeAllViews();
			parentHolder.chattingItemContainer.addView(videoView);
			break;
		default:
			break;
		}
	}

	/**
	 * Mirror of showLeft, using the right-hand layouts and cache keys "r0" to "r3". The left and
	 * right views of a type are cached separately, so one row can hold up to eight child views.
	 */
	private void showRight(ItemHolder parentHolder, Reply item) {
		MsgHolder msgHolder;
		View msgView;
		PictureHolder pictureHolder;
		View pictureView;
		VoiceHolder voiceHolder;
		View voiceView;
		VideoHolder videoHolder;
		View videoView;
		Map<String, View> childViews = parentHolder.childViews;
		switch (item.getType()) {
		case 0:
			if (!childViews.containsKey("r0")) {
				msgView = inflater.inflate(R.layout.chatting_item_msg_text_right,
						parentHolder.chattingItemContainer, false);
				msgHolder = new MsgHolder();
				msgHolder.sendTimeView = (TextView) msgView
						.findViewById(R.id.sendTimeView);
				msgHolder.avatarView = (ImageView) msgView
						.findViewById(R.id.avatarView);
				msgHolder.contentView = (TextView) msgView
						.findViewById(R.id.contentView);
				msgHolder.soundTimeView = (TextView) msgView
						.findViewById(R.id.soundTimeView);
				msgHolder.nameView = (TextView) msgView
						.findViewById(R.id.nameView);
				msgView.setTag(msgHolder);
				childViews.put("r0", msgView);
			} else {
				msgView = childViews.get("r0");
				msgHolder = (MsgHolder) msgView.getTag();
			}
			msgHolder.sendTimeView.setText(Globals.getChatTimeText(item
					.getCreateTime()));
			msgHolder.contentView.setText(item.getContent());
			msgHolder.nameView.setText(item.getUserName());
			ImageLoader.getInstance().displayImage(item.getAvatar(),
					msgHolder.avatarView, options);
			parentHolder.chattingItemContainer.removeAllViews();
			parentHolder.chattingItemContainer.addView(msgView);
			break;
		case 1:
			if (!childViews.containsKey("r1")) {
				pictureView = inflater.inflate(
						R.layout.chatting_item_msg_picture_right,
						parentHolder.chattingItemContainer, false);
				pictureHolder = new PictureHolder();
				pictureHolder.sendTimeView = (TextView) pictureView
						.findViewById(R.id.sendTimeView);
				pictureHolder.avatarView = (ImageView) pictureView
						.findViewById(R.id.avatarView);
				pictureHolder.contentView = (ImageView) pictureView
						.findViewById(R.id.contentView);
				pictureView.setTag(pictureHolder);
				childViews.put("r1", pictureView);
			} else {
				pictureView = childViews.get("r1");
				pictureHolder = (PictureHolder) pictureView.getTag();
			}
			pictureHolder.sendTimeView.setText(Globals.getChatTimeText(item
					.getCreateTime()));
			ImageLoader.getInstance().displayImage(item.getAvatar(),
					pictureHolder.avatarView, options);
			if (item.getType() == 1) {
				ImageLoader.getInstance().displayImage(item.getContent(),
						pictureHolder.contentView, options);
				pictureHolder.contentView.refreshDrawableState();
			} else {
				ImageLoader.getInstance().displayImage(item.getVideoThumbnailUrl(),
						pictureHolder.contentView, options);
			}
			
			parentHolder.chattingItemContainer.removeAllViews();
			parentHolder.chattingItemContainer.addView(pictureView);
			break;
		case 2:
			if (!childViews.containsKey("r2")) {
				voiceView = inflater.inflate(
						R.layout.chatting_item_msg_voice_right,
						parentHolder.chattingItemContainer, false);
				voiceHolder = new VoiceHolder();
				voiceHolder.sendTimeView = (TextView) voiceView
						.findViewById(R.id.sendTimeView);
				voiceHolder.avatarView = (ImageView) voiceView
						.findViewById(R.id.avatarView);
				voiceHolder.voiceView = (ImageView) voiceView
						.findViewById(R.id.voiceView);
				voiceView.setTag(voiceHolder);
				childViews.put("r2", voiceView);
			} else {
				voiceView = childViews.get("r2");
				voiceHolder = (VoiceHolder) voiceView.getTag();
			}
			voiceHolder.sendTimeView.setText(Globals.getChatTimeText(item
					.getCreateTime()));
			ImageLoader.getInstance().displayImage(item.getAvatar(),
					voiceHolder.avatarView, options);
			voiceHolder.voiceView.setTag(item);
			// Same playback path as the left-hand voice button: reset the shared player, set the
			// clip URL and prepare asynchronously.
			voiceHolder.voiceView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Reply item = (Reply) v.getTag();
					player.reset();
					try {
						player.setDataSource(item.getVoiceUrl());
						player.prepareAsync();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			parentHolder.chattingItemContainer.removeAllViews();
			parentHolder.chattingItemContainer.addView(voiceView);
			break;
		case 3:
			if (!childViews.containsKey("r3")) {
				videoView = inflater.inflate(
						R.layout.chatting_item_msg_video_right,
						parentHolder.chattingItemContainer, false);
				videoHolder = new VideoHolder();
				videoHolder.sendTimeView = (TextView) videoView
						.findViewById(R.id.sendTimeView);
				videoHolder.avatarView = (ImageView) videoView
						.findViewById(R.id.avatarView);
				videoHolder.videoView = (ImageView) videoView
						.findViewById(R.id.videoView);
				videoView.setTag(videoHolder);
				childViews.put("r3", videoView);
			} else {
				videoView = childViews.get("r3");
				videoHolder = (VideoHolder) videoView.getTag();
			}
			videoHolder.sendTimeView.setText(Globals.getChatTimeText(item
					.getCreateTime()));
			ImageLoader.getInstance().displayImage(item.getAvatar(),
					videoHolder.avatarView, options);
			videoHolder.videoView.setTag(item);
			videoHolder.videoView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Reply item = (Reply) v.getTag();
					Intent intent = new Intent(context,
							VideoPlayerActivity.class);
					intent.putExtra("videoUrl", item.getVideoUrl());
					context.startActivity(intent);
				}
			});
			parentHolder.chattingItemContainer.removeAllViews();
			parentHolder.chattingItemContainer.addView(videoView);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Called after prepareAsync() succeeds in a voice click, so every prepared clip plays
		// immediately.
		player.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.i("onCompletion");
		// stop() leaves the player in the stopped state, from which it cannot start again without
		// preparing; the next voice click resets it in any case.
		player.stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Handled here, so onCompletion (and its stop()) is not called for a clip that failed;
		// the next voice click resets the player.
		ToastUtils.showToast("播放失败");
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent is the share of the stream buffered so far, from 0 to 100; it is only logged.
		Logger.i(percent + "% play");

	}

	/**
	 * Stops and releases the shared player, freeing its native resources. The player cannot be
	 * used after this, so the call belongs at the end of the adapter's use.
	 */
	public void destory() {
		if (player != null) {
			player.stop();
			player.release();
		}
	}

	/**
	 * Per-row holder: the container shows one child at a time, and childViews keeps every child
	 * layout this row has inflated, keyed "l" or "r" plus the reply type.
	 */
	class ItemHolder {
		public LinearLayout chattingItemContainer;
		public Map<String, View> childViews = new HashMap<String, View>();
	}

	/**
	 * Views of a text bubble, found once at inflation and reused on later binds.
	 */
	class MsgHolder {
		public TextView sendTimeView;
		public ImageView avatarView;
		public TextView contentView;
		public TextView soundTimeView;
		public TextView nameView;
	}

	/**
	 * Picture, voice and video holders share the time and avatar fields; the third view is the
	 * picture, the voice button or the video button of that layout.
	 */
	class PictureHolder {
		public TextView sendTimeView;
		public ImageView avatarView;
		public ImageView contentView;
	}

	class VoiceHolder {
		public TextView sendTimeView;
		public ImageView avatarView;
		public ImageView voiceView;
	}

	class VideoHolder {
		public TextView sendTimeView;
		public ImageView avatarView;
		public ImageView videoView;
	}
}
