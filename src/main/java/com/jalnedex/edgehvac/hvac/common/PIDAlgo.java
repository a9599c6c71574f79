/*
 * Computes a clamped control output from a measured value pv and a setpoint sv with a
 * proportional-integral rule, keeping the integral between calls. The proportional part is scaled
 * up by ln(|error| + e). When the previous output hit max or min, the integral is recomputed so
 * that the sum sits at that limit. reset seeds the integral so that control can resume from a
 * known output.
 */
package com.jalnedex.edgehvac.hvac.common;

import lombok.Data;

@Data
public class PIDAlgo {
    private double kp = 1.0;

    private double ki = 1.0;

    private double max = 100.0;

    private double min = 0.0;
    private double integration = 0.0;
    private double proportion;

    /**
     * condition 应与 ModeType 枚举保持一致
     */
    private String condition = ModeType.REFRIGERATION.getMain();

    private boolean overMax = false;
    private boolean belowMin = false;

    public Double execute(double pv, double sv) {

        double dev = 0.0;
        // DEHUMIDITY shares the refrigeration main, and ventilate or any other text takes the same
        // sign.
        if( condition.equals(ModeType.REFRIGERATION.getMain())) {
            dev = sv - pv;
        }else if( condition.equals(ModeType.HEATING.getMain()) ){
            dev = pv - sv;
        }else {
            dev = sv - pv;
        }

        proportion = kp * dev;
        integration += proportion * ki;
        // The factor is 1 at zero error and grows with it: pv 24 and sv 26 under refrigeration
        // give dev 2, integral 2, proportion 2 × 1.5515 = 3.103 and output 5.103.
        proportion *= Math.log(Math.abs(dev) + Math.E);
        // After a clamped call, integral plus proportion is set to exactly the limit, so this call
        // returns the limit and clears the flag, and the integral can move away from it
        // afterwards.
        if (overMax) {
            integration = max - proportion;
        } else if (belowMin) {
            integration = min - proportion;
        }

        double cv = integration + proportion;
        overMax = cv > max;
        belowMin = cv < min;

        if (overMax) {
            return max;
        } else if (belowMin) {
            return min;
        }
        return cv;
    }

    /**
     * Seeds the integral so that integration plus the scaled proportional term equals cv, with the
     * error sign execute uses: pv - sv when heating, else sv - pv.
     */
    public void reset(double cv, double pv, double sv) {
        double dev = condition.equals(ModeType.HEATING.getMain()) ? pv - sv : sv - pv;
        double p = kp * dev * Math.log(Math.abs(dev) + Math.E);
        // The flags are left as they were. Unless one is set, the next execute with the same pv
        // and sv first adds kp × ki × dev to this integral and returns cv plus that amount.
        integration = cv - p;
    }
}
