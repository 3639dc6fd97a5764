package lib.util;

import java.lang.reflect.Constructor;

/**
 * Creates objects of classes known only at run time (procedures, report templates, panels).
 */
public final class Reflection {

    private Reflection() {
    }

    /**
     * Calls the constructor of cls whose parameters accept args, accessible or not.
     */
    public static Object newInstance(Class cls, Object[] args) throws ReflectiveOperationException {
        for (Constructor c : cls.getDeclaredConstructors()) {
            if (accepts(c.getParameterTypes(), args)) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls.getName() + ".<init>(" + args.length + " argumentos)");
    }

    private static boolean accepts(Class[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class box(Class c) {
        if (!c.isPrimitive()) {
            return c;
        }
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(c, 1), 0).getClass();
    }
}
