/*
 * Shows the search error screen. PrefManager.isFromNavMenu decides which buttons appear. When the
 * search was opened from the navigation menu, a back button and a home button are shown; otherwise
 * only the first-launch back button is. Each back button pops the back stack and then has
 * SearchHectorActivity verify Bluetooth permission again. Home returns to the Hector list through
 * Tools with the default EventBus.
 */
package com.milelia.hector.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.milelia.hector.R;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.Tools;

import org.greenrobot.eventbus.EventBus;

public class SearchHectorFragmentError extends Fragment {

    private static final String TAG = "SearchHectorFragmentError";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ajout_error, container, false);

        Button buttonBackHectorError = view.findViewById(R.id.buttonBackHectorError);
        Button buttonHomeHectorError = view.findViewById(R.id.buttonHomeHectorError);
        RelativeLayout rlBackButtonHectorError = view.findViewById(R.id.rlBackButtonHectorError);
        Button buttonBackHectorErrorFirstLaunch = view.findViewById(R.id.buttonBackHectorErrorFirstLaunch);

        PrefManager prefManager = new PrefManager(getActivity());

        // Only the button group for the current entry path is visible; the other is set to GONE so
        // it takes no layout space.
        if (prefManager.isFromNavMenu()) {
            buttonBackHectorErrorFirstLaunch.setVisibility(View.GONE);
            rlBackButtonHectorError.setVisibility(View.VISIBLE);

            // onBackPressed runs before the permission check, and both use the same activity
            // returned by getActivity.
            buttonBackHectorError.setOnClickListener(v -> {
                getActivity().onBackPressed();
                ((SearchHectorActivity) getActivity()).verifyBluetoothPermission();
            });

            buttonHomeHectorError.setOnClickListener(v -> {
                EventBus eventBus = EventBus.getDefault();
                Tools.returnHectorList(getActivity(), eventBus);
            });
        } else {
            buttonBackHectorErrorFirstLaunch.setVisibility(View.VISIBLE);
            rlBackButtonHectorError.setVisibility(View.GONE);
            // Behaves like the navigation-menu back button, but there is no home button here.
            buttonBackHectorErrorFirstLaunch.setOnClickListener(v -> {
                getActivity().onBackPressed();
                ((SearchHectorActivity) getActivity()).verifyBluetoothPermission();
            });
        }

        return view;
    }
}
