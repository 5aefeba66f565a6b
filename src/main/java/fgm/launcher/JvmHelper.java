package fgm.launcher;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Paths;

import sun.misc.Unsafe;

public class JvmHelper {
    public static final String OS_VERSION = System.getProperty("os.version");
    public static final OsType currentOs;
    // The JDK's own trusted lookup: it reaches the system class loader's internals without JVM flags.
    public static final MethodHandles.Lookup LOOKUP;
    private static String classPath = System.getProperty("java.class.path");

    static {
        String os = System.getProperty("os.name").toLowerCase();
        // "win" is checked first, and any name matching neither is taken as Linux.
        currentOs = os.contains("win") ? OsType.WINDOWS : os.contains("mac") ? OsType.MACOSX : OsType.LINUX;
        try {
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            Field lookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            LOOKUP = (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField));
        } catch (ReflectiveOperationException e) {
            // A failure here leaves the class unusable; later uses throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Adds the jar to the system class loader, the one that Class.forName in ClientLauncher asks. */
    public static void addUrl(URL url) throws Throwable {
        // Only file URLs convert to a path; other schemes throw before the loader changes.
        String path = Paths.get(url.toURI()).toString();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        LOOKUP.findVirtual(loader.getClass(), "appendToClassPathForInstrumentation", MethodType.methodType(void.class, String.class)).invoke(loader, path);
        // Recorded only after the append succeeded, so a jar whose append failed is not listed.
        classPath += File.pathSeparator + path;
    }

    /** Brings java.class.path back in line with what the system class loader holds, for the game to read. */
    public static void restore() {
        System.setProperty("java.class.path", classPath);
    }
}
