/*
 * Lets the signed-in user view and edit their profile: avatar image, email, nickname and password.
 * An avatar change runs camera or gallery, then the system crop screen writing to a timestamped
 * file, then compression, then a multipart upload; nickname and password changes come back from
 * child screens through onActivityResult. OkHttp callbacks run off the main thread and post codes
 * to MyHandler, which shows dialogs or toasts, logs in again and retries on a not-logged-in
 * result, or signs out when another device has logged in. The shared User singleton, the file and
 * Uri fields, and mIsModifyed carry state between these steps, and onResume must set the static
 * dir before a crop result or image clear uses it.
 */
package com.jaltevel.smartview.user;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.bumptech.glide.Glide;
import com.fivehundredpx.android.blur.BlurringView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jaltevel.smartview.GlobalDefinition;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.jaltevel.smartview.utils.PictureUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.wasabeef.glide.transformations.BlurTransformation;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserModify extends MyBaseNoServiceActivity {

    /**
     * Intent extra keys, used to read the caller's values in onCreate, to pass the nickname to the
     * name editor, to read the new password back, and to return results on success.
     */
    public static final String EXTRA_NAME = "user_name";
    public static final String EXTRA_NICKNAME = "user_nickname";
    public static final String EXTRA_PASSWORD = "user_password";
    public static final String EXTRA_URI = "user_uri";
    private static final String TAG = "ActivityUserModify";

    public static final int MODIFY = 1;
    /**
     * Put with value 1 on the Intent that opens UserActivity after logout.
     */
    public static final String EXTRA_TYPEID = "extra_typeid";


    /**
     * Request code for the nickname editor; it must differ from 0 to 3, which the other activity
     * results use in the same switch.
     */
    private final int REQUEST_CODE_SETNAME = 222;

    /**
     * Set once any avatar, password or nickname change or image clear happens; checkIsModify reads
     * it to decide whether to ask before leaving.
     */
    private boolean mIsModifyed = false;

    /**
     * Request code for the password screen; 3 keeps it apart from camera 0, gallery 1 and crop 2.
     */
    private final int REQUEST_PASSWD = 3;

    /**
     * App indexing client, built in onCreate, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient client;


    private CircleImageView mUserIcon;
    private ImageView mUserBackImage;

    private TextView mUserNickName;
    private BlurringView mBlurringView;

    private ProgressDialog mDialog;

    /**
     * Request codes matched in onActivityResult; Java would reject two equal case labels there, so
     * these and REQUEST_PASSWD and REQUEST_CODE_SETNAME must stay distinct.
     */
    private final int REQUEST_CAMERA = 0, SELECT_FILE = 1, PHOTO_REQUEST_CUT = 2;
    private Context mContext;
    /**
     * The file the crop screen writes into, created in doCrop and decoded, compressed and uploaded
     * when the crop result returns.
     */
    private File f;
    /**
     * Holds the uncompressed file last queued for upload, so the retry after a fresh login can
     * upload it again.
     */
    private File photo;

    /**
     * Lowercased enum name of PNG, giving "png", used both as the file extension and as the crop
     * outputFormat extra.
     */
    private final String picFormat = Bitmap.CompressFormat.PNG.toString().toLowerCase();
    /**
     * Shared singleton; onCreate overwrites its fields from the Intent, and the adapter, the
     * database save and the uploads all read it.
     */
    private User mUser = User.getInstance();
    private int failTime = 0;
    /**
     * imgUri is the current avatar; imgUriBackup keeps the previous one while a gallery pick is
     * cropped so it can be deleted afterwards; cameraUri is the raw camera capture, deleted once
     * cropped.
     */
    private Uri imgUri = null;
    private Uri imgUriBackup = null;
    private Uri cameraUri = null;
    private String mNewPassword;
    private SharedPreferences msp;
    /**
     * Created with the activity on the main thread, so its messages are handled on the main looper
     * even when sent from OkHttp callback threads.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Static picture folder set in onResume; the crop result handler and the image clear branch
     * both build paths from it.
     */
    private static File dir;
    private DateBaseHelper mDateBaseHelper;
    private MyRecyclerAdapter mRecyclerAdapter = null;
    private RecyclerView mRecyclerView = null;
    private AlertDialog dialog;

    /**
     * Set to true each time updataUserPhoto starts an upload.
     */
    private boolean isupdataPic = false;

    /**
     * Permission request code that PermissionGen matches to the annotated success and fail
     * methods.
     */
    public static final int CAMERA_REQUEST_CODE = 0x29;  //定义请求码常量
    public static final int MSG_REQUEST_FAIL = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_modify);
        Log.v(TAG, "ActivityUserModify.onCreate");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        mContext = this;
        // Local database helper, later passed to upDataLocalImg and userExit.
        mDateBaseHelper = new DateBaseHelper(getApplicationContext(), "doorbell.db", null, 1);
        Intent intent = getIntent();

        // Absent extras come back as null, so each User field may be null after this block.
        mUser.mNickName = intent.getStringExtra(EXTRA_NICKNAME);
        mUser.mEmail = intent.getStringExtra(EXTRA_NAME);
        mUser.mIconURI = intent.getStringExtra(EXTRA_URI);
        mUser.mPassword = intent.getStringExtra(EXTRA_PASSWORD);
        // Starts out equal to the password the caller passed in.
        mNewPassword = mUser.mPassword;
        Log.v("tempa", "mIconURI = " + mUser.mIconURI);

        // Only a non-empty stored Uri becomes imgUri, so a later gallery pick can back it up and
        // an image clear can delete the file behind it.
        if (mUser.mIconURI != null && !mUser.mIconURI.isEmpty()) {
            imgUri = Uri.parse(mUser.mIconURI);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.userinfo);
            MyBaseNoServiceActivity.actionbar(bar, getApplicationContext(), R.string.user_infomation);
        }

        mBlurringView = (BlurringView) findViewById(R.id.blurring_view);
        View blurredView = findViewById(R.id.blurred_view);
        // The BlurringView draws a blurred copy of blurredView; the invalidate after the images
        // are set makes it redraw with the new content.
        mBlurringView.setBlurredView(blurredView);
        mUserIcon = (CircleImageView) findViewById(R.id.user_icon);
        mUserBackImage = (ImageView) findViewById(R.id.roomImage);
        mUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "点击了mUserIcon");
                changePic();
            }
        });
        // With no stored avatar both the round icon and the background show the bundled profile
        // icon; otherwise both load the same stored Uri.
        if (mUser.mIconURI == null || mUser.mIconURI.isEmpty()) {
            Glide.with(this).load(R.drawable.profileicon).into(mUserIcon);
            mUserBackImage.setImageResource(R.drawable.profileicon);
        } else {
            mUserBackImage.setImageURI(Uri.parse(mUser.mIconURI));
            mUserIcon.setImageURI(Uri.parse(mUser.mIconURI));
        }
        mBlurringView.invalidate();

        // The adapter reads mUser directly, so notifyDataSetChanged after a field change is enough
        // to refresh the rows.
        mRecyclerAdapter = new MyRecyclerAdapter();
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        client = new GoogleApiClient.Builder(ActivityUserModify.this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume; getExternalFilesDir returns null when external storage is
        // unavailable, so dir falls back to the internal files folder.
        msp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
    }

    @Override
    protected void onPause() {
        // Cancels any progress dialog before pausing and clears the field so the MSG_FROMSERVICE
        // branch does not cancel it again.
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home starts MainActivity and finishes this screen rather than popping back, with a slide
     * animation applied after finish; action_done is consumed but only logs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent intent = new Intent(ActivityUserModify.this, MainActivity.class);
                startActivity(intent);
                ActivityUserModify.this.finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                result = true;
                break;
            }
            case R.id.action_done: {
                result = true;
                Log.v("tempa", "nickname = " + mUser.mNickName);
                break;
            }
            default:
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled camera, gallery, crop or child screen
        // changes nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The camera wrote its full-size image to cameraUri, which is handed straight to
                // the crop screen.
                case REQUEST_CAMERA: {
                    if (cameraUri != null) {
                        doCrop(cameraUri);
                        Log.v(TAG, "REQUEST_CAMERA");
                    }
                    break;
                }
                // The previous avatar Uri is kept in the backup before imgUri takes the picked
                // image from data.getData(); doCrop then moves imgUri again to the new crop file.
                case SELECT_FILE: {
                    Log.v(TAG, "SELECT_FILE  imguri" + imgUri);
                    if (imgUri != null) {
                        imgUriBackup = imgUri;
                    }
                    imgUri = data.getData();
                    doCrop(imgUri);
                    break;
                }
                // When the crop returns data, the old avatar file and the raw camera file are
                // deleted, since the crop file f now replaces both.
                case PHOTO_REQUEST_CUT: {
                    Log.v(TAG, "PHOTO_REQUEST_CUT");
                    if (data != null) {
                        if (imgUriBackup != null) {
                            Log.v("tempa", "删除图片 imgUriBackup = " + imgUriBackup.getPath());
                            File file = new File(imgUriBackup.getPath());
                            file.delete();
                            imgUriBackup = null;
                        }

                        if (cameraUri != null) {
                            Log.v("tempa", "删除图片 cameraUri = " + cameraUri.getPath());

                            File file = new File(cameraUri.getPath());
                            file.delete();
                            cameraUri = null;
                        }

                        Bitmap photo;
                        Log.v("cao", "上传图片：f:" + f.getAbsolutePath());

                        // A sample size of 4 decodes at a quarter of each side, so a 720x540 crop
                        // becomes a 180x135 bitmap; the result is only logged.
                        photo = BitmapFactory.decodeFile(f.getAbsolutePath(), getBitmapOption(4));
                        Log.v("cao", "bitmap:" + photo);

                        // imgUri points at f since doCrop, so both views show the cropped image,
                        // the background blurred with radius 20.
                        Glide.with(this).load(imgUri).into(mUserIcon);
                        Glide.with(this).load(imgUri).bitmapTransform(new BlurTransformation(getApplicationContext(), 20)).into(mUserBackImage);


                        mIsModifyed = true;


                        // The compressed copy always uses the fixed name compressPic.png in dir;
                        // an existing non-empty one is deleted first so the output is newly
                        // written.
                        String targetPath = dir + "/compressPic.png";
                        File file1 = new File(targetPath);
                        if (file1.isFile() && file1.length() > 0) {
                            file1.delete();
                            Log.v(TAG, "压缩图片已经存在了：" + targetPath);
                        }

                        //保存到sd卡的文件路径
                        String compressPath = PictureUtils.compressImage(f.getPath(), targetPath, 30);

                        File file = new File(compressPath);
                        if (file.exists()) {
                            Log.v(TAG, "压缩前图片大小" + f.length());
                            Log.v(TAG, "压缩后图片大小" + file.length());
                            updataUserPhoto(file);

                        } else {
                            updataUserPhoto(f);
                        }


                        // Saves mUser, whose mIconURI doCrop set to the crop file, to the local
                        // database.
                        MyBaseFragment.upDataLocalImg(mDateBaseHelper, mUser);
                    }
                    break;
                }

                case REQUEST_PASSWD: {
                    // The stored password is replaced only by a non-empty value that differs from
                    // it; the comparison calls equals on mUser.mPassword, so that field must be
                    // non-null here.
                    String newpasswd = data.getStringExtra(EXTRA_PASSWORD);
                    Log.v(TAG, "ActivityUserModify newpasswd received");
                    if (newpasswd != null && !newpasswd.isEmpty()) {
                        if (!mUser.mPassword.equals(newpasswd)) {
                            mUser.mPassword = newpasswd;
                            mRecyclerAdapter.notifyDataSetChanged();
                            mIsModifyed = true;
                        }
                    }
                    break;
                }

                case REQUEST_CODE_SETNAME: {
                    mIsModifyed = true;

                    // The name editor returns the nickname under the "so" key; a missing extra
                    // stores null.
                    String nickName = data.getStringExtra("so");
                    Log.v(TAG, "nickname = " + nickName);
                    mUser.mNickName = nickName;
                    mRecyclerAdapter.notifyDataSetChanged();
                    break;
                }

                default:
                    break;
            }
        }
    }


    /**
     * Back on key-down returns to MainActivity with the slide animation; every key code returns
     * true, so no key event reaches the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Intent intent = new Intent(ActivityUserModify.this, MainActivity.class);
                    startActivity(intent);
                    ActivityUserModify.this.finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                return true;
            default:
                return true;
        }
    }


    /**
     * With unsaved edits the user confirms in a dialog first; either path sets RESULT_CANCELED,
     * starts MainActivity and finishes.
     */
    private void checkIsModify() {
        if (mIsModifyed) {
            AlertDialog alertDialog = new AlertDialog.Builder(ActivityUserModify.this).setMessage(R.string.iscancel)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED);
                            Intent intent = new Intent(ActivityUserModify.this, MainActivity.class);
                            startActivity(intent);
                            ActivityUserModify.this.finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    }).create();
            alertDialog.setCancelable(true);
            alertDialog.show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            Intent intent = new Intent(ActivityUserModify.this, MainActivity.class);
            startActivity(intent);
            ActivityUserModify.this.finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Starts the system crop screen at a 4:3 aspect with a 720x540 output; with return-data false
     * the image is written to the EXTRA_OUTPUT file rather than returned as a bitmap extra.
     */
    private void doCrop(Uri iuri) {
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(iuri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        intent.putExtra("outputFormat", picFormat);
        intent.putExtra("return-data", false);

        // Names the output after the current millisecond time plus ".png", so each crop gets a new
        // file in the pictures folder or the internal fallback.
        String localTempImgFileName = System.currentTimeMillis() + "." + picFormat;
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        f = new File(dir.getAbsolutePath() + File.separator + localTempImgFileName);
        // Creates the empty output file ahead of the crop; an error here is swallowed and the crop
        // is still launched.
        if (!f.exists()) {
            try {
                f.createNewFile();

            } catch (Exception e) {

            }
        }
        Uri uri2 = Uri.fromFile(f);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri2);

        // imgUri and the user's icon Uri switch to the crop file before the crop runs, so the
        // PHOTO_REQUEST_CUT handler loads and saves this file.
        imgUri = Uri.fromFile(f);
        mUser.mIconURI = imgUri.toString();

        if (photo != null) {
            photo = null;
        }
        // Remembers the crop file so a retried upload after re-login sends it again.
        photo = f;
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * Offers camera at index 0 and gallery at index 1; index 2 falls through to default, so
     * choosing it only closes the dialog.
     */
    private void changePic() {
        final CharSequence[] items = {getString(R.string.modify_device_camera), getString(R.string.modify_user_gallery),
                getString(R.string.iscancel),};

        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.modify_head_choose)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case 0:
                                // From API 23 the camera permission is checked at run time; when
                                // missing, PermissionGen asks for it and the camera is not opened
                                // now, since the success callback only logs, so the option must be
                                // chosen again.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    int hasCameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                                    // 申请权限
                                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                                        PermissionGen.needPermission(ActivityUserModify.this, CAMERA_REQUEST_CODE,
                                                new String[]{
                                                        Manifest.permission.CAMERA,
                                                }
                                        );
                                        Log.v(TAG, "权限申请！");
                                    } else {
                                        // The camera is launched by posting a message, so
                                        // MyHandler builds the capture Intent on the main thread.
                                        mHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_CAMERA);
                                        Log.v(TAG, "权限申请成功！");

                                    }

                                } else {
                                    mHandler.sendEmptyMessage(MyHandler.MSG_REQUEST_CAMERA);
                                    Log.v(TAG, "权限申请成功！");

                                }
                                // 拍照
                                break;
                            case 1:
                                mHandler.sendEmptyMessage(MyHandler.MSG_SELECT_FILE);
                                Log.v(TAG, "激活了选择本地图片AlertDialog");
                                break;
                            default:
                                break;
                        }
                    }
                }).create();
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Builds the view action passed to both AppIndexApi.start and AppIndexApi.end for this page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder().setName("ActivityUserModify Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW).setObject(object).setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the indexing start call, and on stop the end call runs
        // before disconnecting.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }


    /**
     * Shows three fixed rows: 0 email, 1 nickname, 2 password with a "set" label; getItemCount
     * returns 3 to match.
     */
    private class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> {


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(ActivityUserModify.this).inflate(
                    R.layout.layout_item_icon_title_subtitle, parent, false);
            return new ViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mRightTitle.setVisibility(View.VISIBLE);
            // Stores the adapter position at bind time; the row's click listener switches on it to
            // choose the screen to open.
            holder.index = holder.getAdapterPosition();

            switch (position) {
                case 0: {
                    holder.mTitle.setText(R.string.user_email);
                    holder.mRightTitle.setText(mUser.mEmail);
                    break;
                }
                case 1: {
                    holder.mTitle.setText(R.string.user_nickname);
                    holder.mRightTitle.setText(mUser.mNickName);
                    break;
                }
                case 2: {
                    holder.mTitle.setText(R.string.user_password);
                    holder.mRightTitle.setText(R.string.set);
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mTitle;
            final TextView mRightTitle;
            int index;
            private TextInputLayout mEmail;
            private EditText mInputEmail;
            private TextInputLayout mTiInput;
            private EditText mInput;
            private TextInputLayout mTiInputPass2;
            private EditText mInputPass2;

            public ViewHolder(View itemView) {
                super(itemView);

                // Row 1 opens the nickname editor with the current nickname and row 2 the password
                // screen, both for a result; row 0, the email, has no action.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        switch (index) {
                            case 1: {
                                intent = new Intent(ActivityUserModify.this, ActivityUserName.class);
                                intent.putExtra(EXTRA_NICKNAME, mUser.mNickName);
                                startActivityForResult(intent, REQUEST_CODE_SETNAME);
                                break;
                            }
                            case 2: {
                                intent = new Intent(ActivityUserModify.this, ActivityPassWord.class);
                                startActivityForResult(intent, REQUEST_PASSWD);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                });

                mTitle = (TextView) itemView.findViewById(R.id.mainText);
                mRightTitle = (TextView) itemView.findViewById(R.id.rightText);
            }
        }
    }

    /**
     * Main-thread handler holding the activity through a weak reference; most branches use
     * theActivity, while some read outer fields directly.
     */
    private class MyHandler extends Handler {

        /**
         * Message codes for what; Java rejects duplicate case labels, so these must also differ
         * from GlobalDefinition.ERR_USER_NOT_LOGIN and ERR_OTHERDEVICE_LOGIN used in the same
         * switch.
         */
        public static final int MSG_REQUEST_CAMERA = 1;
        public static final int MSG_SELECT_FILE = 2;
        public static final int MSG_CLEAR_IMAGE = 3;
        public static final int MSG_USER_UPDATA_SUCCESS = 5;
        public static final int MSG_USER_UPDATA_FAIL = 6;
        public static final int MSG_FROMSERVICE = 7;
        public static final int MSG_USER_UPDATA_PIC_FAIL = 9;
        private final WeakReference<ActivityUserModify> mActivity;

        MyHandler(ActivityUserModify activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final ActivityUserModify theActivity = mActivity.get();
            Intent intent;
            switch (msg.what) {
                // The capture file gets a new timestamped name in the same folder as crops but is
                // not created here; its Uri goes to cameraUri so onActivityResult can crop it and
                // later delete it.
                case MSG_REQUEST_CAMERA: {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    String localTempImgFileName = System.currentTimeMillis() + "." + theActivity.picFormat;
                    File dir = theActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (dir == null) {
                        dir = theActivity.getFilesDir();
                    }
                    File f = new File(dir.getAbsolutePath() + File.separator + localTempImgFileName);
                    Log.v(TAG, "MSG_REQUEST_CAMERA" + f.getAbsolutePath());
                    cameraUri = Uri.fromFile(f);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

                    theActivity.startActivityForResult(intent, REQUEST_CAMERA);
                    break;
                }

                case MSG_SELECT_FILE: {


                    // Picks from external images, wrapped in a chooser with a localized title; the
                    // result returns under SELECT_FILE.
                    Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent2.setType("image/*");
                    intent2 = Intent.createChooser(intent2, theActivity.getString(R.string.modify_user_choosefile));
                    theActivity.startActivityForResult(intent2, SELECT_FILE);
                    break;
                }

                // After confirmation, deletes the current avatar file, writes the bundled icon
                // once as a quality-100 JPEG named default_image.jpg in dir, points the user's
                // icon Uri at it, saves it locally and uploads it.
                case MSG_CLEAR_IMAGE: {
                    AlertDialog dialog = new AlertDialog.Builder(ActivityUserModify.this)
                            .setTitle(R.string.modify_user_icon_title)
                            .setMessage(R.string.modify_user_clearpic)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (theActivity.imgUri != null) {

                                        File file = new File(theActivity.imgUri.getPath());
                                        file.delete();
                                        theActivity.imgUri = null;

                                        Resources resources = getResources();
                                        // An existing default_image.jpg is reused as is, so the
                                        // bundled icon is only encoded the first time.
                                        File f = new File(dir.getAbsolutePath() + File.separator + "default_image.jpg");
                                        if (!f.exists()) {
                                            try {
                                                f.createNewFile();
                                                Drawable drawable = resources.getDrawable(R.drawable.profileicon);
                                                Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                                                FileOutputStream fop = null;
                                                try {
                                                    fop = new FileOutputStream(f);
                                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fop);
                                                    fop.close();
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        if (photo != null) {
                                            photo = null;
                                        }
                                        photo = f;

                                        mUser.mIconURI = Uri.fromFile(f).toString();
                                        MyBaseFragment.upDataLocalImg(mDateBaseHelper, mUser);
                                        updataUserPhoto(f);

                                    }

                                    // The views return to the bundled icon and mIsModifyed is set
                                    // even when there was no avatar file to delete.
                                    theActivity.mUserBackImage.setImageResource(R.drawable.profileicon);
                                    Glide.with(theActivity).load(R.drawable.profileicon).into(theActivity.mUserIcon);
                                    theActivity.mBlurringView.invalidate();

                                    mIsModifyed = true;
                                }

                            }).create();

                    dialog.setCancelable(true);
                    dialog.show();
                    break;
                }

                // arg1 carries the action type, arg2 the result id and obj optional text; any open
                // progress dialog is closed before the result is shown.
                case MSG_FROMSERVICE: {
                    int type = msg.arg1;
                    int msgid = msg.arg2;
                    String msgStr = (String) msg.obj;


                    if (theActivity.mDialog != null) {
                        theActivity.mDialog.cancel();
                        theActivity.mDialog = null;
                    }

                    switch (msgid) {
                        case 5: {
                            AlertDialog dialog = new AlertDialog.Builder(theActivity)
                                    .setMessage(R.string.msg_user_updata_success)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                            dialog.setCancelable(false);
                            dialog.show();

                            break;
                        }

                        case 6: {
                            AlertDialog dialog = new AlertDialog.Builder(theActivity)
                                    .setMessage(R.string.msg_user_updata_fail)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                            dialog.setCancelable(false);
                            dialog.show();
                            break;
                        }

                        // Id 19 is success: a profile modify returns the nickname and avatar Uri
                        // to the caller with RESULT_OK, while a logout clears the stored user and
                        // device flags and opens UserActivity.
                        case 19: {
                            if (type == GlobalDefinition.ACTION_USER_MODIFY) {
                                Toast.makeText(theActivity, theActivity.getString(R.string.success), Toast.LENGTH_SHORT)
                                        .show();
                                Intent data = new Intent();
                                data.putExtra(EXTRA_NAME, theActivity.mUser.mNickName);
                                // An absent avatar is sent as an empty string, so the caller
                                // always gets a non-null "user_uri" extra.
                                data.putExtra("user_uri", theActivity.imgUri == null ? "" : theActivity.imgUri.toString());
                                theActivity.setResult(Activity.RESULT_OK, data);
                                ActivityUserModify.this.finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                break;
                            }
                            if (type == GlobalDefinition.ACTION_USER_LOGOUT) {
                                SharedPreferences.Editor et = PreferenceManager.getDefaultSharedPreferences(theActivity).edit();
                                et.putInt("user_has_user", GlobalDefinition.NO);
                                et.putInt("user_has_device", GlobalDefinition.NO);
                                et.apply();

                                Intent i = new Intent(theActivity, UserActivity.class);
                                i.putExtra(EXTRA_TYPEID, 1);
                                // NEW_TASK with CLEAR_TASK discards the existing back stack, so
                                // Back cannot return to the signed-in screens after logout.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                ActivityUserModify.this.startActivity(i);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                ActivityUserModify.this.finish();
                            }
                            break;
                        }

                        case 21: {
                            if (msgStr != null) {
                                AlertDialog dialog1 = new AlertDialog.Builder(theActivity)
                                        .setMessage(msgStr)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create();
                                dialog1.setCancelable(false);
                                dialog1.show();
                            }
                            break;
                        }

                        // Server error text is shown after a localized prefix in the form
                        // "prefix:text"; a null text shows nothing.
                        case GlobalDefinition.ERROR_TYPE_DATA_FROM_SVR_ERROR: {
                            if (msgStr != null) {
                                AlertDialog dialog1 = new AlertDialog.Builder(theActivity)
                                        .setMessage(String.format("%s:%s",
                                                theActivity.getString(R.string.info_error_msg_from_svr), msgStr))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create();
                                dialog1.setCancelable(false);
                                dialog1.show();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;

                case MSG_USER_UPDATA_PIC_FAIL:
                    Toast.makeText(getApplicationContext(), R.string.picture_upload_fail, Toast.LENGTH_SHORT).show();
                    break;

                // msg.obj holds the endpoint path of the failed request and is passed to
                // OkhttpUtils.login; on a 200 reply the same request is sent again, the photo
                // upload for "v1/user/photo" or the nickname update for "v1/user/update".
                case GlobalDefinition.ERR_USER_NOT_LOGIN:  // 重新登录后重试请求
                    OkhttpUtils.login(mUser, getApplicationContext(), (String) msg.obj, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            userExit(mUser, getApplicationContext(), mDateBaseHelper);
                            Intent intent = new Intent(theActivity, UserActivity.class);
                            startActivity(intent);
                            ActivityUserModify.this.finish();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                int rescode = response.code();
                                if (rescode == 200) {
                                    if ("v1/user/photo".equals(msg.obj)) {
                                        updataUserPhoto(photo);
                                    } else if ("v1/user/update".equals(msg.obj)) {
                                        upDataNickName(mUser.mNickName);
                                    }
                                } else {
                                    // Any failed call, unsuccessful reply or non-200 code signs
                                    // the user out through userExit and opens UserActivity.
                                    userExit(mUser, getApplicationContext(), mDateBaseHelper);
                                    Intent intent = new Intent(theActivity, UserActivity.class);
                                    startActivity(intent);
                                    ActivityUserModify.this.finish();
                                }
                            } else {
                                userExit(mUser, getApplicationContext(), mDateBaseHelper);
                                Intent intent = new Intent(theActivity, UserActivity.class);
                                startActivity(intent);
                                ActivityUserModify.this.finish();
                            }
                        }
                    });
                    break;
                // Another device logged in: the dialog cannot be dismissed, and its only button
                // signs the user out and opens UserActivity.
                case GlobalDefinition.ERR_OTHERDEVICE_LOGIN:  //别人登录
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(getString(R.string.Someone_Logged_in))
                            .setMessage(getString(R.string.please_Login_again))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    userExit(mUser, mContext, mDateBaseHelper);
                                    Intent intent = new Intent(mContext, UserActivity.class);
                                    startActivity(intent);
                                    ActivityUserModify.this.finish();
                                }
                            }).create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts the nickname as a form field; the string concatenation turns a null name into the text
     * "null".
     */
    private void upDataNickName(String nName) {
        // The Message is obtained before the call so the callback can fill in what and obj for a
        // delayed retry.
        final Message message = mHandler.obtainMessage();
        String url = "https://mqtt.vendor.example:8080/cloud_platform_api/v1/user/update";
        OkHttpClient mOkHttpClient = MyApplication.getOkHttpClientInstance();
        RequestBody requestBody = new FormBody.Builder()
                .add("nickname", "" + nName)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept", "application/json")
                .build();

        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.sendEmptyMessage(MyHandler.MSG_USER_UPDATA_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body can only be read once, so it is copied to a string before parsing.
                    final String body = response.body().string();
                    int rescode = response.code();
                    if (rescode == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            final int res = jsonObject.getInt("result");
                            // result 0 posts success; a not-logged-in result retries through the
                            // handler after 3000 ms with the endpoint path; another-device login
                            // posts its code; other results, non-200 codes and bad JSON only log
                            // or do nothing.
                            if (res == 0) {
                                mHandler.sendEmptyMessage(MyHandler.MSG_USER_UPDATA_SUCCESS);
                            } else if (res == GlobalDefinition.ERR_USER_NOT_LOGIN) {
                                message.what = res;
                                message.obj = "v1/user/update";
                                mHandler.sendMessageDelayed(message, 3000);
                            } else if (GlobalDefinition.ERR_OTHERDEVICE_LOGIN == res) {
                                mHandler.sendEmptyMessage(GlobalDefinition.ERR_OTHERDEVICE_LOGIN);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the file as a multipart form part named "file" with the filename "111.jpeg" and an
     * OkHttp-assigned boundary.
     */
    private void updataUserPhoto(File f) {
        isupdataPic = true;

        final Message message = mHandler.obtainMessage();

        Log.v(TAG, "上传的文件 file:" + f);
        String url = "https://mqtt.vendor.example:8080/cloud_platform_api/v1/user/photo";
        // The file part itself is labelled multipart/form-data rather than an image type, whatever
        // format the file has.
        MediaType MEDIA_TYPE_PNG = MediaType.parse("multipart/form-data");

        OkHttpClient mOkHttpClient = MyApplication.getOkHttpClientInstance();
        final RequestBody fileBody = RequestBody.create(MEDIA_TYPE_PNG, f);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "111.jpeg", fileBody)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.v(TAG, "上传图片失败:" + e.getMessage());
                // A network failure shows the picture upload failure toast via the handler.
                mHandler.sendEmptyMessage(MyHandler.MSG_USER_UPDATA_PIC_FAIL);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.v(TAG, "上传图片成功:" + response);
                if (response.isSuccessful()) {
                    final String body = response.body().string();

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        final int result = jsonObject.getInt("result");
                        // Success only logs; a not-logged-in result schedules the re-login after
                        // 3000 ms with the photo path, which re-uploads the file in photo rather
                        // than the argument f.
                        if (result == 0) {
                            Log.v(TAG,"上传图片成功！");
                        }else if(result == GlobalDefinition.ERR_USER_NOT_LOGIN){
                            message.what = result;
                            message.obj = "v1/user/photo";
                            mHandler.sendMessageDelayed(message, 3000);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Hands the result to PermissionGen, which calls the method annotated for the matching request
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TAG, "处理权限申请回调");
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 获取权限成功后调用
     */
    @PermissionSuccess(requestCode = CAMERA_REQUEST_CODE)
    public void successOpenCamera() {
        Log.v(TAG, "申请成功");
    }

    /**
     * 获取权限失败的回调
     */
    @PermissionFail(requestCode = CAMERA_REQUEST_CODE)
    public void failOpenCamera() {
        // Shows a short toast when camera permission is refused.
        Toast.makeText(getApplicationContext(), "Camera permission is not granted", Toast.LENGTH_SHORT).show();
    }

    /**
     * Requests a garbage collection before decoding; inSampleSize 4 keeps one pixel in 16, and
     * inPurgeable marks the pixel memory as reclaimable.
     */
    @SuppressWarnings("deprecation")
    private BitmapFactory.Options getBitmapOption(int inSampleSize) {
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return options;
    }
}
