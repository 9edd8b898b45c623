/*
 * Lets the user pick a duration on two WheelPicker wheels, one filled from the hours table and one
 * from the minutes table. onItemSelected records each wheel's value, and updateBtn greys out and
 * disables commit while the total is zero. Commit hands the total to the handler and closes; the
 * other button closes without a message. Back presses and outside taps cannot close the dialog
 * because setCancelable(false) is set.
 */
package com.zalsano.autolocator.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.aigestudio.wheelpicker.WheelPicker;
import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.PickerDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for picking a duration in whole hours and 5-minute steps. On commit it sends the total in
 * seconds to the handler as message kCompass_Parked_Time_Selected.
 */
public class ParkedCustomPicker extends Dialog implements View.OnClickListener,WheelPicker.OnItemSelectedListener {

    /**
     * Both start at 0, so commit stays disabled until a wheel reports a non-zero choice.
     */
    private int selected_hours = 0;
    private int selected_minutes = 0;
    private WheelPicker wheelHours;
    private WheelPicker wheelMinutes;
    private Button commit_;
    private Button cancel_;

    /**
     * Only each entry's number is used in the total; the hours run from 0 to 11.
     */
    static final PickerDescriptor[] hours = new PickerDescriptor[]{
            new PickerDescriptor(0,"hours"),
            new PickerDescriptor(1,"hour"),
            new PickerDescriptor(2,"hours"),
            new PickerDescriptor(3,"hours"),
            new PickerDescriptor(4,"hours"),
            new PickerDescriptor(5,"hours"),
            new PickerDescriptor(6,"hours"),
            new PickerDescriptor(7,"hours"),
            new PickerDescriptor(8,"hours"),
            new PickerDescriptor(9,"hours"),
            new PickerDescriptor(10,"hours"),
            new PickerDescriptor(11,"hours"),
    };

    /**
     * Minutes run from 0 to 55 in steps of 5.
     */
    static final PickerDescriptor[] minutes = new PickerDescriptor[]{
            new PickerDescriptor(0,"minutes"),
            new PickerDescriptor(5,"minutes"),
            new PickerDescriptor(10,"minutes"),
            new PickerDescriptor(15,"minutes"),
            new PickerDescriptor(20,"minutes"),
            new PickerDescriptor(25,"minutes"),
            new PickerDescriptor(30,"minutes"),
            new PickerDescriptor(35,"minutes"),
            new PickerDescriptor(40,"minutes"),
            new PickerDescriptor(45,"minutes"),
            new PickerDescriptor(50,"minutes"),
            new PickerDescriptor(55,"minutes")
    };

    private Handler handler;

    public ParkedCustomPicker(Context context,Handler h) {
        super(context);

        handler = h;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_packed_custom_timepicker);
        // With cancelling disabled, the dialog closes only through its two buttons.
        setCancelable(false);

        // initWidget must run first, because makeDatas fills the wheels that it looks up.
        initWidget();
        makeDatas();
    }

    private void initWidget(){
        wheelHours = (WheelPicker)findViewById(R.id.compass_timepicker_hours);
        wheelMinutes = (WheelPicker)findViewById(R.id.compass_timepicker_minutes);
        commit_ = (Button)findViewById(R.id.dialog_timepicker_btn_commit);
        cancel_ = (Button)findViewById(R.id.dialog_timepicker_btn_cancel);

        wheelHours.setOnItemSelectedListener(this);
        wheelMinutes.setOnItemSelectedListener(this);

        commit_.setOnClickListener(this);
        cancel_.setOnClickListener(this);

        // The first call greys out commit, since both selections start at 0.
        updateBtn();
    }

    private void updateBtn(){
        // Both the disabled click and the total check in finished prevent a zero duration from
        // being sent.
        if(getSelectedTicks()==0){
            commit_.setClickable(false);
            commit_.setTextColor(ContextCompat.getColor(getContext(),R.color.gray));
        }else{
            commit_.setClickable(true);
            commit_.setTextColor(ContextCompat.getColor(getContext(),R.color.title_white_color));
        }
    }

    private int getSelectedTicks(){
        // For 1 hour and 25 minutes this gives 3600 + 1500 = 5100 seconds; the largest possible
        // pick is 11 h 55 m, which is 42900 seconds.
        return selected_hours*3600 + selected_minutes*60;
    }

    void makeDatas()
    {
        // The wheels are given lists built from the static arrays, in the same order.
        List<PickerDescriptor> h = new ArrayList<>();
        for (PickerDescriptor i:hours) {
            h.add(i);
        }

        List<PickerDescriptor> m = new ArrayList<>();
        for (PickerDescriptor i:minutes) {
            m.add(i);
        }

        wheelHours.setData(h);
        wheelMinutes.setData(m);
    }

    private void finished(){ //开始运行所选的时间
        int total_seconds = getSelectedTicks();
        if(total_seconds >0){
            // The total travels boxed as an Integer in msg.obj under
            // kCompass_Parked_Time_Selected.
            Message msg = handler.obtainMessage(LocatorConstant.kCompass_Parked_Time_Selected, Integer.valueOf(total_seconds));
            msg.sendToTarget();

            dismiss();
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.dialog_timepicker_btn_commit:
                finished();
                break;
            // Any id other than commit, which in practice is the cancel button, closes the dialog
            // without sending a message.
            default:
                dismiss();
                break;
        }
    }

    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        switch (picker.getId()) {
            case R.id.compass_timepicker_hours:{
                // The cast holds because makeDatas fills both wheels only with PickerDescriptor
                // items.
                PickerDescriptor d = (PickerDescriptor)data;
                selected_hours = d.getValue();
            }
                break;
            case R.id.compass_timepicker_minutes:{
                PickerDescriptor d = (PickerDescriptor)data;
                selected_minutes = d.getValue();
            }
                break;
        }
        // The commit button state is refreshed after every wheel change, whichever wheel moved.
        updateBtn();
    }
}
