package nl.galvenex.apps;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base screen: it sets the subclass's layout and title, and calls the subclass's hooks for
 * colours, ads and options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen helper, named by its key, is switched on in the app's preferences. */
	public static class ActivityHelper {
		public boolean isEnabled(Context context, String key) {
			return context.getSharedPreferences("nl.galvenex.apps.ActivityHelper", Context.MODE_PRIVATE).getBoolean(key, false);
		}
	}

	protected abstract void setLayout();

	protected abstract String getActivityTitle();

	/** The screens of the app, by class name. */
	public abstract String[] getActivityClasses();

	/** A background colour of -1 keeps the layout's; an accent colour of -1 takes the theme's. */
	protected void applyColors(int backgroundColor, int accentColor) {
	}

	public void refreshAds() {
		AdManager.refresh();
	}

	protected boolean isHelperEnabled() {
		return false;
	}

	protected void setActivityTitle(int resId) {
		setTitle(resId);
	}

	/** The subclass's options menu, once it has inflated its items. */
	public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
		setTitle(getActivityTitle());
		applyColors(-1, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshAds();
	}
}
