package app.seltera.com;

import com.facebook.soloader.SoLoader;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app under Robolectric as its host. Fresco's SoLoader is put in test mode inside the
 * sandbox before SelteraApplication is created, as a device's loader would find its libraries.
 * The host creates a new application (with new preferences and databases) for every test, where
 * a device creates one per process; so after each test AppConfig's process-wide settings go back
 * to what a new process has, and the app's caches of that application's preferences and
 * databases are dropped.
 */
public class SelteraRunner extends RobolectricTestRunner {

    public SelteraRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** AppConfig's process-wide settings as a new process has them, once its application exists. */
    private final Map<Field, Object> baseline = new HashMap<>();

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Called on the sandbox's copy of SoLoader, the one the app loads, and before super
        // creates the application.
        sandbox.bootstrappedClass(SoLoader.class).getMethod("setInTestMode").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // Filled once for each runner, from the first test's freshly created application; every
        // later test goes back to those values.
        if (baseline.isEmpty()) {
            // AppConfig must be loaded through the sandbox's class loader. The runner's own loader
            // would give a different class with separate statics.
            ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
            for (Field field : Class.forName("app.utils.AppConfig", true, loader).getDeclaredFields()) {
                // Only static non-final fields, the ones a test can change.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    baseline.put(field, field.get(null));
                }
            }
        }
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        String[][] caches = {{"app.utils.AppConfig", "preferences"}, {"app.seltera.db.AppDatabase", "instance"},
                {"app.seltera.db.DatabaseHelper", "primaryInstance"}, {"app.seltera.db.DatabaseHelper", "secondaryInstance"}};
        try {
            // Settings are restored before the caches are cleared, and all of this happens before
            // super.afterTest.
            for (Map.Entry<Field, Object> setting : baseline.entrySet())
                setting.getKey().set(null, setting.getValue());
            ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
            for (String[] cache : caches) {
                Field field = Class.forName(cache[0], true, loader).getDeclaredField(cache[1]);
                field.setAccessible(true);
                // Nulled so the next test's application builds its own preferences and databases
                // instead of reaching the last application's.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
