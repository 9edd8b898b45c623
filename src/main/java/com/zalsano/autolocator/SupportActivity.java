/*
 * Reuses TroubleDetailActivity's layout and back button to show the support text with the question
 * line hidden.
 */
package com.zalsano.autolocator;

import com.zalsano.autolocator.pm.R;

/**
 * The Settings tab's support screen.
 */
public class SupportActivity extends TroubleDetailActivity {

    @Override
    protected void initUI() {
        show(getText(R.string.settings_tv_support), null, getText(R.string.support_text));
    }
}
