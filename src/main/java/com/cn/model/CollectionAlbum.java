/*
 * Holds a user's collection album as an id, a title and an owning user id. Because it extends
 * LitePal's DataSupport it can be stored in the local database, and being Serializable it can be
 * written with Java serialization. Instances come from parseFromJSON or from the setters.
 */
package com.cn.model;

import com.cn.utils.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class CollectionAlbum extends DataSupport implements Serializable {

    private static final long serialVersionUID = -103089827205990526L;

    private int albumId;

    private String albumTitle;

    private int userId;

    /**
     * @return the albumId
     */
    public int getAlbumId() {
        return albumId;
    }

    /**
     * @param albumId the albumId to set
     */
    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    /**
     * @return the albumTitle
     */
    public String getAlbumTitle() {
        return albumTitle;
    }

    /**
     * @param albumTitle the albumTitle to set
     */
    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    /**
     * @return the userId
     */
    public int getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Builds an album from one server JSON object. The keys id and title are required. A missing
     * user_id, or one set to JSON null, falls back to the caller's userId:
     * {"id":5,"title":"Swing"} with userId 7 gives album 5 owned by user 7.
     */
    public static CollectionAlbum parseFromJSON(JSONObject obj, int userId) {
        CollectionAlbum item = new CollectionAlbum();
        try {
            item.setAlbumId(obj.getInt("id"));
            item.setAlbumTitle(obj.getString("title"));
            if (obj.isNull("user_id")) {
                item.setUserId(userId);
            } else {
                item.setUserId(obj.getInt("user_id"));
            }
        } catch (JSONException e) {
            // A missing or non-numeric id, or a missing title, lands here. The error is logged and
            // null is returned, so callers must check for null before using the result.
            Logger.e(e.getMessage());
            item = null;
        }
        return item;
    }
}
