/*
 * Hosts the add-device flow as a stack of fragments inside one screen. Fragments report back
 * through the two onFragmentInteraction callbacks with an id and sometimes a string. The activity
 * stores any data in fields and calls setFragment, which builds the next fragment and pushes it
 * onto the back stack. Going back pops that stack, and onBackStackChanged ends the screen with
 * RESULT_CANCELED once the stack is empty. The LAN path leaves for a QR scanner and resumes in
 * onActivityResult, and the flow can end with RESULT_OK, with or without camera JSON.
 */
package com.jaltevel.smartview.camera;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.utils.PermissionUtils;
import com.jaltevel.smartview.utils.ToastUtils;
import com.xys.libzxing.zxing.activity.CaptureActivity;

public class ActivityAddCamera extends MyBaseNoServiceActivity implements
        MyBaseFragment.OnFragmentInteractionListener,
        FragmentManager.OnBackStackChangedListener {

    /**
     * These are the ids fragments pass to onFragmentInteraction; most are also accepted by
     * setFragment, which ignores any id it has no case for.
     */
    public static final int FRAGMENT_ADDCAMERA_WIFI_BACK = 23;
    public static final int FRAGMENT_ADDCAMERA_LAN_BACK = 22;
    public static final int FRAGMENT_ADDCAMERA_EDIT_NAME = 24;
    public static final int FRAGMENT_ADD_DEVICE_TYPE = 25;
    public final static int FRAGMENT_ADDCAMERA_1 = 8;
    public static final int FRAGMENT_ADD_ENTERSNPIN = 10;
    public final static int FRAGMENT_ADDCAMERA_LAN = 20;
    public static final int FRAGMENT_ADDCAMERA_LAN_Link = 21;
    public final static int FRAGMENT_ADDCAMERA = 26;
    public static final int FRAGMENT_ADDCAMERA_WIFI = 12;
    public static final int FRAGMENT_ADDCAMERA_WIFI_LINK = 13;
    public final static int FRAGMENT_ADDCAMERA_LIST = 14;
    public final static int FINISHED = 15;
    public final static int FRAGMENT_GO_MANIN = 16;
    public static final int Fragment_Search_Devices = 17;
    public final static int SEARCH_FINISH = 18;
    public final static int SEARCHING = 19;

    /**
     * Asks the activity to go back one step, the same as the back key.
     */
    public static final int FRAGMENT_POPBACKSTACK = 0;

    public final static int CAMERA_REQUEST_CODE = 41;

    private final static String DECODED_CONTENT_KEY = "codedContent";
    private final static String DECODED_BITMAP_KEY = "codedBitmap";

    private FragmentManager mFragmentManager = null;
    private MyBaseFragment mCurFragment = null;
    private final static String TAG = ActivityAddCamera.class.getSimpleName();

    private boolean seachFinish = false;
    private int REQUEST_SCAN_QRCODE = 1;
    private boolean havaLanLink = false;

    /**
     * Set only by mPermissionGrant when the camera permission is granted, and read in setFragment
     * before the scanner is launched.
     */
    private boolean cameraPermission = false;

    /**
     * Holds the scanned code text from the QR scanner, which is passed to the LAN link fragment.
     */
    private String sn;
    private String type;
    /**
     * These carry data from onFragmentInteraction(int, Object) to setFragment, because setFragment
     * takes only an id.
     */
    private String mDoorbellChoosen;
    private String mUUID;
    private String mSSID;
    private String mPwd;
    private String mChannel;
    private String mList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        final Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        mFragmentManager = getSupportFragmentManager();
        mFragmentManager.addOnBackStackChangedListener(this);

        // Starts as the default search type; a Fragment_Search_Devices interaction may replace it
        // for one use.
        type = FragmentSearchDevices.MSG_TYPE;
        setFragment(FRAGMENT_ADD_DEVICE_TYPE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backToWhere();
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is turned into a single back-stack pop. The method returns true for every key, so
        // no key event reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {                        
            backToWhere();
        }
        return true;
    }

    /**
     * The soft keyboard is closed before popping so it does not remain over the previous step;
     * when this pop empties the stack, onBackStackChanged finishes the activity.
     */
    private void backToWhere() {
        closeSoftKeyboard();
        mFragmentManager.popBackStack();        
    }

    private void setFragment(int typeid) {
        // Reset here so that cases which push nothing, namely the LAN scanner case and unknown
        // ids, skip the transaction below.
        mCurFragment = null;
        switch (typeid) {
            case FRAGMENT_ADD_DEVICE_TYPE:
                mCurFragment = FragmentDeviceAddType.newInstance();
                break;

            case FRAGMENT_ADDCAMERA_1:
                mCurFragment = FragmentAddCameraStep1.newInstance();
                break;

            case FRAGMENT_ADD_ENTERSNPIN:
                mCurFragment = FragmentAddCameraEnterSnPin
                        .newInstance(mDoorbellChoosen);
                // The choice is used by one fragment and then cleared, so a later entry starts
                // without it.
                mDoorbellChoosen = null;
                break;

            case FRAGMENT_ADDCAMERA_WIFI:
                // Any earlier WIFI step and everything above it is removed first, so going back
                // from the new one never passes through an older copy.
                mFragmentManager.popBackStack(FragmentAddDoorbellWIFI.class
                        .getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Log.v(TAG, "移除Fragment:" + "FragmentAddDoorbellWIFI");
                mCurFragment = FragmentAddDoorbellWIFI.newInstance();
                break;

            case FRAGMENT_ADDCAMERA_WIFI_LINK:
                mCurFragment = FragmentAddCameraWifiLink.newInstance(mSSID,
                        mPwd, mChannel);
                break;

            case FRAGMENT_ADDCAMERA_LAN_Link:
                mCurFragment = FragmentAddCameraLanLink.newInstance(sn);
                break;
            case FRAGMENT_ADDCAMERA:
                mCurFragment = FragmentAddCameraWIFI.newInstance();
                break;
            case FRAGMENT_ADDCAMERA_LAN:
                // On API 23 and up, the scanner opens only if cameraPermission is already true at
                // the moment it is checked here; otherwise a toast asks for the permission. Below
                // API 23 the scanner opens directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    PermissionUtils.requestPermission(this,
                            PermissionUtils.CODE_CAMERA, mPermissionGrant);
                    if (cameraPermission) {
                        startActivityForResult(new Intent(this,
                                CaptureActivity.class), REQUEST_SCAN_QRCODE);
                    } else {
                        ToastUtils.showToast(this, R.string.open_permissions,
                                1000);
                    }
                } else {
                    startActivityForResult(new Intent(this,
                            CaptureActivity.class), REQUEST_SCAN_QRCODE);
                    Log.v(TAG, "权限申请成功！");
                }

                // Drops any earlier LAN link step so the link fragment pushed after a scan is the
                // only one. No fragment is pushed in this case; the flow continues in
                // onActivityResult.
                mFragmentManager.popBackStack(FragmentAddCameraLanLink.class
                        .getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Log.v(TAG, "移除Fragment:" + "FragmentAddCameraLanLink");
                break;
            case FRAGMENT_ADDCAMERA_LIST:
                mCurFragment = FragmentAddCameraList.newInstance(mList);
                break;
            case Fragment_Search_Devices:
                mCurFragment = FragmentSearchDevices.newInstance(type);
                // Reset so the next search without an explicit type uses MSG_TYPE.
                type = FragmentSearchDevices.MSG_TYPE;
                break;
            default:
                break;
        }

        if (mCurFragment != null) {
            // The class name serves as both the tag and the back-stack name, which lets
            // onBackStackChanged find the top fragment with findFragmentByTag.
            // commitAllowingStateLoss does not throw when called after state is saved, for example
            // from onActivityResult, but the change can be lost if the activity is then recreated.
            mFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.push_left_in,
                            R.anim.push_left_out, R.anim.push_right_in,
                            R.anim.push_right_out)

                    .replace(R.id.main_content, mCurFragment,
                            mCurFragment.getClass().getName())

                    .addToBackStack(mCurFragment.getClass().getName())
                    .commitAllowingStateLoss();
            Log.e("as", mCurFragment.getClass().getName() + "  执行了添加到回退栈");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        Log.v(TAG, "处理权限申请回调");
        PermissionUtils.requestPermissionsResult(this, requestCode,
                permissions, grantResults, mPermissionGrant);
    }

    /**
     * Shared by the request in setFragment and by the result callback, so a grant through either
     * path sets cameraPermission. Only CODE_CAMERA is handled.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionUtils.CODE_CAMERA:
                    cameraPermission = true;
                    Log.v(TAG, "PermissionGrant: CODE_RECORD_AUDIO audio = " + true);
                    break;
            }
        }
    };

    @Override
    public void onFragmentInteraction(int id) {
        Log.v(TAG, "onFragmentInteraction id:" + id);
        // Events that carry only an id: a few are handled here, and the rest go to setFragment as
        // fragment ids.
        switch (id) {
            case FRAGMENT_POPBACKSTACK:
                backToWhere();
                break;
            case FRAGMENT_ADDCAMERA_LAN_BACK:
                setFragment(FRAGMENT_ADDCAMERA_LAN);
                break;
            case FRAGMENT_ADDCAMERA_WIFI_BACK:
                // Removes the WIFI link step and everything above it before the WIFI step itself
                // is rebuilt.
                mFragmentManager.popBackStack(FragmentAddCameraWifiLink.class
                        .getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Log.v(TAG, "移除Fragment:" + "FragmentAddCameraWifiLink");
                setFragment(FRAGMENT_ADDCAMERA_WIFI);
                break;
            case FRAGMENT_ADDCAMERA_1:
                setFragment(FRAGMENT_ADDCAMERA_1);
                break;
            case FINISHED:
                // Success ends the flow with RESULT_OK and no data.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                break;
            case SEARCH_FINISH:
                // seachFinish records whether a search has finished, and SEARCHING clears it.
                seachFinish = true;
                break;
            case SEARCHING:
                seachFinish = false;
                break;
            case FRAGMENT_ADDCAMERA:
                setFragment(FRAGMENT_ADDCAMERA);
                break;

            default:
                // Any other id is treated as a fragment id and passed to setFragment.
                setFragment(id);
        }
    }

    @Override
    public void onFragmentInteraction(int id, Object obj) {
        // The keyboard is closed on every event that carries data, before any fragment change.
        closeSoftKeyboard();
        switch (id) {
            case FRAGMENT_ADD_ENTERSNPIN: {
                mDoorbellChoosen = (String) obj;
                setFragment(FRAGMENT_ADD_ENTERSNPIN);
                break;
            }
            case FRAGMENT_ADDCAMERA_WIFI_LINK: {
                if (obj != null && (obj instanceof String)) {
                    // Expects "ssid/password/channel", e.g. "Home/secret/6" gives "Home",
                    // "secret", "6". The channel is a number, so the password is all between the
                    // first and the last "/" and may hold "/" itself; an SSID may not.
                    String temp = (String) obj;
                    mSSID = temp.substring(0, temp.indexOf('/'));
                    mPwd = temp.substring(temp.indexOf('/') + 1, temp.lastIndexOf('/'));
                    mChannel = temp.substring(temp.lastIndexOf('/') + 1);
                    setFragment(FRAGMENT_ADDCAMERA_WIFI_LINK);
                }
                break;
            }
            case Fragment_Search_Devices:
                type = (String) obj;
                setFragment(Fragment_Search_Devices);
                break;
            case FRAGMENT_ADDCAMERA_LIST:
                mList = (String) obj;
                // The listener is detached while the whole stack is popped, because an empty stack
                // would otherwise make onBackStackChanged finish the activity. It is reattached
                // before the list fragment is pushed as the new only entry.
                mFragmentManager.removeOnBackStackChangedListener(this);
                mFragmentManager.popBackStackImmediate(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mFragmentManager.addOnBackStackChangedListener(this);

                setFragment(FRAGMENT_ADDCAMERA_LIST);
                break;
            case FRAGMENT_GO_MANIN:
                // Null or non-string data is ignored, and the flow stays open.
                if (obj != null && (obj instanceof String)) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // Returns the JSON to the caller under "Cameras_JSON" together with RESULT_OK.
                    intent.putExtra("Cameras_JSON", (String) obj);
                    setResult(RESULT_OK, intent);
                    Log.v(TAG, "传递的数据" + obj);
                    finish();
                }
               break;
            case FRAGMENT_ADDCAMERA_EDIT_NAME:
                // The data is passed as "arg_uuid" to the naming screen, and this flow closes
                // without setting a result.
                String sn = (String) obj;
                Intent intent = new Intent(this,ActivityDeviceName.class);
                intent.putExtra("arg_uuid",sn);
                startActivity(intent);
                this.finish();
                break;
            default:

                break;
        }
    }

    @Override
    public void onBackStackChanged() {
        // An empty stack ends the flow with RESULT_CANCELED. Otherwise the top entry's
        // name is used as a tag to find the current fragment.
        int count = mFragmentManager.getBackStackEntryCount();
        if (count == 0) {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
           } else {
            // count - 1 is the index of the top entry; for example, with three entries it is index
            // 2.
            FragmentManager.BackStackEntry backEntry = mFragmentManager
                    .getBackStackEntryAt(count - 1);
            if (backEntry != null) {
                String name = backEntry.getName();
           mCurFragment = (MyBaseFragment) mFragmentManager
                        .findFragmentByTag(name);
                }
          }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        // Any RESULT_OK is read as a scanner result: its "result" extra becomes sn, and the LAN
        // link step is pushed with it. Other result codes, such as a cancelled scan, leave the
        // flow where it is.
        if (resultCode == RESULT_OK) {
            sn = data.getExtras().getString("result");
            setFragment(FRAGMENT_ADDCAMERA_LAN_Link);
            Log.e(TAG, "result:"+sn);
        }

    }
}
