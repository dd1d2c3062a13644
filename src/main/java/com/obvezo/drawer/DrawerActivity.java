/*
 * Base activity with a navigation drawer and a toolbar action bar. Subclasses supply the drawer
 * items and react to a chosen position. The drawer indicator is shown only while the fragment back
 * stack is empty; otherwise the home button pops the back stack. Back closes the drawer first,
 * then pops the back stack, and only then exits, which needs a second press within two seconds.
 * Any support action mode that is running is finished whenever the drawer's state changes.
 */
package com.obvezo.drawer;

import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class DrawerActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout mDrawerLeft;
    /**
     * Set while a support action mode is running, and null otherwise.
     */
    private ActionMode mActionMode;

    /**
     * Starts at 0, so the first back press at the root always shows the warning.
     */
    private long lastBackPressTime = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is requested before the layout is inflated.
        doRequestedOrientation();

        setContentView(R.layout.activity_drawer);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLeft = (RelativeLayout) findViewById(R.id.left_drawer);

        mDrawerList = (ListView) findViewById(R.id.list_view_drawer);
        // The items are read once, when the activity is created.
        mDrawerList.setAdapter(new DrawerListAdapter(this, getDrawerItems()));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        getFragmentManager().addOnBackStackChangedListener(this);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }

        //ActionBarDrawerToggle ties together the the proper interactions
        //between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                // Dragging, opening or closing the drawer ends any action mode that is running.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The subclass hook runs after the toggle exists, so refreshDrawerIndicator can then match
        // the indicator to any back stack restored or added here.
        onDrawerActivityCreated(savedInstanceState);

        refreshDrawerIndicator();
    }

    protected void doRequestedOrientation(){
        // Tablets rotate freely unless canRotate returns false, which locks them to landscape;
        // other devices are always portrait.
        if(isTablet()){
            if(canRotate()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passing the change on keeps the toggle's indicator in step with the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the indicator is on, the toggle uses the home press to open or close the drawer.
        // When it is off, home pops one back stack entry as up navigation. If nothing can be
        // popped, the call falls through to super.
        if(mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)){
            return  true;
        }

        if(item.getItemId() == android.R.id.home && getFragmentManager().popBackStackImmediate()){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackStackChanged() {
        refreshDrawerIndicator();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            // Example: a press at 10000 ms warns and records 10000. A press at 11500 exits because
            // 10000 < 9500 is false, while a press at 12500 warns again because 10000 < 10500.
            if (lastBackPressTime < System.currentTimeMillis() - 2000) {
                Toast.makeText(this, getString(R.string.drawer_warn_exit), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later, the task is also removed from recents; older versions
                    // just finish.
                    finishAndRemoveTask();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        this.mActionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        // The field is cleared before super, so getActionMode returns null once the mode is
        // finishing.
        this.mActionMode = null;
        super.onSupportActionModeFinished(mode);
    }

    private void refreshDrawerIndicator(){
        int mCount = getFragmentManager().getBackStackEntryCount();
        // The drawer indicator shows only when the back stack is empty; otherwise the up arrow
        // shows.
        mDrawerToggle.setDrawerIndicatorEnabled((mCount == 0));
    }

    private void doSelectItem(int _item){
        // The subclass callback runs first, then the row is highlighted and the left drawer is
        // closed.
        onItemSelected(_item);
        mDrawerList.setItemChecked(_item, true);
        mDrawerLayout.closeDrawer(mDrawerLeft);
    }

    public boolean isTablet(){
        // The value comes from a boolean resource, which can differ by configuration qualifier.
        return getResources().getBoolean(R.bool.isTablet);
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public void setFooterText(CharSequence pText) {
        TextView txResult = (TextView) findViewById(R.id.text_view_footer);
        // The footer is made visible whenever text is set, even empty text.
        txResult.setText(pText);
        txResult.setVisibility(View.VISIBLE);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            doSelectItem(position);
        }
    }

    protected boolean canRotate(){
        // Subclasses return false to lock tablets to landscape.
        return true;
    }

    /**
     * Empty by default; it runs at the end of onCreate, before the indicator is refreshed.
     */
    public void onDrawerActivityCreated(Bundle savedInstanceState) {}

    public abstract ArrayList<DrawerItem> getDrawerItems();

    public abstract void onItemSelected(int position);
}
