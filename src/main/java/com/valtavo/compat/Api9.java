package com.valtavo.compat;

/**
 * Holds no members; nothing in the shown code calls it.
 */
public class Api9 {
}
