package com.dralerio.laguterpopuleroffline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: sets the screen's layout, makes its toolbar the action bar, leads Up to the
 * parent screen and hands the toolbar theme's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * Class names of the screens that Up may lead to, the first one found wins.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * When true, the action bar shows Up and the home item leads to the first parent found.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	// Analytics hooks: the app sends no analytics, so nothing reads them yet.
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before the toolbar is looked up, or findViewById finds no
		// toolbar.
		setContentView();

		if(isToolbarEnabled() == true)
		{
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

			// A layout without a toolbar view keeps whatever action bar the theme gives.
			if(toolbar != null)
				setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();

		if((actionBar != null) && (isParentReachable() == true))
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Runs after the screen's onCreate, when its views exist: the screen gets the toolbar's
	 * colour and the toolbar theme's text colour.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		Context toolbarContext = this;
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

		// With no toolbar_theme attribute, the activity's own theme supplies both colours.
		if(themeId != 0)
			toolbarContext = ThemeUtils.getThemedContext(this, themeId);

		onToolbarSwatchReady(ThemeUtils.getThemeColor(toolbarContext, R.attr.colorPrimary), ThemeUtils.getPrimaryTextColor(toolbarContext));
	}

	/**
	 * Does nothing here; screens override it to colour their own views.
	 */
	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	/**
	 * A hook for loading a screen's ad after a delay: the screens override it to show their banner.
	 * Nothing in the app calls it; the ad service, a stand-in here, would.
	 */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * The screens inflate their own items first; the base adds none of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
	{
		return(super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if((item.getItemId() == android.R.id.home) && (isParentReachable() == true))
		{
			Intent intent = new ParentChecker().parentIntent(this);

			if(intent != null)
			{
				// CLEAR_TOP with SINGLE_TOP brings a parent already in the back stack forward
				// instead of stacking a new one, and finish drops this screen.
				startActivity(intent);
				finish();
				return(true);
			}
		}

		// Other items, or Up with no parent that resolves, go to the platform's handling.
		return(super.onOptionsItemSelected(item));
	}

	/**
	 * Finds the screen that Up leads to.
	 */
	public static class ParentChecker
	{
		/**
		 * True when one of the activity's parent class names is a screen of this app. The style is
		 * the navigation design the screens use ("material": Up in the toolbar).
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			return(parentIntent(activity) != null);
		}

		Intent parentIntent(AndromoActivity activity)
		{
			String[] classNames = activity.getParentClassNamesArray();

			// A null array means no parent, so Up falls through.
			if(classNames != null)
			{
				for(String className : classNames)
				{
					Intent intent = new Intent().setClassName(activity, className);

					// Only names that resolve to an activity count, and array order decides which
					// one wins.
					if(intent.resolveActivityInfo(activity.getPackageManager(), 0) != null)
						return(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			}

			return(null);
		}
	}
}
