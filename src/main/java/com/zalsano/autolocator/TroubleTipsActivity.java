/*
 * Shows a troubleshooting menu under its own title bar. Each of seven topic rows opens
 * TroubleDetailActivity with a question string and an answer string passed as Intent extras under
 * LocatorConstant.TROUBLE_Q and TROUBLE_A. The frame on the left of the title bar closes the
 * screen. onCreate sets the layout before initUI runs, because initUI finds every view by id
 * inside that layout.
 */
package com.zalsano.autolocator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.Utils;

public class TroubleTipsActivity extends AppCompatActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before initUI, since every findViewById there reads from it;
        // called earlier, findViewById would return null.
        setContentView(R.layout.settings_trouble_lineout);

        // The ActionBar is hidden because the layout carries its own title row, whose text and
        // back button are filled in by initUI.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.hide();
        }

        initUI();
    }

    private void initUI(){
        TextView title = (TextView)findViewById(R.id.tv_center_title);
        title.setText(getText(R.string.settings_tv_troubleshooting));

        // The back arrow is added in code as a child ImageView, but the listener sits on the
        // enclosing frame, so a tap anywhere in that frame counts as back.
        FrameLayout left_navigate = (FrameLayout)findViewById(R.id.fl_left_btn);
        ImageView navigate = new ImageView(this);
        navigate.setImageResource(R.mipmap.ic_prev_back);
        left_navigate.addView(navigate);
        left_navigate.setOnClickListener(this);

        // All seven topic rows share this activity as listener; onClick tells them apart only by
        // view id.
        findViewById(R.id.tv_trouble_connect).setOnClickListener(this);
        findViewById(R.id.tv_trouble_bluetooth).setOnClickListener(this);
        findViewById(R.id.tv_trouble_app_noti).setOnClickListener(this);
        findViewById(R.id.tv_trouble_distance).setOnClickListener(this);
        findViewById(R.id.tv_trouble_wifi).setOnClickListener(this);
        findViewById(R.id.tv_trouble_running_app).setOnClickListener(this);
        findViewById(R.id.tv_trouble_tracking).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids not listed in a case fall through the switch and do nothing.
        switch (view.getId()){
            // Going back only finishes this activity; no result is set for the caller.
            case R.id.fl_left_btn:
                finish();
                break;
            // The braces give each case its own scope, so the same local name _intent can be
            // declared again in every case.
            case R.id.tv_trouble_connect:
            {
                // The Intent here only carries the two extras; the target class is handed
                // separately to Utils.entry, which opens TroubleDetailActivity. To add a topic,
                // register its row in initUI and add a case like this with its own _q and _a
                // strings.
                Intent _intent = new Intent();
                _intent.putExtra(LocatorConstant.TROUBLE_Q,getString(R.string.settings_trouble_connect_q));
                _intent.putExtra(LocatorConstant.TROUBLE_A,getString(R.string.settings_trouble_connect_a));
                Utils.entry(this,TroubleDetailActivity.class,_intent);
            }
                break;
            case R.id.tv_trouble_bluetooth:
            {
                Intent _intent = new Intent();
                _intent.putExtra(LocatorConstant.TROUBLE_Q,getString(R.string.settings_trouble_bluetooth_q));
                _intent.putExtra(LocatorConstant.TROUBLE_A,getString(R.string.settings_trouble_bluetooth_a));
                Utils.entry(this,TroubleDetailActivity.class,_intent);
            }
                break;
            case R.id.tv_trouble_app_noti:
            {
                Intent _intent = new Intent();
                _intent.putExtra(LocatorConstant.TROUBLE_Q,getString(R.string.settings_trouble_app_noti_q));
                _intent.putExtra(LocatorConstant.TROUBLE_A,getString(R.string.settings_trouble_app_noti_a));
                Utils.entry(this,TroubleDetailActivity.class,_intent);
            }
                break;
            case R.id.tv_trouble_distance:
            {
                Intent _intent = new Intent();
                _intent.putExtra(LocatorConstant.TROUBLE_Q,getString(R.string.settings_trouble_distance_q));
                _intent.putExtra(LocatorConstant.TROUBLE_A,getString(R.string.settings_trouble_distance_a));
                Utils.entry(this,TroubleDetailActivity.class,_intent);
            }
                break;
            case R.id.tv_trouble_wifi:
            {
                Intent _intent = new Intent();
                _intent.putExtra(LocatorConstant.TROUBLE_Q,getString(R.string.settings_trouble_wifi_q));
                _intent.putExtra(LocatorConstant.TROUBLE_A,getString(R.string.settings_trouble_wifi_a));
                Utils.entry(this,TroubleDetailActivity.class,_intent);
            }
                break;
            case R.id.tv_trouble_running_app:
            {
                Intent _intent = new Intent();
                _intent.putExtra(LocatorConstant.TROUBLE_Q,getString(R.string.settings_trouble_running_app_q));
                _intent.putExtra(LocatorConstant.TROUBLE_A,getString(R.string.settings_trouble_running_app_a));
                Utils.entry(this,TroubleDetailActivity.class,_intent);
            }
                break;
            case R.id.tv_trouble_tracking:
            {
                Intent _intent = new Intent();
                _intent.putExtra(LocatorConstant.TROUBLE_Q,getString(R.string.settings_trouble_tracking_q));
                _intent.putExtra(LocatorConstant.TROUBLE_A,getString(R.string.settings_trouble_tracking_a));
                Utils.entry(this,TroubleDetailActivity.class,_intent);
            }
                break;
        }
    }
}
