/*
 * Shows a device's push-message history, here answered calls, in a pull-to-refresh list. The
 * device uid and name come from fragment arguments. getPushMSG queries the server on an OkHttp
 * background thread, parses the data array with Gson and sorts it newest first. It hands the list,
 * or a login error code, to the handler on the UI thread, which builds the adapter or handles
 * re-login. Pulling down refetches the list; pushing up grows the page size by ten and refetches
 * from page 0. Subclasses change the query and the adapter by overriding eventFilter, newAdapter
 * and openPicture.
 */
package com.jaltevel.smartview.mycenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltevel.smartview.Adapter.CallInfoAdapater;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.View.SuperSwipeRefreshLayout;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.user.FragmentLogin;
import com.jaltevel.smartview.user.User;
import com.jaltevel.smartview.user.UserActivity;
import com.jaltevel.smartview.utils.OkhttpUtils;
import com.jaltevel.smartview.utils.PersistentCookieStore;
import com.jaltevel.smartview.utils.ResultFailCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCallLive extends MyBaseFragment {

	private static final String TAG = "FragmentCallLive";

	private RecyclerView mrecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Replaced with a new adapter on every successful load rather than updated in place.
	 */
	private RecyclerView.Adapter<?> madapater;
	private Context mContext;
	private String uid;
	private PushMSG mpushMSG;
	private Gson gson;
	private SuperSwipeRefreshLayout swipeRefreshLayout;
	private ProgressBar progressBar;
	private TextView textView;
	private ImageView imageView;
	private ProgressBar footerProgressBar;
	private ImageView footerImageView;
	private TextView footerTextView;

	/**
	 * Holds the list the current adapter shows, so openPicture's position indexes the same items
	 * the user sees.
	 */
	private ArrayList<PushMSG> mPushMSGs = new ArrayList<PushMSG>();

	private int pagelenTime = 1;
	/**
	 * Items requested per query; only grows, by 10 per load-more, and is always requested from
	 * page 0.
	 */
	private int pagelen = 10;
	/**
	 * Blocks repeated load-more triggers while the delayed fetch of onLoadMore is pending.
	 */
	private boolean isLoading = false;

	private String icon;
	private String time;
	private static String ARG_UID = "uid";
	private static String ARG_NAME = "devName";

	private static final int MSG_ACTION_PIC_SUCCESS = 0;
	private static final int MSG_ACTION_PIC_FAIL = 1;
	private static final int REQUEST_SUCCES = 3;
	private PersistentCookieStore cookieStore;
	private String devName;
	private DateBaseHelper mdateBaseHelper;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the OkHttp callbacks post
	 * here so that all view and adapter changes happen on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Ends the footer's loading state and swaps in a fresh adapter built from the
				// newly fetched list.
				case REQUEST_SUCCES:
					footerImageView.setVisibility(View.VISIBLE);
					footerProgressBar.setVisibility(View.GONE);
					swipeRefreshLayout.setLoadMore(false);
					cookieStore = new PersistentCookieStore(mContext);
					mPushMSGs = (ArrayList<PushMSG>) msg.obj;// the list is handed over sorted
					if (mPushMSGs != null) {
						madapater = newAdapter(mPushMSGs, cookieStore, devName);
						Log.v(TAG, "new madapater " + madapater.hashCode());
						mrecyclerView.setAdapter(madapater);
						mrecyclerView.setHasFixedSize(true);
					}
					break;
				case MSG_ACTION_PIC_FAIL:
					Toast.makeText(mContext, R.string.check_network, Toast.LENGTH_SHORT).show();
					break;
				case MSG_ACTION_PIC_SUCCESS:
					if (madapater != null) {
						madapater.notifyDataSetChanged();
					}
					break;
				case ResultFailCode.ERR_USER_NOT_LOGIN:
					// Session expired: log in again and reload, or fall back to the login screen
					User mUser = User.getInstance();
					if (mUser == null) {
						queryUserData(mdateBaseHelper, mUser);
					}
					OkhttpUtils.login(mUser, mContext, null, new okhttp3.Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							MyBaseNoServiceActivity.userExit(mUser, mContext, mdateBaseHelper);
							Intent intent1 = new Intent(mContext, UserActivity.class);
							startActivity(intent1);
							getActivity().finish();
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							if (response.isSuccessful()) {
								if (response.code() == 200) {
									getPushMSG();
								}
							} else {
								MyBaseNoServiceActivity.userExit(mUser, mContext, mdateBaseHelper);
								Intent intent1 = new Intent(mContext, UserActivity.class);
								startActivity(intent1);
								getActivity().finish();
							}
						}
					});
					break;
				case ResultFailCode.ERR_USER_LOGOUT:
					// The account was logged in elsewhere
					dialog = new AlertDialog.Builder(mContext)
							.setTitle(getString(R.string.Someone_Logged_in))
							.setMessage(getString(R.string.please_Login_again))
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MyBaseNoServiceActivity.userExit(FragmentLogin.user, mContext, mdateBaseHelper);
									Intent intent1 = new Intent(mContext, UserActivity.class);
									startActivity(intent1);
									getActivity().finish();
								}
							}).create();
					dialog.setCancelable(false);
					dialog.show();
					break;

			}
		}
	};
	/**
	 * Kept in a field so onDestroy can dismiss the logout dialog if it is still showing.
	 */
	private AlertDialog dialog;

	public FragmentCallLive() {
	}

	public static FragmentCallLive newInstance(String uid, String devName) {
		return withArgs(new FragmentCallLive(), uid, devName);
	}

	/** Sets the device uid and name arguments; used by this tab and the other call tabs. */
	protected static <F extends FragmentCallLive> F withArgs(F fragment, String uid, String devName) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_UID, uid);
		bundle.putString(ARG_NAME, devName);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate....");
	}

	@Override
	public void onStart() {
		Log.v(TAG, "FragmentCallALL  onStart");
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause....");
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mrecyclerView = (RecyclerView) view.findViewById(R.id.call_recyclerview);
		mLayoutManager = new LinearLayoutManager(mContext,
				LinearLayoutManager.VERTICAL, false);
		mrecyclerView.setLayoutManager(mLayoutManager);
		swipeRefreshLayout = (SuperSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		initswipeRefreshLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_call_live, container, false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
		gson = new Gson();
		mdateBaseHelper = new DateBaseHelper(context, "doorbell.db", null, 1);
		uid = getArguments().getString(ARG_UID);
		devName = getArguments().getString(ARG_NAME);
		Log.v(TAG, "接受到的uuid:" + uid);
		getPushMSG();
	}

	/** The event filter of this tab's query: answered calls. */
	protected String eventFilter() {
		return "&where_event=button&where_status=1";
	}

	/** The list adapter of this tab; a click on an item opens its picture. */
	protected RecyclerView.Adapter<?> newAdapter(List<PushMSG> data, PersistentCookieStore cookieStore, String devName) {
		CallInfoAdapater adapter = devName != null ? new CallInfoAdapater(data, mContext, cookieStore, devName)
				: new CallInfoAdapater(data, mContext, cookieStore);
		adapter.setOnItemClickLitener(new CallInfoAdapater.OnItemClickLitener() {
			@Override
			public void onItemClick(View view, int position) {
				openPicture(position);
			}

			@Override
			public boolean onItemLongClick(View view, int position) {
				return false;
			}
		});
		return adapter;
	}

	/**
	 * When the list is empty, the extras come from a fresh PushMSG, because mpushMSG is assigned a
	 * new object before the size check.
	 */
	protected void openPicture(int position) {
		Log.v(TAG, "点击的是第：" + position);

		mpushMSG = new PushMSG();
		if (mPushMSGs.size() > 0) {
			mpushMSG = mPushMSGs.get(position);
			icon = mpushMSG.getImgName();
			Log.v(TAG, "点击的图片地址是：" + icon);
		}

		Intent intent = new Intent(getActivity(), ActivityPicture.class);
		if (mpushMSG != null) {
			intent.putExtra("picname", mpushMSG.getImgName());
			intent.putExtra("uuid", mpushMSG.getSn());
			intent.putExtra("type", mpushMSG.getEvent());
			intent.putExtra("time", mpushMSG.getCreateTimeStamp());
			intent.putExtra("name", devName);
			startActivity(intent);
		}
	}

	private void getPushMSG() {
		OkHttpClient okHttpClient = MyApplication.getOkHttpClientInstance();

		String url = "https://mqtt.doorbell-cloud.example:8080/cloud_platform_api/doorbell/user/pushmsg?uid=" + uid
				+ "&page=0&pagelen=" + pagelen + "&sortdesc=false" + eventFilter();
		Request request = new Request.Builder().url(url).build();
		Call call = okHttpClient.newCall(request);

		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.v(TAG, "getPushMSG失败：" + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					if (response.code() == 200) {
						String json = response.body().string();

						Log.v(TAG, "josn:" + json);
						try {
							JSONObject obj = new JSONObject(json);
							int res = obj.getInt("result");
							// Only result 0 delivers data; the two login codes go to the handler,
							// and any other code is ignored without a message.
							if (res == 0) {
								JSONArray ary = obj.getJSONArray("data");
								ArrayList<PushMSG> pushMSGs = gson.fromJson(ary.toString(), new TypeToken<List<PushMSG>>() {
								}.getType());

								mpushMSG = new PushMSG();
								Log.e("as", "mPushMSGs 3:  " + pushMSGs.size());
								for (int i = pushMSGs.size() - 1; i >= 0; i--) {
									mpushMSG = pushMSGs.get(i);
								}
								// Newest first
								Collections.sort(pushMSGs, new Comparator<PushMSG>() {
									@Override
									public int compare(PushMSG o1, PushMSG o2) {
										return o1.getCreateTimeStamp().compareTo(o2.getCreateTimeStamp()) * -1;
									}
								});
								handler.obtainMessage(REQUEST_SUCCES, pushMSGs).sendToTarget();
							} else if (res == ResultFailCode.ERR_USER_NOT_LOGIN) {
								handler.sendEmptyMessage(ResultFailCode.ERR_USER_NOT_LOGIN);
							} else if (ResultFailCode.ERR_USER_LOGOUT == res) {
								handler.sendEmptyMessage(ResultFailCode.ERR_USER_LOGOUT);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// Unreachable in practice, since isSuccessful already limits codes to
						// 200–299 and any other success code lands here.
						Log.v(TAG, "getPushMSG失败：" + "response.code()");
					}
				} else {
					Log.v(TAG, "getPushMSG失败：" + "response.isSuccessful");
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// Cleared before super.onDestroy, so the adapter's list is emptied as the fragment goes
		// away.
		mPushMSGs.clear();
		mPushMSGs = null;
		super.onDestroy();
	}

	/**
	 * Must run after swipeRefreshLayout is found; the header and footer factories assign the
	 * progress, text and image views that the listeners below update.
	 */
	private void initswipeRefreshLayout() {
		swipeRefreshLayout.setHeaderViewBackgroundColor(0xFF888888);

		swipeRefreshLayout.setHeaderView(createHeaderView());// add headerView
		swipeRefreshLayout.setFooterView(createFooterView());
		swipeRefreshLayout.setTargetScrollWithLayout(true);
		swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

			@Override
			public void onRefresh() {
				// The spinner is hidden after a fixed 1000 ms whether or not the request has
				// returned; the list itself changes only when REQUEST_SUCCES arrives.
				getPushMSG();
				textView.setText(R.string.RefreshHeaderRefreshingText);
				imageView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
						progressBar.setVisibility(View.GONE);
					}
				}, 1000);
			}

			@Override
			public void onPullDistance(int distance) {

			}

			@Override
			public void onPullEnable(boolean enable) {
				textView.setText(enable ? R.string.RefreshHeaderPullingText :
						R.string.RefreshHeaderIdleText);
				imageView.setVisibility(View.VISIBLE);
				// Turns the arrow over once a release would trigger a refresh.
				imageView.setRotation(enable ? 180 : 0);
			}
		});

		swipeRefreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (!isLoading) {
					isLoading = true;
					footerTextView.setText(R.string.RefreshAutoFooterRefreshingText);
					footerImageView.setVisibility(View.GONE);
					footerProgressBar.setVisibility(View.VISIBLE);
					// isLoading is reset as soon as the request is enqueued, not when it returns;
					// the footer's progress bar is hidden later by the REQUEST_SUCCES branch.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							pagelen = pagelen + 10;
							Log.v(TAG, "pagelen:" + pagelen);
							getPushMSG();
							isLoading = false;
							if (madapater != null) {
								// Refreshes the current adapter with the old list; the longer list
								// arrives in a new adapter once the fetch completes.
								madapater.notifyDataSetChanged();
							}
						}
					}, 1000);
				}
			}

			@Override
			public void onPushEnable(boolean enable) {
				footerTextView.setText(enable ? R.string.RefreshBackFooterPullingText :
						R.string.RefreshBackFooterIdleText);
				footerImageView.setVisibility(View.VISIBLE);
				// Rotates opposite to the header arrow, since the footer's image is turned the
				// other way while idle.
				footerImageView.setRotation(enable ? 0 : 180);
			}

			@Override
			public void onPushDistance(int distance) {

			}
		});
	}

	/**
	 * Inflated against the refresh layout's context with no parent, and stores the footer widgets
	 * in fields for the load-more listener.
	 */
	private View createFooterView() {
		View footerView = LayoutInflater.from(swipeRefreshLayout.
				getContext()).inflate(R.layout.layout_footer, null);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
		footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
		footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
		footerProgressBar.setVisibility(View.GONE);
		footerImageView.setVisibility(View.VISIBLE);
		footerImageView.setImageResource(R.drawable.down_arrow);
		footerTextView.setText("上拉加载更多...");
		return footerView;
	}

	/**
	 * Stores the header's progress bar, text and arrow in fields; the pull listener needs them, so
	 * this must run before any pull.
	 */
	private View createHeaderView() {
		View headerView = LayoutInflater.from(swipeRefreshLayout.
				getContext()).inflate(R.layout.layout_head, null);
		progressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
		textView = (TextView) headerView.findViewById(R.id.text_view);
		textView.setText("下拉刷新");
		imageView = (ImageView) headerView.findViewById(R.id.image_view);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.down_arrow);
		progressBar.setVisibility(View.GONE);
		return headerView;
	}
}
