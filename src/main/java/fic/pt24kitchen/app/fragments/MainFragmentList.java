package fic.pt24kitchen.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.adapters.MainAdapter;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.AppManager;
import fic.pt24kitchen.app.utils.BannerUtils;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

/*
 * MainListFragment
 * 
 * Displays the main menu fragment
 * 
 * No menu
 */
public final class MainFragmentList extends SherlockFragment {

	/** Key that stores the current selected position of the list **/
	private static final String KEY_SELECTION = "KEY_SELECTION";

	/** Current selected position of the list **/
	private int selectedPosition = 0;

	/** screen width in pixels **/
	private int displayWidth;

	/**
	 * main adapter **/
	private MainAdapter mainAdapter;

	/** private boolean that markes if the flow is for tablet or not **/
	private boolean isTablet;

	/** the fragment's parent layout **/
	private View parentLayout;

	/** private Linear layout with the footer layout (cannot be null) **/
	private LinearLayout bannerLayout;

	private View headerView;

	private IAdContext adContext;

	private IConstants adConstants;

	/** ad size string ("widthxheight") **/
	private String customId;

	/** Interface used to pass the click through to the Main activity **/
	public static interface Callback {
		public abstract void selectPosition(int position);
	}

	/** Callback listener from the MainActivity **/
	private Callback listener;

	/**
	 * Constructor
	 */
	public MainFragmentList() {
	}

	/**
	 * sets a callback listener to send the click events to the MainActivity
	 * 
	 * @param listener
	 */
	public void setListener(Callback listener) {
		this.listener = listener;
	}

	/**
	 * called before the activity is destroyed
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreateView, so the tablet highlight survives recreation.
		outState.putInt(KEY_SELECTION, selectedPosition);
	}

	/**
	 * called to create the view of the fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.isTablet = getResources().getBoolean(R.bool.isTablet);
		mainAdapter = new MainAdapter(getActivity().getApplicationContext());

		// Get the current selected position from the stored selection, use 0
		// if the savedInstanceState is null
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTION)) {
			// Only a saved state holding the key overrides the default of 0.
			selectedPosition = savedInstanceState.getInt(KEY_SELECTION);
		}

		// if we're in tablet mode, set the highlighted position
		if (isTablet) {
			mainAdapter.setSelectedPosition(selectedPosition);
		}

		parentLayout = inflater.inflate(R.layout.fragment_main_list, container, false);
		ListView listView = (ListView) parentLayout.findViewById(R.id.listView);

		headerView = inflater.inflate(R.layout.header_main_list, null);

		if (isTablet) {
			// For tablet the banner goes in the fragment's footer layout
			bannerLayout = (LinearLayout) parentLayout.findViewById(R.id.footerLayout);
			setupBanner(parentLayout, bannerLayout);

			// add an empty view as header and footer of the listview
			View fakeView = new View(getActivity().getApplicationContext());
			// The same empty view serves as header and footer. It keeps the one-position offset
			// that the click handler's position - 1 relies on, matching the phone header.
			listView.addHeaderView(fakeView);
			listView.addFooterView(fakeView);
		} else {
			// For phone, add a footer item to the listview
			bannerLayout = (LinearLayout) LayoutInflater.from(getSherlockActivity().getApplicationContext()).inflate(R.layout.footer_main_list, null);
			setupBanner(parentLayout, bannerLayout);

			listView.addHeaderView(headerView);
			listView.addFooterView(bannerLayout);
		}

		// Set an item click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				// Don't use the click if it was in the header or the filler (grey area)
				if (position > 0 && position <= mainAdapter.getCount()) {
					selectedPosition = position - 1;
					// Notify the parent activity that the selected position changed.
					if (listener != null) {
						listener.selectPosition(selectedPosition);
					}
					if (isTablet) {
						mainAdapter.setSelectedPosition(selectedPosition);
					}
				}
			}
		});

		listView.setAdapter(mainAdapter);
		return parentLayout;
	}

	/**
	 * Setup the ad banner
	 * 
	 * @param parentLayout
	 *            base layout
	 * @param bannerLayout
	 *            banner layout
	 */
	public void setupBanner(final View parentLayout, final LinearLayout bannerLayout) {
		// get the window manager that sets the screen width in pixels
		WindowManager wm = getSherlockActivity().getWindowManager();
		// width of the display in pixels
		displayWidth = wm.getDefaultDisplay().getWidth();

		// -------------------- SETUP FREEWHEEL BANNER-------------------
		AppManager.getAdManager().setServer("6021c.v.fwmrm.net");
		AppManager.getAdManager().setNetwork(393756);
		adContext = AppManager.getAdManager().newContext();
		adConstants = adContext.getConstants();
		adContext.setProfile("YOUR_FREEWHEEL_PROFILE", null, null, null);
		adContext.addKeyValue("_fw_did_google_advertising_id", AppManager.getAdvertisementId());
		adContext.addKeyValue("dv", "f");

		String fwSiteSectionId = "24kitchen_" + getString(R.string.ad_section_country) + "_" + "mobile" + "_"
				+ (isTablet ? "android_tablet" : "android_phone") + "_" + "section";
		// The size string, for example "320x50", also serves as the slot's custom id.
		customId = BannerUtils.getAdWidth(getActivity()) + "x" + BannerUtils.getAdHeight(getActivity());

		adContext.setSiteSection(fwSiteSectionId, 0, 0, 0, 0);
		adContext.addSiteSectionNonTemporalSlot(customId, null, BannerUtils.getAdWidth(getActivity()), BannerUtils.getAdHeight(getActivity()),
				null, false, null, null);
		adContext.setActivity(getActivity());
		IEventListener requestCompleteListener = new IEventListener() {
			@Override
			public void run(IEvent event) {
				onRequestComplete(event);
			}
		};
		// The listener is registered before submitRequest so the completion event is not missed.
		adContext.addEventListener(adConstants.EVENT_REQUEST_COMPLETE(), requestCompleteListener);
		adContext.submitRequest(10.0);

		// Posted so it runs after the layout pass; before that bannerLayout.getWidth() is still 0.
		bannerLayout.post(new Runnable() {
			public void run() {
				if (isInLayout()) {
					// get the banner width and height in pixels
					int adBannerWidth = bannerLayout.getWidth();
					TypedValue baseRatioBanner = new TypedValue();
					getResources().getValue(R.dimen.banner_ad_ratio, baseRatioBanner, true);
					float ratio = baseRatioBanner.getFloat();
					// Height comes from width and the configured ratio. A 640px-wide banner with a
					// ratio of 4 gets 160px.
					int adBannerHeight = (int) (adBannerWidth / ratio);
					if (!isTablet) {
						// for the phone, resize the listview header and the
						// banner's height
						bannerLayout.setLayoutParams(new AbsListView.LayoutParams(adBannerWidth, adBannerHeight));
						// The phone header must be resized after the banner height is known,
						// because it fills the space the banner and list leave.
						int headerHeight = getMinimumHeaderHeight(parentLayout.getHeight(), adBannerHeight);
						headerView.setLayoutParams(new AbsListView.LayoutParams(displayWidth, headerHeight));
					} else {
						// and for the tablet, simply resize the banner's
						// layout
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
						lp.height = adBannerHeight;
						bannerLayout.setLayoutParams(lp);
					}
				}
			}
		});
	}

	/**
	 * display the loaded ad
	 * 
	 * @param event
	 *            - freewheel event
	 */
	public void onRequestComplete(IEvent event) {
		if (adContext.getSlotsByTimePositionClass(adConstants.TIME_POSITION_CLASS_DISPLAY()).size() == 0) {
			Log.e("interstitials", "size 0");
			// The response can arrive after the fragment is detached, and getResources needs it
			// attached.
			if (isAdded()) {
				bannerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_image));
			}
		} else {
			final ISlot nslot = adContext.getSlotsByTimePositionClass(adConstants.TIME_POSITION_CLASS_DISPLAY()).get(0);
			if (nslot != null) {
				// Add the slot to the banner, sized from dp to pixels
				bannerLayout.post(new Runnable() {
					public void run() {
						if (isInLayout()) {

							// The slot size is in dp and is scaled by screen density. A 320x50
							// slot at density 2.0 becomes 640x100 pixels.
							int adBannerWidth = (int) (nslot.getWidth() * getResources().getDisplayMetrics().density);
							int adBannerHeight = (int) (nslot.getHeight() * getResources().getDisplayMetrics().density);
							if (!isTablet) {
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(adBannerWidth, adBannerHeight);
								lp.gravity = Gravity.LEFT;
								bannerLayout.addView(nslot.getBase(), lp);
								// On phones the banner is rescaled so its pixel width matches the
								// screen width.
								BannerUtils.rescaleBanner(bannerLayout, BannerUtils.getResizedBannerRatio(displayWidth, adBannerWidth));
							} else {
								bannerLayout.addView(nslot.getBase());
							}
							nslot.play();
						}
					}
				});
			}
		}
	}

	/**
	 * Gets the header minimum height for the main list
	 * 
	 * @param contentHeight
	 *            - height of current content
	 * @param bannerHeight
	 *            - height of the banner
	 * @return an integer with the minimum header size
	 */
	private int getMinimumHeaderHeight(int contentHeight, int bannerHeight) {
		int headerList = AndroidUtils.getListViewHeight(getSherlockActivity().getApplicationContext(), mainAdapter);
		int headerHeight = getResources().getDimensionPixelSize(R.dimen.main_header_height);
		// The header grows to fill leftover space but never shrinks below main_header_height. With
		// content 1200, banner 100 and list 800, it becomes 300 if that exceeds the dimension.
		if (contentHeight - (bannerHeight + headerList) > headerHeight) {
			headerHeight = contentHeight - (bannerHeight + headerList);
		}
		return headerHeight;
	}

}
