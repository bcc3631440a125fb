package com.valtavo.compat;

/**
 * Holds no members; nothing calls it.
 */
public class Api7 {
}
