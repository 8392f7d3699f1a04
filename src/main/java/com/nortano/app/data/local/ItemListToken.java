package com.nortano.app.data.local;

import com.nortano.app.domain.model.SavedItem;

import java.util.List;

/** Type token for a list of saved items. */
public final class ItemListToken extends com.google.gson.reflect.TypeToken<List<? extends SavedItem>> {}
