package com.cn.model;

/**
 * 消息处理定义
 */
public class HandlerMessage {

    /**
     * 开始页面
     */
    public static final int START_ACTION = 999;

    /**
     * 登陆
     */
    public static final int LOGIN_ACTION = 1000;

    /**
     * 注册
     */
    public static final int REGIST_ACTION = 1001;

    /**
     * 用户信息修改
     */
    public static final int USER_UPDATE_ACTION = 1002;

    /**
     * 修改用户密码
     */
    public static final int USER_CHANGE_PASSWORD_ACTION = 1003;

    /**
     * 视频列表
     */
    public static final int VIDEO_ALBUM_LIST_GET_ACTION = 1004;

    /**
     * 添加视频集
     */
    public static final int VIDEO_ALBUM_INSERT_ACTION = 1005;

    /**
     * 修改视频集
     */
    public static final int VIDEO_ALBUM_UPDATE_ACTION = 1006;

    /**
     * 删除视频集
     */
    public static final int VIDEO_ALBUM_DELETE_ACTION = 1007;

    /**
     * 上传视频
     */
    public static final int VIDEO_UPLOAD_ACTION = 1008;

    /**
     * 添加视频至视频集
     */
    public static final int VIDEO_ALBUM_ADD_RECORDS_ACTION = 1068;

    /**
     * 动态列表
     */
    public static final int VIDEO_RECORD_MOMENT_GET_ACTION = 1009;

    /**
     * 获取热门教练
     */
    public static final int HOT_COACH_ACTION = 1010;

    /**
     * 获取教练分类列表
     */
    public static final int COACH_CATEGORY_LIST_GET_ACTION = 1011;

    /**
     * 获取教练列表
     */
    public static final int COACH_LIST_GET_ACTION = 1012;

    /**
     * 获取用户信息
     */
    public static final int USER_GET_ACTION = 1013;

    /**
     * 购买服务
     */
    public static final int USER_FAQ_PAY_ACTION = 1014;

    /**
     * 提问
     */
    public static final int ASK_ACTION = 1015;

    /**
     * 支付结束
     */
    public static final int PAY_FINISH_ACTION = 1016;

    /**
     * 申请临时订单
     */
    public static final int USER_FAQ_GET_TEMP_ACTION = 1017;

    /**
     * 选录制的视频
     */
    public static final int RECORD_PICK_ACTION = 1019;

    /**
     * 添加问题追问
     */
    public static final int USER_FAQ_ADD_ACTION = 1020;

    /**
     * 回复问题
     */
    public static final int USER_FAQ_REPLY_ACTION = 1021;

    /**
     * 问题沟通追加
     */
    public static final int FAQ_ADD_REPLY_ACTION = 1022;

    /**
     * 获取我的问题列表
     */
    public static final int QUESTION_LIST_GET_ACTION = 1018;

    /**
     * 获取消息列表
     */
    public static final int MESSAGE_LIST_GET_ACTION = 1023;

    /**
     * 获取我的相册
     */
    public static final int VIDEO_RECORD_ALBUM_GET_ACTION = 1024;

    /**
     * 获取我的教练
     */
    public static final int MY_COACH_LIST_GET_ACTION = 1025;

    /**
     * 我的统计信息
     */
    public static final int MY_STATISTICS_INFO_ACTION = 1026;

    /**
     * 添加学生
     */
    public static final int COACH_STUDENT_ADD_ACTION = 1027;

    /**
     * 获取我的教练
     */
    public static final int FAQ_MY_CAOCH_ACTION = 1028;

    /**
     * 问题评论
     */
    public static final int FAQ_COACH_COMMENT_ACTION = 1029;

    /**
     * 获取教练分类列表
     */
    public static final int COACH_CATEGORY_LIST_GET_LOCAL_ACTION = 1030;

    /**
     * 上传头像
     */
    public static final int USER_UPLOAD_AVATAR_ACTION = 1031;

    /**
     * 上传头像至七牛完成
     */
    public static final int USER_UPLOAD_QIQIU_COMPLEMENT_ACTION = 1032;

    /**
     * 上传七牛头像至服务器完成
     */
    public static final int USER_UPLOAD_AVATAR_CALLBACK_ACTION = 1033;

    /**
     * 收藏的视频
     */
    public static final int VIDEO_RECORD_COLLECTION_GET_ACTION = 1034;

    /**
     * 草稿
     */
    public static final int VIDEO_RECORD_DRAFT_GET_ACTION = 1035;

    /**
     * 已购列表
     */
    public static final int USER_FAQ_GET_PAY_ACTION = 1036;

    /**
     * 上传视频完成
     */
    public static final int VIDEO_UPLOAD_COMPLETE_ACTION = 1037;

    /**
     * 问题详情列表
     */
    public static final int FAQ_QUESTION_DETAIL_ACTION = 1038;

    /**
     * 关闭问题
     */
    public static final int FAQ_QUESTION_CLOSE_ACTION = 1039;

    /**
     * 教练评价详情
     */
    public static final int FAQ_QUESTION_ROATING_INFO_GET_ACTION = 1040;

    /**
     * 教练评价提交
     */
    public static final int FAQ_QUESTION_ROATING_ACTION = 1041;

    /**
     * 进度页面
     */
    public static final int VIDEO_UPLOAD_PROGRESS_ACTION = 1042;

    /**
     * 删除视频详情
     */
    public static final int VIDEO_RECORD_DELETE_ACTION = 1043;

    /**
     * 更新视频详情
     */
    public static final int VIDEO_RECORD_UPDATE_ACTION = 1044;

    /**
     * 获取视频详情
     */
    public static final int VIDEO_RECORD_DETAIL_GET_ACTION = 1045;

    /**
     * 喜爱
     */
    public static final int VIDEO_FAVOR_ACTION = 1046;

    /**
     * 删除喜爱
     */
    public static final int VIDEO_FAVOR_DELETE_ACTION = 1047;

    /**
     * 获取个人专辑列表
     */
    public static final int COLLECTION_ALBUM_GET_ACTION = 1048;

    /**
     * 创建个人专辑列表
     */
    public static final int COLLECTION_ALBUM_INSERT_ACTION = 1049;

    /**
     * 修改个人专辑列表
     */
    public static final int COLLECTION_ALBUM_UPDATE_ACTION = 1050;

    /**
     * 删除个人专辑列表
     */
    public static final int COLLECTION_ALBUM_DELETE_ACTION = 1051;

    /**
     * 把视频加入到个人图集
     */
    public static final int VIDEO_FAVOR_UPDATE_ACTION = 1052;

    /**
     * 问题回复定时
     */
    public static final int QUESTION_REPLY_TIMER_ACTION = 1053;

    /**
     * 添加反馈
     */
    public static final int FEEDBACK_ADD_ACTION = 1054;

    /**
     * 获取短信验证码
     */
    public static final int REGIST_CODE_GET_ACTION = 1055;

    /**
     * 获取第二次短信验证码
     */
    public static final int REGIST_CODE_1_GET_ACTION = 1056;

    /**
     * 更新教练的详细信息
     */
    public static final int USER_UPDATE_INFO_ACTION = 1057;

    /**
     * 更新教练信息
     */
    public static final int COACH_UPDATE_INFO_ACTION = 1058;

    /**
     * 获取我的学员
     */
    public static final int MY_STUDENT_GET_ACTION = 1059;

    /**
     * 修改教练的价格
     */
    public static final int UPDATE_COACH_PRICE_ACTION = 1060;

    /**
     * 找回密码
     */
    public static final int FIND_PASSWORD_ACTION = 1061;

    /**
     * 重置密码
     */
    public static final int USER_RESET_PASSWORD_ACTION = 1062;

    /**
     * 录制声音的播放
     */
    public static final int RECORDING_SHOW_TIME_ACTION = 1063;

    /**
     * 问题回复
     */
    public static final int FAQ_ADD_REPLY_1_ACTION = 1064;

    /**
     * 问题回复
     */
    public static final int FAQ_ADD_REPLY_2_ACTION = 1065;

    /**
     * 获取教练基本信息
     */
    public static final int USER_COACH_HOME_ACTION = 1066;

    /**
     * 检查学生
     */
    public static final int COACH_STUDENT_CHECK_ACTION = 1067;

    /**
     * 获取资金信息
     */
    public static final int FUND_HOME_ACTION = 1069;

    /**
     * 更新价格信息
     */
    public static final int FAQ_UPDATE_PRICE_ACTION = 1070;

    /**
     * 资金列表
     */
    public static final int FUND_INCOME_LIST_GET_ACTION = 1071;

    /**
     * 本地银行列表
     */
    public static final int BANK_LIST_GET_LOCAL_ACTION = 1072;

    /**
     * 获取银行信息
     */
    public static final int COACH_GET_BANK_INFO_ACTION = 1074;

    /**
     * 修改银行信息
     */
    public static final int COACH_UPDATE_BANK_ACTION = 1075;

    /**
     * audio is available to play.
     */
    public static final int IM_PLAYER_VOICE_RIGHT = 1076;
}
