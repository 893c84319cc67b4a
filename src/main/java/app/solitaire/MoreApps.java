/*
 * Fetches and caches a list of other apps with their icons and house-ad images. loadMoreApps
 * downloads a version number, then refreshes the JSON list and each app's images only when that
 * version is newer than the one in Settings or no list is cached; otherwise it reads the cached
 * list. Every path that parses the list then calls removeSelfApp, which drops this app and
 * rebuilds appList in key order. The parsed map, the ordered list and both version numbers are
 * shared static state.
 */
package app.solitaire;

import platform.Device;
import platform.Settings;

import com.badlogic.gdx.Gdx;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class MoreApps {
    public static int currentVersion = -1;
    public static int latestVersion = -1;
    public static String moreAppsUrl = "https://apps.example/more_solitaire_apps/moreApps.txt";
    public static String versionUrl = "https://apps.example/more_solitaire_apps/moreAppsVersion.txt";
    public static String iconsUrl = "https://apps.example/more_solitaire_apps/icons/";
    public static String houseAdsUrl = "https://apps.example/more_solitaire_apps/house_ads/";
    public static String moreAppsDir = "moreApps/";
    public static final String versionFilePath = moreAppsDir + "moreAppsVersion.txt";
    public static final String jsonFilePath = moreAppsDir + "moreApps.txt";
    public static final String picsDir = moreAppsDir + "pics/";
    public static final String houseAdsDir = moreAppsDir + "house_ads/";
    public static MoreAppsData moreAppsData = null;
    public static ArrayList<MoreApp> appList = new ArrayList<MoreApp>();

    public static void loadMoreApps() {
        try {
            // -1 stays stored until a first successful refresh, so any server version of 0 or more
            // forces a download.
            currentVersion = Settings.getInt("MoreAppsVersion", -1);
            Gdx.files.local(moreAppsDir).mkdirs();
            Gdx.files.local(picsDir).mkdirs();
            Gdx.files.local(houseAdsDir).mkdirs();
            File versionFile = Gdx.files.local(versionFilePath).file();
            Util.downloadToFile(new URL(versionUrl), versionFile);
            String str = Device.readFile(versionFile);
            latestVersion = Integer.parseInt(str.trim());
            Gson gson = new Gson();
            File moreAppsFile = Gdx.files.local(jsonFilePath).file();
            // With stored version 3 and server version 4 the list is downloaded; with both at 4
            // the cached file is used, unless it is missing.
            if (latestVersion > currentVersion || !moreAppsFile.exists()) {
                Util.downloadToFile(new URL(moreAppsUrl), moreAppsFile);
                String jsonString = Device.readFile(moreAppsFile);
                Device.log("moreApps JSON: " + jsonString);
                moreAppsData = gson.fromJson(jsonString, MoreAppsData.class);
                removeSelfApp();
                for (MoreApp app : moreAppsData.apps.values()) {
                    downloadPic(app);
                    downloadHouseAd(app);
                }
                // Saved only after all images are downloaded, so a failed image download leaves
                // the old version stored and the next run retries.
                Settings.putInt("MoreAppsVersion", currentVersion = latestVersion);
                Settings.flush();
            } else {
                String jsonString = Device.readFile(moreAppsFile);
                Device.log("moreApps JSON: " + jsonString);
                moreAppsData = gson.fromJson(jsonString, MoreAppsData.class);
                removeSelfApp();
            }

        } catch (Throwable e) {
            try {
                if (Device.isDebug()) {
                    e.printStackTrace();
                }
                latestVersion = currentVersion;
                Gson gson = new Gson();
                File moreAppsFile = Gdx.files.local(jsonFilePath).file();
                String jsonString = Device.readFile(moreAppsFile);
                Device.log("moreApps JSON: " + jsonString);
                moreAppsData = gson.fromJson(jsonString, MoreAppsData.class);
                removeSelfApp();
            } catch (Throwable ee) {
                if (Device.isDebug()) {
                    ee.printStackTrace();
                }
            }
        }
    }

    public static File getHouseAdFile(MoreApp app) throws IOException {
        return localFileIn(houseAdsDir, app.id + ".png");
    }

    public static File getPicFile(MoreApp app) {
        return localFileIn(picsDir, app.id + ".png");
    }

    /**
     * Rejects any name whose canonical path falls outside dir, so an id such as ../x throws
     * IllegalArgumentException; canonicalization errors are rethrown the same way.
     */
    private static File localFileIn(String dir, String name) {
        File base = Gdx.files.local(dir).file();
        File out = Gdx.files.local(dir + name).file();
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            if (!out.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        return out;
    }

    /**
     * Removes entries whose id equals this app's name, ignoring case, after filling appList from
     * keys "1" up to the map's size. The list is built before removal because removing first would
     * shrink the size: with keys 1 to 3 and key 2 being this app, the loop would stop at 2 and
     * miss 3, while this order yields [1, 3].
     */
    public static void removeSelfApp() {
        ArrayList<String> removeAppKeys = new ArrayList<String>();
        for (String key : moreAppsData.apps.keySet()) {
            if (moreAppsData.apps.get(key).id.equalsIgnoreCase(SolitaireGame.instance.appName)) {
                removeAppKeys.add(key);
            }
        }
        // the list is ordered by the numeric keys "1", "2", ...
        appList.clear();
        int i = 1;
        while (i <= moreAppsData.apps.size()) {
            if (moreAppsData.apps.get("" + i) != null) {
                appList.add(moreAppsData.apps.get("" + i));
            }
            i++;
        }

        for (String key : removeAppKeys) {
            MoreApp app = moreAppsData.apps.remove(key);
            appList.remove(app);
            Device.log("Removed " + app.name + " from More Apps list");
        }
    }

    public static void downloadHouseAd(MoreApp app) throws IOException {
        File houseAdFile = localFileIn(houseAdsDir, app.id + ".png");
        // The remote image is chosen by the other app's id and named after this app, but stored
        // locally under the other app's id.
        String houseAdUrl = houseAdsUrl + app.id + "/" + SolitaireGame.instance.appName + ".png";
        Util.downloadToFile(new URL(houseAdUrl), houseAdFile);
    }

    public static void downloadPic(MoreApp app) throws IOException {
        File picFile = localFileIn(picsDir, app.id + ".png");
        String baseUrl = iconsUrl + app.id + "/";
        // Android builds pick one of two icon variants by Device.isGooglePlay, other platforms the
        // iOS one; all are saved to the same local file.
        if (Device.isAndroid()) {
            if (Device.isGooglePlay()) {
                Util.downloadToFile(new URL(baseUrl + "google_play.png"), picFile);
            } else {
                Util.downloadToFile(new URL(baseUrl + "amazon.png"), picFile);
            }
        } else {
            Util.downloadToFile(new URL(baseUrl + "ios.png"), picFile);
        }
    }
}
