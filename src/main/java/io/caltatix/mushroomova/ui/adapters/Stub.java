/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package io.caltatix.mushroomova.ui.adapters;

public class Stub {
}
