/*
 * Base activity that builds every screen in a fixed order. In onCreate the subclass sets its
 * layout, the Up target is picked from the subclass's parent class names, and the support action
 * bar is configured. Then onPostCreate reads the colours of the theme named by the toolbar_theme
 * attribute and hands them to onToolbarSwatchReady. getSupportParentActivityIntent uses the class
 * found in onCreate, so the home arrow and the Up target always agree.
 */
package com.elvezo.inc.psm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: lays out the subclass's content under the theme's action bar, offers Up
 * navigation when a parent screen exists, and hands the toolbar theme's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether an activity runs under the theme of the given resource name.
     */
    public static class ThemeChecker {
        public boolean isTheme(Activity activity, String name) {
            try {
                // getThemeResource is 0 when neither the activity nor the application sets a
                // theme, and the check keeps getResourceEntryName from being asked for id 0.
                // Example: a theme entry named AppTheme matches the name apptheme, because case is
                // ignored.
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && name.equalsIgnoreCase(activity.getResources().getResourceEntryName(theme));
            }
            catch (PackageManager.NameNotFoundException e) {
                // An activity that is not found in the package counts as not having the theme.
                return false;
            }
        }
    }

    /**
     * Stays null when the parent is not reachable or no listed class loads; Up then falls back to
     * the superclass's parent intent.
     */
    private Class<?> parentClass;

    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract String[] getParentClassNamesArray();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called from onPostCreate with the toolbar theme's colorPrimary and text colour, -1 for
     * either one that cannot be read.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before getSupportActionBar is called, so whatever the
        // layout sets up is already in place when the bar is configured below.
        setContentView();

        // The first listed parent screen that exists in this build is the Up target.
        if (isParentReachable()) {
            // Example: for the names a.Home and a.Main with a.Home absent, Class.forName fails on
            // the first and parentClass becomes a.Main; if none loads, it stays null.
            for (String name : getParentClassNamesArray()) {
                try {
                    parentClass = Class.forName(name);
                    break;
                }
                catch (ClassNotFoundException e) {
                    // Not part of this build; try the next one.
                }
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                // A hidden bar still gets the Up setting below.
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(parentClass != null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        int textColor = -1;
        // When this returns 0, no themed context is made and both colours stay -1.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, theme);
            backgroundColor = ThemeUtils.resolveColor(toolbarContext, R.attr.colorPrimary);
            textColor = ThemeUtils.getTextColor(toolbarContext);
        }
        onToolbarSwatchReady(backgroundColor, textColor);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        return parentClass != null ? new Intent(this, parentClass) : super.getSupportParentActivityIntent();
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the title is dropped.
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Finishes the options menu the subclass has inflated; hideMenu keeps it from being shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // When hideMenu is true the superclass is not called and false is returned, so no menu
        // appears; otherwise the superclass's answer is returned.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }
}
