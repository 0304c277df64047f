/*
 * Invokes public methods by reflection. The target class is the explicit Class, else the
 * instance's runtime class, else a lookup by name. Each checked reflection failure is rethrown
 * wrapped in RuntimeException.
 */
package reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflect {

    @SuppressWarnings("unchecked")
    private static <T> T invokeMethod(
        Object instance,
        Class<?> clazz, String class_name, String method_name,
        Class<?>[] parameterTypes, Object... args) {

        try {

            if (clazz == null) {

                if (instance != null) {
                    clazz = instance.getClass();
                } else {
                    clazz = Class.forName(class_name);
                }

            }

            // getMethod finds only public methods, inherited ones included, that match the exact
            // parameter types.
            final Method method = clazz.getMethod(method_name, parameterTypes);
            return (T) method.invoke(instance, args);

        } catch (final NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (final InvocationTargetException e) {
            // An exception thrown by the target method arrives inside InvocationTargetException,
            // so the RuntimeException's cause is that wrapper, not the original.
            throw new RuntimeException(e);
        } catch (final ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeStatic(Class<?> clazz, String method_name, Class<?>[] parameterTypes, Object[] args) {

        // A null instance means the target must be static, and clazz must be supplied because no
        // class name is passed.
        return invokeMethod(null, clazz, null, method_name, parameterTypes, args);

    }

}
