package com.norvanix.util.logging.socket;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards the calls of a wrapper to an instance of a class it cannot extend directly (such as
 * the JDK's own socket implementation): invoke() calls, on that instance, the method of the given
 * superclass that has the name of the wrapper's calling method and matching arguments.
 */
public class Delegator {

    private final Object source;
    private final Class<?> superclass;
    private final Object delegate;

    /**
     * @param source the wrapper
     * @param superclass the class that declares the forwarded methods
     * @param delegateClassName the class to instantiate (no-argument constructor) and forward to
     */
    public Delegator(Object source, Class<?> superclass, String delegateClassName) {
        this.source = source;
        this.superclass = superclass;
        try {
            // Loading by name allows a class that is not public. Failing to load or open its
            // no-argument constructor, or an exception thrown by it, becomes an
            // IllegalStateException.
            Class<?> delegateClass = Class.forName(delegateClassName);
            Constructor<?> constructor = delegateClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            this.delegate = constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Can not create delegate " + delegateClassName, e);
        }
    }

    /**
     * Calls the method of the same name as the calling method of the source; an exception of the
     * delegate is thrown on unchanged.
     */
    public Object invoke(Object... args) {
        // The name comes from the stack. invoke must therefore be called from a method declared in
        // the source's runtime class itself, because a method inherited from its superclass shows
        // a different class name.
        String methodName = callingMethodName();
        Method method = findMethod(methodName, args);
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // rethrow lets the cause, checked or not, leave unwrapped. The return is never
            // reached.
            Delegator.<RuntimeException>rethrow(e.getCause());
            return null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can not call " + methodName + " of " + delegate.getClass().getName(), e);
        }
    }

    private String callingMethodName() {
        // Frames of invoke and of this method come first, so the first frame of the source's class
        // is the calling method.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().equals(source.getClass().getName())) {
                return element.getMethodName();
            }
        }
        throw new IllegalStateException("invoke() must be called from " + source.getClass().getName());
    }

    private Method findMethod(String name, Object[] args) {
        // superclass is searched first, then its ancestors. The first method found with this name,
        // the same number of parameters and types that accept the arguments is used, so overloads
        // of equal length can both match.
        for (Class<?> type = superclass; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new IllegalStateException("No method " + name + " with " + args.length + " arguments in " + superclass.getName());
    }

    private static boolean matches(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument matches any parameter, primitive ones included. Method.invoke then
            // throws IllegalArgumentException for a null primitive.
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arguments arrive boxed, so a primitive parameter is checked against its wrapper. void is
     * never a parameter type, so the remaining case is double.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == byte.class) return Byte.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        if (type == float.class) return Float.class;
        return Double.class;
    }

    /**
     * The cast to T is erased, so the compiler lets a checked exception leave without being
     * declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
