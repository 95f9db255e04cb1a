/*
 * Callback pair through which a pooled decoder reports, for a given key, either a decoded resource
 * or a failure.
 */
package unnamed;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.pool.FactoryPools;

public interface DecodeCallback {
    void onSuccess(FactoryPools.Poolable decoder, Key key, Resource<?> metaData);

    void onFailed(FactoryPools.Poolable decoder, Key key);
}
