// Stand-in for DataFixerUpper's Codec (not served by any registry): only decoding is stood in.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
