/*
 * Stand-in for io.realm.RealmObject, the base class of the stored models of the Realm database,
 * whose native library runs only on Android devices.
 */
package io.realm;

/**
 * Base class of the stored models. It declares no members, so it cannot clash with the accessors
 * the models implement.
 */
public abstract class RealmObject implements RealmModel {
}
