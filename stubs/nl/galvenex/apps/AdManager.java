/*
 * Stand-in for the ad network: it is not rebuilt here. show() fills the screen's ad slot with a
 * plain placeholder, so the slot can be seen; refresh() asks for nothing.
 */
package nl.galvenex.apps;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdManager {

	static void show(Activity activity, LinearLayout slot) {
		if (slot != null) {
			TextView placeholder = new TextView(activity);
			placeholder.setText("Ad");
			placeholder.setGravity(Gravity.CENTER);
			placeholder.setBackgroundColor(0xFFDDDDDD);
			placeholder.setTextColor(0xFF333333);
			placeholder.setPadding(0, 16, 0, 16);
			slot.removeAllViews();
			slot.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	static void refresh() {
	}
}
