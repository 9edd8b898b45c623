/*
 * A detail screen with a title, an optional question, an answer, and a back image in the left slot
 * that finishes the activity. onCreate sets up the layout and the back button, then calls initUI,
 * which subclasses override to fill the screen through show. This base version takes the question
 * and answer from the launching intent's extras.
 */
package com.zalsano.autolocator;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;

/**
 * Shows the question and answer that TroubleTipsActivity sends as the "q" and "a" extras.
 */
public class TroubleDetailActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_detail);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The back image is added to this frame in code, and the listener sits on the frame, whose
        // id onClick checks.
        FrameLayout left_navigate = (FrameLayout) findViewById(R.id.fl_left_btn);
        ImageView navigate = new ImageView(this);
        navigate.setImageResource(R.mipmap.ic_prev_back);
        left_navigate.addView(navigate);
        left_navigate.setOnClickListener(this);
        // Called last, so the layout already exists when show looks up its views.
        initUI();
    }

    protected void initUI() {
        // A missing extra gives null: a null question hides its line, and a null answer leaves the
        // answer empty.
        show(getText(R.string.settings_tv_troubleshooting),
                getIntent().getStringExtra(LocatorConstant.TROUBLE_Q),
                getIntent().getStringExtra(LocatorConstant.TROUBLE_A));
    }

    /**
     * A null question hides its line.
     */
    protected void show(CharSequence title, CharSequence question, CharSequence answer) {
        ((TextView) findViewById(R.id.tv_center_title)).setText(title);
        TextView q = (TextView) findViewById(R.id.tv_detail_q);
        q.setText(question);
        q.setVisibility(question == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.tv_detail_a)).setText(answer);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fl_left_btn) {
            finish();
        }
    }
}
