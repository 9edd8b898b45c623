/*
 * Shows a countdown in hours, minutes and seconds that closes itself at zero. The updater runnable
 * on the loop handler lowers count_down_cnt once a second and calls updateTicks to redraw or
 * close. The control flag says whether the timer is running. While it is false, the control row is
 * hidden, a tap on the background closes the dialog, and cancel reports through the handler.
 * dismiss removes any pending updater, and cancel and finished both end in dismiss, so no tick
 * runs after the dialog closes.
 */
package com.zalsano.autolocator.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;

/**
 * Countdown dialog that ticks once per second and closes itself at zero. It posts
 * kCompass_Parked_Time_Cancel on cancel while the timer is not running, and
 * kCompass_Parked_Time_Selected_Dismiss when the user confirms stopping.
 */
public class ParkedCancelPicker extends Dialog implements View.OnClickListener{

    private RelativeLayout mark;
    private View dialog_timepicker_cancel_layout;
    private TextView count_down_tick;
    private Button cancel_;
    private Button continue_;

    private Handler handler;

    /**
     * Seconds left, passed in by the caller and lowered by the updater.
     */
    private int count_down_cnt = 0; //计数的倒计时
    private boolean control = false; //定时器是否在运行中

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so the
     * ticks and the posted dismiss run on that thread.
     */
    private Handler loop = new Handler();

    /**
     * The updater reschedules itself only while the count is still positive. Starting from 2, it
     * shows 0:00:01 after one second, then reaches 0 and updateTicks closes the dialog.
     */
    private Runnable updater = new Runnable() {
        @Override
        public void run() {
            count_down_cnt --;
            updateTicks();
            if(count_down_cnt > 0)
                loop.postDelayed(updater,1000);
        }
    };

    public ParkedCancelPicker(Context context,Handler handler,int cnt,boolean control) {
        super(context, R.style.alert_dialog_theme);
        this.handler = handler;
        this.count_down_cnt = cnt;
        this.control = control;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_packed_timepicker_cancel);

        // The widgets must be looked up before updateTicks, which writes to count_down_tick and
        // mark.
        initWidgets();

        // The first decrement comes one second after the dialog is created, while updateTicks
        // draws the starting value immediately.
        loop.postDelayed(updater,1000);
        updateTicks();
    }

    void updateTicks(){
        // Clamps to 0, marks the timer stopped and closes. A count of 0 passed to the constructor
        // closes the dialog right after it is shown, as a dismiss while it is created is ignored.
        if(count_down_cnt<=0){
            count_down_cnt = 0;
            count_down_tick.setTextColor(ContextCompat.getColor(getContext(),R.color.application_alarm_text_color));
            control = false;
            mark.setVisibility(View.GONE);
            loop.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }else {
            // For 3725 seconds this gives 3725/3600 = 1 hour, 125/60 = 2 minutes and 3725%60 = 5
            // seconds.
            int hour = count_down_cnt / 3600;
            int minute = (count_down_cnt % 3600) / 60;
            int second = count_down_cnt % 60;
            count_down_tick.setText(String.format(
                    getContext().getString(R.string.compass_disconnected_alert_btn_countdown_tips), hour, minute, second));
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Removing the updater stops any further ticks once the dialog is closed.
        loop.removeCallbacks(updater);
    }

    @Override
    public void cancel() {
        super.cancel();

        // The cancel message goes out only while the timer is not running; with the timer running
        // the dialog just closes.
        if(!control){
            //如果定时器是关闭的
            Message msg = handler.obtainMessage(LocatorConstant.kCompass_Parked_Time_Cancel);
            msg.sendToTarget();
        }

        dismiss();
    }

    private void initWidgets(){
        dialog_timepicker_cancel_layout = findViewById(R.id.dialog_timepicker_cancel_layout);
        count_down_tick = (TextView)findViewById(R.id.tv_timepicker_cancel_title);
        mark = (RelativeLayout)findViewById(R.id.rl_control_layout);

        cancel_ = (Button)findViewById(R.id.dialog_datepicker_btn_cancle);
        continue_ = (Button)findViewById(R.id.dialog_datepicker_btn_continue);

        dialog_timepicker_cancel_layout.setOnClickListener(this);
        cancel_.setOnClickListener(this);
        continue_.setOnClickListener(this);

        // A running count uses the primary text colour; updateTicks switches to the alarm colour
        // when the count reaches zero.
        if(count_down_cnt>0){
            count_down_tick.setTextColor(ContextCompat.getColor(getContext(),R.color.application_primary_text_color));
        }

        if(!control){
            mark.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the stop message whether or not the timer was running, then closes the dialog.
     */
    private void finished() {//停止闹钟

        Message msg = handler.obtainMessage(LocatorConstant.kCompass_Parked_Time_Selected_Dismiss);
        msg.sendToTarget();

        dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The continue button goes through cancel, so it reports to the handler only when the
            // timer is not running.
            case R.id.dialog_datepicker_btn_continue:
                cancel();
                break;
            case R.id.dialog_datepicker_btn_cancle:
                // Stopping asks for confirmation in a dialog that cannot be cancelled; its
                // negative button acts like continue and its positive button calls finished.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.my_alert_dialog_theme);
                dialog.setCancelable(false);
                dialog.setMessage(getContext().getString(R.string.compass_timepicker_cancel_title));
                dialog.setNegativeButton(getContext().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ParkedCancelPicker.this.cancel();
                    }
                });
                dialog.setPositiveButton(getContext().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finished();
                    }
                });
                dialog.create().show();
                break;
            case R.id.dialog_timepicker_cancel_layout:
                // A tap on the background closes the dialog only while the timer is not running.
                if(!control)
                    cancel();

                break;
        }
    }
}
