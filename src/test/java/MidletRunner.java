/*
 * Builds a JUnit runner whose test instances come from a second, instrumenting class loader
 * instead of the class JUnit found. The constructor creates that loader, gives it to
 * MIDletResourceLoader, and loads the test class again through it. createTest instantiates that
 * copy, and methodInvoker looks each test method up by name on it, so test bodies and the game
 * classes they touch run from instrumented copies.
 */
import java.io.InputStream;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class as MicroEmulator runs a MIDlet: the classes of the default package (the game's
 * and the tests') are loaded through MicroEmulator's class preprocessor, which sends the game's
 * getResourceAsStream calls to the packs and its threads to the MIDlet's context.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    private final Class<?> midletClass;

    public MidletRunner(final Class<?> testClass) throws Exception {
        super(testClass);
        final InstrumentationConfig config = new InstrumentationConfig();
        config.setEnhanceThreadCreation(true);
        final ClassLoader loader = new ClassLoader(MidletRunner.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                // Names with a dot (JDK and library classes) go to the parent unchanged, so only
                // default-package classes are instrumented.
                if (name.indexOf('.') >= 0) {
                    return super.loadClass(name, resolve);
                }
                // Checked first so a repeated request returns the class already defined; defining
                // the same name twice in one loader throws LinkageError.
                Class<?> loaded = this.findLoadedClass(name);
                if (loaded == null) {
                    final InputStream in = this.getParent().getResourceAsStream(name + ".class");
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    final byte[] code = ClassPreprocessor.instrument(in, config);
                    loaded = this.defineClass(name, code, 0, code.length);
                }
                return loaded;
            }
        };
        MIDletResourceLoader.classLoader = loader;
        this.midletClass = loader.loadClass(testClass.getName());
    }

    protected Object createTest() throws Exception {
        return this.midletClass.newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        try {
            // JUnit's method belongs to the parent loader's class and cannot be invoked on the
            // instrumented instance, so it is looked up again by name with no parameters.
            return super.methodInvoker(new FrameworkMethod(this.midletClass.getMethod(method.getName())), test);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
