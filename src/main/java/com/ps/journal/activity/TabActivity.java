/*
 * Hosts three frame layouts for the home, about and contact tabs and shows one at a time as the
 * radio group's checked button changes. The back key is intercepted: a first press shows a hint,
 * and a second press within two seconds finishes the activity.
 */
package com.ps.journal.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ps.journal.view.FlowRadioGroup;

public class TabActivity extends FragmentActivity {

    private FlowRadioGroup mFlowRadioGroup;

    private FrameLayout mHomeLayout;
    private FrameLayout mAboutLayout;
    private FrameLayout mContactLayout;

    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    private long mExitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab);

        findViewsById();
    }

    private void findViewsById() {
        mHomeLayout = (FrameLayout) findViewById(R.id.tab_fl_home);
        mAboutLayout = (FrameLayout) findViewById(R.id.tab_fl_about);
        mContactLayout = (FrameLayout) findViewById(R.id.tab_fl_contact);

        mFlowRadioGroup = (FlowRadioGroup) findViewById(R.id.tab_rg_group);

        mFlowRadioGroup.setOnCheckedChangeListener(mChangeListener);
    }

    private FlowRadioGroup.OnCheckedChangeListener mChangeListener = new FlowRadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
            // Each case sets exactly one layout VISIBLE and the other two GONE; an unknown id
            // changes nothing.
            switch (checkedId) {
                case R.id.tab_rb_home:
                    mHomeLayout.setVisibility(View.VISIBLE);
                    mAboutLayout.setVisibility(View.GONE);
                    mContactLayout.setVisibility(View.GONE);
                    break;
                case R.id.tab_rb_about:
                    mHomeLayout.setVisibility(View.GONE);
                    mAboutLayout.setVisibility(View.VISIBLE);
                    mContactLayout.setVisibility(View.GONE);
                    break;
                case R.id.tab_rb_contact:
                    mHomeLayout.setVisibility(View.GONE);
                    mAboutLayout.setVisibility(View.GONE);
                    mContactLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Example: presses at t and t+1500 ms finish the activity, while a press at t+2500 ms
            // shows the hint again and restarts the timer.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();

            } else {
                finish();

            }
            // Returning true consumes back in both branches, so the default back handling never
            // runs.
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

}
