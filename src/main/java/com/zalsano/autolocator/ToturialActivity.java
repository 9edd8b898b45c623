/*
 * Reuses TroubleDetailActivity's layout and back button to show the tutorial text with the
 * question line hidden.
 */
package com.zalsano.autolocator;

import com.zalsano.autolocator.pm.R;

/**
 * The Settings tab's tutorial screen.
 */
public class ToturialActivity extends TroubleDetailActivity {

    @Override
    protected void initUI() {
        show(getText(R.string.settings_tv_tutorial), null, getText(R.string.tutorial_text));
    }
}
