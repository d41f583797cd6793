/*
 * Shows an incoming doorbell call screen over the lock screen and lets the user answer by voice,
 * answer with video, or decline. onCreate reads the push extras in initData, which finds the
 * matching DoorbellInfo and builds an authenticated image URL from the stored session cookie, then
 * fills the views in initView. Each button either reports the push as handled and opens
 * ActivityLiveView, or returns to MainActivity. The Handler runs these navigation steps on the
 * main thread, including a two-minute timeout that leaves the screen. The keyguard lock is
 * disabled on create and re-enabled in onDestroy.
 */
package com.jaltevel.smartview.camera;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.MyApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.jaltevel.smartview.Jpush.JPushReciver;
import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.entity.DoorbellInfo;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.jaltevel.smartview.utils.PersistentCookieStore;
import com.jaltevel.smartview.utils.PushSoundService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.litepal.crud.DataSupport;

public class ActivityCall extends MyBaseNoServiceActivity {

	/**
	 * Message codes for the Handler below; the codes absent from its switch fall to the default
	 * case and are ignored.
	 */
	private static final int MSG_IMG = 1;
	private static final int MSG_TIME = 2;
	private static final int CONNECTSUCCESS = 3;
	private static final int MSG_CAMERA_START_ERR = 6;
	private static final int MSG_CAMERA_START_TIME_ERR = 7;
	private static final int REQUEST_FAIL = 8;
	private static final int REQUEST_SUCCESS = 9;
	private static final int LOGIN_FAIL = 10;
	private static final int STOP_MUSIC = 11;
	/**
	 * Carries a cookie string in msg.obj and triggers a login, after which the push status is
	 * updated.
	 */
	private static final int DEFAULT_USER_LOGIN = 261;
	private static DateBaseHelper mDateBaseHelper;
	/**
	 * Intent extra keys that initData reads: the doorbell uid, the visitor image name, the call
	 * time and the push id.
	 */
	public static final String INTENAL_ACTION_VISITOR = "visitor_pictures";
	public static final String INTENAL_ACTION_VISITOR_OK = "visitor_pictures_ok";
	public static final String NOTIFICATION_MSG = "notificationMsg";
	public static final String NOTIFICATION_ICON = "pushicon";
	public static final String NOTIFICATION_TIME = "time";
	public static final String NOTIFICATION_PUSHID = "pushId";

	private PushSoundService msgService;
	private GlideUrl glideUrl;
	private CircleImageView circleImageView;
	private final String picFormat = Bitmap.CompressFormat.PNG.toString()
			.toLowerCase();
	private static final String TAG = "ActivityCall";
	private Button btn_call,btn_vedio,btn_call_no;
	private MyApplication myApplication;
	private TextView tv_tiem, tv_user, tv_dellbell;
	private File file;
	private File sdCardDir;
	private String   uir;
	private String str;
	private String callTime;
	private String mPwd;
	private String mUname;
	private String mUid;
	private String icon;
	private String callID;
	private String pushType;
	private DoorbellInfo doorbellInfo;
	private String JSESSIONID;
	private PersistentCookieStore cookieStore;
	private Context mContext;
	/**
	 * Disabled in onCreate and re-enabled in onDestroy, so it must be non-null by then.
	 */
	private KeyguardManager.KeyguardLock kl;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "ActivityCall.onCreate");

		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 锁屏时显示并点亮屏幕，保持常亮
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// These flags let the window show over the lock screen, turn the screen on and keep it on
		// while the call is ringing.
		getWindow()
				.addFlags(
						attrs.FLAG_KEEP_SCREEN_ON
								| attrs.FLAG_SHOW_WHEN_LOCKED
								| attrs.FLAG_TURN_SCREEN_ON);
		// 设置全屏
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_call);
		mContext = this;
		// 绑定PushSoundService
		Intent in = new Intent(this, PushSoundService.class);
		// The binding is released in onDestroy; msgService is only set once onServiceConnected
		// runs, so it may still be null early on.
		bindService(in, conn, BIND_AUTO_CREATE);
		// 解锁屏幕
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("");
		kl.disableKeyguard();
		cookieStore = new PersistentCookieStore(mContext);           //初始化 保存cookie的对象
		mDateBaseHelper = new DateBaseHelper(getApplicationContext(), "doorbell.db", null, 1);
		// Ring timeout of 120 × 1000 = 120000 ms; when it fires, STOP_MUSIC sends the user back to
		// MainActivity unless onPause removed it first.
		handler.sendEmptyMessageDelayed(STOP_MUSIC, 120 * 1000);//2分钟后停止默铃声
		// initData must run before initView, because initView reads callTime and doorbellInfo,
		// which initData sets.
		initData();
		initView();
		btn_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v("TAG","ActivityCall电话接听模式");
				// pushType is passed to ActivityLiveView as arg_type, so it sets the mode that
				// screen opens in.
				pushType = "call";
				Log.v("cao","电话接听模式的值 pushType:"+pushType);
				// 更新服务器推送状态
				updatePushMSG(callID);
				// The live view opens at once; it does not wait for updatePushMSG's asynchronous
				// reply.
				handler.sendEmptyMessage(REQUEST_SUCCESS);

			}
		});

		btn_vedio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v("TAG","ActivityCall视频模式");
				pushType = "live";
				Log.v("cao","视频模式的值 pushType:"+pushType);
				// 更新服务器推送状态
				updatePushMSG(callID);
				handler.sendEmptyMessage(REQUEST_SUCCESS);
			}
		});
		// Declining skips the status update and returns to MainActivity with the data field as the
		// Cameras_JSON extra.
		btn_call_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//送MainActivity摄像头列表信息
				Intent in = new Intent(ActivityCall.this,MainActivity.class);
				in.putExtra("Cameras_JSON",data);
				ActivityCall.this.startActivity(in);
				ActivityCall.this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left2);

				ActivityCall.this.finish();
			}
		});
		myApplication = (MyApplication) getApplication();
		myApplication.setIspush(false);
	}

	private String data=null;
	/**
	 * Created during field initialisation on the main thread, so OkHttp callbacks that call
	 * sendEmptyMessage hand their work back to the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_IMG:
					String uri = (String) msg.obj;
					Log.v("cao", "获取到访客图片uri:" + uri);
					// Loads the image at most 800×800 and shows a thumbnail at 0.1 of that size
					// while the full image loads.
					Glide.with(getApplicationContext()).load(uri).override(800, 800).thumbnail(0.1f).into(circleImageView);
					break;
				default:
					break;

				case REQUEST_SUCCESS://更新通话状态成功后
					Log.v("ActivityLiveView", "更新服务器推送状态成功！！");
					Intent in1 = new Intent(ActivityCall.this, ActivityLiveView.class);
					in1.putExtra("arg_uid", mUid);
					// With no DoorbellInfo found for the uid, the name and password extras are
					// sent as null.
					in1.putExtra("arg_uname", doorbellInfo == null ? null : doorbellInfo.getName());
					in1.putExtra("arg_pwd", doorbellInfo == null ? null : doorbellInfo.getPsw());
					in1.putExtra("arg_time", callTime);
					in1.putExtra("arg_type", pushType);
					in1.putExtra("arg_icon", icon);
					Log.v("ActivityLiveView", "向ActivityLiveView传的值 pushType:" + pushType+",mUid:"+mUid);

					startActivity(in1);
					ActivityCall.this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left2);
					finish();
					break;

				// Reloads the stored user data and sends the user to the login screen, closing
				// this call screen.
				case LOGIN_FAIL:
					MyBaseFragment.queryUserData(mDateBaseHelper,mUser);               //查询数据库数据
					Intent intent = new Intent(mContext, UserActivity.class);
					startActivity(intent);
					finish();
					break;

				case STOP_MUSIC:	//停止默铃声
					Intent in = new Intent(ActivityCall.this,MainActivity.class);
					in.putExtra("Cameras_JSON",data);
					startActivity(in);
					ActivityCall.this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left2);
					ActivityCall.this.finish();
					break;
				// If User.getInstance() returns null, the user data is reloaded from the database
				// before the login request.
				case DEFAULT_USER_LOGIN://发送登录请求
					// 获取登录用户和密码
					mUser=User.getInstance();
					if (mUser == null) {
						MyBaseFragment.queryUserData(mDateBaseHelper, mUser);
					}
					String strCookie = (String) msg.obj;
					OkhttpUtils.login(mUser, mContext, strCookie, new okhttp3.Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							handler.sendEmptyMessage(LOGIN_FAIL);
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							// isSuccessful accepts any 2xx code, but only 200 counts here; for
							// example a 204 still leads to LOGIN_FAIL.
							if (response.isSuccessful()) {
								if (response.code() == 200) {
									// After a successful login only the push status is updated;
									// ActivityLiveView is not opened from this path.
									updatePushMSG(callID);
								} else {
									handler.sendEmptyMessage(LOGIN_FAIL);
								}
							} else {
								handler.sendEmptyMessage(LOGIN_FAIL);
							}
						}
					});
					break;

			}
		}

	};
	private User mUser;
	private User user;


	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Keeps the bound PushSoundService instance taken from the binder.
			msgService = ((PushSoundService.MyBinder) service).getService();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// glideUrl is set only when initData had a uid, an icon name and a stored cookie;
		// otherwise no image is loaded here.
		if (glideUrl != null) {
			Glide.with(mContext).load(glideUrl)
					.dontAnimate()
					.placeholder(R.drawable.wwj_748)
					.priority(Priority.HIGH)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(circleImageView);
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "ActivityCall.onPause");
		// Once the screen is paused, the two-minute timeout no longer fires, so returning to this
		// screen will not trigger it.
		handler.removeMessages(STOP_MUSIC);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindService(conn);
		kl.reenableKeyguard();
		// Also re-enables the static keyguard lock held by JPushReciver, if one is set.
		if (JPushReciver.keyguardLock != null) JPushReciver.keyguardLock.reenableKeyguard();
		super.onDestroy();
	}
	/*
	 * 接收推送信息 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			icon = intent.getStringExtra(NOTIFICATION_ICON);
			mUid = intent.getStringExtra(NOTIFICATION_MSG);
			callID = intent.getStringExtra(NOTIFICATION_PUSHID);
			callTime = intent.getStringExtra(NOTIFICATION_TIME);
			Log.e(TAG, "推送接受到的数据：" + mUid + ",时间：" + callTime);

			if (mUid != null) {
				// Finds the doorbells whose subsn equals the pushed uid and keeps only the first
				// match.
				List<DoorbellInfo> newsList = DataSupport.where("subsn = ?", mUid).find(DoorbellInfo.class);
				if (newsList.size() > 0) {
					doorbellInfo = newsList.get(0);
				}
			}
		}
		// Only the first stored cookie's value is used as JSESSIONID and sent as a Cookie header
		// with the image request.
		if (mUid != null && icon != null && !cookieStore.getCookies().isEmpty()) {
			Log.v("cao", "------- cookieStore.getCookies().size():" + cookieStore.getCookies().size());
			Cookie c = cookieStore.getCookies().get(0);
			Log.v(TAG, "-------c" + c.name());
			JSESSIONID = c.value();
			Log.v(TAG, "-------c.value() loaded");

			uir = "https://mqtt.cloud.example:8080/cloud_platform_api/doorbell/user/" + mUid + "/" + icon;
			Log.v(TAG, "uir   :" + uir);

			glideUrl = new GlideUrl(uir, new LazyHeaders.Builder()
					.addHeader("Cookie", "JSESSIONID=" + JSESSIONID)
					.build());

		} else {
			Log.v(TAG, "图片值没有全：uuid" + mUid + ",pic:" + icon);
		}
		Log.v(TAG, "图片值：uuid" + R.id.btn_call + ",pic:" + icon);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_tiem = (TextView) findViewById(R.id.call_time);
		tv_user = (TextView) findViewById(R.id.call_user_name);
		tv_dellbell = (TextView) findViewById(R.id.call_doolbell_name);
		btn_call = (Button) findViewById(R.id.btn_call);
		btn_call_no = (Button) findViewById(R.id.btn_call_no);
		btn_vedio = (Button) findViewById(R.id.btn_vedio);
		circleImageView = (CircleImageView) findViewById(R.id.user_icon_call);

		if (callTime != null) {
			// callTime must be epoch milliseconds in decimal; a non-numeric value makes parseLong
			// throw a NumberFormatException.
			long longTime = Long.parseLong(callTime);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss     ");
			String str = formatter.format(new Date(longTime));
			tv_tiem.setText(str);
		}

		if (doorbellInfo != null) {
			tv_dellbell.setText(doorbellInfo.getName());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a back key press the screen finishes, and the event is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();// 退出
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 来电话后更新数据库用户是否接听的状态
	 */
	private void updatePushMSG(String pushid) {
		OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();
		// Sends status 1 for the given push id; a null id becomes the text "null" in the query
		// string.
		String url = "https://mqtt.cloud.example:8080/cloud_platform_api/doorbell/user/pushmsg/update?pushid=" + pushid + "&status=" + 1;
		Request request = new Request.Builder()
				.url(url)
				.build();
		// The request runs asynchronously, so its callbacks run off the UI thread and must not
		// touch views directly.
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v(TAG, "updatePushMSG IOException" + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The response body is only read and logged; neither success nor failure changes
				// any state or navigation.
				if (response.isSuccessful()) {
					String josn = response.body().string();
					Log.v(TAG, "josn:" + josn);

				}
			}
		});

	}
}
