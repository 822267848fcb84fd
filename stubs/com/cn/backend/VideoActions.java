// Backend replacement: video actions (upload of a new video with its two files, the user's video albums, picking own videos).
package com.cn.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The videos and video albums. Other areas read and change them through videos() and albums()
 * (synchronize on VideoActions.class while doing so).
 */
public final class VideoActions {
	private static final int PAGE_SIZE = 20;

	/** One uploaded video; it is also the user's record of it (record id = video id). */
	public static final class Video {
		public int id, userId, albumId, categoryId, duration;
		public boolean isPrivate;
		public String title, videoKey, imageKey;
		public long createTime;

		public String videoUrl() {
			return BackendServer.get().files.url(videoKey);
		}

		public String imageUrl() {
			return BackendServer.get().files.url(imageKey);
		}
	}

	public static final class Album {
		public int id, userId;
		public String title;
	}

	private static final List<Video> videos = new ArrayList<Video>();
	private static final List<Album> albums = new ArrayList<Album>();
	private static int nextId = 1;

	/** All videos, oldest first. */
	public static List<Video> videos() {
		return videos;
	}

	/** All video albums, oldest first. */
	public static List<Album> albums() {
		return albums;
	}

	/** The album of this id owned by the account, or Failure. */
	public static Album ownAlbum(Account a, int id) throws Failure {
		for (Album album : albums)
			if (album.id == id && album.userId == a.id)
				return album;
		throw new Failure("合集不存在");
	}

	public static void register(BackendServer s) {
		s.on("Video/upload", c -> {
			Account a = c.user();
			String title = c.get("title", "").trim();
			if (title.isEmpty())
				throw new Failure("标题不能为空");
			int albumId = c.getInt("album_id", 0);
			synchronized (VideoActions.class) {
				if (albumId > 0)
					ownAlbum(a, albumId);
				Video v = new Video();
				v.id = nextId++;
				v.userId = a.id;
				v.title = title;
				v.albumId = albumId;
				v.categoryId = c.getInt("category_id", 0);
				v.isPrivate = "1".equals(c.get("is_private"));
				v.duration = c.getInt("duration", 0);
				v.createTime = System.currentTimeMillis();
				v.videoKey = "video/" + a.id + "/" + v.id + ".mp4";
				v.imageKey = "image/" + a.id + "/" + v.id + ".jpg";
				videos.add(v);
				return new JSONObject().put("videoKey", v.videoKey).put("videoUpToken", s.files.newToken(v.videoKey))
						.put("imgKey", v.imageKey).put("imgUpToken", s.files.newToken(v.imageKey));
			}
		});
		s.on("VideoAlbum/index", c -> {
			Account a = c.user();
			JSONArray arr = new JSONArray();
			synchronized (VideoActions.class) {
				for (Album album : albums)
					if (album.userId == a.id)
						arr.put(new JSONObject().put("id", album.id).put("title", album.title).put("user_id", album.userId));
			}
			return arr;
		});
		s.on("VideoAlbum/insert", c -> {
			Account a = c.user();
			String title = c.get("title", "").trim();
			if (title.isEmpty())
				throw new Failure("合集名称不能为空");
			synchronized (VideoActions.class) {
				Album album = new Album();
				album.id = nextId++;
				album.userId = a.id;
				album.title = title;
				albums.add(album);
				c.setMsg("新建合集成功");
				return new JSONObject().put("id", album.id);
			}
		});
		s.on("VideoAlbum/update", c -> {
			Account a = c.user();
			String title = c.get("title", "").trim();
			if (title.isEmpty())
				throw new Failure("合集名称不能为空");
			synchronized (VideoActions.class) {
				ownAlbum(a, c.getInt("id", 0)).title = title;
			}
			c.setMsg("修改成功");
			return null;
		});
		s.on("VideoAlbum/delete", c -> {
			Account a = c.user();
			synchronized (VideoActions.class) {
				Album album = ownAlbum(a, c.getInt("id", 0));
				albums.remove(album);
				// its videos stay, in no album
				for (Video v : videos)
					if (v.albumId == album.id)
						v.albumId = 0;
			}
			c.setMsg("删除成功");
			return null;
		});
		s.on("VideoRecord/pick", c -> {
			Account a = c.user();
			int page = Math.max(1, c.getInt("page", 1));
			JSONArray arr = new JSONArray();
			synchronized (VideoActions.class) {
				List<Video> own = new ArrayList<Video>();
				for (int i = videos.size() - 1; i >= 0; i--)
					if (videos.get(i).userId == a.id)
						own.add(videos.get(i));
				for (int i = (page - 1) * PAGE_SIZE; i < Math.min(own.size(), page * PAGE_SIZE); i++) {
					Video v = own.get(i);
					arr.put(new JSONObject().put("id", v.id).put("record_id", v.id).put("title", v.title)
							.put("video_image", v.imageUrl()).put("video_file", v.videoUrl()));
				}
			}
			return arr;
		});
	}
}
