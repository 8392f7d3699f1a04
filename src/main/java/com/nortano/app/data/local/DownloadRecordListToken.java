package com.nortano.app.data.local;

import java.util.List;

/** Type token for a list of download records. */
public final class DownloadRecordListToken extends com.google.gson.reflect.TypeToken<List<? extends DownloadRecord>> {}
