/*
 * Holds the string constants the app uses to reach its server: one base address, three full page
 * addresses and many relative action paths of the form Controller/method. Only NOTICE_URL and
 * DISCOVERY_WEB_URL are joined to HTTP here. ABOUT_URL is a separate absolute string, and the
 * action paths are left bare, so whatever sends a request must add a base itself. Many action
 * names repeat the names of HandlerMessage's int constants, though nothing in this class links the
 * two. All fields are compile-time constants, so callers embed their values and must be recompiled
 * when one changes.
 */
package com.cn.model;

/**
 * url配置文件
 */
public class UrlConfig {

    /**
     * Base address ending in a slash. NOTICE_URL and DISCOVERY_WEB_URL append a page name straight
     * onto it, so this slash is the only thing separating host from path, and dropping it would
     * glue web.php onto the host name. Action paths carry no leading slash, so if one is joined to
     * this base, for example HTTP + LOGIN_ACTION, the result is the base followed directly by
     * User/login. Changing this value moves both derived page addresses. It does not move
     * ABOUT_URL, which is written out on its own.
     */
    public static final String HTTP = "https://app.coachvideo.example/";

    /**
     * 关于
     */
    public static final String ABOUT_URL = "https://www.coachvideo.example/";

    /**
     * 活动
     */
    public static final String NOTICE_URL = HTTP + "web.php?a=Activity";

    /**
     * 发现
     */
    public static final String DISCOVERY_WEB_URL = HTTP + "web.php?a=Discovery";

    /**
     * 获取短信验证码
     */
    public static final String REGIST_CODE_GET_ACTION = "SMS/captcha";

    /**
     * 注册
     */
    public static final String REGIST_ACTION = "User/mobileReg";

    /**
     * 登陆
     */
    public static final String LOGIN_ACTION = "User/login";

    /**
     * 找回密码
     */
    public static final String FIND_PASSWORD_ACTION = "user/findPwd";

    /**
     * 用户信息修改
     */
    public static final String USER_UPDATE_ACTION = "User/UpdateInfo";

    /**
     * 修改用户密码
     */
    public static final String USER_CHANGE_PASSWORD_ACTION = "User/updatePwd";

    /**
     * 获取用户详细信息
     */
    public static final String USER_GET_ACTION = "User/getUser";

    /**
     * 获取视频列表
     */
    public static final String VIDEO_ALBUM_LIST_GET_ACTION = "VideoAlbum/index";

    /**
     * 添加视频集
     */
    public static final String VIDEO_ALBUM_INSERT_ACTION = "VideoAlbum/insert";

    /**
     * 修改视频集
     */
    public static final String VIDEO_ALBUM_UPDATE_ACTION = "VideoAlbum/update";

    /**
     * 删除视频集
     */
    public static final String VIDEO_ALBUM_DELETE_ACTION = "VideoAlbum/delete";

    /**
     * 上传视频
     */
    public static final String VIDEO_UPLOAD_ACTION = "Video/upload";

    /**
     * 添加视频至视频集
     */
    public static final String VIDEO_ALBUM_ADD_RECORDS_ACTION = "VideoAlbum/addRecords";

    /**
     * 动态列表
     */
    public static final String VIDEO_RECORD_MOMENT_GET_ACTION = "VideoRecord/moment";

    /**
     * 获取热门教练
     */
    public static final String HOT_COACH_ACTION = "User/hotCoach";

    /**
     * 获取教练分类列表
     */
    public static final String COACH_CATEGORY_LIST_GET_ACTION = "VideoCategory/coach";

    /**
     * 获取教练列表
     */
    public static final String COACH_LIST_GET_ACTION = "User/index";

    /**
     * 购买服务
     */
    public static final String USER_FAQ_PAY_ACTION = "Faq/payCreate";

    /**
     * 提问
     */
    public static final String ASK_ACTION = "Faq/add";

    /**
     * 申请临时订单
     */
    public static final String USER_FAQ_GET_TEMP_ACTION = "User/getFaqOrder";

    /**
     * 选录制的视频
     */
    public static final String RECORD_PICK_ACTION = "VideoRecord/pick";

    /**
     * 添加评论
     */
    public static final String USER_FAQ_ADD_ACTION = "Faq/create";

    /**
     * 回复问题
     */
    public static final String USER_FAQ_REPLY_ACTION = "Faq/reply";

    /**
     * 问题沟通追加
     */
    public static final String FAQ_ADD_REPLY_ACTION = "Faq/addReply";

    /**
     * 获取我的问题列表
     */
    public static final String QUESTION_LIST_GET_ACTION = "Faq/index";

    /**
     * 获取消息列表
     */
    public static final String MESSAGE_LIST_GET_ACTION = "Message/index";

    /**
     * 获取我的相册
     */
    public static final String VIDEO_RECORD_ALBUM_GET_ACTION = "VideoAlbum/show";

    /**
     * 获取我的教练
     */
    public static final String MY_COACH_LIST_GET_ACTION = "CoachStudent/coach";

    /**
     * 获取我的学员
     */
    public static final String MY_STUDENT_GET_ACTION = "CoachStudent/student";

    /**
     * 我的相册的数量
     */
    public static final String MY_STATISTICS_INFO_ACTION = "Video/getCount";

    /**
     * 添加学生
     */
    public static final String COACH_STUDENT_ADD_ACTION = "CoachStudent/add";

    /**
     * 检查学生
     */
    public static final String COACH_STUDENT_CHECK_ACTION = "CoachStudent/check";

    /**
     * 获取我的教练
     */
    public static final String FAQ_MY_CAOCH_ACTION = "Faq/coach";

    /**
     * 问题评论
     */
    public static final String FAQ_COACH_COMMENT_ACTION = "Faq/comment";

    /**
     * 上传头像
     */
    public static final String USER_UPLOAD_AVATAR_ACTION = "User/uploadAvatar";

    /**
     * 上传头像完成
     */
    public static final String USER_UPLOAD_AVATAR_CALLBACK_ACTION = "User/uploadCallback";

    /**
     * 录制的视频
     */
    public static final String VIDEO_RECORD_COLLECTION_GET_ACTION = "VideoRecord/collection";

    /**
     * 获取已购列表
     */
    public static final String USER_FAQ_GET_PAY_ACTION = "Faq/getPay";

    /**
     * 问题详情
     */
    public static final String FAQ_QUESTION_DETAIL_ACTION = "Faq/detail";

    /**
     * 关闭问题
     */
    public static final String FAQ_QUESTION_CLOSE_ACTION = "Faq/close";

    /**
     * 获取评价详情
     */
    public static final String FAQ_QUESTION_ROATING_INFO_GET_ACTION = "Faq/getInfo";

    /**
     * 提交评论详情
     */
    public static final String FAQ_QUESTION_ROATING_ACTION = "Faq/rating";

    /**
     * 删除视频详情
     */
    public static final String VIDEO_RECORD_DELETE_ACTION = "VideoRecord/delete";

    /**
     * 更新视频详情
     */
    public static final String VIDEO_RECORD_UPDATE_ACTION = "VideoRecord/update";

    /**
     * 获取视频详情
     */
    public static final String VIDEO_RECORD_DETAIL_GET_ACTION = "VideoRecord/getDetail";

    /**
     * 加入喜爱列表
     */
    public static final String VIDEO_FAVOR_ACTION = "Video/favor";

    /**
     * 删除喜爱视频
     */
    public static final String VIDEO_FAVOR_DELETE_ACTION = "VideoCollection/delete";

    /**
     * 专辑列表
     */
    public static final String COLLECTION_ALBUM_GET_ACTION = "CollectionAlbum/index";

    /**
     * 添加专辑列表
     */
    public static final String COLLECTION_ALBUM_INSERT_ACTION = "CollectionAlbum/insert";

    /**
     * 修改专辑列表
     */
    public static final String COLLECTION_ALBUM_UPDATE_ACTION = "CollectionAlbum/update";

    /**
     * 删除专辑列表
     */
    public static final String COLLECTION_ALBUM_DELETE_ACTION = "CollectionAlbum/delete";

    /**
     * 把视频加入到个人专辑
     */
    public static final String VIDEO_FAVOR_UPDATE_ACTION = "VideoCollection/update";

    /**
     * 添加反馈意见
     */
    public static final String FEEDBACK_ADD_ACTION = "Feedback/add";

    /**
     * 修改教练的价格
     */
    public static final String UPDATE_COACH_PRICE_ACTION = "Faq/setConfig";

    /**
     * 重置密码
     */
    public static final String USER_RESET_PASSWORD_ACTION = "User/resetPwd";

    /**
     * 获取教练数据
     */
    public static final String USER_COACH_HOME_ACTION = "UserCoach/home";

    /**
     * 更新价格
     */
    public static final String FAQ_UPDATE_PRICE_ACTION = "Faq/updatePrice";

    /**
     * 获取资金信息
     */
    public static final String FUND_HOME_ACTION = "Fund/home";

    /**
     * 更新教练数据
     */
    public static final String COACH_UPDATE_INFO_ACTION = "UserCoach/update";

    /**
     * 更新教练数据
     */
    public static final String USER_UPDATE_INFO_ACTION = "User/updateInfo";

    /**
     * 资金列表
     */
    public static final String FUND_INCOME_LIST_GET_ACTION = "Fund/income";

    /**
     * 获取银行信息
     */
    public static final String COACH_GET_BANK_INFO_ACTION = "Fund/getBank";

    /**
     * 修改银行信息
     */
    public static final String COACH_UPDATE_BANK_ACTION = "Fund/updateBank";
}
