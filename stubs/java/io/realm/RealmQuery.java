/*
 * Stand-in for io.realm.RealmQuery of the Realm database, whose native library runs only on
 * Android devices. Members keep the obfuscated names the app calls: a(field, String/Boolean)
 * equalTo, a(field, long) greaterThanOrEqualTo, a(field, long, long) and a(field, Date, Date)
 * between (both ends included), a() findAll, b() findFirst.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Conditions on the stored objects of one class; all of them must hold. An unknown field name
 * throws IllegalArgumentException.
 */
public class RealmQuery<E extends ab> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Class<E> modelClass;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Class<E> modelClass) {
        this.modelClass = modelClass;
    }

    public RealmQuery<E> a(String fieldName, String value) {
        return where(fieldName, stored -> stored != null && stored.equals(value));
    }

    public RealmQuery<E> a(String fieldName, Boolean value) {
        return where(fieldName, stored -> stored != null && stored.equals(value));
    }

    public RealmQuery<E> a(String fieldName, long value) {
        return where(fieldName, stored -> stored != null && ((Number) stored).longValue() >= value);
    }

    public RealmQuery<E> a(String fieldName, long from, long to) {
        return where(fieldName, stored -> stored != null
                && ((Number) stored).longValue() >= from
                && ((Number) stored).longValue() <= to);
    }

    public RealmQuery<E> a(String fieldName, Date from, Date to) {
        return where(fieldName, stored -> stored != null
                && !((Date) stored).before(from)
                && !((Date) stored).after(to));
    }

    /**
     * Every match, in the order stored.
     */
    public RealmResults<E> a() {
        return new RealmResults<>(find(false));
    }

    /**
     * A copy of the first match, or null.
     */
    public E b() {
        final List<E> found = find(true);
        return found.isEmpty() ? null : Realm.copy(found.get(0));
    }

    private RealmQuery<E> where(String fieldName, Condition condition) {
        fields.add(Realm.field(modelClass, fieldName));
        conditions.add(condition);
        return this;
    }

    @SuppressWarnings("unchecked")
    private List<E> find(boolean firstOnly) {
        final List<E> found = new ArrayList<>();
        synchronized (Realm.lock()) {
            for (ab object : Realm.table(modelClass)) {
                if (matches(object)) {
                    found.add((E) object);
                    if (firstOnly) {
                        break;
                    }
                }
            }
        }
        return found;
    }

    private boolean matches(ab object) {
        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).matches(Realm.read(fields.get(i), object))) {
                return false;
            }
        }
        return true;
    }
}
