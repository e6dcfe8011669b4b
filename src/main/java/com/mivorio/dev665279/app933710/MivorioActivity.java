/*
 * Template activity: onCreate() calls the subclass hooks in a fixed order: content first, then the
 * action bar, then the toolbar-colour callback, and finally it posts the delayed ad hook.
 * Subclasses name candidate parent classes by fully qualified name. The first name that loads
 * becomes the Up target, both for showing the Up arrow and for handling the home item.
 */
package com.mivorio.dev665279.app933710;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, sets up the
 * toolbar and offers Up navigation to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether a screen's parent can be reached with the given navigation theme. The
     * "material" theme needs API 21.
     */
    static class ThemeChecker {
        boolean isReachable(Activity activity, String themeName) {
            // Any theme other than "material", null included, is reachable on every API level.
            return !"material".equals(themeName) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The theme's window action bar is the toolbar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow appears only when the screen allows it and one of its parent names
                // resolves to a class, so tapping home always has a screen to open.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClass() != null);
            } else {
                actionBar.hide();
            }
        }
        // No palette is computed, so there is no swatch and the text colour comes from the theme.
        onToolbarSwatchReady(-1, -1);
        // Ads that could not be requested during creation are requested once the window is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    /** AppCompat passes the activity title on to the action bar. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the toolbar is set up. -1 means there is no swatch, or that the text colour
     * comes from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called after the screen has inflated its own menu with the inflater. The base has no menu
     * items of its own, so addItems changes nothing; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP removes the screens above an existing parent in this task instead of
                // stacking a new parent on top; finish() then drops this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        // Names are tried in array order and the first loadable one wins; a name that fails to
        // load is skipped, and an empty or fully unloadable list gives null.
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignore) {
            }
        }
        return null;
    }
}
