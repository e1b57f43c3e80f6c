package com.prironia.malta_a2b.framework.serverapi.abs.params;

/**
 * Each implementation exposes its parameter value, typed as T.
 */
public interface BaseParam<T> {

    /**
     * Get this param value
     * @return The value of type T
     */
    T getValue();
}
