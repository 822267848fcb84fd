/*
 * Sends form POST and query-string GET requests to a server that answers with a JSON object, and
 * reports the outcome through a CnMessage. Both request methods check connectivity first, build a
 * new client with 10-second connect and read timeouts, attach saved cookies through CookieHelper
 * before executing and save the client's cookies after a success status. Failure codes are 1001
 * for no network, 1002 for no Wi-Fi when it is required, 1000 for another HTTP status and 1003 for
 * any exception. getHttpBitmap and getHttpDrawable download an image and return null on any
 * failure.
 */
package com.cn.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.cn.CnApplication;
import com.cn.model.CnMessage;
import com.cn.model.HttpStatusCode;
import com.cn.ui.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Same as postData(url, paras, false): any connection type is accepted.
     */
    public static CnMessage postData(String url, Map<String, String> paras) {
        return postData(url, paras, false);
    }

    /**
     * When isWifi is true the request is sent only while Wi-Fi is available; paras may be null.
     */
    public static CnMessage postData(String url, Map<String, String> paras, boolean isWifi) {
        CnMessage msg = new CnMessage();

        if (!NetworkUtils.isNetworkAvailable(CnApplication.getInstance())) {
            msg.setSuccess(false);
            msg.setMsgCode(1001);
            // These early failures leave data unset, while the 1000 and 1003 paths set it to an
            // empty string.
            msg.setMsg(Globals.getResourceString(R.string.network_not_available));
        } else if (isWifi && !NetworkUtils.isWifiAvailable(CnApplication.getInstance())) {
            msg.setSuccess(false);
            msg.setMsgCode(1002);
            msg.setMsg(Globals.getResourceString(R.string.wifi_not_available));
        } else {
            try {

                HttpParams httpParameters = new BasicHttpParams();
                // Both values are milliseconds: 10000 limits connecting and 10000 limits each wait
                // for incoming data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpPost httpPost = new HttpPost(url);
                List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();

                // The token pair goes first, so a caller entry also named access_token is added as
                // a second pair rather than replacing it.
                if(CnApplication.getInstance().isLogin()){
                    postParams.add(new BasicNameValuePair("access_token",CnApplication.getInstance().getAccessToken()));
                }

                if (paras != null) {
                    Set<Entry<String, String>> parasEntry = paras.entrySet();
                    Iterator<Entry<String, String>> iterator = parasEntry.iterator();
                    Entry<String, String> entry = null;

                    while (iterator.hasNext()) {
                        entry = iterator.next();
                        postParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                }

                // Cookies are attached before execute so that saved session cookies travel with
                // this request.
                CookieHelper.addCookies(httpClient);

                // Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8, so a
                // value "a b" is sent as a+b.
                httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);

                // Cookies are saved only for the success status; any other status skips parsing
                // and reports code 1000.
                if (response.getStatusLine().getStatusCode() == HttpStatusCode.SUCCESS_CODE) {

                    CookieHelper.saveCookies(httpClient);

                    HttpEntity httpEntity = response.getEntity();
                    // A body that is not a JSON object throws here and is reported as code 1003.
                    JSONObject result = new JSONObject(EntityUtils.toString(httpEntity));

                    Logger.d(result.toString());
                    // A missing "success" key throws, so such replies also end as code 1003.
                    msg.setSuccess(result.getBoolean("success"));

                    // isNull is true both for absent keys and for JSON null, so either case leaves
                    // the CnMessage default.
                    if (!result.isNull("code")) {
                        msg.setMsgCode(result.getInt("code"));
                    }

                    if (!result.isNull("msg")) {
                        msg.setMsg(result.getString("msg"));
                    }

                    if (!result.isNull("data")) {
                        // getString turns a nested object or array into its JSON text.
                        msg.setData(result.getString("data"));
                    }
                } else {
                    msg.setSuccess(false);
                    msg.setMsgCode(1000);
                    // The numeric HTTP status is formatted into the http_error resource string.
                    msg.setMsg(String.format(Globals.getResourceString(R.string.http_error), response.getStatusLine()
                            .getStatusCode()));
                    msg.setData("");
                }
            } catch (Exception ex) {
                msg.setSuccess(false);
                msg.setMsgCode(1003);
                msg.setMsg(String.format(Globals.getResourceString(R.string.http_exception), ex.getMessage()));
                msg.setData("");
            }
        }

        return msg;
    }

    /**
     * Same as getData(url, paras, false).
     */
    public static CnMessage getData(String url, Map<String, String> paras) {
        return getData(url, paras, false);
    }

    public static CnMessage getData(String url, Map<String, String> paras, boolean isWifi) {
        CnMessage msg = new CnMessage();

        if (!NetworkUtils.isNetworkAvailable(CnApplication.getInstance())) {
            msg.setSuccess(false);
            msg.setMsgCode(1001);
            msg.setMsg(Globals.getResourceString(R.string.network_not_available));
        } else if (isWifi && !NetworkUtils.isWifiAvailable(CnApplication.getInstance())) {
            msg.setSuccess(false);
            msg.setMsgCode(1002);
            msg.setMsg(Globals.getResourceString(R.string.wifi_not_available));
        } else {
            try {

                // Unlike postData, no access_token is added. Parameters go into the URL in the
                // map's iteration order, starting with "?" and joined by "&": {a=1, b=2} gives
                // "?a=1&b=2". Values pass through Encoder.urlEncode, and keys are appended as
                // given.
                String querystring = "";

                if (paras != null) {
                    Set<Entry<String, String>> parasEntry = paras.entrySet();
                    Iterator<Entry<String, String>> iterator = parasEntry.iterator();
                    Entry<String, String> entry = null;

                    while (iterator.hasNext()) {
                        entry = iterator.next();
                        querystring += Globals.isNullOrEmpty(querystring) ? "?" : "&";
                        querystring += entry.getKey() + "=" + Encoder.urlEncode(entry.getValue());
                    }
                }

                String finalUrl = url + querystring;

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpGet httpGet = new HttpGet(finalUrl);

                CookieHelper.addCookies(httpClient);

                HttpResponse response = httpClient.execute(httpGet);

                if (response.getStatusLine().getStatusCode() == HttpStatusCode.SUCCESS_CODE) {

                    CookieHelper.saveCookies(httpClient);

                    HttpEntity httpEntity = response.getEntity();

                    String strData = EntityUtils.toString(httpEntity);

                    JSONObject result = new JSONObject(strData);

                    // As in postData, only "success" is required; code, msg and data are optional.
                    msg.setSuccess(result.getBoolean("success"));
                    // optInt gives 0 for an absent code, and optString with a null fallback leaves
                    // msg null when the key is absent.
                    msg.setMsgCode(result.optInt("code"));
                    msg.setMsg(result.optString("msg", null));
                    // data is read here only for a successful reply, but the isNull checks below
                    // set code, msg and data again whenever a key holds a non-null value.
                    if (msg.isSuccess()) {
                        msg.setData(result.optString("data", null));
                    }

                    if (!result.isNull("code")) {
                        msg.setMsgCode(result.getInt("code"));
                    }

                    if (!result.isNull("msg")) {
                        msg.setMsg(result.getString("msg"));
                    }

                    if (!result.isNull("data")) {
                        msg.setData(result.getString("data"));
                    }
                } else {
                    msg.setSuccess(false);
                    msg.setMsgCode(1000);
                    msg.setMsg(String.format(Globals.getResourceString(R.string.http_error), response.getStatusLine()
                            .getStatusCode()));
                    msg.setData("");
                }
            } catch (Exception ex) {
                msg.setSuccess(false);
                msg.setMsgCode(1003);
                msg.setMsg(String.format(Globals.getResourceString(R.string.http_exception), ex.getMessage()));
                msg.setData("");
            }
        }
        return msg;
    }

    /**
     * Opens a connection with a 10-second connect timeout and decodes the body into a Bitmap.
     * decodeStream returns null for undecodable data, and any exception also yields null.
     */
    public static Bitmap getHttpBitmap(String url) {
        URL fileUrl = null;
        Bitmap bitmap = null;
        try {
            fileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Works like getHttpBitmap but builds a Drawable. An undecodable body leaves drawable null, so
     * setBounds throws and the catch returns null.
     */
    public static Drawable getHttpDrawable(String url) {
        URL fileUrl = null;
        Drawable drawable = null;
        try {
            fileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            drawable = Drawable.createFromStream(is, null);
            is.close();

            // A new drawable has empty bounds and draws nothing, so it is sized to its intrinsic
            // width and height.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        } catch (Exception ex) {
            ex.printStackTrace();
            drawable = null;
        }
        return drawable;
    }

}
