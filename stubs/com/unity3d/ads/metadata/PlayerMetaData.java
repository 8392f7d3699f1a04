/* Stand-in for the closed Unity Ads SDK (not served to this build): only the members the app calls. */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlayerMetaData {
    public final Map<String, Object> values = new HashMap<>();

    public PlayerMetaData(Context context) { }

    public void setServerId(String serverId) { values.put("server_id", serverId); }

    public void commit() { }
}
