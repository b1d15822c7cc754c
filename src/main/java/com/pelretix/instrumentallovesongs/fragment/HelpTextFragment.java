/*
 * Shows one help image in the view inflated by onCreateView, picked by an index passed in the
 * arguments. onStart reads the arguments only on its first run and then sets the image on every
 * start. An index below zero leaves the image unset, and an index past the end of HELP_IMAGE_IDS
 * throws.
 */
package com.pelretix.instrumentallovesongs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pelretix.instrumentallovesongs.HelpActivity;
import com.pelretix.instrumentallovesongs.R;
import com.pelretix.instrumentallovesongs.callback.HelpResources;

public class HelpTextFragment extends Fragment implements HelpResources {

    public static final String TAG = HelpTextFragment.class.getSimpleName();
    private ImageView helpImage;
    public HelpActivity helpActivity;
    private int resourceIndex = -1;
    private View rootView;
    private boolean argsRead;

    @Override
    public void onStart() {
        super.onStart();
        if (!argsRead) {
            argsRead = true;
            Bundle args = getArguments();
            if (args != null) {
                // getInt without a default gives 0 when the key is missing from a non-null bundle,
                // so in that case the first image is shown.
                resourceIndex = args.getInt("key_resouce");
            }
        }

        showHelpImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help_text, container, false);
        return rootView;
    }

    public void showHelpImage() {
        helpActivity = (HelpActivity) getActivity();
        helpImage = rootView.findViewById(R.id.img_help);
        if (resourceIndex >= 0) {
            helpImage.setImageResource(HelpResources.HELP_IMAGE_IDS[resourceIndex]);
        }

    }
}
