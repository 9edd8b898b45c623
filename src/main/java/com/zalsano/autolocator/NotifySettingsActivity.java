/*
 * Shows and edits three notification preferences (notifications on or off, alert sound, feet or
 * meters), starting from intent extras and broadcasting each change under an action named after
 * the extra key it carries. The sound toggle depends on the notify toggle: it can be on only while
 * notifications are on. alert_sound keeps the last sound choice so that re-enabling notifications
 * restores it.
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
import android.widget.ToggleButton;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;

public class NotifySettingsActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView tv_units;
    /**
     * Remembered sound choice, independent of what the sound toggle shows while notifications are
     * off.
     */
    private boolean alert_sound;
    private ToggleButton sound ,notifier,units;

    public boolean isAlert_sound() {
        return alert_sound;
    }

    public void setAlert_sound(boolean alert_sound) {
        this.alert_sound = alert_sound;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_notify);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.hide();
        }
        initUI();
    }

    private void initUI(){
        TextView title = (TextView) findViewById(R.id.tv_center_title);
        title.setText(getText(R.string.settings_tv_settings));
        FrameLayout left_navigate = (FrameLayout) findViewById(R.id.fl_left_btn);
        ImageView navigate = new ImageView(this);
        navigate.setImageResource(R.mipmap.ic_prev_back);
        left_navigate.addView(navigate);
        left_navigate.setOnClickListener(this);

        tv_units = (TextView) findViewById(R.id.tv_notify_units);
        sound = (ToggleButton) findViewById(R.id.tb_sound);
        sound.setOnClickListener(this);
        notifier= (ToggleButton) findViewById(R.id.tb_app_notify);
        notifier.setOnClickListener(this);
        units = (ToggleButton) findViewById(R.id.tb_distance_units);
        units.setOnClickListener(this);
        Intent i = getIntent();
        // Each missing extra defaults to false.
        boolean flag = i.getBooleanExtra(LocatorConstant.CONFIG_BROADCAST_NOTIFY, false);
        notifier.setChecked(flag);
        boolean alert = i.getBooleanExtra(LocatorConstant.CONFIG_BROADCAST_ALERTS, false);
        setAlert_sound(alert);

        // The sound toggle starts checked only when both notifications and alerts are true;
        // alert_sound still keeps the passed value.
        if(!flag){
            sound.setChecked(false);
        }else{
            sound.setChecked(alert);
        }
        flag = i.getBooleanExtra(LocatorConstant.CONFIG_BROADCAST_UNITS,false);
        // Checked means feet, unchecked means meters, both for the toggle and for the label.
        if(flag){
            units.setChecked(true);
            tv_units.setText(getString(R.string.settings_tv_notify_units_feet));
        }else{
            units.setChecked(false);
            tv_units.setText(getString(R.string.settings_tv_notify_units_meter));
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.tb_app_notify:
                // The action and the extra key are the same constant; turning notifications on
                // restores the sound toggle only if alert_sound is true, and no alerts broadcast
                // is sent for that restore.
                Intent it = new Intent(LocatorConstant.CONFIG_BROADCAST_NOTIFY);
                it.putExtra(LocatorConstant.CONFIG_BROADCAST_NOTIFY,notifier.isChecked());
                sendBroadcast(it);
                if(notifier.isChecked()){
                    if(isAlert_sound()){
                        sound.setChecked(true);
                    }
                }else{
                    sound.setChecked(false);
                }
                break;
            case R.id.tb_sound:
                // While notifications are off, a tap that checks sound is reverted with no
                // broadcast, and alert_sound is left unchanged.
                if(notifier.isChecked()){
                    it = new Intent(LocatorConstant.CONFIG_BROADCAST_ALERTS);
                    it.putExtra(LocatorConstant.CONFIG_BROADCAST_ALERTS,sound.isChecked());
                    sendBroadcast(it);
                    setAlert_sound(sound.isChecked());
                }else if(sound.isChecked()){
                    sound.setChecked(false);
                }
                break;
            case R.id.tb_distance_units:
                if(units.isChecked()){
                    tv_units.setText(getString(R.string.settings_tv_notify_units_feet));
                }else{
                    tv_units.setText(getString(R.string.settings_tv_notify_units_meter));
                }
                it = new Intent(LocatorConstant.CONFIG_BROADCAST_UNITS);
                it.putExtra(LocatorConstant.CONFIG_BROADCAST_UNITS,units.isChecked());
                sendBroadcast(it);
                break;
            case R.id.fl_left_btn:
                finish();
                break;
        }
    }
}
