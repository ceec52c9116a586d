/*
 * Runs the device search flow in one frame, swapping fragments and keeping a back stack keyed by
 * each fragment's class name. It starts on SearchHectorFragment, and other screens switch to the
 * error or not-found view through setFragment. The location permission goes through the generated
 * dispatcher; when it is granted, verifyBluetoothPermission finds the search fragment by its tag
 * and starts the scan.
 */
package com.milelia.hector.activity;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.milelia.hector.HectorApplication;
import com.milelia.hector.R;
import com.milelia.hector.service.NewHectorService;
import com.milelia.hector.util.IntentUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SearchHectorActivity extends AppCompatActivity {
	
	private static final String TAG = SearchHectorActivity.class.getSimpleName();
	
	// Constants
	public static final int FRAGMENT_ERROR = 1;
	public static final int FRAGMENT_NOT_FIND = 2;
	
	// Attributes
	private NewHectorService mService;
	
	// Views
	private FrameLayout fragmentContainer;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_hector);
		
		// Exposed to the hosted fragments through getService.
		mService = ((HectorApplication) getApplicationContext()).getNewHectorService();
		
		fragmentContainer = findViewById(R.id.fromSearchToMessageFrame);
		
		Fragment searchHectorFragment = new SearchHectorFragment();
		replaceFragment(searchHectorFragment);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	
	public NewHectorService getService() {
		return mService;
	}
	
	@Override
	public void onBackPressed() {
		// A single entry means only the first fragment is left, so the activity finishes rather
		// than popping to an empty frame.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
			IntentUtil.backAnimation(SearchHectorActivity.this);
		} else if (getFragmentManager().getBackStackEntryCount() > 1) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
	
	public void setFragment(int position) {
		Fragment fragment = null;
		switch (position) {
			case FRAGMENT_ERROR:
				fragment = new SearchHectorFragmentError();
				break;
			case FRAGMENT_NOT_FIND:
				fragment = new SearchHectorFragmentNotFind();
				break;
			default:
				Toast.makeText(getApplicationContext(), "Error, there are no fragments here.", Toast.LENGTH_SHORT).show();
				break;
		}
		replaceFragment(fragment);
	}
	
	/**
	 * The class name serves as both tag and back-stack name. If an entry with that name exists,
	 * the stack pops back to it, keeping it, and the new instance is dropped: a stack of search
	 * then error, given a new search fragment, ends as search alone.
	 */
	public void replaceFragment(Fragment fragment) {
		String backStateName = fragment.getClass().getName();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		boolean fragmentPopped = fragmentManager.popBackStackImmediate(backStateName, 0);
		
		if (!fragmentPopped) {
			FragmentTransaction tx = fragmentManager.beginTransaction();
			tx.setCustomAnimations(R.anim.activity_in, R.anim.activity_out, R.anim.activity_back_in, R.anim.activity_back_out);
			tx.replace(R.id.fromSearchToMessageFrame, fragment, backStateName);
			tx.addToBackStack(backStateName);
			tx.commit();
		}
	}
	
	/**
	 * Starts the Bluetooth scan once the location permission is granted
	 */
	@NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION})
	public void verifyBluetoothPermission() {
		// The lookup works because replaceFragment tags each fragment with its class name.
		SearchHectorFragment fragment = (SearchHectorFragment) getSupportFragmentManager().findFragmentByTag(SearchHectorFragment.class.getName());
		fragment.scanBluetooth();
	}
	
	/**
	 * Forwards permission results to the PermissionsDispatcher library
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result so a grant can run verifyBluetoothPermission.
		SearchHectorActivityPermissionsDispatcher.onRequestPermissionsResult(SearchHectorActivity.this, requestCode, grantResults);
	}
}
