/*
 * Keeps HTTP cookies in the map held by CnApplication, keyed by cookie name, so they outlive the
 * short-lived client built for each request. saveCookies copies a client's cookies into the map
 * after a response, addCookies gives a new client a store filled from the map, and getCookie reads
 * one stored value.
 */
package com.cn.utils;

import android.util.Log;

import com.cn.CnApplication;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

class CookieHelper {

    /**
     * 获取指定的cookie
     *
     * @param cookieName cookie名称
     */
    static String getCookie(String cookieName) {
        String value = null;
        Map<String, Cookie> cookieList = CnApplication.getInstance().getCookieList();
        // Returns null when no cookie of that name has been saved.
        if (cookieList.containsKey(cookieName)) {
            value = cookieList.get(cookieName).getValue();
        }
        return value;
    }

    /**
     * 保存cookies
     *
     * @param client 请求client
     */
    static void saveCookies(DefaultHttpClient client) {
        List<Cookie> cookies = client.getCookieStore().getCookies();

        Log.e("simple", "cookieLength:" + cookies.size());

        for (Cookie cookie : cookies) {

            Log.e("simple", "cookieName:" + cookie.getName());
            // A cookie whose name is already stored replaces the earlier one, whatever its domain
            // or path.
            CnApplication.getInstance().getCookieList().put(cookie.getName(), cookie);
        }
    }

    /**
     * 为请求添加所存储的cookies
     *
     * @param client 请求client
     */
    static void addCookies(DefaultHttpClient client) {
        if (client == null) {
            return;
        }

        Map<String, Cookie> cookieList = CnApplication.getInstance().getCookieList();

        // With nothing stored, the client keeps its own store.
        if (!cookieList.isEmpty()) {
            Iterator<Map.Entry<String, Cookie>> iterator = cookieList.entrySet().iterator();
            CookieStore store = new BasicCookieStore();

            while (iterator.hasNext()) {
                Map.Entry<String, Cookie> entry = iterator.next();
                store.addCookie(entry.getValue());
            }
            client.setCookieStore(store);
        }
    }
}
