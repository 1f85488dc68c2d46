/*
 * Stand-in: the support library's AlertDialog and its builder under the short names that the code
 * calls (c and c.a). The real 28.0.0 library has no class by these names; this one hands on to its
 * android.support.v7.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** The dialog can be cancelled with the back key. */
		public a a() {
			builder.setCancelable(true);
			return this;
		}

		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** The negative (Cancel) button. */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog b() {
			return builder.create();
		}
	}
}
