/*
 * A rule: matches tests an input, and process turns it into output.
 */
package com.jalnedex.edgehvac.core.rule;

public interface RuleI<T, O> {
    boolean matches(T input);

    O process(T input);
}
