/*
 * Shows the screen for a scan that selected no device. PrefManager.isFromNavMenu chooses the
 * buttons: from the navigation menu, a back button and a home button; otherwise only the
 * first-launch back button. Back pops the back stack and then asks SearchHectorActivity to verify
 * Bluetooth permission again. Home returns to the Hector list through Tools with the default
 * EventBus.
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

public class SearchHectorFragmentNotFind extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ajout_not_find, container, false);

        Button buttonBackHectorNotFind = view.findViewById(R.id.buttonBackHectorNotFind);
        Button buttonHomeHectorNotFind = view.findViewById(R.id.buttonHomeHectorNotFind);
        RelativeLayout rlBackButtonHectorNotFind = view.findViewById(R.id.rlBackButtonHectorNotFind);
        Button buttonBackHectorNotFindFirstLaunch = view.findViewById(R.id.buttonBackHectorNotFindFirstLaunch);

        PrefManager prefManager = new PrefManager(getActivity());

        // The visibility settings hide whichever button group does not match the entry path,
        // leaving only one way back.
        if (prefManager.isFromNavMenu()) {
            buttonBackHectorNotFindFirstLaunch.setVisibility(View.GONE);
            rlBackButtonHectorNotFind.setVisibility(View.VISIBLE);

            // Calls the activity after onBackPressed, relying on the fragment still being attached
            // at that point.
            buttonBackHectorNotFind.setOnClickListener(v -> {
                getActivity().onBackPressed();
                ((SearchHectorActivity) getActivity()).verifyBluetoothPermission();
            });

            buttonHomeHectorNotFind.setOnClickListener(v -> {
                EventBus eventBus = EventBus.getDefault();
                Tools.returnHectorList(getActivity(), eventBus);
            });
        } else {
            buttonBackHectorNotFindFirstLaunch.setVisibility(View.VISIBLE);
            rlBackButtonHectorNotFind.setVisibility(View.GONE);
            // On first launch there is no home button, so this is the only way back to searching.
            buttonBackHectorNotFindFirstLaunch.setOnClickListener(v -> {
                getActivity().onBackPressed();
                ((SearchHectorActivity) getActivity()).verifyBluetoothPermission();
            });
        }

        return view;
    }

}
