package com.sellania.mobile;

import androidx.core.content.FileProvider;

/** Shares update APKs with the Android installer. */
public final class UpdateFiles extends FileProvider {
}
