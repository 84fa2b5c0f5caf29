// Stand-in for DataFixerUpper's DynamicOps (not served by any registry): the format a codec reads.
package com.mojang.serialization;

public interface DynamicOps<T> {
    /** Converts a value of this format into another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
