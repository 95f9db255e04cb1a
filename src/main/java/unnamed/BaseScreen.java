package unnamed;

import java.util.Set;

/**
 * Subclasses must supply getClasses(); the transition defaults to none.
 */
public abstract class BaseScreen extends ScreenBase {

    public BaseScreen(){
        super();
    }

    public abstract Set<Class<?>> getClasses();

    // No factory is supplied by default.
    public ScreenTransition.Factory getTransition(){
        return null;
    }
}
