/*
 * Integer identifiers for raw resources, one public constant each, passed to resource-lookup calls
 * in place of a file path; the values rise in the same order as the names.
 */
package com.radaee.viewlib;

public final class R$raw {
    public static final int amiri_regular = 2131755008;
    public static final int arimo = 2131755009;
    public static final int arimob = 2131755010;
    public static final int arimobi = 2131755011;
    public static final int arimoi = 2131755012;
    /**
     * As compile-time constants, these numbers are copied into the classes that refer to them,
     * which see a changed value only when rebuilt.
     */
    public static final int cmaps = 2131755013;
    public static final int cmyk_rgb = 2131755014;
    public static final int cousine = 2131755015;
    public static final int cousineb = 2131755016;
    public static final int cousinebi = 2131755017;
    public static final int cousinei = 2131755018;
    public static final int rdf013 = 2131755020;
    public static final int symbol = 2131755021;
    public static final int tinos = 2131755022;
    public static final int tinosb = 2131755023;
    public static final int tinosbi = 2131755024;
    public static final int tinosi = 2131755025;
    public static final int umaps = 2131755026;
}
