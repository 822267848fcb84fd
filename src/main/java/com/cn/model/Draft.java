/*
 * Holds one unposted video as a LitePal row: the video and thumbnail file paths, the owner's
 * userId, the duration, the creation time, a privacy flag and the chosen album. The row id has
 * only a getter, because LitePal assigns it when the draft is saved. Implementing Serializable
 * lets a whole Draft go into an Intent or a Bundle.
 */
package com.cn.model;

import java.io.Serializable;
import java.util.Date;

import org.litepal.crud.DataSupport;

/**
 * A recorded or imported video kept on the device to be posted later (local only, LitePal).
 */
public class Draft extends DataSupport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** LitePal's row id; 0 until saved. */
	private long id;

	private int userId;

	private String title;

	private String videoPath;

	private String thumbnailPath;

	/** Seconds. */
	private int duration;

	private Date createTime;

	/**
	 * The field is named isPrivate, so its accessors are isPrivate and setPrivate, and LitePal
	 * takes the column name from the field name.
	 */
	private boolean isPrivate;

	/**
	 * albumId and albumTitle are set separately, and nothing here keeps the two consistent with
	 * each other.
	 */
	private int albumId;

	private String albumTitle;

	public long getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public int getAlbumId() {
		return albumId;
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}
}
