/*
 * Backs a list view of replies in a conversation, where each row is one reply drawn into a
 * recycled container that holds one of three inner layouts. getView reads the reply's sender field
 * and hands the row to showStudentReply for value 0 or showCoachReply for value 1. showCoachReply
 * gives the header layout (avatar, name, time) only to position 0 and the plain third layout to
 * every other position. addItem keeps the first sender-1 reply at index 0. Within each layout the
 * reply's type picks text, an image, a voice icon or a video thumbnail, and media goes into a
 * FlowLayout. One MediaPlayer owned by the adapter plays voice clips: a tap resets it, sets the
 * source and prepares it asynchronously, onPrepared starts it, and destory stops and releases it.
 */
package com.cn.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.model.Reply;
import com.cn.ui.R;
import com.cn.ui.VideoPlayerActivity;
import com.cn.ui.controls.FlowLayout;
import com.cn.utils.Globals;
import com.cn.utils.Logger;
import com.cn.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter registers itself as the player's listener, so its onPrepared, onError and
 * onBufferingUpdate methods are the callbacks for the shared player and not for any single row.
 */
public class QuestionReplyListViewAdapter extends BaseAdapter implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Holds the replies in display order. Index 0 holds the first sender-1 reply once one has
     * arrived, and every other reply keeps its arrival order.
     */
    private List<Reply> dataList = new ArrayList<Reply>();
    /**
     * Becomes true when the first sender-1 reply has been moved to index 0. Nothing shown resets
     * it, so each later sender-1 reply is appended like any other.
     */
    private boolean isAddFirst = false;

    /**
     * Tag on each recycled row. It caches the outer container and up to three inner views, and
     * each inner view is inflated the first time that row needs it and reused after that. A row
     * can keep all three inner views cached, but only one is attached at a time, because each show
     * method clears the container before adding its own view.
     */
    class ItemHolder {
        public LinearLayout chattingItemContainer;

        public View firstView = null;
        public View secondView = null;
        public View thirdView = null;
    }

    /**
     * Tag on firstView. It caches the header layout's widgets so a reused row skips findViewById.
     */
    class FirstHolder {
        public ImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public TextView contentView;
        public FlowLayout videoListView;
    }

    /**
     * Tag on secondView, the layout for sender-0 replies. It has no avatar, name or time.
     */
    class SecondHolder {
        public TextView contentView;
        public FlowLayout videoListView;

    }

    /**
     * Tag on thirdView, the layout for sender-1 replies at any position other than 0.
     */
    class ThirdHolder {
        public TextView contentView;
        public FlowLayout videoListView;
    }

    /**
     * One options object is shared by every image load in the adapter: avatars, image replies and
     * video thumbnails. The placeholder shows while loading, for an empty URI and on failure.
     * RGB_565 stores 2 bytes per pixel instead of 4, which halves bitmap memory at the cost of
     * alpha.
     */
    private DisplayImageOptions options = null;

    /**
     * A single player serves every row, so starting one clip cuts off any clip already playing.
     */
    private MediaPlayer player;

    /**
     * Builds the inflater and image options once and creates the player here, so the player exists
     * before any row can be tapped.
     */
    public QuestionReplyListViewAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_placeholder)
                .showImageForEmptyUri(R.drawable.image_placeholder)
                .showImageOnFail(R.drawable.image_placeholder)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // 音频播放
        player = new MediaPlayer();
        // Routes voice clips through the media stream, so the media volume controls them.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnBufferingUpdateListener(this);
        // Only the buffering, prepared and error callbacks are registered here.
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * Adds one reply without notifying the list, so the caller must call notifyDataSetChanged
     * afterward. A null entity throws at the getFrom check. Example: adding senders 0, 1, 0, 1 in
     * order gives [first 1, 0, 0, second 1], because only the first 1 jumps to the front.
     */
    public void addItem(Reply entity) {

        // 第1条 from == 1 的回复放在列表最前面
        if (!this.isAddFirst && entity.getFrom() == 1) {

            // Position 0 is what showCoachReply treats as the header row with avatar, name and
            // time. So this insert decides which reply gets the header layout.
            dataList.add(0, entity);
            this.isAddFirst = true;

        } else {

            dataList.add(entity);
        }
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
        // The id is just the position. Moving a reply to index 0 shifts every later id by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;
        if (null == convertView) {
            // Inflating with attachToRoot false takes layout params from the parent but leaves
            // adding the row to the list view.
            convertView = inflater.inflate(R.layout.chatting_item_msg, parent, false);

            holder = new ItemHolder();
            holder.chattingItemContainer = (LinearLayout) convertView
                    .findViewById(R.id.chattingItemContainer);
            // The holder rides on the row view, so a recycled row keeps the inner views it
            // inflated earlier.
            convertView.setTag(holder);

        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        Reply entity = dataList.get(position);

        // For a sender value other than 0 or 1, nothing is drawn and the row keeps whatever the
        // container held before.
        switch (entity.getFrom()) {
            case 0:
                this.showStudentReply(holder, entity);
                break;

            case 1:
                // showCoachReply needs the position because row 0 gets the header layout and every
                // other row gets the plain third layout.
                this.showCoachReply(holder, entity, position);
                break;

            default:
                break;
        }

        return convertView;
    }

    /**
     * Fetches or inflates the student layout, fills it according to the reply type, then swaps it
     * into the row's container. Row state persists across reuse, so every branch sets the
     * visibility of both the text and the media list.
     */
    private void showStudentReply(ItemHolder parentHolder, Reply entity) {
        // 第2个Message
        SecondHolder holder;
        // A non-null secondView means this recycled row already built the student layout, and its
        // holder is on that view's tag.
        if (parentHolder.secondView != null) {
            holder = (SecondHolder) parentHolder.secondView.getTag();
        } else {
            holder = new SecondHolder();
            parentHolder.secondView = inflater.inflate(
                    R.layout.chatting_item_msg_second,
                    parentHolder.chattingItemContainer, false);
            holder.contentView = (TextView) parentHolder.secondView
                    .findViewById(R.id.contentView);
            holder.videoListView = (FlowLayout) parentHolder.secondView.findViewById(R.id.videoListView);

            parentHolder.secondView.setTag(holder);
        }

        // 文本
        if (entity.getType() == 0) {
            // Type 0 is plain text, and the media list is hidden. A type that matches none of the
            // branches changes no visibility, so the row keeps the visibility from its last use.
            holder.contentView.setText(entity.getContent());
            holder.contentView.setVisibility(View.VISIBLE);
            holder.videoListView.setVisibility(View.GONE);

            // 视频
        } else if (entity.getType() == 3) {
            holder.contentView.setText(entity.getContent());

            // Sizes in LayoutParams are in pixels, so the thumbnail is 100 by 100 pixels whatever
            // the screen density.
            ImageView videoView = new ImageView(this.context);
            LayoutParams params = new LayoutParams(100, 100);
            videoView.setLayoutParams(params);
            videoView.setScaleType(ScaleType.CENTER_INSIDE);

            // The thumbnail loads asynchronously. The placeholder from options shows until it
            // arrives or if loading fails.
            ImageLoader.getInstance().displayImage(entity.getVideoThumbnailUrl(), videoView, options);

            // The click handler reads the reply from the tapped view's tag, so the reply used is
            // the one bound to that view.
            videoView.setTag(entity);

            videoView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Reply videoEntity = (Reply) v.getTag();
                    // Opens the player screen and passes the reply's video address under the key
                    // "videoUrl", which the receiving activity reads.
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("videoUrl", videoEntity.getVideoUrl());
                    context.startActivity(intent);
                }
            });

            // Clearing the list first stops a recycled row from piling up media views from replies
            // it showed before.
            holder.videoListView.removeAllViews();
            holder.videoListView.addView(videoView);

            holder.contentView.setVisibility(View.VISIBLE);
            holder.videoListView.setVisibility(View.VISIBLE);

            // 图片
        } else if (entity.getType() == 1) {
            // For image replies the content field itself is the image URL passed to the loader,
            // and the text view is hidden.
            ImageView imageView = new ImageView(this.context);
            LayoutParams params = new LayoutParams(150, 150);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ScaleType.CENTER_INSIDE);

            ImageLoader.getInstance().displayImage(entity.getContent(), imageView, options);

            imageView.setTag(entity);
            holder.videoListView.removeAllViews();
            holder.videoListView.addView(imageView);

            holder.contentView.setVisibility(View.GONE);
            holder.videoListView.setVisibility(View.VISIBLE);

            // 语音
        } else if (entity.getType() == 2) {
            // Voice replies show a fixed speech icon, 40 pixels wide by 70 high. Nothing loads
            // until the icon is tapped.
            ImageView imageView = new ImageView(this.context);
            LayoutParams params = new LayoutParams(40, 70);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.speech);

            imageView.setTag(entity);

            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Reply voiceEntity = (Reply) v.getTag();
                    // reset returns the player to the idle state, which setDataSource requires
                    // whatever state the player was in. It also stops any clip that is playing.
                    player.reset();

                    try {
                        player.setDataSource(voiceEntity.getVoiceUrl());
                        // prepareAsync() returns at once and the clip loads off the UI thread. When
                        // it is ready, onPrepared fires and starts playback.
                        player.prepareAsync();
                    } catch (IllegalArgumentException e) {
                        // If any of these exceptions is caught, the error is only printed and no
                        // sound plays. The player stays in whatever state the failed call left it. A
                        // clip that fails to load reaches onError.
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

            holder.videoListView.removeAllViews();
            holder.videoListView.addView(imageView);
            holder.contentView.setVisibility(View.GONE);
            holder.videoListView.setVisibility(View.VISIBLE);
        }

        // This runs for every type. For an image reply it puts the image URL into the hidden text
        // view.
        holder.contentView.setText(entity.getContent());

        // The container may still hold firstView or thirdView from an earlier use of this row, so
        // it is emptied before the student layout is attached.
        parentHolder.chattingItemContainer.removeAllViews();
        parentHolder.chattingItemContainer.addView(parentHolder.secondView);
    }

    /**
     * Chooses the header layout when the reply sits at position 0 and the third layout otherwise.
     * Each layout is cached on the row holder just as in showStudentReply, so the two branches
     * differ only in which view they use and in the header's extra fields.
     */
    private void showCoachReply(ItemHolder parentHolder, Reply entity, int position) {
        // 第1个Message
        if (position == 0) {
            FirstHolder holder;
            // The header view is reused when this row has shown position 0 before, so findViewById
            // runs only once for each row.
            if (parentHolder.firstView != null) {
                holder = (FirstHolder) parentHolder.firstView.getTag();
            } else {
                holder = new FirstHolder();
                parentHolder.firstView = inflater.inflate(
                        R.layout.chatting_item_msg_first,
                        parentHolder.chattingItemContainer, false);
                holder.avatarView = (ImageView) parentHolder.firstView
                        .findViewById(R.id.avatarView);
                holder.nameView = (TextView) parentHolder.firstView
                        .findViewById(R.id.nameView);
                holder.timeView = (TextView) parentHolder.firstView
                        .findViewById(R.id.timeView);
                holder.contentView = (TextView) parentHolder.firstView
                        .findViewById(R.id.contentView);
                holder.videoListView = (FlowLayout) parentHolder.firstView.findViewById(R.id.videoListView);

                parentHolder.firstView.setTag(holder);
            }

            // The header is attached before its fields are filled. Either order works, because the
            // view is only laid out after getView returns.
            parentHolder.chattingItemContainer.removeAllViews();
            parentHolder.chattingItemContainer.addView(parentHolder.firstView);

            holder.nameView.setText(entity.getUserName());
            // The creation time goes through Globals.getTimeText before it is shown, so the
            // display format is set there and not here.
            holder.timeView.setText(Globals.getTimeText(entity.getCreateTime()));

            // 文本
            if (entity.getType() == 0) {
                holder.contentView.setText(entity.getContent());
                holder.contentView.setVisibility(View.VISIBLE);
                holder.videoListView.setVisibility(View.GONE);

                // 视频
            } else if (entity.getType() == 3) {
                // A video reply shows its text above the thumbnail, and both are made visible
                // below.
                holder.contentView.setText(entity.getContent());

                ImageView videoView = new ImageView(this.context);
                LayoutParams params = new LayoutParams(100, 100);
                videoView.setLayoutParams(params);
                videoView.setScaleType(ScaleType.CENTER_INSIDE);

                ImageLoader.getInstance().displayImage(entity.getVideoThumbnailUrl(), videoView, options);

                videoView.setTag(entity);

                videoView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Reply videoEntity = (Reply) v.getTag();
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra("videoUrl", videoEntity.getVideoUrl());
                        context.startActivity(intent);
                    }
                });

                holder.videoListView.removeAllViews();
                holder.videoListView.addView(videoView);

                holder.contentView.setVisibility(View.VISIBLE);
                holder.videoListView.setVisibility(View.VISIBLE);

                // 图片
            } else if (entity.getType() == 1) {
                ImageView imageView = new ImageView(this.context);
                LayoutParams params = new LayoutParams(150, 150);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ScaleType.CENTER_INSIDE);

                // As in the student layout, the image URL comes from the content field.
                ImageLoader.getInstance().displayImage(entity.getContent(), imageView, options);

                imageView.setTag(entity);
                holder.videoListView.removeAllViews();
                holder.videoListView.addView(imageView);

                holder.contentView.setVisibility(View.GONE);
                holder.videoListView.setVisibility(View.VISIBLE);

                // 语音
            } else if (entity.getType() == 2) {
                ImageView imageView = new ImageView(this.context);
                LayoutParams params = new LayoutParams(40, 70);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ScaleType.CENTER_INSIDE);
                imageView.setImageResource(R.drawable.speech);

                imageView.setTag(entity);

                imageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Reply voiceEntity = (Reply) v.getTag();
                        // The same shared player is reset here, so tapping a voice icon in any
                        // layout interrupts whatever clip is playing.
                        player.reset();

                        try {
                            player.setDataSource(voiceEntity.getVoiceUrl());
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

                holder.videoListView.removeAllViews();
                holder.videoListView.addView(imageView);
                holder.contentView.setVisibility(View.GONE);
                holder.videoListView.setVisibility(View.VISIBLE);
            }

            // The avatar loads after the type branches. Every header row gets it, whatever the
            // reply type.
            ImageLoader.getInstance().displayImage(entity.getAvatar(), holder.avatarView, options);

        } else {
            // The third layout carries no avatar, name or time, just content and media.
            ThirdHolder holder;
            if (parentHolder.thirdView != null) {
                // A row that showed a non-header sender-1 reply before reuses its cached third
                // view here.
                holder = (ThirdHolder) parentHolder.thirdView.getTag();
            } else {
                holder = new ThirdHolder();
                parentHolder.thirdView = inflater.inflate(
                        R.layout.chatting_item_msg_third,
                        parentHolder.chattingItemContainer, false);
                holder.contentView = (TextView) parentHolder.thirdView
                        .findViewById(R.id.contentView);
                holder.videoListView = (FlowLayout) parentHolder.thirdView.findViewById(R.id.videoListView);

                parentHolder.thirdView.setTag(holder);
            }

            // 文本
            if (entity.getType() == 0) {
                holder.contentView.setText(entity.getContent());
                holder.contentView.setVisibility(View.VISIBLE);
                holder.videoListView.setVisibility(View.GONE);

                // 视频
            } else if (entity.getType() == 3) {
                holder.contentView.setText(entity.getContent());

                ImageView videoView = new ImageView(this.context);
                LayoutParams params = new LayoutParams(100, 100);
                videoView.setLayoutParams(params);
                videoView.setScaleType(ScaleType.CENTER_INSIDE);

                ImageLoader.getInstance().displayImage(entity.getVideoThumbnailUrl(), videoView, options);

                videoView.setTag(entity);

                videoView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Reply videoEntity = (Reply) v.getTag();
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra("videoUrl", videoEntity.getVideoUrl());
                        context.startActivity(intent);
                    }
                });

                holder.videoListView.removeAllViews();
                holder.videoListView.addView(videoView);

                holder.contentView.setVisibility(View.VISIBLE);
                holder.videoListView.setVisibility(View.VISIBLE);

                // 图片
            } else if (entity.getType() == 1) {
                ImageView imageView = new ImageView(this.context);
                LayoutParams params = new LayoutParams(150, 150);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ScaleType.CENTER_INSIDE);

                ImageLoader.getInstance().displayImage(entity.getContent(), imageView, options);

                imageView.setTag(entity);
                holder.videoListView.removeAllViews();
                holder.videoListView.addView(imageView);

                holder.contentView.setVisibility(View.GONE);
                holder.videoListView.setVisibility(View.VISIBLE);

                // 语音
            } else if (entity.getType() == 2) {
                ImageView imageView = new ImageView(this.context);
                LayoutParams params = new LayoutParams(40, 70);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ScaleType.CENTER_INSIDE);
                imageView.setImageResource(R.drawable.speech);

                imageView.setTag(entity);

                imageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Reply voiceEntity = (Reply) v.getTag();
                        player.reset();

                        try {
                            player.setDataSource(voiceEntity.getVoiceUrl());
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

                holder.videoListView.removeAllViews();
                holder.videoListView.addView(imageView);
                holder.contentView.setVisibility(View.GONE);
                holder.videoListView.setVisibility(View.VISIBLE);
            }

            // As in showStudentReply, this overrides the text for every type. For image and voice
            // replies the text stays hidden.
            holder.contentView.setText(entity.getContent());

            // The container is cleared first because the view cannot be added while another layout
            // from this row is still attached.
            parentHolder.chattingItemContainer.removeAllViews();
            parentHolder.chattingItemContainer.addView(parentHolder.thirdView);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // This is called once prepareAsync() has succeeded. Because the player is shared, it always
        // starts the clip that was tapped most recently.
        player.start();
    }

    /**
     * This logs only. The constructor never registers it with the player, so the player does not
     * call it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        Logger.i("onCompletion");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // The clip could not be loaded or played; the next tap resets the player.
        ToastUtils.showToast("播放失败");
        // Returning true marks the error as handled. Per the MediaPlayer contract, returning false
        // would make the player also call its completion listener.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        // Logs the buffered share of the stream, from 0 to 100, each time the player reports
        // progress.
        Logger.i(percent + "% play");
    }

    /**
     * Stops and releases the shared player's native resources. The owner calls it when the list is
     * no longer needed, and after it no voice clip can play through this adapter.
     */
    public void destory() {

        if (this.player != null) {
            this.player.stop();
            this.player.release();
        }
    }
}
