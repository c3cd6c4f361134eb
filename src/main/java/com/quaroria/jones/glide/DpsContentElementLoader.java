/*
 * Connects DpsGlideUrl models to DpsContentElementFetcher. The factory creates a loader, and the
 * loader builds a new fetcher for each request, passing only the model, so the requested width and
 * height are ignored. The factory holds no state, so teardown has nothing to release.
 */
package com.quaroria.jones.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/*
    Glide Loader for ContentElement types.
 */
public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height) {
        return new DpsContentElementFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream>
    {

        @Override
        public ModelLoader<DpsGlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DpsContentElementLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
