/*
 * Combines several Glide model loaders into one. Every loader that handles a model contributes a
 * data fetcher, and the resulting MultiFetcher tries those fetchers one at a time until one of
 * them delivers data. Failures are collected in a pooled list and, once the last fetcher fails,
 * are reported together in a single GlideException. The fetcher keeps the caller's priority and
 * callback so that each retry starts the same way, and a cancel flag stops the chain.
 */
package unnamed;

import androidx.core.util.Pools.Pool;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiModelLoader<Model, Data> implements ModelLoader<Model, Data> {
    public final List<ModelLoader<Model, Data>> loaders;
    public final Pool<List<Throwable>> listPool;
    
    public MultiModelLoader(List<ModelLoader<Model, Data>> loaders, Pool<List<Throwable>> listPool) {
        this.loaders = loaders;
        this.listPool = listPool;
    }
    
    @Override
    public LoadData<Data> buildLoadData(Model model, int width, int height, Options options) {
        // Ends up as the key of the last loader that returned load data. For example, with loaders
        // A, B and C where only A and C handle the model and both return data, the key is C's and
        // the fetchers are [A's, C's].
        Key sourceKey = null;
        int size = loaders.size();
        List<DataFetcher<Data>> fetchers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ModelLoader<Model, Data> modelLoader = loaders.get(i);
            if (modelLoader.handles(model)) {
                LoadData<Data> loadData = modelLoader.buildLoadData(model, width, height, options);
                if (loadData != null) {
                    sourceKey = loadData.sourceKey;
                    fetchers.add(loadData.fetcher);
                }
            }
        }
        
        // Returns null when no loader produced data, so handles() can be true while this still
        // returns null.
        return !fetchers.isEmpty() && sourceKey != null
                ? new LoadData<>(sourceKey, new MultiFetcher<>(fetchers, listPool)) : null;
    }
    
    @Override
    public String toString() {
        return "MultiModelLoader{" +
                "modelLoaders=" + Arrays.toString(loaders.toArray()) +
                '}';
    }
    
    @Override
    public boolean handles(Model model) {
        for (ModelLoader<Model, Data> loader : loaders) {
            if (loader.handles(model)) {
                return true;
            }
        }
        return false;
    }
    
    public static class MultiFetcher<Data> implements DataFetcher<Data>, DataFetcher.DataCallback<Data> {
        public final List<DataFetcher<Data>> fetchers;
        public final Pool<List<Throwable>> listPool;
        
        /**
         * The index of the fetcher that is loading now; the shown code only ever moves it forward.
         */
        public int currentIndex;
        public Priority priority;
        public DataCallback<? super Data> callback;
        public List<Throwable> exceptions;
        public boolean cancelled;
        
        public MultiFetcher(List<DataFetcher<Data>> fetchers, Pool<List<Throwable>> listPool) {
            this.listPool = listPool;
            // Throws on an empty list, which is what makes fetchers.get(0) in getDataSource and
            // getDataClass valid.
            Preconditions.checkNotEmpty(fetchers);
            this.fetchers = fetchers;
            currentIndex = 0;
        }
        
        @Override
        public void loadData(Priority priority, DataCallback<? super Data> callback) {
            this.priority = priority;
            this.callback = callback;
            // The list is acquired only on the first call; retries come back here through
            // tryNextFetcher and keep the same list.
            if (exceptions == null) { exceptions = listPool.acquire(); }
            // Passes itself as the callback, so the delegate's result comes back through
            // onDataReady or onLoadFailed.
            fetchers.get(currentIndex).loadData(priority, this);
            
            // A cancel requested during loading is passed on to all fetchers.
            if (cancelled) { cancel(); }
        }
        
        @Override
        public void cleanup() {
            if (exceptions != null) {
                listPool.release(exceptions);
            }
            // Nulled so that a second cleanup cannot release the same list twice.
            exceptions = null;
            // Cleans every fetcher, not only the current one, since earlier ones in the chain were
            // also started.
            for (DataFetcher<Data> fetcher : fetchers) {
                fetcher.cleanup();
            }
        }
        
        @Override
        public DataSource getDataSource() {
            // Rely on delegate to report DataSource.
            return fetchers.get(0).getDataSource();
        }
        
        @Override
        public void cancel() {
            cancelled = true;
            for (DataFetcher<Data> fetcher : fetchers) {
                fetcher.cancel();
            }
        }
        
        @Override
        public Class<Data> getDataClass() {
            // Rely on delegate to report DataClass.
            return fetchers.get(0).getDataClass();
        }
        
        @Override
        public void onDataReady(Data data) {
            // A null result is treated as "nothing here" and moves on to the next fetcher instead
            // of failing.
            if (data != null) {
                callback.onDataReady(data);
            } else {
                tryNextFetcher();
            }
        }
        
        @Override
        public void onLoadFailed(final Exception e) {
            List<Throwable> exceptions = this.exceptions;
            // Throws if loadData never ran or if cleanup has already released the list.
            Preconditions.checkNotNull(exceptions);
            exceptions.add(e);
            tryNextFetcher();
        }
        
        public final void tryNextFetcher() {
            // After a cancel, no further fetcher starts and the callback is not told anything
            // more.
            if (cancelled) {
                return;
            }
            
            // With three fetchers: index 0 fails, so 1 loads; 1 fails, so 2 loads; 2 fails, and
            // since 2 equals size - 1, all three exceptions are reported.
            if (currentIndex < fetchers.size() - 1) {
                currentIndex++;
                loadData(priority, callback);
            } else {
                Preconditions.checkNotNull(exceptions);
                // Copies the exceptions because the pooled list goes back to the pool on cleanup
                // and may be reused.
                callback.onLoadFailed(new GlideException("Fetch failed", new ArrayList<>(exceptions)));
            }
        }
    }
}
