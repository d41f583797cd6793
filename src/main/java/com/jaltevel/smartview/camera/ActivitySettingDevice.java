/*
 * Shows and edits the settings of one device, which arrives serialized in the launching intent.
 * onCreate fills the name, clears Glide's disk cache on a worker thread and posts MSG_GET_USER_IMG
 * so the device photo loads on the main looper. userType decides between owner controls and a
 * shared view that asks the server who shared the device. Changing the photo runs camera or
 * gallery, then the crop activity, then compression and a multipart upload, with the file handed
 * between results through cameraUri, imgUri, imgUriBackup and f. The anonymous `handler` takes
 * DoorbellAPI replies; MyHandler starts the camera and picker intents and reports upload failures
 * and server messages.
 */
package com.jaltevel.smartview.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltevel.smartview.GlobalDefinition;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.entity.ShareToData;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.DoorbellAPI;
import com.jaltevel.smartview.utils.PictureUtils;
import com.jaltevel.smartview.utils.ResultFailCode;
import com.jaltevel.smartview.utils.SetRequestBodyMap;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * All setting rows and the photo register this activity as their listener, so every tap goes
 * through the single onClick switch.
 */
public class ActivitySettingDevice extends MyBaseNoServiceActivity implements View.OnClickListener {

    private static final String TAG = "ActivitySettingDevice";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning activity
     * apart by these values, so they must stay distinct.
     */
    private final int REQUEST_CAMERA = 0;
    private final int REQUECE_DEIVCE_NAME = 2;
    private final int REQUECE_DEIVCE_PSW = 3;
    private final int PHOTO_REQUEST_CUT = 8;
    private final int SELECT_FILE = 9;

    /**
     * Intent extra keys shared with the activities launched from here; the receivers read the same
     * constants.
     */
    public static final String ARG_TYPE = "arg_type";
    public static final String ARG_UUID = "arg_uuid";
    public static final String ARG_VERSION = "arg_version";
    public static final String ARG_MAC = "arg_mac";
    public static final String ARG_DEVICE_SUBSN = "arg_subsn";
    public static final String ARG_DEVICE_PSW = "arg_psw";
    public static final String ARG_DEVICE_NAME = "arg_name";
    /**
     * The same "type" key is read in onCreate and written when the upgrade screen is launched.
     */
    private static final String ARG_DEVICE_TYPE = "type";
    private static final String ARG_SN = "arg_sn";
    /**
     * Stays 0 unless the intent's "type" extra is 1; a missing extra also counts as 1 because
     * getIntExtra defaults to 1. It picks the share-info argument and is passed on to the upgrade
     * and share-list screens.
     */
    private int DEVICE_TYPE = 0;

    private RelativeLayout rlsensitivity;
    private TextView tvDevShare;
    private TextView tvDevFrom;
    private RelativeLayout rlName;
    private RelativeLayout rlDelete;
    private RelativeLayout rlDetail;
    private RelativeLayout rlupdata;
    private RelativeLayout rlList;

    private ImageView imgDevShare;
    private ImageView img_name;
    private CircleImageView ruser_icon;
    /**
     * Replaced in onCreate by the object sent under ARG_UUID, which every later click and request
     * reads.
     */
    private DoorbellInfo doorbellInfo;
    private Map body;
    private AlertDialog dialog;
    private Context mContext;
    private TextView devName;

    private User user;
    private MyApplication myApplication;
    private DateBaseHelper dateBaseHelper;
    private ShareToData shareData;
    private List<ShareToData> shareDatas = new ArrayList<>();
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * File URI given to the camera as EXTRA_OUTPUT; the camera result is read from here, and the
     * file is deleted after a crop.
     */
    private Uri cameraUri = null;
    /**
     * Points at the current crop output; on a gallery pick it briefly holds the picked content URI
     * until doCrop swaps in the new crop file.
     */
    private Uri imgUri = null;
    /**
     * Keeps the previous crop file when a new gallery image is picked, so the old file can be
     * deleted once the new crop succeeds.
     */
    private Uri imgUriBackup = null;
    /**
     * Crop output file set by doCrop; it is compressed and uploaded in the PHOTO_REQUEST_CUT
     * branch.
     */
    private File f;
    /**
     * Set after a successful crop; checkIsModify then asks for confirmation before leaving.
     */
    private boolean mIsModifyed = false;
    /**
     * Directory for the compressed upload copy; external pictures storage, or internal files when
     * external storage is unavailable.
     */
    private static File dir;

    private boolean isupdataPic = false;
    private File photo;
    private int userType;
    private String userPhoto;
    public static final int MSG_GET_USER_IMG = 4;
    public static final int MSG_SET_USER_PIC = 5;
    /**
     * Filled in onCreate, while doCrop and the camera branch build their own local timestamp
     * names.
     */
    private static  String localTempImgFileName;
    private getPicThread picThread = null;
    /**
     * Lower-cased name of the PNG enum constant, used both as file extension and as the crop
     * outputFormat extra.
     */
    private final String picFormat = Bitmap.CompressFormat.PNG.toString().toLowerCase();
    /**
     * Builds the photo URL from the device's stored photo name and loads it into the round icon.
     * Types 2 and 3 each get their own placeholder; any other type loads nothing. The load only
     * runs on the main thread, because Glide.with on an activity needs it there.
     */
    private void UserPhoto() {
        String uir = "https://iot.vendor.example:8080/cloud_platform_api/devlogo/"+doorbellInfo.getDevPhoto();
        GlideUrl glideUrl = new GlideUrl(uir, new LazyHeaders.Builder().build());
        if (Util.isOnMainThread()) {
            if (doorbellInfo.getDevType() == 2) {
                Glide.with(this)
                        .load(glideUrl)
                        .dontAnimate()
                        .placeholder(R.drawable.doorbell_bg)
                        .into(ruser_icon);
            } else if (doorbellInfo.getDevType() == 3) {
                Glide.with(this)
                        .load(glideUrl)
                        .dontAnimate()
                        .placeholder(R.drawable.camera_wifi1)
                        .into(ruser_icon);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settiing_doorbell);
        Log.v(TAG, "onCreate");
        initView();
        doorbellInfo = new DoorbellInfo();
        mContext = ActivitySettingDevice.this;
        user = User.getInstance();
        myApplication = (MyApplication) getApplication();
        dateBaseHelper = new DateBaseHelper(mContext, "doorbell.db", null, 1);
        // Timestamp in milliseconds plus the extension, for example 1500000000000.png.
        localTempImgFileName = System.currentTimeMillis() + "." + picFormat;
        // getExternalFilesDir returns null when shared storage is not mounted, so internal storage
        // is the fallback.
        dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null){
            dir = getFilesDir();
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The whole device record travels as a Serializable under ARG_UUID, while the child
            // screens get only the serial number under that same key.
            doorbellInfo = (DoorbellInfo) intent.getSerializableExtra(ARG_UUID);
            // Type 1, or no type extra at all, hides the alarm sensitivity row.
            if (intent.getIntExtra(ARG_DEVICE_TYPE, 1) == 1) {
                rlsensitivity.setVisibility(View.GONE);
                DEVICE_TYPE = 1;
            }
            userType = doorbellInfo.getUserType();
            String deviceName = doorbellInfo.getName();
            if (deviceName != null) {
                // Names longer than 8 characters are cut to their first 8, trimmed and given an
                // ellipsis; "Front Door Cam" becomes "Front Do...".
                if (deviceName.length() > 8) {
                    devName.setText(deviceName.substring(0, 8).trim() + "...");
                } else {
                    devName.setText(deviceName);
                }
            }
        }

        // Glide only allows its disk cache to be cleared off the main thread, hence the separate
        // thread; it is started once per activity instance.
        if (picThread == null){
            picThread = new getPicThread();
            picThread.start();
        }
        // Handled after onCreate returns, on the main looper, so UserPhoto's main-thread check
        // passes.
        handler.sendEmptyMessage(MSG_GET_USER_IMG);


        // userType 0 is the owner, who gets the share list and rename rows; any other value hides
        // the upgrade row and rename icon and asks for the sharer's details instead.
        if (userType == 0) {
            imgDevShare.setVisibility(View.VISIBLE);
            tvDevShare.setText(R.string.shared_list);
            rlList.setOnClickListener(this);
            rlName.setOnClickListener(this);
        } else {
            rlupdata.setVisibility(View.GONE);
            img_name.setVisibility(View.GONE);
            tvDevShare.setText("Share From");
            // Looked up only in the shared-device branch; the DEVICE_USER_SHAREINFO case writes
            // the sharer's email into it.
            tvDevFrom = (TextView) findViewById(R.id.tv_from);
            try {
                // DEVICE_TYPE 0 sends "3" and 1 sends "2" as the second share-info argument; any
                // other value leaves body as it was.
                switch (DEVICE_TYPE) {
                    case 0:
                        body = SetRequestBodyMap.set_DevicesUsreShareInfo(doorbellInfo.getSn(), "3");
                        break;
                    case 1:
                        body = SetRequestBodyMap.set_DevicesUsreShareInfo(doorbellInfo.getSn(), "2");
                        break;
                }
                // The reply comes back to `handler` as DEVICE_USER_SHAREINFO.
                DoorbellAPI.device_user_share_info(mContext, handler, body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a single job: wiping Glide's disk cache away from the UI thread.
     */
    private class getPicThread extends Thread{

        @Override
        public void run() {
            Glide.get(ActivitySettingDevice.this).clearDiskCache();

        }
    }

    //region initView
    private void initView() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setTitle(R.string.action_setting);
                actionbar(actionbar, getApplicationContext(), R.string.action_setting);
            }
        }
          /*花名*/
        devName = (TextView) findViewById(R.id.text_name);
        rlName = (RelativeLayout) findViewById(R.id.rl_name);
          /*删除设备*/
        rlDelete = (RelativeLayout) findViewById(R.id.rl_delete);
          /*设备详情*/
        rlDetail = (RelativeLayout) findViewById(R.id.rl_detail);
          /* 固件升级 */
        rlupdata = (RelativeLayout) findViewById(R.id.rl_updata);
          /*分享列表*/
        rlList = (RelativeLayout) findViewById(R.id.rl_list);
          /*报警灵敏度*/
        rlsensitivity = (RelativeLayout) findViewById(R.id.rl_sensitivity);
        tvDevShare = (TextView) findViewById(R.id.tv_dev_share);
        imgDevShare = (ImageView) findViewById(R.id.img_dev_share);
        img_name = (ImageView) findViewById(R.id.img_name);
        ruser_icon = (CircleImageView) findViewById(R.id.user_icon);
        ruser_icon.setOnClickListener(this);
        rlDelete.setOnClickListener(this);
        rlDetail.setOnClickListener(this);
        rlupdata.setOnClickListener(this);
        rlsensitivity.setOnClickListener(this);

    }
    //endregion

    //region onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items of its own; the toolbar shows only the up arrow.
        return super.onCreateOptionsMenu(menu);
    }
    //endregion

    //region onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home/up item is handled. It goes straight back to MainActivity without the
        // unsaved-change prompt used for the hardware back key; other items return false.
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
          /*点击返回响应的事件*/
            case android.R.id.home: {
                closeSoftKeyboard();
                Log.v("cao", "点击返回");
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                result = true;
            }
            break;
        }
        return result;
    }
    //endregion

    //region onKeyDown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down is consumed and sent through checkIsModify, so the default back
        // handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            checkIsModify();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //endregion

    //region checkIsModify
    private void checkIsModify() {
        // With a pending photo change the user must confirm before leaving; either way the exit is
        // RESULT_CANCELED, a fresh MainActivity and a slide-right animation.
        if (mIsModifyed) {
            AlertDialog dialog = new AlertDialog.Builder(ActivitySettingDevice.this)
                    .setMessage(R.string.iscancel)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED);
                            Intent intent = new Intent(ActivitySettingDevice.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    })
                    .create();
            dialog.setCancelable(true);
            dialog.show();

        } else {
            setResult(Activity.RESULT_CANCELED);
            Intent intent = new Intent(ActivitySettingDevice.this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
    //endregion

    @Override
    public void onClick(View v) {
        // Each row opens its own screen or action; the extras sent must match the keys each target
        // reads.
        switch (v.getId()) {
            case R.id.rl_detail: {
                Intent intent = new Intent(mContext, ActivityDeviceInfo.class);
                intent.putExtra(ARG_VERSION, doorbellInfo.getFirmwareVersion());
                // The serial number is passed under ARG_UUID, the same key convention used by
                // every child screen here.
                intent.putExtra(ARG_UUID, doorbellInfo.getSn());
                intent.putExtra(ARG_MAC, doorbellInfo.getMacLan());
                intent.putExtra(ARG_DEVICE_NAME, doorbellInfo.getName());
                startActivity(intent);
                break;
            }
            case R.id.rl_delete: {
                // Confirm first; only the positive button sends the delete request, and the
                // DEVICE_USER_DEL reply then removes local rows and returns to the main screen.
                dialog = new AlertDialog.Builder(ActivitySettingDevice.this)
                        .setMessage("Delete  Device " + doorbellInfo.getName())
                        .setNegativeButton(R.string.iscancel, null)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The server delete is keyed by the device's PkCudevId, not by its
                                // serial number.
                                Map<String, String> body = SetRequestBodyMap.set_DevicesUsreShareDel(doorbellInfo.getPkCudevId());
                                DoorbellAPI.device_user_del(mContext, handler, body);
                            }
                        })
                        .create();
                dialog.setCancelable(true);
                dialog.show();
                break;
            }
            case R.id.user_icon: {
                changePic();
                break;
            }
            case R.id.rl_updata: {
                Intent intent = new Intent(mContext, ActivityUpgrade.class);
                intent.putExtra(ARG_UUID, doorbellInfo.getSn());
                intent.putExtra(ARG_VERSION, doorbellInfo.getFirmwareVersion());
                intent.putExtra(ARG_DEVICE_SUBSN, doorbellInfo.getSubSN());
                intent.putExtra(ARG_DEVICE_PSW, doorbellInfo.getPsw());
                intent.putExtra(ARG_DEVICE_NAME, doorbellInfo.getName());
                // Passes the type under "type", the key onCreate reads, so the upgrade screen sees
                // the same device type.
                intent.putExtra(ARG_DEVICE_TYPE, DEVICE_TYPE);
                startActivity(intent);
                break;
            }
            case R.id.rl_list: {
                Intent intent = new Intent(mContext, ActivityShared.class);
                intent.putExtra(ARG_UUID, doorbellInfo.getSn());
                intent.putExtra(ARG_TYPE, DEVICE_TYPE);
                startActivity(intent);
                break;
            }
            case R.id.rl_name:

                // Opened for a result, so the new name can be shown without reloading; see
                // REQUECE_DEIVCE_NAME in onActivityResult.
                Intent intent = new Intent(mContext, ActivityDeviceName.class);
                intent.putExtra(ARG_UUID, doorbellInfo.getSn());
                startActivityForResult(intent, REQUECE_DEIVCE_NAME);
                break;
            case R.id.rl_sensitivity: {
                startActivity(new Intent(this, ActivitySettingSensitivity.class)
                        .putExtra(ARG_DEVICE_SUBSN, doorbellInfo.getSubSN()).putExtra(ARG_DEVICE_PSW, doorbellInfo.getPsw()));
                break;
            }
        }
    }

    //region changePic
    private void changePic() {

        // Index 0 is camera, 1 is gallery, 2 is cancel; cancel matches no case and the list dialog
        // simply closes.
        final CharSequence[] items = {
                getString(R.string.modify_device_camera),
                getString(R.string.modify_user_gallery),
                getString(R.string.iscancel)
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.modify_user_icon_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case 0:// 拍照
                                // Runtime permission checks only exist from API 23; older devices
                                // got CAMERA at install, so the camera opens at once.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    int checkCameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                                    if (checkCameraPermission != PackageManager.PERMISSION_GRANTED) {

                                        // PermissionGen shows the system prompt; the answer
                                        // arrives through onRequestPermissionsResult and, when
                                        // granted, successOpenCamera.
                                        PermissionGen.needPermission(ActivitySettingDevice.this, CAMERA_REQUEST_CODE, new String[]{Manifest.permission.CAMERA});
                                        Log.v(TAG ,"权限申请！");
                                        return;
                                    }else{
                                        // The camera intent is started through MyHandler, the same
                                        // path the permission-success callback uses.
                                        mHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_CAMERA);
                                        Log.v(TAG ,"权限申请成功！");
                                    }
                                } else {
                                    mHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_CAMERA);
                                    Log.v(TAG ,"权限申请成功！");
                                }
                                break;
                            case 1:// 本地图片
                                mHandler.sendEmptyMessage(MyHandler.MSG_SELECT_FILE);
                                Log.v(TAG, "激活了选择本地图片AlertDialog");
                                break;
                        }
                    }
                }).create();
        dialog.setCancelable(true);
        dialog.show();
    }
    //endregion

    public static final int CAMERA_REQUEST_CODE = 7;    //6.0权限申请code
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TAG, "处理权限申请回调");
        // Hands the grant results to PermissionGen, which calls the method annotated for this
        // requestCode.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Called by PermissionGen once CAMERA is granted; it opens the camera through the same message
     * as the direct path.
     */
    @PermissionSuccess(requestCode = CAMERA_REQUEST_CODE)
    public void successOpenCamera() {
        mHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_CAMERA);
    }

    @PermissionFail(requestCode = CAMERA_REQUEST_CODE)
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG,"onStart");

    }
    //region onActivityResult

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so cancelled camera, picker or crop screens
        // leave the stored URIs untouched.
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult");
        String deivceName = null;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUECE_DEIVCE_NAME: {
                    Log.v(TAG, "onActivityResult1");
                        // ActivityDeviceName returns the new name under ARG_DEVICE_NAME; it is
                        // shown in full, without the 8-character cut applied in onCreate.
                        deivceName = data.getStringExtra(ARG_DEVICE_NAME);
                    Log.v(TAG, "onActivityResult1 deivceName="+deivceName);
                        if (deivceName != null){
                            devName.setText(deivceName);
                            Log.v(TAG, "onActivityResult1 deivceName="+deivceName);
                        }
                    break;
                }
                /** 相机返回 */
               case REQUEST_CAMERA:
                    // The camera wrote its photo to cameraUri via EXTRA_OUTPUT, so the returned
                    // intent is not read; the file goes on to cropping.
                    if (cameraUri != null) {
                        doCrop(cameraUri);
                        Log.v(TAG, "REQUEST_CAMERA");
                    }
                    break;
                /** 裁剪 */
                case PHOTO_REQUEST_CUT:
                    Log.v(TAG, "PHOTO_REQUEST_CUT");
                    // Once cropping succeeds the source files are no longer needed: the previous
                    // crop file saved in imgUriBackup and the raw camera shot are deleted.
                    if (data != null) {

                        if (imgUriBackup != null) {
                            Log.v("tempa", "删除图片 imgUriBackup = " + imgUriBackup.getPath());
                            File forDelete = new File(imgUriBackup.getPath());
                            forDelete.delete();
                            forDelete = null;
                            imgUriBackup = null;
                        }
                        if (cameraUri != null) {
                            Log.v("tempa", "删除图片 cameraUri = " + cameraUri.getPath());
                            File forDelete = new File(cameraUri.getPath());
                            forDelete.delete();
                            forDelete = null;
                            cameraUri = null;
                        }
                        /*更新头像*/
                        Log.v("cao", "上传图片：f:" + f.getAbsolutePath());
                        // Shows the freshly cropped file straight away, before the upload
                        // finishes.
                        Glide.with(this)
                                .load(imgUri)
                                .into(ruser_icon);
                        mIsModifyed = true;
                        // The compressed copy always goes to devicePic.png in dir; a non-empty old
                        // copy is deleted first so a stale file is not picked up.
                        String targetPath = dir + "/devicePic.png";
                        File zipFile2 = new File(targetPath);
                        if (zipFile2.isFile() && zipFile2.length() > 0){
                            zipFile2.delete();
                            Log.v(TAG,"压缩图片已经存在了："+targetPath);
                        }
                        // compressImage gets the crop file, the target path and 30; if nothing
                        // exists at the returned path, the uncompressed crop file is uploaded
                        // instead.
                        String zipPath = PictureUtils.compressImage(f.getPath(), targetPath, 30);
                        File oferPic = new File(zipPath);
                       if (oferPic.exists()){
                           Log.v(TAG,"压缩前图片大小"+f.length());
                           Log.v(TAG,"压缩后图片大小"+oferPic.length());
                           updataUserPhoto(oferPic);
                       }else{
                           updataUserPhoto(f);
                       }
                    }

                    break;
                /** 本地图片 */
                case SELECT_FILE:/*选择本地图片*/
                    Log.v(TAG, "SELECT_FILE " + " imguri" + imgUri);
                    if (imgUri != null) {
                        // The current crop file is kept so it can be deleted after the next crop;
                        // imgUri then briefly holds the picked content URI until doCrop replaces
                        // it.
                        imgUriBackup = imgUri;
                    }
                    imgUri = data.getData();
                    doCrop(imgUri);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Posts the image as a multipart form part named "file", with the serial number as a query
     * parameter. OkHttp runs the callbacks on its own thread, so they only post to mHandler and
     * never touch views.
     */
    private void updataUserPhoto(File f) {
        isupdataPic = true;
        // Obtained before the call so the response callback can fill and post it without reaching
        // back into the handler.
        Message message = mHandler.obtainMessage();
        Log.e("wl","上传的文件 file:"+f);
        String url = "https://iot.vendor.example:8080/cloud_platform_api/doorbell/devPhoto" + "?sn=" +doorbellInfo.getSn();
        Log.e("wl","sn :"+doorbellInfo.getSn());
        MediaType MEDIA_TYPE_PNG = MediaType.parse("multipart/form-data");
        OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_PNG, f);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "111.jpeg", fileBody)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("wl","上传图片失败:"+e.getMessage());
                mHandler.sendEmptyMessage(MyHandler.MSG_USER_UPDATA_PIC_FAIL);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("wl","上传图片成功:"+response);
                // Only HTTP-successful replies are parsed. Result 0 is just logged;
                // ERR_USER_NOT_LOGIN is posted to mHandler 3000 ms later with the path in obj;
                // other codes are dropped.
                if (response.isSuccessful()) {
                    String bodyStr = response.body().string();
                    try {

                        JSONObject obj = new JSONObject(bodyStr);
                        // getInt throws JSONException when "result" is missing or not a number;
                        // the catch below only prints it.
                        int res = obj.getInt("result");
                        if(res==0){
                            Log.e("wl","上传图片成功！");
                        }else if(res==ResultFailCode.ERR_USER_NOT_LOGIN){
                            message.what = ResultFailCode.ERR_USER_NOT_LOGIN;
                            message.obj = "v1/user/photo";
                            mHandler.sendMessageDelayed(message,3000);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    //region doCrop
    private void doCrop(Uri iuri) {
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(iuri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        intent.putExtra("outputFormat", picFormat);
        intent.putExtra("return-data", false);
        // Local name and dir hide the fields of the same name, so each crop gets its own new file.
        String localTempImgFileName = System.currentTimeMillis() + "." + picFormat;
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null){
            dir = getFilesDir();
        }
        f = new File(dir.getAbsolutePath() + File.separator + localTempImgFileName);
        // The empty target file is created up front so the crop activity has a file to write into;
        // a failure here is swallowed.
        if (!f.exists()){
            try {
                f.createNewFile();
            }catch (Exception e){}
        }
        Uri uri2 = Uri.fromFile(f);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri2);
        imgUri = Uri.fromFile(f);
        // Stored on the shared User so MSG_SET_USER_PIC can later show the same file.
        user.mIconURI = imgUri.toString();
        if (photo != null) {
            photo = null;
        }
        photo = f;
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
    //endregion

    //region getBitmapOption
    private BitmapFactory.Options getBitmapOption(int inSampleSize) {
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return options;
    }
//endregion

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        closeSoftKeyboard();
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        super.onDestroy();
        Glide.get(getApplicationContext()).clearMemory();
    }

    //region MyHandler
    private class MyHandler extends Handler {
        private final WeakReference<ActivitySettingDevice> mActivity;
        MyHandler(ActivitySettingDevice activity) {
            mActivity = new WeakReference<ActivitySettingDevice>(activity);
        }

        /**
         * Camera and picker requests are posted here from the dialog and permission callbacks;
         * MSG_FROMSERVICE wraps server replies, with the type in arg1, an inner id in arg2 and
         * text in obj.
         */
        public static final int MSG_REQUEST_CAMERA = 1;// 拍照请求
        public static final int MSG_SELECT_FILE = 2;// 打开本地图片
        public static final int MSG_USER_UPDATA_SUCCESS = 5;
        public static final int MSG_USER_UPDATA_FAIL = 6;
        public static final int MSG_FROMSERVICE = 7;
        public static final int MSG_USER_UPDATA_PIC_FAIL = 9;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final ActivitySettingDevice theActivity = mActivity.get();
            switch (msg.what) {
                case MSG_REQUEST_CAMERA:/*开启相机请求*/
                    // A new timestamp file is chosen for every capture, and cameraUri is set
                    // before launch so the REQUEST_CAMERA result can find the photo.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String localTempImgFileName = System.currentTimeMillis() + "."
                            + theActivity.picFormat;
                    File dir = theActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (dir == null){
                        dir = theActivity.getFilesDir();
                    }
                    File f = new File(dir.getAbsolutePath() + File.separator + localTempImgFileName);
                    Log.v(TAG,"MSG_REQUEST_CAMERA"+f.getAbsolutePath());
                    theActivity.cameraUri = Uri.fromFile(f);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, theActivity.cameraUri);
                    theActivity.startActivityForResult(intent, theActivity.REQUEST_CAMERA);
                    break;
                case MSG_SELECT_FILE:/*选择图片*/
                    // The chooser wraps the gallery pick; the result arrives as SELECT_FILE with
                    // the content URI in getData.
                    Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent1.setType("image/*");
                    theActivity.startActivityForResult(Intent.createChooser(intent1, theActivity.getString(R.string.modify_user_choosefile)), theActivity.SELECT_FILE);
                    break;
                case MSG_FROMSERVICE: /*服务器返回*/
                    int type = msg.arg1;
                    int msgid = msg.arg2;
                    String msgStr = (String) msg.obj;

                    // Dispatches on arg2; ids with no case below are ignored.
                    switch (msgid) {
                        case MSG_USER_UPDATA_SUCCESS: {
                            AlertDialog dialog = new AlertDialog.Builder(theActivity)
                                    .setMessage(R.string.msg_user_updata_success)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                            dialog.setCancelable(false);
                            dialog.show();
                            break;
                        }
                        case MSG_USER_UPDATA_FAIL:
                            AlertDialog dialog = new AlertDialog.Builder(theActivity)
                                    .setMessage(R.string.msg_user_updata_fail)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                            dialog.setCancelable(false);
                            dialog.show();
                            break;

                        // Id 19 with type 1005 shows a success toast and returns RESULT_OK
                        // carrying the nickname and image URI, "" when none. Type 1006 clears the
                        // stored user and device flags and restarts the login screen.
                        case 19:
                            if (type == 1005) {/*成功返回 显示修改完成后 返回上一页*/
                                Toast.makeText(theActivity, theActivity.getString(R.string.success), Toast.LENGTH_SHORT).show();
                                Intent it = new Intent();
                                it.putExtra("user_name", theActivity.user.mNickName);
                                it.putExtra("user_uri", theActivity.imgUri == null ? "" : theActivity.imgUri.toString());
                                theActivity.setResult(Activity.RESULT_OK, it);
                                theActivity.finish();
                                theActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            } else if (type == 1006) {
                                SharedPreferences et = PreferenceManager.getDefaultSharedPreferences(theActivity);
                                et.edit()
                                        .putInt("user_has_user", GlobalDefinition.NO)
                                        .putInt("user_has_device", GlobalDefinition.NO)
                                        .apply();
                                Intent i = new Intent(theActivity, UserActivity.class);
                                i.putExtra("extra_typeid", 1);
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // back cannot return to this screen after being logged out.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                theActivity.startActivity(i);
                                theActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                theActivity.finish();
                                return;
                            }

                            break;

                        // Id 21 shows the server's text as is, and id 31 prefixes it with the
                        // server-error label; both are non-cancelable and skipped when obj is
                        // null.
                        case 21:
                            if (msgStr != null) {
                                dialog = new AlertDialog.Builder(theActivity)
                                        .setMessage(msgStr)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create();
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                            break;
                        case 31:/*http 失败*/
                            if (msgStr != null) {
                                dialog = new AlertDialog.Builder(theActivity)
                                        .setMessage(String.format("%s:%s", theActivity.getString(R.string.info_error_msg_from_svr), msgStr))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create();
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                            break;
                    }
                    break;
                // Session taken over elsewhere: a non-cancelable dialog whose only button logs out
                // locally and opens UserActivity.
                case ResultFailCode.ERR_USER_LOGOUT:
                    theActivity.dialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.Someone_Logged_in))
                            .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    userExit(user, mContext, dateBaseHelper);
                                    Intent intent = new Intent(mContext, UserActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .create();
                    theActivity.dialog.setCancelable(false);
                    theActivity.dialog.show();
                    break;
                // Posted by the upload's onFailure callback, so the toast is shown on the main
                // thread.
                case MSG_USER_UPDATA_PIC_FAIL:
                    Toast.makeText(getApplicationContext(),R.string.picture_upload_fail,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
    //endregion


    public static final int MSG_REQUEST_CAMERA = MyHandler.MSG_REQUEST_CAMERA;
    /**
     * Shares the value 6 with MyHandler.MSG_USER_UPDATA_FAIL, but the two are read by different
     * handlers.
     */
    public static final int MSG_REQUEST_FAIL = 6;

    /**
     * Main-looper handler given to the DoorbellAPI calls and used for the photo-load message;
     * every case below runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case MSG_GET_USER_IMG:
                    UserPhoto();
                    break;

                // Removes every local LitePal row with this serial number and returns to the main
                // screen; msg.obj is only logged.
                case DoorbellAPI.DEVICE_USER_DEL:
                    Log.v(TAG, "获取到门铃删除信息" + msg.obj);
                    DataSupport.deleteAll(DoorbellInfo.class, "sn=?", doorbellInfo.getSn());
                    Intent intent5 = new Intent(mContext, MainActivity.class);
                    startActivity(intent5);
                    finish();
                    break;

                case DoorbellAPI.DEVICE_USER_SHAREINFO:
                    Log.v(TAG, "获取分享者信息：" + msg.obj);
                    // The reply text is parsed as a JSON array of ShareToData; only the first
                    // entry's email is shown, and an empty array leaves the label as it is.
                    String data = msg.obj.toString();
                    Gson gson = new Gson();
                    shareDatas = gson.fromJson(data, new TypeToken<List<ShareToData>>() {
                    }.getType());
                    if (shareDatas.size() > 0) {
                        shareData = shareDatas.get(0);
                        tvDevFrom.setText(shareData.getEmail());
                    }
                    break;

                case MSG_SET_USER_PIC:
                    Log.v(TAG, "用户图片下载完成设置图片:" + user.mIconURI);
                    try {
                        // Shows the file recorded in user.mIconURI; a parse or decode exception is
                        // printed and the old image stays.
                        ruser_icon.setImageURI(Uri.parse(user.mIconURI));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case GlobalDefinition.RESULT_FAIL:
                    // obj must hold an Integer failure code, which ResultFailCode turns into a
                    // toast.
                    ResultFailCode.toastFail(mContext, (Integer) msg.obj);
                    Log.v(TAG, "获取到门铃删除信息1" + msg.obj);
                    break;

                case MSG_REQUEST_FAIL:
                    // Network failure also ends the session: the dialog's only button logs out,
                    // resets the visit-service flag to 0 and opens UserActivity.
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.check_network)
                            .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    userExit(user, mContext, dateBaseHelper);
                                    myApplication.setVisitService(0);
                                    Intent intent = new Intent(mContext, UserActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;

                case ResultFailCode.ERR_USER_LOGOUT:
                    // Same as the MyHandler logout case, but reached through replies posted to
                    // this handler.
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.Someone_Logged_in))
                            .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    userExit(user, mContext, dateBaseHelper);
                                    Intent intent = new Intent(mContext, UserActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
            }
        }
    };
}
