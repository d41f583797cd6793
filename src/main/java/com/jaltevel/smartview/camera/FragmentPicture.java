/*
 * Shows the snapshot images saved in the app's Pictures/doorbell_pic folder in a two-column grid.
 * onAttach reads the folder once into arrFiles, and the inner adapter uses that list both for its
 * item count and for the files Glide loads. Tapping a thumbnail opens ActivityPicture with the
 * file's path. A long press asks for confirmation, then removes the file from the list, deletes it
 * from storage and redraws the grid.
 */
package com.jaltevel.smartview.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jaltevel.smartview.MyBaseFragment;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.mycenter.ActivityPicture;

import java.io.File;
import java.util.ArrayList;

public class FragmentPicture extends MyBaseFragment {
    private static String TAG = "FragmentPicture";
    private Context mContext;
    private RecyclerView recyclerView;
    private MyAdapater myAdapater;
    private LinearLayoutManager mLayoutManager;
    /**
     * Backs the adapter. It starts empty, so getItemCount returns 0 when no files are found.
     */
    private ArrayList<File> arrFiles = new ArrayList<>();

    public static FragmentPicture newInstance() {

        return new FragmentPicture();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files directory is used then.
        File lifeDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/doorbell_pic");
        if (lifeDir == null)
            lifeDir = mContext.getFilesDir();

        Log.v(TAG, "截图文件夹file:" + lifeDir.getAbsolutePath());
        File[] files = lifeDir.listFiles();
        if (files.length > 0) {
            // Rebuilt as a new list from the folder contents. listFiles gives no guaranteed order,
            // so the grid order may vary.
            if (arrFiles != null) arrFiles = null;
            arrFiles = new ArrayList<>();
            for (int i = 0; i < files.length; i++)
                arrFiles.add(files[i]);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setShowHideAnimationEnabled(true);
            MyBaseNoServiceActivity.actionbar(actionBar, mContext, R.string.picture);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.rl_pic);
        // Two columns. GridLayoutManager extends LinearLayoutManager, which is why it fits the
        // field's type and accepts setOrientation.
        mLayoutManager = new GridLayoutManager(mContext, 2);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        myAdapater = new MyAdapater();
        recyclerView.setAdapter(myAdapater);
    }

    private class MyAdapater extends RecyclerView.Adapter<MyAdapater.MyHolder> {


        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_pic_adapter, parent, false);
            MyHolder vh = new MyHolder(view);
            return vh;
        }


        @Override
        public void onBindViewHolder(MyHolder holder, int position) {

            // Asks Glide for a 600 by 600 pixel image instead of the full-size decode.
            Glide
                    .with(mContext)
                    .load(arrFiles.get(position))
                    .override(600, 600)
                    .into(holder.img);
        }

        @Override
        public int getItemCount() {
            return arrFiles.size();
        }

        public class MyHolder extends RecyclerView.ViewHolder {

            private ImageView img;

            public MyHolder(View itemView) {

                super(itemView);

                img = (ImageView) itemView.findViewById(R.id.iv_pic);

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // getPosition() is read at click time. The listener set once in the
                        // constructor therefore still resolves the right file after the holder is
                        // rebound to another row.
                        String uir = arrFiles.get(getPosition()).getAbsolutePath();

                        Intent i = new Intent(mContext, ActivityPicture.class);
                        i.putExtra("pic", uir);
                        startActivity(i);

                    }
                });

                img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        AlertDialog alertDialog2 = new AlertDialog.Builder(mContext).
                                setMessage(R.string.delete_pic).
                                setNegativeButton(R.string.no, null)
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The position is read when OK is pressed. The file leaves
                                        // the list first and is then deleted from storage, and
                                        // notifyDataSetChanged rebinds every row. For example,
                                        // deleting index 1 of 4 files leaves 3, and the old index
                                        // 2 becomes 1.
                                        File file = arrFiles.get(getPosition());

                                        arrFiles.remove(file);
                                        file.delete();
                                        myAdapater.notifyDataSetChanged();
                                    }
                                }).create();
                        // Back or an outside touch dismisses the dialog without deleting, and so
                        // does the negative button with its null listener.
                        alertDialog2.setCancelable(true);
                        alertDialog2.show();
                        // Returning true consumes the long press so that no click is also
                        // delivered.
                        return true;
                    }
                });

            }
        }
    }

}
