/*
 * Shows a swipeable help tour: a ViewPager holds one HelpTextFragment per entry in HELP_IMAGE_IDS,
 * and a row of dots below it marks the selected page. onCreate reads the "auto" flag from the
 * launching intent, binds the views, clears the first-launch flag in Preferences, and only then
 * calls setupPages, which needs pager and pageIndicator already found. The start button and the
 * back key both lead to returnToMain, which passes the same "auto" flag on to MainActivity with a
 * slide transition.
 */
package com.pelretix.instrumentallovesongs;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.adapter.HelpPagerAdapter;
import com.pelretix.instrumentallovesongs.fragment.HelpTextFragment;
import com.pelretix.instrumentallovesongs.util.ActivityTransitions;
import com.pelretix.instrumentallovesongs.util.DisplayUtils;
import com.pelretix.instrumentallovesongs.prefs.Preferences;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity implements HelpResources {
    public static final String TAG = HelpActivity.class.getSimpleName();

    private ViewPager pager;
    private HelpPagerAdapter pagerAdapter;
    /**
     * Built by setupPages and handed to the adapter; this activity owns the list and clears and
     * drops it in onDestroy.
     */
    private ArrayList<Fragment> pages = new ArrayList<>();

    private LinearLayout pageIndicator;

    private Button startButton;
    /**
     * Taken from the "auto" intent extra (false when absent) and passed back unchanged in
     * returnToMain.
     */
    private boolean autoStart;

    public void returnToMain(){
        Intent main = new Intent(HelpActivity.this, MainActivity.class);
        main.putExtra("auto", autoStart);
        ActivityTransitions.startWithTransition(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, main);
    }

    public void setupPages(){

        // One page and one dot per help id, so three ids give three fragments and three dots.
        int imgCount  = HELP_IMAGE_IDS.length;
        ImageView imgView;
        LinearLayout.LayoutParams lp;
        // Each dot is 10 dp square, converted to pixels for this screen's density.
        int dotSize = (int) DisplayUtils.dpToPx(this, 10);

        for (int i = 0; i<imgCount; i++){
            Bundle args = new Bundle();
            // The fragment receives only its index under "key_resouce".
            args.putInt("key_resouce", i);

            Fragment fragment =  Fragment.instantiate(this,
                    HelpTextFragment.class.getName(), args);

            pages.add(fragment);

            imgView = new ImageView(this);
            lp = new LinearLayout.LayoutParams(dotSize, dotSize);

            // The pager opens on page 0, so only the first dot starts highlighted. Later dots get
            // a 5 dp left margin, which spaces them out without adding space before the first dot.
            if (i!=0){
                lp.leftMargin = (int) DisplayUtils.dpToPx(this, 5);
                imgView.setBackgroundResource(R.drawable.circle_grey);
            }else{
                imgView.setBackgroundResource(R.drawable.circle_main);
            }

            pageIndicator.addView(imgView, lp);
        }

        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager(), pages);
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // Repaints every dot rather than only the old and new ones. This relies on dot j
                // matching page j, which holds because both are added in the same loop. Selecting
                // page 2 of 4 makes dot 2 the main colour and dots 0, 1 and 3 grey.
                int childCount = pageIndicator.getChildCount();
                ImageView imageView;

                if (childCount>0){
                    for (int j = 0; j<childCount; j++){
                        imageView = (ImageView) pageIndicator.getChildAt(j);

                        if (i == j){
                            imageView.setBackgroundResource(R.drawable.circle_main);
                        }else{
                            imageView.setBackgroundResource(R.drawable.circle_grey);
                        }
                    }
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds content, so this runs
        // before the layout is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent i = getIntent();
        if (i!=null){
            autoStart = i.getBooleanExtra("auto", false);
        }

        setContentView(R.layout.activity_help);

        pager = findViewById(R.id.view_pager);
        pageIndicator = findViewById(R.id.layout_page);

        startButton = findViewById(R.id.btn_start);
        startButton.setTypeface(boldFont);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToMain();
            }
        });

        // The first-launch flag is cleared as soon as this screen opens, whether or not the user
        // reaches the start button.
        Preferences.setFirstLaunch(this, false);
        // Called last because it adds dots to pageIndicator and sets the adapter on pager, both
        // found above.
        setupPages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pages!=null){
            pages.clear();
            pages = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed to MainActivity instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            returnToMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
