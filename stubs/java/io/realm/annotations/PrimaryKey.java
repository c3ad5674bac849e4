/*
 * Stand-in for io.realm.annotations.PrimaryKey of the Realm database, whose native library runs
 * only on Android devices.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the field that identifies a stored object: an insert-or-update replaces the stored object
 * with the same value in it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
