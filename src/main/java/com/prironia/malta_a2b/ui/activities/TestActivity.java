/*
 * Shows the onboarding layout as an AutoTelActivity and adds no further behavior.
 */
package com.prironia.malta_a2b.ui.activities;

import android.os.Bundle;

import com.prironia.malta_a2b.R;

public class TestActivity extends AutoTelActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
    }
}
