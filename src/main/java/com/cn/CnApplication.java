/*
 * Keeps the app-wide login state, shared caches and startup setup for the whole process. onCreate
 * sets up the image loader, the video recorder's cache folder and the QQ login handle, publishes
 * the static instance, and starts the 60-second polling alarm. setAccessToken saves the token and
 * an encrypted user id to SharedPreferences. getCurrentUser decrypts that id and loads the
 * matching User row through LitePal, and isLogin needs both the token and the user. doLogout
 * clears both the saved keys and the fields. Category rows are treated as stale after one day, and
 * hot-city rows are seeded once.
 */
package com.cn;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;

import com.cn.model.Category;
import com.cn.model.City;
import com.cn.model.User;
import com.cn.recorder.VCamera;
import com.cn.utils.DeviceUtils;
import com.cn.utils.Encoder;
import com.cn.utils.Globals;
import com.cn.utils.Logger;
import com.cn.utils.SharedPreferencesHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;

public class CnApplication extends LitePalApplication {
	
	/**
	 * Cleared in onCreate and handed out as-is by getCookieList, so every caller shares and can
	 * change this same map.
	 */
	private Map<String, Cookie> cookieList = new HashMap<String, Cookie>();//服务端返回的COOKIE列表
	private static final String ACCESS_TOKEN_KEY = "com.cn.CnApplication.AccessToken_Key"; //用于保存登录后的ACCESS TOKEN
	private static final String USER_ID_KEY = "com.cn.CnApplication.UserId_Key"; //用于保存登录后的用户ID
	/**
	 * Filled lazily from SharedPreferences by getAccessToken, set by setAccessToken and reset by
	 * doLogout.
	 */
	private String accessToken = null;//登陆后为后续与服务端交互提供验证功能
	/**
	 * Cached after the first successful database lookup; only doLogout puts it back to null.
	 */
	private User currentUser; //当前用户信息
	private Tencent currentTencent; //当前QQ登录信息

	
	public static final String FIRST_LOGON_KEY = "com.cn.CnApplication.FirstLogon_Key";//记录是否是第一次登录成功, info: Login Success
	private static final String CITY_DATA_KEY = "com.cn.CnApplication.City_Key"; //用于保存热点城市数据,依靠本地数据
	private static final String CATEGORY_DATA_KEY = "com.cn.CnApplication.Category_Key"; //保存领域数据，有效期为一天
	
	private static CnApplication instance;
	
	
	/**
	 * 获取当前登录的用户信息
	 * @return
	 */
	public User getCurrentUser() {
		// The id is stored DES-encrypted by setAccessToken; with nothing saved the default empty
		// string skips the lookup and returns whatever is cached.
		String userStr = SharedPreferencesHelper.getString(USER_ID_KEY,"");
		if(!Globals.isNullOrEmpty(userStr)){
			userStr = Encoder.desDecrypt(userStr);
			if(!Globals.isNullOrEmpty(userStr)){
				// Integer.parseInt throws NumberFormatException if the decrypted text is not a
				// plain integer.
				int userId = Integer.parseInt(userStr);
				// The database is queried only when nothing is cached; once set, the cached user
				// is returned without re-checking the stored id.
				if(currentUser == null){
					List<User> users = DataSupport.where("userId=?", String.valueOf(userId)).find(User.class);
					if(users.size() > 0){
						currentUser = users.get(0);
					}
				}
			}
		}
		return currentUser;
	}
	
	/**
	 * 获取服务器端返回的ACCESS TOKEN
	 * @return
	 */
	public String getAccessToken(){
		// Both null and empty count as unset, so the preference is re-read each call until a
		// non-empty token exists; with none saved the result is the empty string.
		if(Globals.isNullOrEmpty(accessToken))
			accessToken = SharedPreferencesHelper.getString(ACCESS_TOKEN_KEY, "");
		return accessToken;
	}
	
	
	/**
	 * 保存服务器端返回的ACCESS_TOKEN
	 * @param key
	 */
	public void setAccessToken(String key, int userId){
		// A null or empty token stores nothing, and the user id is ignored too.
		if(!Globals.isNullOrEmpty(key)){
			SharedPreferencesHelper.putString(ACCESS_TOKEN_KEY, key);
			String userStr = Encoder.desEncrypt(String.valueOf(userId));
			SharedPreferencesHelper.putString(USER_ID_KEY, userStr);
			accessToken = key;
		}
	}
	
	/**
	 * 获取QQ登录API句柄
	 * @return
	 */
	public Tencent getCurrentTencent(){
		return currentTencent;
	}
	
	/**
	 * 获取服务器端返回的Cookie列表
	 * @return Map
	 */
	public Map<String, Cookie> getCookieList() {
		return cookieList;
	}
	
	/**
	 * Goes through the getters, so a token and user id saved in an earlier run count as logged in
	 * after a restart.
	 */
	public boolean isLogin() {
		return !Globals.isNullOrEmpty(getAccessToken()) && getCurrentUser() != null;
	}
	
	/**
	 * 退出登录
	 */
	public void doLogout(){
		// Both preference keys and both cached fields are cleared, so the next getAccessToken and
		// getCurrentUser calls find nothing.
		SharedPreferencesHelper.remove(ACCESS_TOKEN_KEY);
		SharedPreferencesHelper.remove(USER_ID_KEY);
		accessToken = null;
		currentUser = null;
	}
	
	/**
	 * 是否第一次成功登录
	 * @return
	 */
	public boolean isFirstLogon() {
		// Defaults to true while the key has never been written.
		return SharedPreferencesHelper.getBoolean(FIRST_LOGON_KEY, true);
	}

	
	/**
	 * 获取领域数据
	 * @return
	 */
	public List<Category> getCategoryList(){
		List<Category> categories = null;
		// The saved value is a timestamp in milliseconds; 0 means none was saved, and the method
		// then returns null.
		long savedTime = SharedPreferencesHelper.getLong(CATEGORY_DATA_KEY, 0);
		if(savedTime > 0){
			Calendar cal = Calendar.getInstance();
			long currentDate = cal.getTimeInMillis();
			long age = currentDate - savedTime;
			// Example: data saved 25 hours ago gives an age above DAY_IN_MILLIS (86,400,000), so
			// the rows are deleted and null is returned. Callers get null both for expired and for
			// never-saved data.
			if(age > DateUtils.DAY_IN_MILLIS)
				DataSupport.deleteAll(Category.class);
			else
				categories = DataSupport.findAll(Category.class);
		}
		return categories;
	}
	
	/**
	 * 获取热点城市
	 * @return City List
	 */
	public List<City> getHotCityList(){
		// The flag is false until the seed below has run once.
		boolean isChecked = SharedPreferencesHelper.getBoolean(CITY_DATA_KEY, false);
		if(!isChecked){
			// Clears any existing City rows first, so the 12 seeded rows are the only ones
			// present.
			DataSupport.deleteAll(City.class);
			City city = new City();
			city.setCityId(1);
			city.setCityName("广州市");
			city.setDisplayOrder(1);
			city.save();
			
			city = new City();
			city.setCityId(2);
			city.setCityName("北京市");
			city.setDisplayOrder(2);
			city.save();
			
			city = new City();
			city.setCityId(3);
			city.setCityName("上海市");
			city.setDisplayOrder(3);
			city.save();
			
			city = new City();
			city.setCityId(4);
			city.setCityName("深圳市");
			city.setDisplayOrder(4);
			city.save();
			
			city = new City();
			city.setCityId(5);
			city.setCityName("天津市");
			city.setDisplayOrder(5);
			city.save();
			
			city = new City();
			city.setCityId(6);
			city.setCityName("重庆市");
			city.setDisplayOrder(6);
			city.save();
			
			city = new City();
			city.setCityId(7);
			city.setCityName("杭州市");
			city.setDisplayOrder(7);
			city.save();

			city = new City();
			city.setCityId(8);
			city.setCityName("南京市");
			city.setDisplayOrder(8);
			city.save();

			city = new City();
			city.setCityId(9);
			city.setCityName("佛山市");
			city.setDisplayOrder(9);
			city.save();

			city = new City();
			city.setCityId(10);
			city.setCityName("东莞市");
			city.setDisplayOrder(10);
			city.save();

			city = new City();
			city.setCityId(11);
			city.setCityName("中山市");
			city.setDisplayOrder(11);
			city.save();

			city = new City();
			city.setCityId(12);
			city.setCityName("珠海市");
			city.setDisplayOrder(12);
			city.save();
			
			SharedPreferencesHelper.putBoolean(CITY_DATA_KEY, true);
		}
		// Runs on every call, seeded or not, and sorts by displayOrder, which here matches the
		// seeded cityId values 1 to 12.
		return DataSupport.order("displayOrder").find(City.class);
	}
	
	
	/**
	 * 初始化视频Record SDK
	 */
	private void initRecorder(){
		File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// On ZTE devices whose public DCIM folder is missing, the same path is tried on the
		// "/sdcard-ext/" mount instead of "/sdcard/".
		if(DeviceUtils.isZte()){//中兴
			if(dcimDir.exists()){
				VCamera.setVideoCachePath(dcimDir + "/Camera/VCameraDemo/");
			}else{
				VCamera.setVideoCachePath(dcimDir.getPath().replace("/sdcard/", "/sdcard-ext/") + "/Camera/VCameraDemo/");
			}
		}else{
			VCamera.setVideoCachePath(dcimDir + "/Camera/VCameraDemo/");
		}
		// 初始化拍摄SDK，必须
		VCamera.initialize(this);
	}
	
	
	
	@Override
	public void onCreate() {
		Logger.i("CnApplication started");
		super.onCreate();
		cookieList.clear();
		initImageLoader(getApplicationContext());
		initRecorder();
		currentTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		// getInstance returns null until this line has run, so anything calling it earlier gets no
		// application.
		instance = this;
		// Schedules PollingService to start now and every 60 seconds after.
		PollingUtils.startPollingService(this, 60);
	}

	/**
	 * 初始化全局图像加载器
	 * @param context
	 */
	private void initImageLoader(Context context) {
		@SuppressWarnings("deprecation")
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// NORM_PRIORITY is 5, so loader threads run at priority 3, below normal work.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
		config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
		// LIFO loads the most recently requested images first.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs(); // Remove for release app
		ImageLoader.getInstance().init(config.build());
	}
	
	public static CnApplication getInstance() {
		return instance;
	}
}
