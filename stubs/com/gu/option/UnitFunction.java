// Stand-in for the option library's side-effect function (see Option): Option.foreach calls it.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
