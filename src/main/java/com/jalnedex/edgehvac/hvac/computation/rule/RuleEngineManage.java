/*
 * Process-wide holder of three rule engines, each paired with a fixed list of PolicyMode requests:
 * a running set of five policies, a stop set of one restart policy, and a global set of car and
 * spray policies. The constructor registers each policy with its engine and fills the lists. Each
 * execute method then feeds that list's PolicyMode objects, in list order, to its engine. Callers
 * decide which of the three sets to run and when.
 */
package com.jalnedex.edgehvac.hvac.computation.rule;

import com.jalnedex.edgehvac.core.rule.RuleEngine;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.computation.rule.action.AutoRestartPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.CarPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.FreshAirCoPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.FreshAirHePolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.HMIPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.HexPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.SleepPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.SprayPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyType;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineManage {

  private final static Logger LOG = LoggerFactory.getLogger(RuleEngineManage.class);
  /**
   * The field is volatile so that the double-checked lock in getInstance never hands another
   * thread a reference to an object that is only partly built.
   */
  private static volatile RuleEngineManage instance = null;
  private ArrayList<PolicyMode> runningRules = new ArrayList<>();
  private ArrayList<PolicyMode> stopRules = new ArrayList<>();
  private ArrayList<PolicyMode> globalRules = new ArrayList<>();
  private RuleEngine stopRuleEngine;
  private RuleEngine runningRuleEngine = new RuleEngine<>();
  private RuleEngine globalRuleEngine;

  private RuleEngineManage() {

      // registerRule returns the engine, which is what lets these five registrations chain on one
      // expression.
      this.runningRuleEngine
              .registerRule(new FreshAirCoPolicy())
              .registerRule(new FreshAirHePolicy())
              .registerRule(new HexPolicy())
              .registerRule(new HMIPolicy())
              .registerRule(new SleepPolicy());

      this.stopRuleEngine =  new RuleEngine<>();
      this.stopRuleEngine.registerRule(new AutoRestartPolicy());

      this.globalRuleEngine =  new RuleEngine<>();
      CarPolicy carPolicy = new CarPolicy();
      // The car policy is put on the event bus as well as in the engine, so it can receive events
      // between rule runs.
      EventBusUtil.register(carPolicy);
      this.globalRuleEngine.registerRule(carPolicy);
      // SprayPolicy clears its state while the system is off, so it runs in every phase too.
      this.globalRuleEngine.registerRule(new SprayPolicy());

    // This list's order, not the registration order above, sets the order of rule calls. HMI is
    // requested before HEX here although HEX was registered first.
    this.runningRules.add(new PolicyMode(PolicyType.FRESHAIRCO));//新风
    this.runningRules.add(new PolicyMode(PolicyType.FRESHAIRHE));//送风
    this.runningRules.add(new PolicyMode(PolicyType.HMI));//小屏
    this.runningRules.add(new PolicyMode(PolicyType.HEX));//压缩机
    this.runningRules.add(new PolicyMode(PolicyType.SLEEP));//睡眠

    this.stopRules.add(new PolicyMode(PolicyType.RESTART));//重启

    this.globalRules.add(new PolicyMode(PolicyType.CAR));//车
    this.globalRules.add(new PolicyMode(PolicyType.SPRAY));//喷淋

  }

  /**
   * The first check skips locking once the instance exists. The second check, inside the lock,
   * stops two threads that both saw null from building two instances.
   */
  public static RuleEngineManage getInstance() {
    if (instance == null) {
      synchronized (RuleEngineManage.class) {
        if (instance == null) {
          instance = new RuleEngineManage();
        }
      }
    }
    return instance;
  }

  /**
   * The same PolicyMode objects are passed on every call, since the lists are built once in the
   * constructor.
   */
  public void executeRunningRule() {
    runningRules.forEach(policyMode -> {
      runningRuleEngine.rule(policyMode);
    });
  }

  public void executeStopRule() {
    stopRules.forEach(policyMode -> {
      stopRuleEngine.rule(policyMode);
    });
  }

  public void executeGlobalRule() {
    globalRules.forEach(policyMode -> {
      globalRuleEngine.rule(policyMode);
    });
  }
}
