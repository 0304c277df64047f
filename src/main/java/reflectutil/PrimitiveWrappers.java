/*
 * Maps a type token's Java class to its boxed wrapper class, so that an int token yields
 * Integer.class and void yields Void.class, while any non-primitive class comes back unchanged.
 */
package reflectutil;

import typeinfo.TypeToken;
import classinfo.ClassSource;

public final class PrimitiveWrappers {

    public static final <T> Class<T> toWrapperClass(TypeToken<T> tt) {
        // The token must also implement ClassSource; if it does not, this cast throws
        // ClassCastException.
        Class<T> c = (Class<T>) ((ClassSource) tt).getJavaClass();
        if (!c.isPrimitive()) {
            return c;
        }
        // Primitive classes report their keyword as getName(), so the keyword is what gets matched
        // here.
        switch (c.getName()) {
            case "void":
                return (Class<T>) Void.class;
            case "boolean":
                return (Class<T>) Boolean.class;
            case "byte":
                return (Class<T>) Byte.class;
            case "short":
                return (Class<T>) Short.class;
            case "int":
                return (Class<T>) Integer.class;
            case "long":
                return (Class<T>) Long.class;
            case "char":
                return (Class<T>) Character.class;
            case "float":
                return (Class<T>) Float.class;
            case "double":
                return (Class<T>) Double.class;
        }
        return c;
    }

}
