/*
 * Shared constants: result and error codes, user name and password length bounds, message type and
 * camera status codes, REST paths relative to the cloud API base, intent action names,
 * SharedPreferences keys and switch values. Every value is a compile-time constant, so code using
 * it gets the value inlined and must be recompiled after a change.
 */
package com.jaltevel.smartview;

public class GlobalDefinition {
    /*
    ************result begin**************************
     */
    public static final String RESULT = "result";
    /**
     * Success is 0 here but 200 for RESULT_OK_CODE, so a check must compare against the constant
     * meant for the field it reads.
     */
    public static final int RESULT_OK = 0;  //正确返回
    public static final int RESULT_FAIL = 555;     //网络错误返回
    public static final int RESULT_OK_CODE = 200;  //正确返回code值
    /**
     * Server error codes in hex: 0x105 is 261 and 0x208 is 520; further down, 0x201 is 513 and
     * 0x204 is 516.
     */
    public static final int ERR_USER_NOT_LOGIN = 0x105; //user 未登陆
    public static final int ERR_RESULT_FAIL = 404;  //错误代码
    public static final int ERR_OTHERDEVICE_LOGIN=0x208;

    /**
     * Length bounds: user names 1 to 20 characters, passwords 6 to 10; whether the ends are
     * inclusive is decided where they are checked.
     */
    public static final int USER_SHORT_CHAR = 1;
    public static final int USER_LONG_CHAR = 20;
    public static final int PSW_SHORT_CHAR = 6;
    public static final int PSW_LONG_CHAR = 10;



    /*
	 **************error type begin*************************
	 */
    public static final int ERROR_TYPE_DATA_FROM_SVR_ERROR = 31;
    public static final int ERR_USER_PSW_ERROR=0x201;
    public static final int ERR_USERNAME_EXIST=0x204;


    /*
    * timer
     */
    public static final int TOAST_TIMEOUT=2000;


    /*
	 ************result end***************************
	 */

    /*
    ***********message type begin************************
     */
    public static final int TYPE_LOGIN_BACK = 0x302;    //登陆返回
    /**
     * Request and feedback codes pair up one apart: 0x472 and 0x473, 0x454 and 0x455, 0x2022 and
     * 0x2023.
     */
    public static final int TYPE_CAMERA_OTA = 0x472;    //camera ota
    public static final int TYPE_CAMERA_OTA_BACK=0x473;     //camera ota反馈
    public static final int TYPE_CAMERA_STOP=0x2ff;    //停止下载ota
    public static final int TYPE_CAMERA_PSW=0x454;   //设置camera视频密码
    public static final int TYPE_CAMERA_BACK=0x455;  //设置camera视频密码反馈
    public static final int TYPE_HANGUP=0x2022;      //End call
    public static final int TYPE_HANGUP_BACK=0x2023;
    public static final int TYPE_PICTURE_BACK=0x3064;    //获取想过图片反馈


    /*
     * camera工作状态
     */
    public static final int STATUS_DONE=0x13;
    /**
     * In decimal, STATUS_DONE is 19 and STATUS_FAILED 21.
     */
    public static final int STATUS_FAILED=0x15;




    /**
     * Paths have no leading slash while DOORBELL_URL ends with one, so plain concatenation fits;
     * DOORBELL_URL plus URL_LOGIN gives exactly the loginUrl set in MyApplication.
     */
    public static final String URL_WHOAMI = "v1/user/whoami";
    public static final String URL_LOGIN = "v1/user/login";
    public static final String URL_REGEDIT = "v1/user/reg";
    public static final String URL_LOGOUT = "v1/user/logout";
    /**
     * Paths ending in "=" expect the value appended directly, for example URL_GETVERCODE followed
     * by the address.
     */
    public static final String URL_GETVERCODE = "v1/user/regSendCodeToEmail?email=";
    public static final String URL_GETVERCODE_PSD = "v1/user/forgetPwdSendCodeToEmail?email=";
    public static final String URL_EXCEPTIONINFO="v1/user/exceptioninfo";
    public static final String URL_CHECKVERCODE="v1/user/checkCode";
    public static final String URL_CAMERA_OTA = "devices/firmwares/camera";

    /*
    * camera push
     */
    public static final String URL_CAMERA_PUSHMSG = "camera/user/pushmsg";
    public static final String URL_CAMAERA_USER = "camera/user";

    /*
    *user
     */
    public static final String URL_USER_photo = "v1/user/photo";
    public static final String URL_PASSWORD = "v1/user/update_password";
    public static final String URL_USER_UPDATE = "v1/user/update";
    public static final String URL_USER_FORGETPAS = "v1/user/forget_password?username=";
    /**
     * Unlike the API paths these begin with a slash, so they suit a base that lacks a trailing
     * one.
     */
    public static final String CAMERA_PIC="/doorbell_pic";
    public static final String URL_PHOTO="v1/user/photo";
    public static final String VISITOR_PIC="/visitor_pic";

    /*
   * doorbell device
    */

    public static final String DEFAULT_IMAGE="default_image.jpg";
    public static final String URL_DOORBELL_USER ="doorbell/user";
    /**
     * These end with a slash so a file name can be appended straight after.
     */
    public static final String URL_DOORBELL_DEVLOGO="devlogo/";
    public static final String URL_DOORBELL_LOGO="userlogo/";
    public static final String PIC_UIR=" http://203.0.113.10:8081/cloud_platform_api/doorbell/user/CHUAB15WY7F49N6GYHY1/";
    public static final String URL_DEVICE_LOGO="doorbell/devPhoto?sn=";
    public static final String URL_UPDATE="doorbell/user/update";
    public static final String URL_PUSHMSG_UPDATE="doorbell/user/pushmsg/update";
    public static final String URL_PUSHMSG ="doorbell/user/pushmsg";
    public static final String URL_ADD="doorbell/user/add";
    public static final String URL_DOORBELL_GET="doorbell/user/gets";
    public static final String URL_DOORBELL_DEL="doorbell/user/del";
    public static final String URL_DEVICE_OTA="devices/firmwares/doorbell";

    public static final String URL_DEVICES_USER_ADD="devices/user/add";   //添加设备
    public static final String URL_DEVICE_EDITS="devices/user/edits";     //修改设备信息
    public static final String URL_DEVICE_SHARE="devices/user/share";     //分享
    public static final String URL_DEVICE_SHAREDEL="devices/user/sharedel";  //删除分享
    public static final String URL_DEVICE_IFON="devices/user/info";       //获取设备列表
    public static final String URL_DEVICE_DEL="devices/user/delete";      //删除设备
    public static final String DOORBELL_URL="https://mqtt.smartview.example:8080/cloud_platform_api/";
    public static final String INTENAL_ACTION_MEDIA="media_ok";
    public static final String INTENAL_ACTION_PICTURES = "pictures_ok";
    public static final String INTENAL_ACTION_FAIL="pictures_fail";

    public static final String MEDIA_TYPE_JOSN="application/json; charset=utf-8";
    /**
     * Flag values, 31, 32 and -100 in decimal, distinct from one another.
     */
    public static final int YES=0x1f;
    public static final int NO=0x20;
    public static final int NULL=-100;




    /**
     * sharedpreferences Begin
     *
     */
    public static final String USER_HAS_TOKEN="user_has_token";    //记录是否登录
    /**
     * Keys under which values are saved in SharedPreferences; renaming one leaves data written
     * under the old key unreadable by the new code.
     */
    public static final String PUSH_TOKEN="token";         //保存极光的token
    public static final String PUSH_TOKEN_JPUSH="token_jpush";   //保存JPUSH的token
    public static final String PUSH_TOKEN_FCM="token_FCM";   //保存FCM的TOKEN
    public static final String USER_HAS_DEVICE="user_has_device"; //记录是否添加设备
    public static final String USER_HAS_USER="user_has_user";        //记录是否迷你用户
    public static final String USER_NAME="user_name";      //记录用户名
    public static final String RECYCLERVIEW_POSITION="recycleview_position";       //recycleview的item位置
    public static final String DEVICES_UPDATE_FLAG="devices/updateFlag";           //搜索更新的标志
    public static final String PUSH_SERVICE="pushservice";                       //推送服务
    public static final String PUSHERVICE_JPUSH="jiguang";                       //推送服务极光
    public static final String PUSHERVICE_FCM="";                                //推送服务FCM

    /**
     * sharedpreferences End
     *
     */



    /**
     *  mail switch เปิด ปิด
     */
    public static final String  SWITCH_ON="1";
    /**
     * Switch states are strings, "1" and "0", so compare them with equals rather than ==.
     */
    public static final String  SWITCH_OFF="0";
    public static final String SWITCH_REMEMBER_PSW="rememberPSW";
    public static final String SWITCH_AMOTION="switchAmotion";
    public static final String SWITCH_CALL="switchCall";

    /*
    =================================================客户端自定义===============================================
    */
    public static final int ACTION_USER_MODIFY=1005;
    public static final int ACTION_USER_LOGOUT=1006;

    public static final String PUSH_TIMING_PIR="push_timing_pir";
    public static final String PUSH_TIMING_BTN="push_timing_btn";

    public static final String CALL_TYPEINFO_LIVEVIEW="live";
    public static final String CALL_TYPEINFO_CALL="call";
    public static final String CALL_TIME="";
    public static final String CALL_TEPY_IR="";
    public static final String CALL_TEPY_BUTTON="button";
}
