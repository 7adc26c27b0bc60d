// The stand-in host's in-process implementation: the entity store, rows in memory, entities as proxies.
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.java.ao.Accessor;
import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Mutator;
import net.java.ao.RawEntity;
import net.java.ao.schema.PrimaryKey;

/**
 * A row maps lower-cased column names to values. An entity holds a copy of its row: setters change the copy,
 * save() writes it back, flush(..) reads the row again.
 */
class AoStore implements ActiveObjects {
    private final Map<Class<?>, Map<Object, Map<String, Object>>> tables = new HashMap<>();

    private Map<Object, Map<String, Object>> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    public synchronized <T extends RawEntity> T create(Class<T> type, DBParam... params) {
        Map<String, Object> row = new HashMap<>();
        for (DBParam param : params) {
            row.put(param.getField().toLowerCase(), param.getValue());
        }
        // Active Objects can generate an auto-increment key, but this stub requires the primary
        // key among the params and throws on a missing or duplicate key.
        Object key = row.get(primaryKey(type));
        if (key == null || table(type).putIfAbsent(key, row) != null) {
            throw new ActiveObjectsException("Cannot create " + type.getSimpleName() + " with key " + key);
        }
        return entity(type, row);
    }

    public synchronized <T extends RawEntity> T get(Class<T> type, Object key) {
        Map<String, Object> row = table(type).get(key);
        return row == null ? null : entity(type, row);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends RawEntity> T[] find(Class<T> type) {
        return table(type).values().stream().map(row -> entity(type, row)).toArray(n -> (T[]) Array.newInstance(type, n));
    }

    public synchronized void delete(RawEntity... entities) {
        for (RawEntity entity : entities) {
            Entity e = (Entity) Proxy.getInvocationHandler(entity);
            table(e.type).remove(e.key);
        }
    }

    public synchronized void flush(RawEntity... entities) {
        for (RawEntity entity : entities) {
            Entity e = (Entity) Proxy.getInvocationHandler(entity);
            Map<String, Object> row = table(e.type).get(e.key);
            if (row != null) {
                e.values.putAll(row);
            }
        }
    }

    /** The entities that get and find return are fresh copies, so there is no cache to drop. */
    public void flushAll() {
    }

    /**
     * Nothing is rolled back here: writes a callback made before it threw stay in the tables,
     * while SAL's transaction template rolls them back.
     */
    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }

    private <T> T entity(Class<T> type, Map<String, Object> row) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Entity(type, row)));
    }

    private static String primaryKey(Class<?> type) {
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(PrimaryKey.class)) {
                return column(method);
            }
        }
        throw new ActiveObjectsException("No primary key in " + type.getName());
    }

    private static String column(Method method) {
        Accessor accessor = method.getAnnotation(Accessor.class);
        Mutator mutator = method.getAnnotation(Mutator.class);
        PrimaryKey primaryKey = method.getAnnotation(PrimaryKey.class);
        String name = accessor != null ? accessor.value() : mutator != null ? mutator.value()
                : primaryKey != null && !primaryKey.value().isEmpty() ? primaryKey.value()
                : method.getName().replaceFirst("^(get|set|is)", "");
        return name.toLowerCase();
    }

    private class Entity implements InvocationHandler {
        final Class<?> type;
        final Map<String, Object> values;
        final Object key;

        Entity(Class<?> type, Map<String, Object> row) {
            this.type = type;
            values = new HashMap<>(row);
            key = row.get(primaryKey(type));
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "save":
                    synchronized (AoStore.this) {
                        table(type).replace(key, new HashMap<>(values));
                    }
                    return null;
                case "getEntityType":
                    return type;
                // Two proxies of the same row are unequal here, while Active Objects compares
                // their entity type and primary key.
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName() + values;
                case "init", "getEntityManager", "addPropertyChangeListener", "removePropertyChangeListener":
                    return null;
            }
            if (args != null) {
                values.put(column(method), args[0]);
                return null;
            }
            Object value = values.get(column(method));
            Class<?> result = method.getReturnType();
            return value != null || !result.isPrimitive() ? value : Array.get(Array.newInstance(result, 1), 0);
        }
    }
}
