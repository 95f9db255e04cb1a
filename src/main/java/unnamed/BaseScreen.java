/*
 * Extends Glide's AppGlideModule so that subclasses must report a set of classes; the request
 * manager factory hook returns null unless overridden.
 */
package unnamed;

import java.util.Set;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.module.AppGlideModule;

public abstract class BaseScreen extends AppGlideModule {

    public BaseScreen(){
        super();
    }

    public abstract Set<Class<?>> getClasses();

    // No factory is supplied by default.
    public RequestManagerRetriever.RequestManagerFactory getTransition(){
        return null;
    }
}
