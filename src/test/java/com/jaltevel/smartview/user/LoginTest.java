package com.jaltevel.smartview.user;

import android.app.Activity;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
    @Test
    public void logInOpensTheMainScreen() {
        account("ann@mail.example", "secret12", "Ann");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        assertTrue(main instanceof MainActivity);
    }
}
