/*
 * Lets a player screen draw into the display cutout, then keeps its controls clear of the cutout.
 * apply sets the window's cutout mode through reflection, registers a one-time size listener on
 * the decor view and posts pad. pad reads the cutout's safe insets and applies them as padding on
 * the first PlayerControlView found under the player view, and as extra side margins on the locked
 * badge. Both methods swallow every Throwable, so a failed reflective lookup leaves the layout as
 * it was.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.nortano.app.ui.player.PlayerActivity;

import java.lang.reflect.Field;

final class CinemaCutout {
	/**
	 * Tag key used on two different views: on the decor view it marks that the listener is
	 * registered, and on the badge it holds the badge's original margins.
	 */
	private static final int TAG = 0x7f5a0c01;
	private static final int SHORT_EDGES = 1;
	private static final int ALWAYS = 3;
	private CinemaCutout() {}
	static void apply(Activity activity) {
		// Any activity other than a PlayerActivity, or any device below API 28, returns at once
		// with nothing changed.
		if (!(activity instanceof PlayerActivity) || Build.VERSION.SDK_INT < 28) return;
		try {
			Window window = activity.getWindow();
			WindowManager.LayoutParams parameters = window.getAttributes();
			// The field is looked up by name, so if it is absent the exception lands in the catch
			// below and apply ends silently.
			Field field = WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode");
			// API 30 and later get ALWAYS, while API 28 and 29 get SHORT_EDGES; for example, on
			// API 29 the mode is 1.
			int mode = Build.VERSION.SDK_INT >= 30 ? ALWAYS : SHORT_EDGES;
			// setAttributes runs only when the mode differs, so repeated apply calls do not
			// reapply the window attributes.
			if (field.getInt(parameters) != mode) {
				field.setInt(parameters, mode);
				window.setAttributes(parameters);
			}
			View decorView = window.getDecorView();
			// Register the size listener only once per window.
			if (decorView.getTag(TAG) == null) {
				decorView.setTag(TAG, Boolean.TRUE);
				decorView.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
					// Only a change in width or height reposts pad. A pure move that keeps the
					// size, such as l 0 to 10 with r 100 to 110, is ignored.
					if ((r - l) != (or - ol) || (b - t) != (ob - ot)) view.post(() -> pad(activity));
				});
			}
			// Posted so pad runs later from the decor view's message queue instead of inside
			// apply.
			decorView.post(() -> pad(activity));
		} catch (Throwable ignored) {}
	}
	private static void pad(Activity activity) {
		// Posted work can arrive after the activity ends; the check stops it from touching a dead
		// window.
		if (activity.isFinishing() || activity.isDestroyed()) return;
		try {
			View decor = activity.getWindow().getDecorView();
			Object insets = View.class.getMethod("getRootWindowInsets").invoke(decor);
			Object cutout = insets == null ? null : insets.getClass().getMethod("getDisplayCutout").invoke(insets);
			// With no root insets or no cutout, all three insets are zero, which clears padding
			// and badge offsets applied earlier.
			int left = cutout == null ? 0 : (Integer) cutout.getClass().getMethod("getSafeInsetLeft").invoke(cutout);
			int top = cutout == null ? 0 : (Integer) cutout.getClass().getMethod("getSafeInsetTop").invoke(cutout);
			int right = cutout == null ? 0 : (Integer) cutout.getClass().getMethod("getSafeInsetRight").invoke(cutout);
			View view = PlayerInteraction.find(decor, "playerView");
			View controller = view == null ? null : controller(view);
			// Bottom padding is left as it was. setPadding is skipped when left, top and right
			// already match the insets.
			if (controller != null && (controller.getPaddingLeft() != left
					|| controller.getPaddingRight() != right
					|| controller.getPaddingTop() != top)) {
				controller.setPadding(left, top, right, controller.getPaddingBottom());
			}
			View badge = PlayerInteraction.find(decor, "lockedBadge");
			if (badge != null && badge.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
					&& (controller == null || !inside(badge, controller))) {
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) badge.getLayoutParams();
				// The badge's original margins are kept in its tag so the insets are added only once.
				Object tagged = badge.getTag(TAG);
				int[] base = tagged instanceof int[] ? (int[]) tagged : new int[] { margins.leftMargin, margins.rightMargin };
				badge.setTag(TAG, base);
				// Margins are always rebuilt from the stored originals. For example, an original
				// left margin of 12 with an inset of 80 gives 92, and a later pad with an inset of
				// 0 restores 12 instead of stacking.
				if (margins.leftMargin != base[0] + left || margins.rightMargin != base[1] + right) {
					margins.leftMargin = base[0] + left;
					margins.rightMargin = base[1] + right;
					badge.setLayoutParams(margins);
				}
			}
		} catch (Throwable ignored) {}
	}
	private static View controller(View view) {
		// Matches on a substring of the class name and searches depth first, returning the first
		// match in child order.
		if (view.getClass().getName().contains("PlayerControlView")) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = controller(group.getChildAt(i));
				if (child != null) return child;
			}
		}
		return null;
	}
	private static boolean inside(View child, View ancestor) {
		android.view.ViewParent parent;
		// Climbs the parent chain until a parent is not a View, returning true as soon as ancestor
		// is met.
		while ((parent = child.getParent()) instanceof View) {
			if (parent == ancestor) return true;
			child = (View) parent;
		}
		return false;
	}
}
