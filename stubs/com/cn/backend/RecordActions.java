// Backend replacement: the Record tab's actions (counts, record lists and edits, album contents, collections and their albums).
package com.cn.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cn.backend.VideoActions.Album;
import com.cn.backend.VideoActions.Video;

/**
 * Records are VideoActions' videos (record id = video id). Collections (favourites) and collection
 * albums are kept here. All state is read and changed under the VideoActions.class lock.
 */
public final class RecordActions {
	static final int PAGE_SIZE = 20;

	/** A video someone collected, with its own title and collection album (0 = none). */
	public static final class Collection {
		public int id, userId, videoId, albumId;
		public String title;
	}

	public static final class CollectionAlbum {
		public int id, userId;
		public String title;
	}

	private static final List<Collection> collections = new ArrayList<Collection>();
	private static final List<CollectionAlbum> collectionAlbums = new ArrayList<CollectionAlbum>();
	private static int nextId = 1;

	/** All collections, oldest first (for tests). */
	public static List<Collection> collections() {
		return collections;
	}

	public static void register(BackendServer s) {
		s.on("Video/getCount", c -> {
			Account a = c.user();
			synchronized (VideoActions.class) {
				int records = 0, albums = 0, collected = 0;
				for (Video v : VideoActions.videos())
					records += v.userId == a.id ? 1 : 0;
				for (Album album : VideoActions.albums())
					albums += album.userId == a.id ? 1 : 0;
				for (Collection col : collections)
					collected += col.userId == a.id ? 1 : 0;
				return new JSONObject().put("record", records).put("album", albums).put("collection", collected);
			}
		});
		// Own records, own records of one album (album_id), or another user's public records (uid); newest first.
		s.on("VideoRecord/moment", c -> {
			int uid = c.getInt("uid", 0), albumId = c.getInt("album_id", 0);
			Account a = uid > 0 ? c.userOrNull() : c.user();
			boolean own = a != null && (uid == 0 || uid == a.id);
			synchronized (VideoActions.class) {
				List<Video> list = new ArrayList<Video>();
				for (Video v : VideoActions.videos())
					if (v.userId == (uid > 0 ? uid : a.id) && (own || !v.isPrivate) && (albumId == 0 || v.albumId == albumId))
						list.add(0, v);
				JSONArray groups = new JSONArray();
				JSONObject group = null;
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
				for (Video v : page(list, c)) {
					String title = day.format(new Date(v.createTime));
					if (group == null || !group.getString("title").equals(title)) {
						group = new JSONObject().put("title", title).put("videos", new JSONArray());
						groups.put(group);
					}
					group.getJSONArray("videos").put(new JSONObject().put("id", v.id).put("video_id", v.id)
							.put("title", v.title).put("video_image", v.imageUrl()).put("video_file", v.videoUrl())
							.put("duration", v.duration).put("album_id", v.albumId).put("is_private", v.isPrivate ? 1 : 0)
							.put("user_id", v.userId).put("create_time", v.createTime));
				}
				return groups;
			}
		});
		s.on("VideoRecord/getDetail", c -> {
			Account a = c.user();
			synchronized (VideoActions.class) {
				Video v = ownVideo(a, c.getInt("id", 0));
				String albumName = v.albumId > 0 ? VideoActions.ownAlbum(a, v.albumId).title : "";
				return new JSONObject().put("album_id", v.albumId).put("album_name", albumName).put("user_id", v.userId)
						.put("is_private", v.isPrivate ? 1 : 0);
			}
		});
		s.on("VideoRecord/update", c -> {
			Account a = c.user();
			String title = c.get("title", "").trim();
			synchronized (VideoActions.class) {
				Video v = ownVideo(a, c.getInt("id", 0));
				if (title.isEmpty())
					throw new Failure("标题不能为空");
				int albumId = c.getInt("album_id", 0);
				if (albumId > 0)
					VideoActions.ownAlbum(a, albumId);
				v.title = title;
				v.albumId = albumId;
				v.isPrivate = "1".equals(c.get("is_private"));
			}
			c.setMsg("修改成功");
			return null;
		});
		s.on("VideoRecord/delete", c -> {
			Account a = c.user();
			synchronized (VideoActions.class) {
				Video v = ownVideo(a, c.getInt("id", 0));
				VideoActions.videos().remove(v);
				collections.removeIf(col -> col.videoId == v.id);
			}
			c.setMsg("删除成功");
			return null;
		});
		// Own collections, grouped by collection album ("默认" for none), newest first within a group.
		s.on("VideoRecord/collection", c -> {
			Account a = c.user();
			synchronized (VideoActions.class) {
				List<Collection> list = new ArrayList<Collection>();
				for (int album : albumIdsOf(a))
					for (int i = collections.size() - 1; i >= 0; i--)
						if (collections.get(i).userId == a.id && collections.get(i).albumId == album)
							list.add(collections.get(i));
				JSONArray groups = new JSONArray();
				JSONObject group = null;
				int groupAlbum = -1;
				for (Collection col : page(list, c)) {
					Video v = video(col.videoId);
					if (group == null || groupAlbum != col.albumId) {
						groupAlbum = col.albumId;
						group = new JSONObject().put("title", col.albumId == 0 ? "默认" : ownCollectionAlbum(a, col.albumId).title)
								.put("videos", new JSONArray());
						groups.put(group);
					}
					group.getJSONArray("videos").put(new JSONObject().put("id", col.id).put("video_id", col.videoId)
							.put("title", col.title).put("video_image", v.imageUrl()).put("video_file", v.videoUrl())
							.put("album_id", col.albumId));
				}
				return groups;
			}
		});
		// Own albums with the covers of up to four of their newest records.
		s.on("VideoAlbum/show", c -> {
			Account a = c.user();
			JSONArray arr = new JSONArray();
			synchronized (VideoActions.class) {
				for (Album album : VideoActions.albums())
					if (album.userId == a.id) {
						JSONArray images = new JSONArray();
						List<Video> videos = VideoActions.videos();
						for (int i = videos.size() - 1; i >= 0 && images.length() < 4; i--)
							if (videos.get(i).albumId == album.id)
								images.put(videos.get(i).imageUrl());
						arr.put(new JSONObject().put("id", album.id).put("title", album.title).put("user_id", album.userId)
								.put("images", images));
					}
			}
			return arr;
		});
		s.on("VideoAlbum/addRecords", c -> {
			Account a = c.user();
			synchronized (VideoActions.class) {
				Album album = VideoActions.ownAlbum(a, c.getInt("album_id", 0));
				List<Video> picked = new ArrayList<Video>();
				for (String id : c.get("record_ids", "").split(","))
					picked.add(ownVideo(a, parse(id)));
				for (Video v : picked)
					v.albumId = album.id;
			}
			c.setMsg("添加成功");
			return null;
		});
		s.on("Video/favor", c -> {
			Account a = c.user();
			synchronized (VideoActions.class) {
				Video v = video(c.getInt("vid", 0));
				if (v == null || v.isPrivate && v.userId != a.id)
					throw new Failure("视频不存在");
				for (Collection col : collections)
					if (col.userId == a.id && col.videoId == v.id)
						throw new Failure("已经收藏过了");
				Collection col = new Collection();
				col.id = nextId++;
				col.userId = a.id;
				col.videoId = v.id;
				col.title = v.title;
				collections.add(col);
			}
			c.setMsg("收藏成功");
			return null;
		});
		// album_id 0 means none was picked this time: the collection stays in its album.
		s.on("VideoCollection/update", c -> {
			Account a = c.user();
			String title = c.get("title", "").trim();
			synchronized (VideoActions.class) {
				Collection col = ownCollection(a, c.getInt("id", 0));
				if (title.isEmpty())
					throw new Failure("标题不能为空");
				int albumId = c.getInt("album_id", 0);
				if (albumId > 0)
					col.albumId = ownCollectionAlbum(a, albumId).id;
				col.title = title;
			}
			c.setMsg("修改成功");
			return null;
		});
		s.on("VideoCollection/delete", c -> {
			Account a = c.user();
			synchronized (VideoActions.class) {
				collections.remove(ownCollection(a, c.getInt("id", 0)));
			}
			c.setMsg("删除成功");
			return null;
		});
		s.on("CollectionAlbum/index", c -> {
			Account a = c.user();
			JSONArray arr = new JSONArray();
			synchronized (VideoActions.class) {
				for (CollectionAlbum album : collectionAlbums)
					if (album.userId == a.id)
						arr.put(new JSONObject().put("id", album.id).put("title", album.title).put("user_id", album.userId));
			}
			return arr;
		});
		s.on("CollectionAlbum/insert", c -> {
			Account a = c.user();
			String title = title(c);
			synchronized (VideoActions.class) {
				CollectionAlbum album = new CollectionAlbum();
				album.id = nextId++;
				album.userId = a.id;
				album.title = title;
				collectionAlbums.add(album);
				c.setMsg("新建合集成功");
				return new JSONObject().put("id", album.id);
			}
		});
		s.on("CollectionAlbum/update", c -> {
			Account a = c.user();
			String title = title(c);
			synchronized (VideoActions.class) {
				ownCollectionAlbum(a, c.getInt("id", 0)).title = title;
			}
			c.setMsg("修改成功");
			return null;
		});
		s.on("CollectionAlbum/delete", c -> {
			Account a = c.user();
			synchronized (VideoActions.class) {
				CollectionAlbum album = ownCollectionAlbum(a, c.getInt("id", 0));
				collectionAlbums.remove(album);
				// its collections stay, in no album
				for (Collection col : collections)
					if (col.albumId == album.id)
						col.albumId = 0;
			}
			c.setMsg("删除成功");
			return null;
		});
	}

	/** One page ("page", 1-based) of the list. */
	private static <T> List<T> page(List<T> list, Call c) {
		int from = (Math.max(c.getInt("page", 1), 1) - 1) * PAGE_SIZE;
		return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
	}

	private static String title(Call c) throws Failure {
		String title = c.get("title", "").trim();
		if (title.isEmpty())
			throw new Failure("合集名称不能为空");
		return title;
	}

	private static int parse(String id) throws Failure {
		try {
			return Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			throw new Failure("视频不存在");
		}
	}

	private static Video video(int id) {
		for (Video v : VideoActions.videos())
			if (v.id == id)
				return v;
		return null;
	}

	private static Video ownVideo(Account a, int id) throws Failure {
		Video v = video(id);
		if (v == null || v.userId != a.id)
			throw new Failure("视频不存在");
		return v;
	}

	private static Collection ownCollection(Account a, int id) throws Failure {
		for (Collection col : collections)
			if (col.id == id && col.userId == a.id)
				return col;
		throw new Failure("收藏不存在");
	}

	private static CollectionAlbum ownCollectionAlbum(Account a, int id) throws Failure {
		for (CollectionAlbum album : collectionAlbums)
			if (album.id == id && album.userId == a.id)
				return album;
		throw new Failure("合集不存在");
	}

	/** 0 (no album) first, then the account's collection albums, oldest first. */
	private static List<Integer> albumIdsOf(Account a) {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(0);
		for (CollectionAlbum album : collectionAlbums)
			if (album.userId == a.id)
				ids.add(album.id);
		return ids;
	}
}
