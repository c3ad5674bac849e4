/*
 * Stand-in for io.realm.RealmResults of the Realm database, whose native library runs only on
 * Android devices.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The objects a query found. Iterating gives copies; deleteAllFromRealm() deletes the found objects
 * from the store.
 */
public class RealmResults<E extends RealmModel> implements Iterable<E> {

    private final List<E> found;

    RealmResults(List<E> found) {
        this.found = found;
    }

    @Override
    public Iterator<E> iterator() {
        final List<E> copies = new ArrayList<>();
        for (E object : found) {
            copies.add(Realm.copy(object));
        }
        return copies.iterator();
    }

    public void deleteAllFromRealm() {
        synchronized (Realm.lock()) {
            for (E object : found) {
                final List<RealmModel> table = Realm.table(object.getClass());
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        table.remove(i);
                        break;
                    }
                }
            }
        }
    }
}
