/*
 * A public final class with no fields, methods or declared constructors.
 */
package com.mivorio.dev676590.app682354;

public final class EmptyHolder {
}
