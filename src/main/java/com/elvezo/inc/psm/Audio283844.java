/*
 * Declares Audio283844 as Audio283842 with nothing added or overridden.
 */
package com.elvezo.inc.psm;

public class Audio283844 extends Audio283842 {}
