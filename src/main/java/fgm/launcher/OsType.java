/*
 * The three operating system kinds the launcher tells apart.
 */
package fgm.launcher;

public enum OsType {
    WINDOWS, MACOSX, LINUX
}
