package com.jalnedex.edgehvac.hvac.computation.rule.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Input handed to the rule engines; a policy matches on its type.
 */
@Data
@AllArgsConstructor
public class PolicyMode {
    private PolicyType type;
}
