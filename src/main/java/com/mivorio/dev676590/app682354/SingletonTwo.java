/*
 * Only the nested holder constructs an instance, through the private constructor, when that holder
 * first initializes.
 */
package com.mivorio.dev676590.app682354;

public final class SingletonTwo {
    private SingletonTwo() {
    }

    static final class SingletonHolder {
        public static final SingletonTwo instance = new SingletonTwo();
    }
}
