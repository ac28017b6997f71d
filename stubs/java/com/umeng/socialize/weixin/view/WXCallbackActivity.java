// Stand-in for Umeng's share SDK (a share and sign-in service that can't be had here): the
// activity WeChat calls back starts and finishes, handing nothing on.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
