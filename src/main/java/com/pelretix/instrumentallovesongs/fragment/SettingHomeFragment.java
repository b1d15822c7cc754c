/*
 * Shows the settings screen: a banner ad at the top and five rows that send the user to the store
 * listing, a share sheet, the policy screen, the publisher's store page, or an email app.
 * initViews builds the ad and wires every row to onClick, which chooses the action by the row's
 * view id. onResume, onPause and onDestroy pass the matching lifecycle calls to the ad view when
 * it exists.
 */
package com.pelretix.instrumentallovesongs.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretix.instrumentallovesongs.MainActivity;
import com.pelretix.instrumentallovesongs.PolicyActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.SplashActivity;
import com.pelretix.instrumentallovesongs.fragment.base.BaseFragment;
import com.pelretix.instrumentallovesongs.callback.HelpResources;
import com.pelretix.instrumentallovesongs.util.LinkOpener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class SettingHomeFragment extends BaseFragment implements HelpResources, View.OnClickListener {
    public static final String TAG = SettingHomeFragment.class.getSimpleName();
    /**
     * This array is paired by index with LAYOUT_IDS: the label at position i belongs to the row at
     * position i, so both arrays must keep the same order and length.
     */
    public static final int[] TEXT_VIEW_IDS = {
            R.id.tv_rate_us, R.id.tv_share, R.id.tv_facebook,
            R.id.tv_more_app, R.id.tv_sent_mail
    };
    public static final int[] LAYOUT_IDS = {
            R.id.layout_rate_me, R.id.layout_share, R.id.layout_privacy,
            R.id.layout_more_app, R.id.layout_sent_email
    };
    private AdView mAdView;
    private MainActivity mActivity;
    private RelativeLayout mAdContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_home, container, false);
    }

    @Override
    public void initViews() {
        // The cast requires the host to be MainActivity, whose regularFont is used for the labels
        // below.
        mActivity = (MainActivity) getActivity();
        mAdContainer = rootView.findViewById(R.id.layout_ads);
        // The banner is built in code and added to the layout_ads container before its request is
        // loaded.
        AdView idBanner = new AdView(mActivity);
        mAdView = idBanner;
        idBanner.setAdUnitId(SplashActivity.bannerAdId);
        idBanner.setAdSize(AdSize.BANNER);
        mAdContainer.addView(idBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        idBanner.loadAd(adRequest);
        // The listener is set after loadAd is called, and all of its callbacks are left empty.
        idBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked() {
            }
        });
        // Each row layout gets the click listener, its label gets the app font
        for (int i = 0; i < TEXT_VIEW_IDS.length; i++) {
            // The loop uses the length of TEXT_VIEW_IDS to index LAYOUT_IDS, which relies on the
            // two arrays having equal length.
            rootView.findViewById(LAYOUT_IDS[i]).setOnClickListener(this);
            TextView tv = rootView.findViewById(TEXT_VIEW_IDS[i]);
            tv.setTypeface(mActivity.regularFont);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view is null until initViews runs, hence the check here and in onPause and
        // onDestroy.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.layout_rate_me:
                final String appPackageName = mActivity.getPackageName(); // package name of the app
                // Store link from the runtime package name, e.g.
                // "com.pelretix.instrumentallovesongs" gives
                // ".../details?id=com.pelretix.instrumentallovesongs".
                String url = String.format("https://play.google.com/store/apps/details?id=%1$s", appPackageName);
                LinkOpener.openUrl(mActivity, url);
                break;
            case R.id.layout_share:
                String pkg = mActivity.getPackageName(); // package name of the app
                url = String.format("https://play.google.com/store/apps/details?id=%1$s", pkg);
                // The share text fills the info_share_app string with the app name and then the
                // store link.
                String shareBody = String.format(getString(R.string.info_share_app), getString(R.string.app_name), url);

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(intent, getString(R.string.info_share)));
                break;
            case R.id.layout_privacy:
                startActivity(new Intent(mActivity, PolicyActivity.class));
                break;
            case R.id.layout_more_app:
                try {
                    // The market: link opens the store app's publisher search; if no app handles
                    // it, the web developer page for the same publisher opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + SplashActivity.publisher)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + SplashActivity.publisher)));
                }
                break;
            case R.id.layout_sent_email:
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Request song");
                intent.putExtra(Intent.EXTRA_TEXT, "Request song or suggestions");
                // ACTION_SENDTO with this data URI offers only apps that handle its scheme, and
                // the subject and body come prefilled.
                intent.setData(Uri.parse(SplashActivity.email));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the fragment's own teardown.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }
}
