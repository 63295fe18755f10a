/*
 * Holds the settings the server sends: an advert, weather data, a notifications map, the app's
 * on/off state with pop-up texts, banner text and link, and on/off switches for single features
 * and two ad sizes. It is Serializable so it can be stored or passed as a whole. The constructor
 * sets defaults, and the getters only read the fields.
 */
package com.next.vula;

import com.next.vula.templates.Advert;
import com.next.vula.templates.WeatherAeris;

import java.io.Serializable;
import java.util.HashMap;

public class ServerNextResponse implements Serializable {
	
	Advert ad;
    /**
     * Maps String keys to Long values; it stays null unless filled, so callers must check before
     * reading it.
     */
    HashMap<String,Long> notifications;
    /**
     * The flags are boxed Boolean rather than boolean, so unboxing one that holds null throws
     * NullPointerException.
     */
    Boolean force_new_token;
	WeatherAeris weather;
    Boolean app_enabled;
    String app_pop_up_if_disabled;
    String app_pop_on_login;
    String banner_text;
    String banner_url;
    Boolean uct_jammie_enabled;
    Boolean uct_trade_enabled;
    Boolean uct_radio_enabled;
    Boolean uct_varsity_enabled;
    Boolean uct_cal_enabled;
    Boolean uct_maps_enabled;
    Boolean weather_enabled;
    Boolean admob_large_enabled;
    Boolean admob_small_enabled;


    /**
     * Builds a one-line dump of every field through its getter, in declaration order; null fields
     * print as null.
     */
    @Override
    public String toString() {
        return "ServerNextResponse(" +
                "ad=" + getAd() +
                ", notifications=" + getNotifications() +
                ", force_new_token=" + getForce_new_token() +
                ", weather=" + getWeather() +
                ", app_enabled=" + getApp_enabled() +
                ", app_pop_up_if_disabled=" + getApp_pop_up_if_disabled() +
                ", app_pop_on_login=" + getApp_pop_on_login() +
                ", banner_text=" + getBanner_text() +
                ", banner_url=" + getBanner_url() +
                ", uct_jammie_enabled=" + getUct_jammie_enabled() +
                ", uct_trade_enabled=" + getUct_trade_enabled() +
                ", uct_radio_enabled=" + getUct_radio_enabled() +
                ", uct_varsity_enabled=" + getUct_varsity_enabled() +
                ", uct_cal_enabled=" + getUct_cal_enabled() +
                ", uct_maps_enabled=" + getUct_maps_enabled() +
                ", weather_enabled=" + getWeather_enabled() +
                ", admob_large_enabled=" + getAdmob_large_enabled() +
                ", admob_small_enabled=" + getAdmob_small_enabled() +
                ")";
    }

    /**
     * Defaults leave the app enabled and force_new_token off, every feature and ad switch off, and
     * the text, advert and map fields null; weather is not set here, so it is null as well.
     */
    public ServerNextResponse() {
        ad = null;
        notifications = null;
        force_new_token = false;
        // app_enabled is the only flag that defaults to true, so a response that never sets it
        // leaves the app enabled.
        app_enabled = true;
        app_pop_up_if_disabled = null;
        app_pop_on_login = null;
        banner_text = null;
        banner_url = null;
        uct_jammie_enabled = false;
        uct_trade_enabled = false;
        uct_radio_enabled = false;
        uct_varsity_enabled = false;
        uct_cal_enabled = false;
        uct_maps_enabled = false;
        weather_enabled = false;
        admob_large_enabled = false;
        admob_small_enabled = false;
    }

    public Advert getAd() {
        return ad;
    }

    public HashMap<String,Long> getNotifications() {
        return notifications;
    }

    public Boolean getForce_new_token() {
        return force_new_token;
    }

    public WeatherAeris getWeather() {
        return weather;
    }

    public Boolean getApp_enabled() {
        return app_enabled;
    }

    public String getApp_pop_up_if_disabled() {
        return app_pop_up_if_disabled;
    }

    public String getApp_pop_on_login() {
        return app_pop_on_login;
    }

    public String getBanner_text() {
        return banner_text;
    }

    public String getBanner_url() {
        return banner_url;
    }

    public Boolean getUct_jammie_enabled() {
        return uct_jammie_enabled;
    }

    public Boolean getUct_trade_enabled() {
        return uct_trade_enabled;
    }

    public Boolean getUct_radio_enabled() {
        return uct_radio_enabled;
    }

    public Boolean getUct_varsity_enabled() {
        return uct_varsity_enabled;
    }

    public Boolean getUct_cal_enabled() {
        return uct_cal_enabled;
    }

    public Boolean getUct_maps_enabled() {
        return uct_maps_enabled;
    }

    public Boolean getWeather_enabled() {
        return weather_enabled;
    }

    public Boolean getAdmob_large_enabled() {
        return admob_large_enabled;
    }

    public Boolean getAdmob_small_enabled() {
        return admob_small_enabled;
    }


}
