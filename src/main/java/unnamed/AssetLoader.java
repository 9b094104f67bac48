/*
 * Answers asset queries two ways. list goes to the platform AssetManager, while name-to-path
 * lookups go to the CallbackHolder.
 */
package unnamed;

import android.content.res.AssetManager;

import java.io.IOException;

/** The app's assets as the FlutterAssetManager API sees them. */
public final class AssetLoader {
    private final AssetManager assets;
    private final CallbackHolder flutterAssets;

    public AssetLoader(AssetManager assets, CallbackHolder flutterAssets) {
        this.assets = assets;
        this.flutterAssets = flutterAssets;
    }

    public String[] list(String path) throws IOException {
        // An IOException from the AssetManager reaches the caller unchanged.
        return assets.list(path);
    }

    public String getAssetFilePathByName(String name) {
        return flutterAssets.getAssetFilePathByName(name);
    }
}
