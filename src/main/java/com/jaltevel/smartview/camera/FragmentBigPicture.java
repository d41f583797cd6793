/*
 * Shows one picture full-screen from a URI passed as a fragment argument. Glide loads it in
 * onStart, or a toast reports the failure when no URI was given.
 */
package com.jaltevel.smartview.camera;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;

public class FragmentBigPicture extends MyBaseFragment {
    /**
     * Bundle key under which newInstance stores the picture URI and onCreate reads it back.
     */
    private static String ARG_UIR = "picUir";
    private String picUir;
    private ImageView imageView;
    private Context mContext;

    public FragmentBigPicture() {

    }

    public static FragmentBigPicture newInstance(String uir) {
        FragmentBigPicture fragment = new FragmentBigPicture();
        Bundle args = new Bundle();
        args.putString(ARG_UIR, uir);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Kept in a field so onStart can load it each time the fragment becomes visible.
        picUir = getArguments().getString(ARG_UIR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_picture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        android.support.v7.app.ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            MyBaseNoServiceActivity.actionbar(bar, mContext, R.string.my_device);
        }
        // Looked up here because onViewCreated always runs before onStart, where Glide loads into
        // it.
        imageView = (ImageView) view.findViewById(R.id.iv);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for the action bar title, Glide and the toast, all of which run after attach.
        mContext = context;
    }

    @Override
    public void onStart() {
        // A null URI shows the load-failure toast instead of calling Glide.
        if (picUir != null) {
            Glide.with(mContext).load(picUir).into(imageView);
        } else {
            Toast.makeText(mContext, R.string.load_image_fail, Toast.LENGTH_SHORT).show();
        }
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
