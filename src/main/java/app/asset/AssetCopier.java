/*
 * Copies one bundled asset into a file; both streams are opened with try-with-resources, so each
 * is closed even when IoUtils.copy throws.
 */
package app.asset;

import app.util.IoUtils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {
    public static void copyAsset(AssetManager mAssetManager, String assetFile, File targetFile) throws IOException {
        try (InputStream in = mAssetManager.open(assetFile);
             OutputStream out = new FileOutputStream(targetFile)) {
            IoUtils.copy(in, out);
        }
    }
}
