/*
 * Routes an input to the first registered rule that matches it and returns that rule's output, so
 * registration order sets priority.
 */
package com.jalnedex.edgehvac.core.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RuleEngine<T, O> {
    List<RuleI<T, O>> rules = new ArrayList<>();
    
    public O rule(T input) {
        Optional<O> first = rules.stream()
        .filter(e -> e.matches(input))
        .findFirst()
        .map(e -> e.process(input));
        // No rules, or no match, gives null.
        return first.isPresent() ? first.get() : null;
    }
    
    public RuleEngine registerRule(RuleI<T, O> rule) {
        rules.add(rule);
        return this;
    }
}
