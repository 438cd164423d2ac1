package app;

import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test method inside the running MIDlet's class loader (see Phone), on a fresh
 * instance of the test class loaded there, so the test reaches the game's own objects.
 */
public class InPhone extends BlockJUnit4ClassRunner {
    public InPhone(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                Class<?> inPhone = Phone.start().loadClass(getTestClass().getName());
                try {
                    inPhone.getMethod(method.getName()).invoke(inPhone.getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
