/*
 * A confirmation dialog offering six fixed parking durations as radio buttons, plus a "more" link
 * to a custom picker. Clicks on the radios set select_index_, and updateRadios mirrors that index
 * back onto the six buttons. On commit, the index is turned into seconds and posted to the
 * supplied Handler with the code kCompass_Parked_Time_Selected, and the dialog closes. The "more"
 * link opens ParkedCustomPicker with the same handler and closes this dialog.
 */
package com.zalsano.autolocator.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;

public class ParkedStandardPicker extends Dialog implements View.OnClickListener{

	private Handler handler;

	/**
	 * Position in both the radio order and the period table, from 0 to 5; starting at 0 preselects
	 * the 30-minute option.
	 */
	private int select_index_ = 0;
	private RadioButton minutes30 , minutes45 , hour , hours2 , hours3 , hours4;

	private TextView more;
	private Button commit_ , cancel_;

	public ParkedStandardPicker(Context context , Handler handler) {
		super(context);
		this.handler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_packed_standard_timepicker);
		// With back-press cancelling off, the dialog only closes through commit, the cancel button
		// or the "more" link.
		setCancelable(false);
		initWidgets();
		// Must follow initWidgets, because it reads the radio fields assigned there.
		updateRadios();
	}

	private void initWidgets() {
		minutes30 = (RadioButton) findViewById(R.id.rb_parked_standar_30);
		minutes45 = (RadioButton) findViewById(R.id.rb_parked_standar_45);
		hour = (RadioButton) findViewById(R.id.rb_parked_standar_1_hour);

		hours2 = (RadioButton) findViewById(R.id.rb_parked_standar_2_hours);
		hours3 = (RadioButton) findViewById(R.id.rb_parked_standar_3_hours);
		hours4 = (RadioButton) findViewById(R.id.rb_parked_standar_4_hours);

		more = (TextView) findViewById(R.id.tv_more_customs);

		commit_ = (Button) findViewById(R.id.dialog_datepicker_btn_commit);
		cancel_ = (Button) findViewById(R.id.dialog_datepicker_btn_cancle);

		minutes30.setOnClickListener(this);
		minutes45.setOnClickListener(this);
		hour.setOnClickListener(this);
		hours2.setOnClickListener(this);
		hours3.setOnClickListener(this);
		hours4.setOnClickListener(this);
		more.setOnClickListener(this);

		commit_.setOnClickListener(this);
		cancel_.setOnClickListener(this);
	}

	/**
	 * Rewrites the checked state of all six buttons, so after each click only the button at
	 * select_index_ shows as checked.
	 */
	private void updateRadios() {
		RadioButton[] radios = { minutes30 , minutes45 , hour , hours2 , hours3 , hours4 };
		for ( int i = 0 ; i < radios.length ; ++i ) {
			radios[i].setChecked(i == select_index_);
		}
	}

	/**
	 * Returns seconds for the selected option; for example, index 3 gives 7200 (2 × 3600). The
	 * fallback 0 applies only to an index outside 0..5, and onClick never sets one.
	 */
	public int getSelectParkedTime() {
		int[] peroids = {1800 , 2700 , 3600 , 7200 , 10800 , 14400};
		for ( int i = 0 ; i < peroids.length ; ++i ) {
			if (i == select_index_) return peroids[select_index_];
		}
		return 0;
	}

	private void finished() {
		// The message carries the seconds as a boxed Integer in obj and is delivered on the
		// handler's thread after this dialog is dismissed.
		Message msg = handler.obtainMessage(LocatorConstant.kCompass_Parked_Time_Selected , Integer.valueOf(getSelectParkedTime()));
		msg.sendToTarget();
		dismiss();
	}

	private void moreSelected() {
		// The custom picker gets the same handler, so its result reaches the same receiver.
		ParkedCustomPicker picker = new ParkedCustomPicker(getContext(), handler);
		picker.show();
		dismiss();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
	    case R.id.rb_parked_standar_30 :
	    	select_index_ = 0;
	    	break;
	    case R.id.rb_parked_standar_45 :
	    	select_index_ = 1;
	    	break;
	    case R.id.rb_parked_standar_1_hour :
	    	select_index_ = 2;
	    	break;
	    case R.id.rb_parked_standar_2_hours :
	    	select_index_ = 3;
	    	break;
	    case R.id.rb_parked_standar_3_hours :
	    	select_index_ = 4;
	    	break;
	    case R.id.rb_parked_standar_4_hours :
	    	select_index_ = 5;
	    	break;
	    case R.id.tv_more_customs :
	    	moreSelected();
	    	break;

		case R.id.dialog_datepicker_btn_commit :
			finished();
			// Returns instead of breaking, which skips updateRadios on a dialog that is already
			// dismissed.
			return;

		case R.id.dialog_datepicker_btn_cancle :
    		cancel();
    		break;
	    }
		// Also runs after the "more" and cancel branches, where it only re-applies the unchanged
		// selection.
		updateRadios();
	}

}
