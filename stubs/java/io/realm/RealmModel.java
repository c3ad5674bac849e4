/*
 * Stand-in for Realm's model marker interface io.realm.RealmModel, part of the Realm database
 * whose native library runs only on Android devices.
 */
package io.realm;

/**
 * Every class the store keeps implements this.
 */
public interface RealmModel {
}
