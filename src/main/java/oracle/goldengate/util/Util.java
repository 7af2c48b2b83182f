package oracle.goldengate.util;

/**
 * Creates objects from class names given in the parameter file or chosen at run time.
 */
public class Util {

    public static Object newInstance(String className) {
        return newInstance(className, new Object[0], new Class[0]);
    }

    /**
     * Calls the public constructor of className that takes the given types. Any failure is
     * rethrown as a GGException naming the class.
     */
    public static Object newInstance(String className, Object[] args, Class[] types) {
        try {
            return Class.forName(className).getConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new GGException("Unable to create an instance of class [" + className + "]: " + e);
        }
    }
}
