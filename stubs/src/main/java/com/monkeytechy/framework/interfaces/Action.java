// Stand-in for the maker's base library callback with no argument.
package com.monkeytechy.framework.interfaces;

public interface Action
{
    void execute();
}
