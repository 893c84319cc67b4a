/*
 * Gson target for the list JSON, mapping its apps object by key.
 */
package app.solitaire;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class MoreAppsData {
    @SerializedName("apps")
    public Map<String, MoreApp> apps;
}
