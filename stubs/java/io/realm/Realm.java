/*
 * Stand-in for io.realm.Realm, the Realm database, whose native library runs only on Android
 * devices. It has the members the app calls: getDefaultInstance, where, beginTransaction,
 * commitTransaction, delete, copyToRealm, insertOrUpdate, executeTransaction, copyFromRealm.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

/**
 * One in-memory store, shared by every instance on every thread and kept for the life of the
 * process. Objects are copied on the way in and on the way out, so a caller never holds a stored
 * object. Transactions take a lock, so one thread writes at a time.
 */
public class Realm implements Closeable {

    private static final Map<Class<?>, List<RealmModel>> TABLES = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    /**
     * Work run inside a transaction by executeTransaction.
     */
    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Starts the store for the application: it opens empty.
     */
    public static void init(Context context) {
        synchronized (TABLES) {
            TABLES.clear();
        }
    }

    /**
     * The default instance.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /**
     * A query over every stored object of the class.
     */
    public <E extends RealmModel> RealmQuery<E> where(Class<E> modelClass) {
        return new RealmQuery<>(modelClass);
    }

    /**
     * Begins a transaction.
     */
    public void beginTransaction() {
        WRITE_LOCK.lock();
    }

    /**
     * Commits the transaction begun by beginTransaction().
     */
    public void commitTransaction() {
        WRITE_LOCK.unlock();
    }

    /**
     * Runs the work inside a transaction.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /**
     * Deletes every stored object of the class.
     */
    public void delete(Class<? extends RealmModel> modelClass) {
        synchronized (TABLES) {
            table(modelClass).clear();
        }
    }

    /**
     * Stores a copy of the object.
     */
    public void copyToRealm(RealmModel object) {
        final RealmModel copy = copy(object);
        synchronized (TABLES) {
            table(object.getClass()).add(copy);
        }
    }

    /**
     * Stores a copy of the object in place of the stored one with the same primary key, or adds it
     * when there is none.
     */
    public void insertOrUpdate(RealmModel object) {
        final RealmModel copy = copy(object);
        final Field key = primaryKey(object.getClass());
        synchronized (TABLES) {
            final List<RealmModel> table = table(object.getClass());
            if (key != null) {
                final Object id = read(key, copy);
                for (int i = 0; i < table.size(); i++) {
                    final Object storedId = read(key, table.get(i));
                    if (storedId != null && storedId.equals(id)) {
                        table.set(i, copy);
                        return;
                    }
                }
            }
            table.add(copy);
        }
    }

    /**
     * A detached copy of the object.
     */
    public <E extends RealmModel> E copyFromRealm(E object) {
        return copy(object);
    }

    @Override
    public void close() {
    }

    static List<RealmModel> table(Class<?> modelClass) {
        List<RealmModel> table = TABLES.get(modelClass);
        if (table == null) {
            table = new ArrayList<>();
            TABLES.put(modelClass, table);
        }
        return table;
    }

    static Object lock() {
        return TABLES;
    }

    /**
     * A stored field by name, searched from the class up to RealmObject.
     */
    static Field field(Class<?> modelClass, String name) {
        for (Field field : fields(modelClass)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + modelClass.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new object of the same class with the same field values; dates are copied too.
     */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        try {
            final E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : fields(object.getClass())) {
                Object value = field.get(object);
                if (value instanceof Date) {
                    value = new Date(((Date) value).getTime());
                }
                field.set(copy, value);
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + object.getClass().getName(), e);
        }
    }

    private static Field primaryKey(Class<?> modelClass) {
        for (Field field : fields(modelClass)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> fields(Class<?> modelClass) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
