/*
 * A marker annotation for types, fields and methods, kept at run time so reflection can read it.
 */
package ru.lanlazo.launcher.obf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface ObfuscationIgnore {
}
