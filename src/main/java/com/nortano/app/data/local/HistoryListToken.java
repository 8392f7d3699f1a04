package com.nortano.app.data.local;

import com.nortano.app.domain.model.HistoryEntry;

import java.util.List;

/** Type token for a list of watch history entries. */
public final class HistoryListToken extends com.google.gson.reflect.TypeToken<List<? extends HistoryEntry>> {}
