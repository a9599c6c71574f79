/*
 * Maps the vehicle-data JSON reply onto plain Java objects. An outer wrapper holds a single
 * response object, which carries identity fields plus six nested groups: charge, climate, drive,
 * GUI settings, configuration and vehicle state. Field names copy the JSON keys in snake_case, so
 * a mapper that binds by field name can fill the whole tree without annotations, and renaming a
 * field silently stops it from being filled. The block comments record one sample payload per
 * group. No class here contains logic or checks, and values are stored exactly as the mapper
 * delivers them.
 */
package com.jalnedex.edgehvac.core.server.tesla;

import java.util.List;

/**
 * Outer wrapper: the payload sits under the single response key, so callers go through
 * getResponse() before reaching any group, and that call returns null until the field is set or
 * mapped.
 */
public class CarDataDetailsBean {

    /**
     * The only field behind accessor methods; every field further down is public and read
     * directly.
     */
    private ResponseBean response;

    public ResponseBean getResponse() {
        return response;
    }

    public void setResponse(ResponseBean response) {
        this.response = response;
    }

    /**
     * Vehicle record found under the response key. Scalar identity fields come first, then one
     * reference per nested group; a group whose key is missing from a reply keeps the Java default
     * null, so check it before reading its fields.
     */
    public static class ResponseBean {

        /**
         * Declared long, so identifiers above the int limit of 2147483647 still fit; id_s further
         * down is a separate String field bound from its own key.
         */
        public long id;
        public long user_id;
        public long vehicle_id;
        public String vin;
        public String display_name;
        public String option_codes;
        /**
         * Declared Object, as are backseat_token and backseat_token_updated_at, so each holds
         * whatever value the mapper builds for it, null included; check the runtime type before
         * casting.
         */
        public Object color;
        public String access_type;
        public String state;
        public boolean in_service;
        public String id_s;
        public boolean calendar_enabled;
        public int api_version;
        public Object backseat_token;
        public Object backseat_token_updated_at;
        /**
         * Each of the six groups carries its own timestamp field; the samples show the same
         * 13-digit value in all of them, but nothing here requires the groups to agree.
         */
        public ChargeStateBean charge_state;
        public ClimateStateBean climate_state;
        public DriveStateBean drive_state;
        public GuiSettingsBean gui_settings;
        public VehicleConfigBean vehicle_config;
        public VehicleStateBean vehicle_state;
        /**
         * List of strings that stays null until set or mapped, so callers must treat a missing key
         * and an empty list as different cases.
         */
        public List<String> tokens;

        /**
         * Charging group. Keys repeated in the sample, such as managed_charging_user_canceled,
         * bind to the one field of that name. Fields whose sample is null are declared Object,
         * while the rest use primitives that cannot hold null.
         */
        public static class ChargeStateBean {
            /**
             * battery_heater_on : false
             * battery_level : 96
             * battery_range : 368.03
             * charge_current_request : 0
             * charge_current_request_max : 48
             * charge_enable_request : false
             * charge_energy_added : 0
             * charge_limit_soc : 0
             * charge_limit_soc_max : 100
             * charge_limit_soc_min : 50
             * charge_limit_soc_std : 100
             * charge_miles_added_ideal : 0
             * charge_miles_added_rated : 0
             * charge_port_cold_weather_mode : false
             * charge_port_door_open : false
             * charge_port_latch : Blocking
             * charge_rate : 0
             * charge_to_max_range : false
             * charger_phases : null
             * charger_power : 0
             * charging_state : Disconnected
             * conn_charge_cable : <invalid>
             * est_battery_range : 396.09
             * fast_charger_brand : <invalid>
             * fast_charger_present : false
             * fast_charger_type : <invalid>
             * ideal_battery_range : 480.3
             * managed_charging_active : false
             * managed_charging_start_time : null
             * managed_charging_user_canceled : false
             * max_range_charge_counter : 0
             * minutes_to_full_charge : 0
             * scheduled_charging_start_time : null
             * scheduled_charging_start_time_app : 1320
             * charger_actual_current : 0
             * charger_voltage : 0
             * scheduled_departure_time : 1570022400
             * scheduled_departure_time_minutes : 1320
             * supercharger_session_trip_planner : false
             * time_to_full_charge : 0
             * not_enough_power_to_heat : null
             * trip_charging : false
             * usable_battery_level : 96
             * user_charge_enable_request : null
             * charge_port_color : <invalid>
             * scheduled_charging_pending : false
             * scheduled_charging_mode : StartAt
             * charge_amps : 48
             * off_peak_hours_end_time : 1380
             * managed_charging_user_canceled : false
             * charger_pilot_current : 48
             * preconditioning_enabled : false
             * preconditioning_times : 0,1,2,3,4,5
             * off_peak_charging_enabled : false
             * off_peak_charging_times : tou
             * timestamp : 1569645934871
             */

            public boolean battery_heater_on;
            /**
             * Whole-number level (sample 96) kept as int, while the range fields are double
             * because their samples carry decimals, for example 368.03 and 396.09.
             */
            public int battery_level;
            public double battery_range;
            public int charge_current_request;
            public int charge_current_request_max;
            public boolean charge_enable_request;
            public double charge_energy_added;
            /**
             * Stored as received: nothing here keeps charge_limit_soc between charge_limit_soc_min
             * and charge_limit_soc_max (samples 0, 50 and 100).
             */
            public int charge_limit_soc;
            public int charge_limit_soc_max;
            public int charge_limit_soc_min;
            public int charge_limit_soc_std;
            public double charge_miles_added_ideal;
            public double charge_miles_added_rated;
            public boolean charge_port_cold_weather_mode;
            public boolean charge_port_door_open;
            /**
             * State-like values such as this one, charging_state and scheduled_charging_mode are
             * plain Strings (samples Blocking, Disconnected, StartAt), so tests against them are
             * exact string comparisons and unfamiliar values pass through unchanged.
             */
            public String charge_port_latch;
            public double charge_rate;
            public boolean charge_to_max_range;
            /**
             * Object because the sample gives null; the same holds for
             * managed_charging_start_time, scheduled_charging_start_time, not_enough_power_to_heat
             * and user_charge_enable_request further down.
             */
            public Object charger_phases;
            public int charger_power;
            public String charging_state;
            /**
             * The sample value <invalid> is an ordinary string, not null, so a null check alone
             * does not show whether this field, fast_charger_brand, fast_charger_type or
             * charge_port_color carries a usable value.
             */
            public String conn_charge_cable;
            public double est_battery_range;
            public String fast_charger_brand;
            public boolean fast_charger_present;
            public String fast_charger_type;
            public double ideal_battery_range;
            public boolean managed_charging_active;
            public Object managed_charging_start_time;
            public boolean managed_charging_user_canceled;
            public int max_range_charge_counter;
            public int minutes_to_full_charge;
            /**
             * Object here, while scheduled_charging_start_time_app next to it is an int with
             * sample 1320; the two are separate keys and nothing links them.
             */
            public Object scheduled_charging_start_time;
            public int scheduled_charging_start_time_app;
            public int charger_actual_current;
            public int charger_voltage;
            /**
             * An int holds up to 2147483647, enough for the 10-digit sample 1570022400; a 13-digit
             * value such as the timestamp sample 1569645934871 would not fit, which is why
             * timestamp is long.
             */
            public int scheduled_departure_time;
            public int scheduled_departure_time_minutes;
            public boolean supercharger_session_trip_planner;
            /**
             * A double, unlike the int minutes_to_full_charge above; both show 0 in the sample,
             * and only this one can carry a fractional value.
             */
            public double time_to_full_charge;
            public Object not_enough_power_to_heat;
            public boolean trip_charging;
            public int usable_battery_level;
            public Object user_charge_enable_request;
            public String charge_port_color;
            public boolean scheduled_charging_pending;
            public String scheduled_charging_mode;
            public int charge_amps;
            public int off_peak_hours_end_time;
            public int charger_pilot_current;
            public boolean preconditioning_enabled;
            /**
             * Comma-joined list (sample 0,1,2,3,4,5) kept as a single String, so any caller
             * needing the items must split it; paint_color_override in the configuration group
             * uses the same form.
             */
            public String preconditioning_times;
            public boolean off_peak_charging_enabled;
            public String off_peak_charging_times;
            /**
             * Must stay long, because the 13-digit sample 1569645934871 exceeds the int range;
             * gps_as_of in the drive group has the 10-digit sample 1569645923 and fits in an int.
             */
            public long timestamp;
        }

        /**
         * Climate group. is_preconditioning appears twice in the sample but binds to one field;
         * most values here are primitives, so any key the mapper leaves unset reads as false, 0 or
         * 0.0 instead of null.
         */
        public static class ClimateStateBean {
            /**
             * allow_cabin_overheat_protection : false
             * auto_seat_climate_left : false
             * auto_seat_climate_right : false
             * battery_heater : false
             * battery_heater_no_power : null
             * bioweapon_mode : false
             * cabin_overheat_protection : Off
             * cabin_overheat_protection_actively_cooling : false
             * climate_keeper_mode : off
             * driver_temp_setting : 70
             * fan_status : 0
             * hvac_auto_request : On
             * inside_temp : null
             * is_auto_conditioning_on : false
             * is_climate_on : false
             * is_front_defroster_on : false
             * is_preconditioning : false
             * is_rear_defroster_on : false
             * left_temp_direction : 282
             * max_avail_temp : 28.0
             * min_avail_temp : 15.0
             * outside_temp : null
             * passenger_temp_setting : 70
             * remote_heater_control_enabled : true
             * right_temp_direction : -20642
             * seat_heater_left : 0
             * seat_heater_rear_center : 0
             * seat_heater_rear_left : 0
             * seat_heater_rear_right : 0
             * seat_heater_right : 0
             * side_mirror_heaters : false
             * steering_wheel_heater : false
             * timestamp : 1569645934871
             * wiper_blade_heater : false
             * defrost_mode : 0
             * is_preconditioning : false
             * supports_fan_only_cabin_overheat_protection : true
             */

            public boolean allow_cabin_overheat_protection;
            public boolean auto_seat_climate_left;
            public boolean auto_seat_climate_right;
            public boolean battery_heater;
            public Object battery_heater_no_power;
            public boolean bioweapon_mode;
            public String cabin_overheat_protection;
            public boolean cabin_overheat_protection_actively_cooling;
            public String climate_keeper_mode;
            /**
             * Stored as received; nothing here relates it to min_avail_temp or max_avail_temp, and
             * no conversion between them happens in this class (samples 70 against 15.0 and 28.0).
             */
            public double driver_temp_setting;
            public int fan_status;
            public String hvac_auto_request;
            /**
             * The sample shows null, yet the field is a double and cannot hold null; if the mapper
             * leaves it unset it reads 0.0, which looks the same as a real reading of zero.
             * outside_temp behaves the same way.
             */
            public double inside_temp;
            public boolean is_auto_conditioning_on;
            public boolean is_climate_on;
            public boolean is_front_defroster_on;
            public boolean is_preconditioning;
            public boolean is_rear_defroster_on;
            public int left_temp_direction;
            public double max_avail_temp;
            public double min_avail_temp;
            public double outside_temp;
            public double passenger_temp_setting;
            public boolean remote_heater_control_enabled;
            /**
             * Signed int; the sample value -20642 is negative, so keep the sign when comparing or
             * converting.
             */
            public int right_temp_direction;
            public int seat_heater_left;
            public int seat_heater_rear_center;
            public int seat_heater_rear_left;
            public int seat_heater_rear_right;
            public int seat_heater_right;
            public boolean side_mirror_heaters;
            public boolean steering_wheel_heater;
            public long timestamp;
            public boolean wiper_blade_heater;
            public int defrost_mode;
            public boolean supports_fan_only_cabin_overheat_protection;
            /**
             * Neither third-row field has a sample entry; when a reply omits them they keep the
             * int default 0.
             */
            public int seat_heater_third_row_left;
            public int seat_heater_third_row_right;
        }

        /**
         * Position and motion group. The latitude, longitude, native_* and corrected_* coordinates
         * are doubles with no sample entry; each reads 0.0 when unset, so a pair of zeros may mean
         * the position was not delivered.
         */
        public static class DriveStateBean {
            /**
             * gps_as_of : 1569645923
             * heading : 282
             * native_location_supported : 1
             * native_type : wgs
             * power : 0
             * shift_state : null
             * speed : null
             * timestamp : 1569645934871
             */

            public int gps_as_of;
            public int heading;
            public double latitude;
            public double longitude;
            public double native_latitude;
            public int native_location_supported;
            public double native_longitude;
            public String native_type;
            public int power;
            /**
             * shift_state and speed are Object because their sample values are null; a null from
             * the reply stays null here rather than turning into 0, so check for it before use.
             */
            public Object shift_state;
            public Object speed;
            /**
             * Has a 13-digit sample, while gps_as_of at the top of this group has a 10-digit one,
             * so the two are not on the same scale and cannot be compared directly.
             */
            public long timestamp;
            public double corrected_latitude;
            public double corrected_longitude;
        }

        /**
         * Display preferences stored as free-text Strings and flags (samples mi/hr, F, Psi,
         * Rated); nothing in this class converts values from the other groups into these units.
         */
        public static class GuiSettingsBean {
            /**
             * gui_24_hour_time : false
             * gui_charge_rate_units : mi/hr
             * gui_distance_units : mi/hr
             * gui_range_display : Rated
             * gui_temperature_units : F
             * gui_tirepressure_units : Psi
             * show_range_units : false
             * timestamp : 1569645934871
             */

            public boolean gui_24_hour_time;
            public String gui_charge_rate_units;
            public String gui_distance_units;
            public String gui_range_display;
            public String gui_temperature_units;
            public String gui_tirepressure_units;
            public boolean show_range_units;
            public long timestamp;
        }

        /**
         * Configuration group. rear_seat_heaters, headlamp_type, rhd, aux_park_lamps and
         * roof_color each appear twice in the sample but bind to one field apiece;
         * dashcam_clip_save_supported and driver_assist have no sample entry and stay false and
         * null when omitted.
         */
        public static class VehicleConfigBean {
            /**
             * aux_park_lamps : Eu
             * badge_version : 0
             * can_accept_navigation_requests : true
             * can_actuate_trunks : true
             * car_special_type : base
             * car_type : modely
             * charge_port_type : US
             * default_charge_to_max : false
             * ece_restrictions : false
             * eu_vehicle : false
             * exterior_color : DeepBlue
             * exterior_trim : Black
             * exterior_trim_override :
             * has_air_suspension : false
             * has_ludicrous_mode : false
             * has_seat_cooling : false
             * headlamp_type : Led
             * interior_trim_type : White
             * key_version : 2
             * motorized_charge_port : true
             * paint_color_override : 0,0,0,0,0,0,0,0,0
             * performance_package : Standard
             * plg : false
             * pws : false
             * rear_drive_unit : PM216MY
             * rear_seat_heaters : 1
             * rear_seat_type : 0
             * rhd : false
             * roof_color : Glass
             * seat_type : null
             * spoiler_type : None
             * sun_roof_installed : null
             * third_row_seats : <invalid>
             * timestamp : 1569645934871
             * use_range_badging : true
             * utc_offset : 28800
             * webcam_supported : true
             * wheel_type : AeroTurbine19
             * rear_seat_heaters : 1
             * headlamp_type : Led
             * rhd : false
             * aux_park_lamps : Eu
             * trim_badging : 74D
             * efficiency_package : AWD
             * roof_color : Glass
             * supports_qr_pairing : false
             */

            public String aux_park_lamps;
            public int badge_version;
            public boolean can_accept_navigation_requests;
            public boolean can_actuate_trunks;
            public String car_special_type;
            public String car_type;
            public String charge_port_type;
            public boolean default_charge_to_max;
            public boolean ece_restrictions;
            public boolean eu_vehicle;
            public String exterior_color;
            public String exterior_trim;
            public String exterior_trim_override;
            public boolean has_air_suspension;
            public boolean has_ludicrous_mode;
            public boolean has_seat_cooling;
            public String headlamp_type;
            public String interior_trim_type;
            public int key_version;
            public boolean motorized_charge_port;
            /**
             * Comma-joined String (sample 0,0,0,0,0,0,0,0,0); callers split it themselves.
             */
            public String paint_color_override;
            public String performance_package;
            public boolean plg;
            public boolean pws;
            public String rear_drive_unit;
            public int rear_seat_heaters;
            public int rear_seat_type;
            public boolean rhd;
            public String roof_color;
            /**
             * seat_type and sun_roof_installed are Object because both samples are null; each
             * holds whatever the mapper produces.
             */
            public Object seat_type;
            public String spoiler_type;
            public Object sun_roof_installed;
            /**
             * A String whose sample is the literal text <invalid>, so it is non-null even when it
             * carries no usable value.
             */
            public String third_row_seats;
            public long timestamp;
            public boolean use_range_badging;
            public int utc_offset;
            public boolean webcam_supported;
            public String wheel_type;
            public String trim_badging;
            public String efficiency_package;
            public boolean supports_qr_pairing;
            public boolean dashcam_clip_save_supported;
            public String driver_assist;
        }

        /**
         * Vehicle status group. media_state, software_update and speed_limit_mode are nested JSON
         * objects in the sample and bind to the three nested classes at the end. Many keys repeat
         * in the sample, and speed_limit_mode appears with its keys in another order; matching by
         * name ignores both order and repetition.
         */
        public static class VehicleStateBean {
            /**
             * api_version : 8
             * autopark_state_v2 : standby
             * calendar_supported : true
             * car_version : 2019.32.3 270835d9
             * center_display_state : 0
             * df : 0
             * dr : 0
             * fd_window : 0
             * feature_bitmask : 2,63439f29
             * fp_window : 0
             * ft : 0
             * is_user_present : false
             * locked : true
             * media_state : {"remote_control_enabled":true}
             * notifications_supported : true
             * odometer : 2128.03214
             * parsed_calendar_supported : true
             * pf : 0
             * pr : 0
             * rd_window : 0
             * remote_start : false
             * remote_start_enabled : true
             * remote_start_supported : true
             * rp_window : 0
             * rt : 0
             * sentry_mode : false
             * sentry_mode_available : true
             * service_mode : false
             * service_mode_plus : false
             * software_update : {"download_perc":0,"expected_duration_sec":2700,"install_perc":0,"status":"","version":""}
             * speed_limit_mode : {"active":false,"current_limit_mph":83,"max_limit_mph":90,"min_limit_mph":50,"pin_code_set":false}
             * timestamp : 1569645934871
             * tpms_hard_warning_fl : false
             * tpms_hard_warning_fr : false
             * tpms_hard_warning_rl : false
             * tpms_hard_warning_rr : false
             * tpms_last_seen_pressure_time_fl : 1569645802
             * tpms_last_seen_pressure_time_fr : 1569645802
             * tpms_last_seen_pressure_time_rl : 1569645802
             * tpms_last_seen_pressure_time_rr : 1569645802
             * tpms_pressure_fl : 0
             * tpms_pressure_fr : 0
             * tpms_pressure_rl : 0
             * tpms_pressure_rr : 0
             * tpms_rcp_front_value : 2.9
             * tpms_rcp_rear_value : 2.9
             * tpms_soft_warning_fl : false
             * tpms_soft_warning_fr : false
             * tpms_soft_warning_rl : false
             * tpms_soft_warning_rr : false
             * valet_mode : false
             * valet_pin_needed : false
             * vehicle_self_test_progress : 0
             * vehicle_self_test_requested : false
             * webcam_available : true
             * remote_start : false
             * center_display_state : 0
             * api_version : 8
             * vehicle_self_test_progress : 0
             * car_version : 2019.32.3 270835d9
             * service_mode_plus : false
             * valet_pin_needed : false
             * autopark_state_v2 : standby
             * remote_start_supported : true
             * calendar_supported : true
             * vehicle_self_test_requested : false
             * webcam_available : true
             * is_user_present : false
             * parsed_calendar_supported : true
             * service_mode : false
             * notifications_supported : true
             * speed_limit_mode : {"pin_code_set":false,"min_limit_mph":50,"current_limit_mph":83,"active":false,"max_limit_mph":90}
             * dashcam_state : Unavailable
             * dashcam_clip_save_available : false
             */

            public int api_version;
            public String autopark_state_v2;
            public boolean calendar_supported;
            public String car_version;
            public int center_display_state;
            public int df;
            public int dr;
            public int fd_window;
            /**
             * Kept as a String because the sample value 2,63439f29 contains a comma and letters
             * and cannot be parsed as a single number.
             */
            public String feature_bitmask;
            public int fp_window;
            public int ft;
            public boolean is_user_present;
            public boolean locked;
            public MediaStateBean media_state;
            public boolean notifications_supported;
            public double odometer;
            public boolean parsed_calendar_supported;
            public int pf;
            public int pr;
            public int rd_window;
            public boolean remote_start;
            public boolean remote_start_enabled;
            public boolean remote_start_supported;
            public int rp_window;
            public int rt;
            public boolean sentry_mode;
            public boolean sentry_mode_available;
            public boolean service_mode;
            public boolean service_mode_plus;
            public SoftwareUpdateBean software_update;
            public SpeedLimitModeBean speed_limit_mode;
            public long timestamp;
            /**
             * Tire data comes as four parallel fields per quantity, suffixed _fl, _fr, _rl and
             * _rr, rather than as an array, so code that handles every wheel must name all four
             * fields.
             */
            public boolean tpms_hard_warning_fl;
            public boolean tpms_hard_warning_fr;
            public boolean tpms_hard_warning_rl;
            public boolean tpms_hard_warning_rr;
            /**
             * The 10-digit samples (1569645802) fit in an int, unlike the 13-digit timestamp
             * above, which is long.
             */
            public int tpms_last_seen_pressure_time_fl;
            public int tpms_last_seen_pressure_time_fr;
            public int tpms_last_seen_pressure_time_rl;
            public int tpms_last_seen_pressure_time_rr;
            /**
             * Pressures are double; the samples are 0 while tpms_rcp_front_value and
             * tpms_rcp_rear_value are 2.9, and nothing here compares the two.
             */
            public double tpms_pressure_fl;
            public double tpms_pressure_fr;
            public double tpms_pressure_rl;
            public double tpms_pressure_rr;
            public double tpms_rcp_front_value;
            public double tpms_rcp_rear_value;
            public boolean tpms_soft_warning_fl;
            public boolean tpms_soft_warning_fr;
            public boolean tpms_soft_warning_rl;
            public boolean tpms_soft_warning_rr;
            public boolean valet_mode;
            public boolean valet_pin_needed;
            /**
             * A separate key from display_name in the enclosing record, with no sample entry;
             * nothing here copies one into the other.
             */
            public String vehicle_name;
            public boolean vehicle_self_test_requested;
            public boolean webcam_available;
            public int vehicle_self_test_progress;
            public boolean dashcam_clip_save_available;
            public String dashcam_state;
            public int santa_mode;

            /**
             * Nested object holding one boolean; media_state stays null when the reply omits it,
             * so guard before reading remote_control_enabled.
             */
            public static class MediaStateBean {
                /**
                 * remote_control_enabled : true
                 */

                public boolean remote_control_enabled;
            }

            /**
             * Nested software-update object. status and version are Strings that may arrive empty,
             * as in the sample, so a non-null value does not mean they carry text.
             */
            public static class SoftwareUpdateBean {
                /**
                 * download_perc : 0
                 * expected_duration_sec : 2700
                 * install_perc : 0
                 * status :
                 * version :
                 */

                public int download_perc;
                public int expected_duration_sec;
                public int install_perc;
                public String status;
                public String version;
            }

            public static class SpeedLimitModeBean {
                /**
                 * active : false
                 * current_limit_mph : 83
                 * max_limit_mph : 90
                 * min_limit_mph : 50
                 * pin_code_set : false
                 */

                public boolean active;
                /**
                 * current_limit_mph and min_limit_mph are double but max_limit_mph is int, so a
                 * comparison between them promotes the int to double; the samples 50, 83 and 90
                 * are whole numbers. Nothing here keeps the current limit between min and max.
                 */
                public double current_limit_mph;
                public int max_limit_mph;
                public double min_limit_mph;
                public boolean pin_code_set;
            }
        }
    }
}
