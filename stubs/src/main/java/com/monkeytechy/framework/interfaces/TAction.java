// Stand-in for the maker's base library callback with one argument.
package com.monkeytechy.framework.interfaces;

public interface TAction<T>
{
    void execute(T param);
}
