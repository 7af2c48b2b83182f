package oracle.goldengate.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates objects from class names given in the parameter file or chosen at run time.
 */
public class Util {

    /**
     * Calls the public no-argument constructor of className. Any failure is rethrown as a
     * GGException naming the class.
     */
    public static Object newInstance(String className) {
        try {
            return newInstance(className, new Object[0], new Class[0]);
        } catch (ReflectiveOperationException e) {
            throw new GGException("Unable to create an instance of class [" + className + "]: " + e);
        }
    }

    /**
     * Calls the public constructor of className that takes the given types. A missing constructor
     * or one that throws is reported as an InstantiationException.
     */
    public static Object newInstance(String className, Object[] args, Class[] types) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        try {
            return Class.forName(className).getConstructor(types).newInstance(args);
        } catch (NoSuchMethodException | InvocationTargetException e) {
            throw new InstantiationException(className + ": " + e);
        }
    }
}
