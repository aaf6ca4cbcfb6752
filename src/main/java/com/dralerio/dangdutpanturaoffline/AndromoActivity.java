package com.dralerio.dangdutpanturaoffline;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: onCreate lets the subclass set its layout through setContentView(),
 * then makes the layout's Toolbar (R.id.toolbar) the action bar. Subclasses answer the hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's theme is a given kind, by a word in the theme's resource name.
     */
    public static class ThemeChecker {

        /** True when the name of the activity's theme contains word, in any case. */
        public boolean check(AndromoActivity activity, String word) {
            int theme;
            try {
                theme = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return (theme != 0) && activity.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(word.toLowerCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Whether the layout's Toolbar becomes the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the action bar offers Up, to the first of getParentClassNamesArray(). */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens above this one, nearest first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        String[] names = getParentClassNamesArray();
        for (String name : names) {
            if (!name.equals(getClass().getName())) {
                return new Intent().setClassName(this, name);
            }
        }
        return super.getSupportParentActivityIntent();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called with the toolbar's swatch colour and theme; -1 when there is none. */
    protected void onToolbarSwatchReady(int swatch, int themeResId) {
    }

    /** Called when ads are to be loaded after the screen is up. */
    public void onDelayedAdLoad() {
    }

    /** Ends a subclass's onCreateOptionsMenu(menu) once it has filled the menu with inflater. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }
}
