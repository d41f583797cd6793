/*
 * Base activity overriding only the PersistableBundle form of onCreate, which Android calls just
 * for persistable activities, and passing both bundles to AppCompatActivity.
 */
package com.jaltevel.smartview;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

public class MyBaseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
