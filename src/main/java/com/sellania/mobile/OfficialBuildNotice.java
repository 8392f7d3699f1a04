/*
 * Shows a full-screen page built in code with ViralUi: a title and a short explanation in a
 * vertically centred column, plus a Close button that finishes this activity, shown when the
 * installed build is not accepted as official.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

/** Page shown instead of the app when the installed build is not an official one. */
public final class OfficialBuildNotice extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = ViralUi.column(this);
    root.setGravity(Gravity.CENTER_VERTICAL);
    root.setBackgroundColor(-15658734);
    int pad = ViralUi.dp(this, 26);
    root.setPadding(pad, pad, pad, pad);
    ViralUi.add(root, ViralUi.text(this,
        "Movies SellaNia", 24, -328966, true), 0);
    ViralUi.add(root, ViralUi.text(this,
        "Install the official Movies SellaNia release to watch and download videos.",
        16, -4671302, false), 12);
    ViralUi.add(root, ViralUi.button(this, "Close", false, this::finish), 20);
    setContentView(root);
  }
}
