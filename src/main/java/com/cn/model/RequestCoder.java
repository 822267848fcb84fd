/*
 * Holds named int codes, most of them counting up from 1000, each with a short note on the action
 * it stands for. There are no methods and no state. Every field is a compile-time constant, so
 * classes that use one embed its value and must be recompiled when the value changes.
 * HandlerMessage also starts its numbering at 1000, for example LOGIN_ACTION = 1000 there and
 * REGIST_CODE = 1000 here. A bare number alone therefore does not show which of the two sets it
 * came from.
 */
package com.cn.model;

/**
 * Nothing in this class checks that values are unique or in order. When adding a code, check the
 * existing values by hand, because any comparison elsewhere can only tell codes apart by their
 * number.
 */
public class RequestCoder {

    /**
     * 注册事件
     */
    public static final int REGIST_CODE = 1000;

    /**
     * 登录
     */
    public static final int LOGIN_CODE = 1001;

    /**
     * 修改用户用户昵称
     */
    public static final int USER_UPDATE_CODE_FOR_TITLE = 1002;

    /**
     * 修改用户性别
     */
    public static final int USER_UPDATE_CODE_FOR_GENDER = 1003;

    /**
     * 位置信息
     */
    public static final int USER_UPDATE_CODE_FOR_AREA = 1004;

    /**
     * 签名
     */
    public static final int USER_UPDATE_CODE_FOR_SIGNATURE = 1005;

    /**
     * QQ 号码
     */
    public static final int USER_UPDATE_CODE_FOR_QQ = 1006;

    /**
     * 手机号码
     */
    public static final int USER_UPDATE_CODE_FOR_MOBILE = 1007;

    /**
     * 邮箱
     */
    public static final int USER_UPDATE_CODE_FOR_EMAIL = 1008;

    /**
     * 选择视频集
     */
    public static final int VIDEO_ALBUM_SELECT_CODE = 1009;

    /**
     * 选择视频
     */
    public static final int VIDEO_SELECTOR_CODE = 1010;

    /**
     * 拍照
     */
    public static final int QUESTION_TALK_CAMREA_ACTION = 1011;

    /**
     * 选择本地视频
     */
    public static final int SELECT_LOCAL_VIDEO_ACTION = 1012;

    /**
     * 购买服务
     */
    public static final int BUY_SERVICE_ACTION = 1013;

    /**
     * 修改喜爱项目
     */
    public static final int USER_UPDATE_CODE_FOR_FAVOR = 1014;

    /**
     * 选择弹出窗口
     */
    public static final int SELECT_POP_UP_WINDOW = 1015;

    /**
     * 拍照或者从图库中选择图片
     */
    public static final int USER_UPDATE_CODER_FOR_AVATAR = 1016;

    /**
     * 选择专辑
     */
    public static final int ALBUM_SELECTOR_CODE = 1017;

    /**
     * 录制视频
     */
    public static final int VIDEO_RECORDER_CODE = 1018;

    /**
     * 导入视频
     */
    public static final int IMPORT_VIDEO_CODE = 1019;

    /**
     * 问题评价
     */
    public static final int QUESTION_ROATING_CODE = 1020;

    /**
     * 问题回复
     */
    public static final int QUESTION_TALK_CODE = 1021;

    /**
     * 选择分类
     */
    public static final int SELECT_CATEGORY_CODE = 1022;

    /**
     * 修改昵称
     */
    public static final int USER_UPDATE_CODE_FOR_NICK_NAME = 1023;
    /**
     * Used to logout.
     */
    public static final int LOGOUT_CODE = 1024;

    /**
     * 选择银行
     */
    public static final int SELECT_BANK_CODE = 1023;

}
