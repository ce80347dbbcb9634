// Stand-in database (JDBC side): the common part of its JDBC objects, each a
// java.lang.reflect.Proxy whose handler implements only the methods this project calls.
package standin.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Handler of one JDBC object of the stand-in database. It answers the methods of Object,
 * unwrap/isWrapperFor and getWarnings/clearWarnings, and passes every other call to
 * {@link #call}; a method that call does not know throws SQLFeatureNotSupportedException.
 */
abstract class StandInProxy implements InvocationHandler {

    /** The proxy this handler serves. */
    final Object proxy;

    StandInProxy(Class<?>... interfaces) {
        proxy = Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), interfaces, this);
    }

    /**
     * Answers a JDBC method.
     * @param name the method name
     * @param m the method, for its parameter and return types
     * @param args the arguments (an empty array when there are none)
     */
    abstract Object call(String name, Method m, Object[] args) throws SQLException;

    @Override
    public Object invoke(Object self, Method m, Object[] args) throws Throwable {
        if (args == null) {
            args = new Object[0];
        }
        if (m.getDeclaringClass() == Object.class) {
            // Only equals, hashCode and toString reach a proxy handler.
            switch (m.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    return getClass().getSimpleName() + "@"
                            + Integer.toHexString(System.identityHashCode(self));
            }
        }
        switch (m.getName()) {
            case "unwrap":
                if (((Class<?>) args[0]).isInstance(self)) {
                    return self;
                }
                throw new SQLException("not a wrapper for " + args[0]);
            case "isWrapperFor":
                return ((Class<?>) args[0]).isInstance(self);
            case "getWarnings":
                return null;
            case "clearWarnings":
                return null;
            default:
                return call(m.getName(), m, args);
        }
    }

    /** The exception for a method the stand-in does not offer. */
    static SQLException unsupported(Method m) {
        return new SQLFeatureNotSupportedException(m.getDeclaringClass().getSimpleName() + "."
                + m.getName() + " is not offered by the stand-in database");
    }

    /** Null, false or zero, as the type asks. */
    static Object none(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0.0;
        }
        if (type == float.class) {
            return 0.0f;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return 0;
    }
}
