/*
 * Configures Glide for the app. Decoding uses the default format, and the disk cache is a 250 MB
 * DpsDiskLruCacheWrapper in a DpsDiskCache folder. Two model loaders are registered: plain
 * GlideUrl requests go through the OkHttp loader, while DpsGlideUrl requests go through the
 * content element loader, which checks local files before the network.
 */
package com.quaroria.jones.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.quaroria.jones.MainApplication;

import java.io.File;
import java.io.InputStream;

/*
    Custom Glide Module for DPS.
 */
public class DpsGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        builder.setDecodeFormat(DecodeFormat.DEFAULT);

        // Glide disk cache of 250MB, preferably on external storage.
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // getExternalCacheDir returns null when external storage is unavailable, so the
                // internal cache directory is used instead.
                File cacheLocation = MainApplication.getAppContext().getExternalCacheDir();
                if (cacheLocation == null) {
                    cacheLocation = MainApplication.getAppContext().getCacheDir();
                }
                cacheLocation = new File(cacheLocation, "DpsDiskCache");
                // mkdirs returns false when the folder already exists, which is why its result is
                // not checked.
                cacheLocation.mkdirs();
                // 1024 * 1024 * 250 = 262,144,000 bytes, the 250 MB cap.
                return DpsDiskLruCacheWrapper.get(cacheLocation, 1024 * 1024 * 250);
            }
        });
    }

    @Override
    public void registerComponents(Context context, Glide glide)
    {
        // Register custom loaders for plain URLs and for content element URLs.
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
    }
}
