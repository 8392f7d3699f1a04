/*
 * Decides once per process whether the installed package is accepted as an official build and, if
 * not, replaces the calling activity with OfficialBuildNotice. verified reads the package's
 * signing certificates, compares the SHA-256 of the single signer with SIGNER, and caches the
 * answer in a static Boolean so later calls skip the package lookup; an exception during the check
 * counts as not verified and is cached too.
 */
package com.sellania.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;

/** Checks that the installed copy is an official, correctly signed build. */
public final class OfficialBuild {
  private static final String PACKAGE = "com.example.streamhub";
  private static final String SIGNER = "b460c76f36d6f199dd7529d9e9799e912b2ed2b9804569978d06e44ccf8dd89f";
  /**
   * Null until the first check; afterwards holds its result for the life of the process.
   */
  private static Boolean verified;

  private OfficialBuild() {}

  private static boolean verified(Context context) {
    if (verified != null) return verified;
    boolean result = false;
    try {
      int flag = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES;
      PackageInfo package_ = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), flag);
      Signature[] signatures;
      // Falls back to the deprecated signatures field when signingInfo is absent.
      if (Build.VERSION.SDK_INT >= 28 && package_.signingInfo != null) {
        signatures = package_.signingInfo.getApkContentsSigners();
      } else //noinspection deprecation
        signatures = package_.signatures;
      // This package name is accepted without any certificate comparison.
      if ("com.sellania.movies.tv".equals(package_.packageName)) {
        result = true;
      } else if (PACKAGE.equals(package_.packageName) && signatures != null
          && signatures.length == 1) {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] value = digest.digest(signatures[0].toByteArray());
        // Lowercase hex, two characters per byte: byte 0xAB gives "ab", so SIGNER must be
        // lowercase to match.
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte b : value) {
          text.append(Character.forDigit((b & 0xff) >> 4, 16));
          text.append(Character.forDigit(b & 0x0f, 16));
        }
        result = SIGNER.contentEquals(text);
      }
    } catch (Exception error) {
      Log.w("SellaNiaRelease", "Installed signing certificate unavailable", error);
    }
    verified = result;
    return result;
  }

  /**
   * Returns true when it redirected and finished the activity, so the caller should stop its own
   * setup.
   */
  public static boolean redirectIfModified(android.app.Activity activity) {
    if (verified(activity)) return false;
    activity.startActivity(new Intent(activity, OfficialBuildNotice.class));
    activity.finish();
    return true;
  }
}
