/*
 * Shows the first screen of UserActivity with two buttons. Each tap is reported to the host's
 * listener as the UserActivity constant of the next fragment, login or sign-up.
 */
package com.jaltevel.smartview.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.R;

/**
 * UserActivity 的首屏：选择登录或注册
 */
public class FragmentLoginOrSignup extends MyBaseFragment implements View.OnClickListener {

    public static FragmentLoginOrSignup newInstance() {
        return new FragmentLoginOrSignup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        return inflater.inflate(R.layout.fragment_login_or_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_los_login).setOnClickListener(this);
        view.findViewById(R.id.btn_los_signup).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without an attached listener the taps do nothing.
        if (mListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_los_login:
                // The host swaps in the fragment this constant names.
                mListener.onFragmentInteraction(UserActivity.FRAGMENT_LOGIN);
                break;
            case R.id.btn_los_signup:
                mListener.onFragmentInteraction(UserActivity.FRAGMENT_SIGNUP);
                break;
            default:
                break;
        }
    }
}
