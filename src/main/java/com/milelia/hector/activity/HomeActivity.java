/*
 * Hosts the main screen for one selected device, with four tabs, a side drawer and live sensor
 * readings. onCreate seeds a default category once behind a shared-preference flag, reads the last
 * selected device id from PrefManager and posts it as a sticky HectorEvent. It then checks
 * Bluetooth, builds the tabs and drawer, and registers with the EventBus. While the activity is
 * resumed, two receivers take Bluetooth state changes and sensor-read broadcasts; hectorDidUpdate
 * caches temperature and pressure for the home fragment, and onHectorEvent replays them. Every
 * exit path that leaves through comeBackList clears sticky events and returns RESULT_OK.
 */
package com.milelia.hector.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.tabs.TabLayout;
import com.milelia.hector.HectorApplication;
import com.milelia.hector.R;
import com.milelia.hector.adapter.AdapterTabs;
import com.milelia.hector.adapter.CustomDrawerAdapter;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.event.HectorEvent;
import com.milelia.hector.event.TabBarEvent;
import com.milelia.hector.model.DrawerItem;
import com.milelia.hector.room.Category;
import com.milelia.hector.room.DatabaseClient;
import com.milelia.hector.service.NewHectorService;
import com.milelia.hector.util.IntentUtil;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.ReceiverManager;
import com.milelia.hector.util.Tools;
import com.milelia.hector.view.BadgeTabLayout;
import com.milelia.hector.view.CustomViewPager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeActivity extends AppCompatActivity {
	
	private static final String TAG = HomeActivity.class.getSimpleName();
	
	/**
	 * Broadcast once from each onCreate; nothing in this class listens for it.
	 */
	public static final String ACTION_START_BG_SERVICE = "com.calnolio.ACTION_START_BG_SERVICE";
	
	// Variables
	private boolean isBadgeTempVisible;
	private boolean isBadgeHumiVisible;
	/**
	 * Last temperature received; it stays null until the first temperature broadcast, and
	 * onHectorEvent passes it on as is.
	 */
	private Double temperature;
	/**
	 * Last pressure received, 0 until the first pressure broadcast.
	 */
	private int pressure;
	/**
	 * Index of the tab last selected by the user, 0 before any change; onTabBarEvent reads it.
	 */
	private int positionTab;
	/**
	 * Read once in onCreate; initList looks the device up again with it.
	 */
	private Long hectorId;
	
	// Attributes
	private PrefManager prefManager;
	private BluetoothAdapter mBluetoothAdapter;
	private NewHectorService mService;
	private ReceiverManager receiverManager;
	private EventBus bus = EventBus.getDefault();
	private AdapterTabs adapterTabs;
	
	// Views
	private ListView mDrawerList;
	private BadgeTabLayout tabLayout;
	public DrawerLayout mDrawerLayout;
	private List<DrawerItem> dataList = new ArrayList<>();
	
	// Broadcast Receiver
	private final BroadcastReceiver mNewHectorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered only between onResume and onPause, so readings broadcast while paused
			// never reach the fragments.
			hectorDidUpdate(intent);
		}
	};
	
	/**
	 * Icon order matches tab index 0 to 3 as used by setupTabIconsAndBadges.
	 */
	private ArrayList<Integer> tabIconsId = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		
		/* SharedPreference to check if categories are already created */
		SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		// A missing key yields the default text, so only a stored "valide" counts as already
		// seeded.
		String savedDefaultName = sharedPreferences.getString("name", "No name defined");//"No name defined" is the default value.
		
		/* Create first categories */
		if (!savedDefaultName.equals("valide")) {
			// On first launch the default category is inserted on a background thread.
			insertStartCategoryAsyncTask();
		}
		// The flag is written right after the check, without waiting for the insert, so later
		// launches skip seeding.
		SharedPreferences.Editor editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit();
		editor.putString("name", "valide");
		editor.apply();
		Log.d("shared", savedDefaultName);
		sendBroadcast(new Intent(ACTION_START_BG_SERVICE));
		
		// Receivers
		receiverManager = ReceiverManager.init(this);
		
		// Prefs
		prefManager = new PrefManager(this);
		
		// Retrieve database information
		hectorId = prefManager.getLastHectorSelected();
		// Fetched now for the battery and connection checks at the end of onCreate.
		Hector hector = HectorManager.findById(this, hectorId);
		
		// Post the selected Hector as a sticky event
		bus.postSticky(new HectorEvent(hectorId));
		
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// With no manager the adapter stays null, which checkBluetoothState treats as no Bluetooth
		// at all.
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		
		// If Bluetooth is missing or off, comeBackList finishes the activity, but onCreate still
		// runs to its end and builds the views.
		checkBluetoothState();
		
		// Initialize TabLayout icons
		tabIconsId.add(R.drawable.home);
		tabIconsId.add(R.drawable.temperature);
		tabIconsId.add(R.drawable.humidite);
		tabIconsId.add(R.drawable.pression);
		
		mDrawerLayout = findViewById(R.id.drawerLayout);
		mDrawerList = findViewById(R.id.left_drawer);
		tabLayout = findViewById(R.id.tabLayout);
		
		CustomViewPager viewPager = findViewById(R.id.viewPager);
		
		// Four pages, one per icon in tabIconsId.
		adapterTabs = new AdapterTabs(getSupportFragmentManager(), 4);
		
		viewPager.setAdapter(adapterTabs);
		// A limit of four keeps every page attached, so the home, temperature and humidity
		// fragments can take updates whatever tab is shown.
		viewPager.setOffscreenPageLimit(4);
		// Swiping is off, so pages change only through the tabs.
		viewPager.setPagingEnabled(false);
		
		tabLayout.setupWithViewPager(viewPager);
		
		// Calls super so the pager still follows the tab, then records the position for
		// onTabBarEvent.
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				super.onTabSelected(tab);
				positionTab = tab.getPosition();
			}
		});
		
		// Initialize Hector Service
		mService = ((HectorApplication) getApplicationContext()).getNewHectorService();
		
		// Must fill dataList before the drawer adapter is built from it.
		initList();
		CustomDrawerAdapter adapter = new CustomDrawerAdapter(this, dataList);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener((parent, view, position, id) -> selectItem(position));
		
		setupTabIconsAndBadges();
		// Registering delivers sticky events at once, including the HectorEvent posted above, so
		// it comes after adapterTabs and tabLayout are set, which the handlers use.
		bus.register(this);
		
		// Dialog if hector battery is low
		if (hector.getBatteryLevel() != null && hector.getBatteryLevel() <= 2.2f) {
			// The threshold is inclusive, so a level of 2.2 shows the dialog; a null level shows
			// nothing.
			dialogBattery();
		}
		
		// Get hector data history if connected
		if (hector.getState()) {
			// History is requested only when the device state is true and the application holds a
			// service.
			if (mService != null) {
				mService.getHistory();
			}
		}
	}
	
	// ---- First launch setup
	
	@SuppressLint("StaticFieldLeak")
	private void insertStartCategoryAsyncTask() {
		// Inserts the default category off the main thread; onPostExecute adds nothing beyond the
		// base call.
		class InsertCategoryLabel extends AsyncTask<Void, Void, Void> {
			
			@Override
			protected Void doInBackground(Void... voids) {
				Category category = new Category();
				category.setCatlabel(getResources().getString(R.string.default_folder_name));
				
				// The database singleton is reached through the base context.
				DatabaseClient.getInstance(getBaseContext())
						.getAppDatabase()
						.daoAccess()
						.insertCategory(category);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
			}
		}
		
		InsertCategoryLabel insertCategoryLabel = new InsertCategoryLabel();
		insertCategoryLabel.execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Both receivers are paired with the unregister calls in onPause through the same
		// ReceiverManager.
		receiverManager.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		receiverManager.registerReceiver(mNewHectorReceiver, makeGattUpdateIntentFilter());
		if (mService != null) {
			// A signal-strength read is requested on every resume while a service exists.
			mService.readRssi();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		receiverManager.unregisterReceiver(mReceiver);
		receiverManager.unregisterReceiver(mNewHectorReceiver);
	}
	
	/**
	 * Holds the four actions that hectorDidUpdate switches on; a new action needs a case there
	 * too.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.milelia.hector.ACTION_HUMIDITY_DID_READ");
		intentFilter.addAction("com.milelia.hector.ACTION_PRESSURE_DID_READ");
		intentFilter.addAction("com.milelia.hector.ACTION_TEMPERATURE_DID_READ");
		intentFilter.addAction("com.milelia.hector.ACTION_DEVICE_DID_DISCONNECTED");
		return intentFilter;
	}
	
	// ---- Setup TabLayout
	
	private void setupTabIconsAndBadges() {
		// Tabs 1 and 2 are built with a badge count of 1; tabs 0 and 3 get no badge.
		tabLayout.with(0)
				.icon(tabIconsId.get(0))
				.noBadge()
				.badgeCount(0)
				.build();
		
		tabLayout.with(1)
				.icon(tabIconsId.get(1))
				.hasBadge()
				.badgeCount(1)
				.build();
		
		tabLayout.with(2)
				.icon(tabIconsId.get(2))
				.hasBadge()
				.badgeCount(1)
				.build();
		
		tabLayout.with(3)
				.icon(tabIconsId.get(3))
				.noBadge()
				.badgeCount(0)
				.build();
		
		// Both badges start hidden and are shown only through onTabBarEvent.
		tabLayout.with(1).displayBadge(false);  // hide tab badge temperature
		tabLayout.with(2).displayBadge(false); // hide tab badge humidity
	}
	
	/**
	 * Sets the temperature badge, reads its visibility back from the tab, and hands that value to
	 * the temperature fragment, so the fragment follows what the tab really shows.
	 */
	private void updateTabBarTempAndBadge(boolean isUpdate) {
		if (isUpdate) {
			tabLayout.with(1).displayBadge(true);
		} else {
			tabLayout.with(1).displayBadge(false);
		}
		isBadgeTempVisible = tabLayout.with(1).isDisplay();
		adapterTabs.temperatureFragment.updateBadge(isBadgeTempVisible);
	}
	
	/**
	 * Same steps as the temperature version, for tab 2 and the humidity fragment.
	 */
	private void updateTabBarHumiAndBadge(boolean isUpdate) {
		if (isUpdate) {
			tabLayout.with(2).displayBadge(true);
		} else {
			tabLayout.with(2).displayBadge(false);
		}
		isBadgeHumiVisible = tabLayout.with(2).isDisplay();
		adapterTabs.humidityFragment.updateBadge(isBadgeHumiVisible);
	}
	
	// ---- DRAWER
	
	@Override
	public void onBackPressed() {
		// If either drawer view is null, back does nothing.
		if ((mDrawerLayout != null) && (mDrawerList != null)) {
			// With the drawer open and item 4 (Contact) checked, back leaves the screen instead of
			// closing the drawer.
			if ((mDrawerLayout.isDrawerOpen(GravityCompat.START)) && (mDrawerList.isItemChecked(4))) {
				comeBackList();
			} else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
			} else {
				comeBackList();
			}
		}
	}
	
	/**
	 * Leaves through super.onBackPressed, which skips the override above and so cannot loop back
	 * into it.
	 */
	private void comeBackList() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		setResult(RESULT_OK, intent);
		// Clears every sticky event on the default bus, including the HectorEvent posted in
		// onCreate.
		bus.removeAllStickyEvents();
		super.onBackPressed();
		// The exit animation is applied after the finish call.
		IntentUtil.backAnimation(HomeActivity.this);
	}
	
	@SuppressLint("StringFormatMatches")
	public void selectItem(int position) {
		// The flag is set for every position, including Contact and Disconnect.
		prefManager.setFromNavMenu(true);
		switch (position) {
			case 0:
				IntentUtil.goIntent(HomeActivity.this, SettingsActivity.class);
				break;
			case 1:
				IntentUtil.goIntent(HomeActivity.this, EnregistrementsActivity.class);
				break;
			case 2:
				IntentUtil.goIntent(HomeActivity.this, CalibrationActivity.class);
				break;
			case 3:
				IntentUtil.goIntent(HomeActivity.this, ExportActivity.class);
				break;
			case 4:
				// Case 4 fills the contact format string with the app version, SDK level, model
				// and manufacturer, then offers a mail chooser with that text.
				String infos = String.format(getResources().getString(R.string.contact_version_name_info), "2.4.2", Build.VERSION.SDK_INT,
				                             Build.MODEL, Build.MANUFACTURER);
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@company.example", null));
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_mail_subject));
				mailIntent.putExtra(Intent.EXTRA_TEXT, infos);
				startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.contact_support_mail)));
				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				break;
			case 5:
				IntentUtil.goIntent(HomeActivity.this, AboutActivity.class);
				break;
			case 6:
				// Leaves as the back path does, so the list disconnects the cube.
				comeBackList();
				break;
			default:
				// Any position past 6 falls back to the back behaviour.
				onBackPressed();
				break;
		}
	}
	
	/**
	 * The add order fixes each item's position: 0 settings, 1 notes, 2 calibrations, 3 export, 4
	 * contact, 5 about, 6 disconnect. selectItem and the index-4 check in onBackPressed rely on
	 * it.
	 */
	private void initList() {
		VectorDrawableCompat settingsDrawable = VectorDrawableCompat.create(getResources(), R.drawable.parametres, null);
		VectorDrawableCompat calibrationDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_calibration, null);
		VectorDrawableCompat exportFilesDrawable = VectorDrawableCompat.create(getResources(), R.drawable.export, null);
		VectorDrawableCompat contactDrawable = VectorDrawableCompat.create(getResources(), R.drawable.contact, null);
		VectorDrawableCompat aboutDrawable = VectorDrawableCompat.create(getResources(), R.drawable.apropos, null);
		VectorDrawableCompat exitDrawable = VectorDrawableCompat.create(getResources(), R.drawable.close_hector, null);
		VectorDrawableCompat folderDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_enregistrer, null);
		
		DrawerItem settingsMenu = new DrawerItem(getResources().getString(R.string.settings), settingsDrawable);
		DrawerItem exportFilesMenu = new DrawerItem(getResources().getString(R.string.export), exportFilesDrawable);
		
		Hector hector = HectorManager.findById(this, hectorId);
		
		// When the device state is false, the settings and export items are marked blocked.
		if (!hector.getState()) {
			settingsMenu.setBlocked(true);
			exportFilesMenu.setBlocked(true);
		}
		
		dataList.add(settingsMenu);
		dataList.add(new DrawerItem(getResources().getString(R.string.mes_notes), folderDrawable));
		dataList.add(new DrawerItem(getResources().getString(R.string.calibrations), calibrationDrawable));
		dataList.add(exportFilesMenu);
		dataList.add(new DrawerItem(getResources().getString(R.string.contact), contactDrawable));
		dataList.add(new DrawerItem(getResources().getString(R.string.about), aboutDrawable));
		dataList.add(new DrawerItem(getResources().getString(R.string.hector_menu_disconnect), exitDrawable));
	}
	
	/**
	 * A first call opens the drawer; a call while it is already open locks it open.
	 */
	public void initNavMenu() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
		} else {
			mDrawerLayout.openDrawer(GravityCompat.START);
		}
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so view inflation passes through it.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered before super so no event handler runs during teardown.
		bus.unregister(this);
		super.onDestroy();
	}
	
	// ---- Event bus
	
	@Subscribe(sticky = true)
	public void onHectorEvent(HectorEvent event) {
		// Only events marked as back-from-settings replay the cached readings; temperature can
		// still be null here.
		if (event.isBackFromSetting()) {
			adapterTabs.homeFragment.updateTemp(temperature);
			adapterTabs.homeFragment.updatePressure(pressure);
		}
	}
	
	@Subscribe(sticky = true)
	public void onTabBarEvent(TabBarEvent event) {
		// Each flag shows or hides its own badge every time, so an event always sets both badges.
		if (event.isTempUpdate()) {
			updateTabBarTempAndBadge(true);
		} else {
			updateTabBarTempAndBadge(false);
		}
		
		if (event.isHumiUpdate()) {
			updateTabBarHumiAndBadge(true);
		} else {
			updateTabBarHumiAndBadge(false);
		}
		
		// Selects the tab at positionTab again when it is still the selected one; before any tab
		// change this is tab 0.
		if (tabLayout.with(positionTab).isSelected()) {
			tabLayout.with(positionTab).select();
		}
	}
	
	/**
	 * Manage event from Hector device service
	 *
	 * @param intent divide temp/press/hum event
	 */
	private void hectorDidUpdate(Intent intent) {
		final String action = intent.getAction();
		if (action != null) {
			switch (action) {
				case "com.milelia.hector.ACTION_HUMIDITY_DID_READ":
					// Humidity is passed on without being cached, so onHectorEvent cannot replay
					// it; a missing extra yields 0.
					int humi = intent.getIntExtra("com.calnolio.le.EXTRA_DATA", 0);
					if ((adapterTabs != null) && (adapterTabs.homeFragment != null)) {
						adapterTabs.homeFragment.updateHumi(humi);
					}
					break;
				case "com.milelia.hector.ACTION_TEMPERATURE_DID_READ":
					// Cached so onHectorEvent can push it again later; a missing extra yields 0.0.
					temperature = intent.getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0);
					if ((adapterTabs != null) && (adapterTabs.homeFragment != null)) {
						adapterTabs.homeFragment.updateTemp(temperature);
					}
					break;
				case "com.milelia.hector.ACTION_PRESSURE_DID_READ":
					// Cached for the same replay; a missing extra yields 0.
					pressure = intent.getIntExtra("com.calnolio.le.EXTRA_DATA", 0);
					if ((adapterTabs != null) && (adapterTabs.homeFragment != null)) {
						adapterTabs.homeFragment.updatePressure(pressure);
					}
					break;
				case "com.milelia.hector.ACTION_DEVICE_DID_DISCONNECTED":
					// A disconnect hands control to Tools to go back to the device list.
					Tools.returnHectorList(this, bus);
					break;
			}
		}
	}
	
	private void checkBluetoothState() {
		// Check device has Bluetooth and that it is turned on. Runs in onCreate before the drawer
		// fields are set, so it leaves through comeBackList, not onBackPressed.
		if (mBluetoothAdapter == null) {
			Log.d(TAG, "Ble non disponible");
			// With no adapter the activity is finished and the user gets a toast; when Bluetooth
			// is only switched off, it leaves without one.
			comeBackList();
			Toast.makeText(this, getResources().getText(R.string.check_ble_text), Toast.LENGTH_LONG).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			comeBackList();
			Log.d(TAG, "Ble non activé");
		}
	}
	
	/**
	 * Manage Bluetooth state in HomeActivity
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ((action != null) && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// Both OFF and ON re-run the check, and ON passes quietly when the adapter is
				// enabled; the turning-on and turning-off states are ignored.
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						checkBluetoothState();
						break;
					case BluetoothAdapter.STATE_ON:
						checkBluetoothState();
						break;
				}
			}
		}
	};
	
	// ---- Dialogs
	
	private void dialogBattery() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.low_battery_title));
		builder.setMessage(getResources().getString(R.string.low_battery_message));
		// OK only dismisses; nothing else reacts to it.
		builder.setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.dismiss());
		
		// create AlertDialog
		final AlertDialog dialog = builder.create();
		
		// show it
		dialog.show();
		
		// stretch the positive button to full width
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// The button is fetched after show(), once the dialog's views exist; its layout params are
		// cast to LinearLayout so the width can be set to fill the row.
		LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		positiveButtonLL.width = ViewGroup.LayoutParams.MATCH_PARENT;
		positiveButton.setLayoutParams(positiveButtonLL);
	}
	
}
