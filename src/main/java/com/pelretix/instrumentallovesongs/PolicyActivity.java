/*
 * Shows the privacy policy layout under a titled action bar with an up arrow.
 */
package com.pelretix.instrumentallovesongs;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Shows the app's privacy policy.
 */
public class PolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitleRes(R.string.title_privacy);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen, returning to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
