/*
 * Shows six tabs of finished output files, one OutputListFragment per output folder, and passes
 * search, sort, order and selection actions from the search/menu base class to whichever tab is
 * showing. The tabs are built only after the permission check succeeds, so viewPager, adapter and
 * mHandler stay null until permissionGrunted runs. The last search term, sort choice and order are
 * kept in fields so that changing tabs can apply them again to the newly shown page after a short
 * delay. For users who are not subscribed, the ad holder is filled after a delay with a banner, or
 * with a cross-promo banner when there is no network, ads are disabled for suspicious activity, or
 * cross-promo is allowed.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.ViewPagerAdapter;
import com.draranor.audio_video_manager.fragment.OutputListFragment;
import com.draranor.audio_video_manager.module.SearchManagerModule;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.KpAdActivityMonitor;
import com.cyvirex.promolab.MRCrossBannerController;

public class OutputsActivity extends SearchManagerModule implements OutputListFragment.ActionModeListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;


    private ViewPagerAdapter adapter;
    private Handler mHandler;
    private KPBannerController mKpBannerController;

    /**
     * Last values the user applied; both stay null until the first search or sort, and any
     * non-null one among these and orderBy makes a tab change reload.
     */
    private String searchTerm, sortIn;
    private OrderBy orderBy;
    /**
     * Refreshed by updateCurrentFragment before every forward, because the shown page changes as
     * the user swipes.
     */
    private Fragment currentFragment;
    private String order;
    private static String FOCUS_SELECTOR = "focusSelector";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outputs);

        // getSupportActionBar() can return null; the NullPointerException is caught so the title
        // and up-arrow setup is simply skipped.
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getResources().getString(R.string.outputs));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The navigation arrow goes through onBackPressed so the counter reset there runs as well.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The answer arrives through permissionGrunted or permissionNotGrunted; the pager is built
        // only in the granted case.
        checkPermission();

        // Ad loading starts here whatever the permission outcome.
        if(!isSubscribedUser()) initAdLoader();
    }

    @Override
    public void permissionGrunted() {
        // Directories are made before setupOutputs creates the fragments.
        Utils.makeAllDirs();
        setupOutputs();
    }

    @Override
    public void permissionNotGrunted() {
        onBackPressed();
    }


    private void setupOutputs() {
        viewPager = findViewById(R.id.viewpager);
        // The pager gets its adapter before setupWithViewPager so the tabs are built from its
        // pages.
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);



        tabLayout.setupWithViewPager(viewPager);
        // Created only here; dismissActionMode and the tab reload both post to this handler.
        mHandler = new Handler();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The 500 ms delay lets the reload's lookup of the current page run after the
                // selection has settled rather than inside the callback.
                if (searchTerm != null || sortIn != null || orderBy != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reload(searchTerm, orderBy, sortIn);
                        }
                    }, 500);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                // The tab being left closes its action mode, found by its own position rather than
                // the current one.
                dismissActionMode(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    /**
     * After 500 ms the page at that position may no longer be attached, which gives null and is
     * skipped; any exception, such as a failed cast, is swallowed.
     */
    private void dismissActionMode(final int position) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment fragment = getLastFragment(position);
                    if (fragment != null)
                        ((OutputListFragment) fragment).dismisActionMode();
                } catch (Exception e) {

                }

            }
        }, 500);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Hides an entry that the base class's menu contains; this assumes findItem returns it.
        MenuItem defaultFilePickerItem = menu.findItem(R.id.action_default_file_picker);
        defaultFilePickerItem.setVisible(false);
        return true;
    }


    /**
     * Maps a processor type to a tab index, so the cases must match the order of addFragment calls
     * in setupViewPager. The type comes from the FOCUSED_TAB extra whenever any extras exist,
     * otherwise from the saved recent type. Extras without that key give null, and a failed cast
     * leaves the default; both end at AUDIO_CUTTER, index 0.
     */
    private int getSelectedTab() {
        ProcessorsFactory.ProcessorType selectedTabProcessorType = ProcessorsFactory.ProcessorType.AUDIO_CUTTER;

        try {
            if (getIntent().getExtras() != null)
                selectedTabProcessorType = (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("FOCUSED_TAB");
            else selectedTabProcessorType = SharedPref.getRecentProcessorType(this);
        } catch (Exception e) {

        }
        if (selectedTabProcessorType == null)
            selectedTabProcessorType = ProcessorsFactory.ProcessorType.AUDIO_CUTTER;

        switch (selectedTabProcessorType) {
            case AUDIO_CUTTER:
                return 0;
            case AUDIO_CONVERTER:
                return 1;
            case AUDIO_MERGER:
                return 2;
            case VIDEO_TO_AUDIO:
                return 3;
            case VIDEO_CONVERTER:
                return 4;
            case VIDEO_CUTTER:
                return 5;
            // Any other processor type opens the first tab.
            default:
                return 0;
        }
    }

    private void setFocusOnSpecificTab() {
        viewPager.setCurrentItem(getSelectedTab());
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The id given to each fragment equals its position, which getFragment(int) and the tag
        // lookups rely on.
        adapter.addFragment(getFragment(MetaData.AUDIO_CUTTER_DIR, 0), getResources().getString(R.string.audio_trimmer));
        adapter.addFragment(getFragment(MetaData.AUDIO_CONVERTER_DIR, 1), getResources().getString(R.string.audio_converter));
        adapter.addFragment(getFragment(MetaData.AUDIO_MERGER_DIR, 2), getResources().getString(R.string.audio_merger));
        adapter.addFragment(getFragment(MetaData.VIDEO_TO_AUDIO_DIR, 3), getResources().getString(R.string.video_to_audio));
        adapter.addFragment(getFragment(MetaData.VIDEO_CONVERTER_DIR, 4), getResources().getString(R.string.video_converter));
        adapter.addFragment(getFragment(MetaData.VIDEO_CUTTER_DIR, 5), getResources().getString(R.string.video_cutter));
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on either side alive; from tab 0, tabs 4 and 5 may not exist
        // yet, so tag lookups for them return null.
        viewPager.setOffscreenPageLimit(3);
        setFocusOnSpecificTab();
    }

    private Fragment getFragment(String folderName, int fragmentId) {
        Bundle bundle = new Bundle();
        bundle.putString("FOLDER_NAME", folderName);
        bundle.putInt("FRAGMENT_ID", fragmentId);
        OutputListFragment outputListFragment = new OutputListFragment();
        outputListFragment.setArguments(bundle);
        return outputListFragment;
    }

    /**
     * Returns null before the adapter exists, that is, until permission has been granted.
     */
    public Fragment getFragment(int fragmentId) {
        if (adapter == null) return null;
        return adapter.getItem(fragmentId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller exists only if showKPBannerAd built it; the cross-promo path leaves it
        // null.
        if (mKpBannerController != null) mKpBannerController.onBannerDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null) mKpBannerController.onBannerPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKpBannerController != null) mKpBannerController.onBannerResume();
        // The ad-disable state is checked again on every resume, so a banner shown earlier can be
        // replaced by cross-promo.
        removeBannerOnAdDisable();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private void initAdLoader() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen left before the delay gets no banner.
                if (isDestroyed()) return;
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);

                // Read when the delay expires, not when the screen was created.
                boolean tooManyClick = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(OutputsActivity.this);

                if (KPUtils.isNetworkPresent(OutputsActivity.this) && !tooManyClick && !KPCrossUtils.canShowCrossPromo(OutputsActivity.this)) {
                    showKPBannerAd();
                }
                else {
                    showKPCrossPromoAd();
                }
            }
        }, MetaData.BANNER_AD_CALL_DELAY);
    }

    private void showKPBannerAd() {
        try {
            // If building throws, the field keeps its previous value (null on the first call), so
            // the lifecycle forwards are skipped.
            mKpBannerController = new KPBannerController.Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd() {
        // This controller is not kept in a field, so it receives no pause, resume or destroy
        // calls.
        MRCrossBannerController crossBannerController = new MRCrossBannerController(this);
        crossBannerController.loadMRBannerController(findViewById(R.id.ad_holder));
    }

    private void showInterstitialAd() {
        boolean tooManyClick = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this);
        // The full-screen ad is shown only while ads are not disabled for suspicious activity.
        if (!tooManyClick) {
            FullScreenAd.getInstance(this).showFullScreenAd(this);
        }
    }

    @Override
    public void sortIn(String query) {
        // Each forwarder stores the value first, then pushes it to the current page; any
        // exception, including a cast failure, is swallowed.
        try {
            sortIn = query;
            updateCurrentFragment();
            if (currentFragment != null) ((OutputListFragment) currentFragment).sortIn(query);
        } catch (Exception e) {
        }
    }

    @Override
    public void reload(String query, OrderBy order, String sortIn) {
        try {
            searchTerm = query;
            updateCurrentFragment();
            if (currentFragment != null)
                ((OutputListFragment) currentFragment).reload(query, orderBy, sortIn);
        } catch (Exception e) {
        }

    }

    @Override
    public void performSearch(String searchTerm) {
        try {
            this.searchTerm = searchTerm;
            updateCurrentFragment();
            if (currentFragment != null)
                ((OutputListFragment) currentFragment).performSearch(searchTerm);
        } catch (Exception e) {
        }
    }


    private void updateCurrentFragment() {
        currentFragment = getCurrentFragment();
    }

    public Fragment getCurrentFragment() {
        // Looks up the page by the tag a fragment pager gives its pages, "android:switcher:<pager
        // id>:<position>"; this returns null when no fragment with that tag is attached.
        String tag = "android:switcher:" + R.id.viewpager + ":" + viewPager.getCurrentItem();
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public Fragment getLastFragment(int position) {
        try {
            String tag = "android:switcher:" + R.id.viewpager + ":" + position;
            return getSupportFragmentManager().findFragmentByTag(tag);
        } catch (Exception e) {
            // On failure it falls back to whatever page is showing now.
            return getCurrentFragment();
        }
    }

    @Override
    public void updateOrder(OrderBy order) {
        try {
            orderBy = order;
            updateCurrentFragment();
            if (currentFragment != null)
                ((OutputListFragment) currentFragment).orderBy(order);

        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Static value set every time this screen is left; it is read elsewhere.
        MetaData.MAIN_PAGE_ENTRY_COUNTER = 5;

    }

    @Override
    public void deleteRows(SparseBooleanArray checkedItemPositions) {
        // Unlike the search and sort forwarders, these three are not wrapped in try, so exceptions
        // reach the caller.
        updateCurrentFragment();
        if (currentFragment != null)
            ((OutputListFragment) currentFragment).deleteRows(checkedItemPositions);
    }

    @Override
    public void shareFiles(SparseBooleanArray checkedItemPositions) {
        updateCurrentFragment();
        if (currentFragment != null)
            ((OutputListFragment) currentFragment).shareFiles(checkedItemPositions);
    }

    @Override
    public void setNullToActionMode() {
        updateCurrentFragment();
        if (currentFragment != null) ((OutputListFragment) currentFragment).setNullToActionMode();

    }

    private boolean isSubscribedUser() {
        // Reads a static, app-wide user type.
        return User.type == User.Type.SUBSCRIBED;
    }

    private void resetSortInOption() {
        supportInvalidateOptionsMenu();
    }

    public void removeBannerOnAdDisable() {
        boolean disabled = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this);
        try {
            // Only non-subscribers whose ads are disabled lose the banner: it is destroyed, the
            // holder is emptied and cross-promo goes in its place. Any exception, for example a
            // missing holder, is ignored.
            if (!isSubscribedUser() && disabled) {
                if (mKpBannerController != null) mKpBannerController.onBannerDestroy();
                LinearLayout adContainer = findViewById(R.id.ad_holder);
                adContainer.removeAllViews();
                showKPCrossPromoAd();
            }
        } catch (Exception ignored) {

        }
    }
}
