package app.seltera.com;

import com.facebook.soloader.SoLoader;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the app under Robolectric as its host. Fresco's SoLoader is put in test mode inside the
 * sandbox before SelteraApplication is created, as a device's loader would find its libraries.
 * The host creates a new application (with new preferences and databases) for every test, where
 * a device creates one per process; so after each test the app's caches of that application's
 * preferences and databases are dropped.
 */
public class SelteraRunner extends RobolectricTestRunner {

    public SelteraRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(SoLoader.class).getMethod("setInTestMode").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        String[][] caches = {{"app.utils.AppConfig", "preferences"}, {"app.seltera.db.AppDatabase", "instance"},
                {"app.seltera.db.DatabaseHelper", "primaryInstance"}, {"app.seltera.db.DatabaseHelper", "secondaryInstance"}};
        try {
            ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
            for (String[] cache : caches) {
                Field field = Class.forName(cache[0], true, loader).getDeclaredField(cache[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
