/*
 * Abstract base screen. Subclasses answer a set of questions: their layout, whether a toolbar is
 * used, whether a parent is reachable, and the analytics strings. onCreate and onPostCreate act on
 * those answers in order. onCreate must set the content before it looks up R.id.toolbar, and
 * onPostCreate reports the toolbar colour only after the subclass's own onCreate has run.
 * ParentChecker decides whether a parent is reachable by asking the PackageManager whether any
 * named parent class is an activity of this app.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lays out the subclass's content and, when the subclass
 * enables it, makes the layout's Toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the subclass's layout with setContentView(int).
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, relative to the package, of the screens that may be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be in place first, because the toolbar lookup below searches it.
        setContentView();

        // A layout without R.id.toolbar is tolerated; the toolbar steps are then skipped.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow appears only when the subclass says a parent can be reached.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The toolbar's colour is reported once the subclass's onCreate has built all its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            // Passes the theme's colorPrimary as the colour and -1 as the swatch, the value
            // onToolbarSwatchReady treats as none.
            onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Goes through the support action bar when one was installed, and otherwise sets the window
     * title, so it works whether or not the toolbar was enabled.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Called once the toolbar's colour is known, with a swatch colour or -1 for none.
     */
    protected void onToolbarSwatchReady(int color, int swatch) {
    }

    /**
     * Ignores the inflater and the search flag and returns whatever the framework's
     * onCreateOptionsMenu returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an ad that was put off may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    static class ParentChecker {

        /**
         * True only when a class named in the activity's parent class names, other than the
         * activity itself, is an activity of this app.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            String packagePrefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                String className = packagePrefix + name;
                // Skips the activity's own class, so a screen that lists itself is not counted as
                // its own parent.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    ActivityInfo info = activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, className), 0);
                    if (info != null) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }
            return false;
        }
    }
}
