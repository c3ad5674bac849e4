/*
 * Stand-in for io.realm.RealmQuery of the Realm database, whose native library runs only on
 * Android devices. It has the members the app calls: equalTo, greaterThanOrEqualTo, between (both
 * ends included), findAll and findFirst.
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
public class RealmQuery<E extends RealmModel> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Class<E> modelClass;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Class<E> modelClass) {
        this.modelClass = modelClass;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, stored -> stored != null && stored.equals(value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, stored -> stored != null && stored.equals(value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return where(fieldName, stored -> stored != null && ((Number) stored).longValue() >= value);
    }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        return where(fieldName, stored -> stored != null
                && ((Number) stored).longValue() >= from
                && ((Number) stored).longValue() <= to);
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return where(fieldName, stored -> stored != null
                && !((Date) stored).before(from)
                && !((Date) stored).after(to));
    }

    /**
     * Every match, in the order stored.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(find(false));
    }

    /**
     * A copy of the first match, or null.
     */
    public E findFirst() {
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
            for (RealmModel object : Realm.table(modelClass)) {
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

    private boolean matches(RealmModel object) {
        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).matches(Realm.read(fields.get(i), object))) {
                return false;
            }
        }
        return true;
    }
}
