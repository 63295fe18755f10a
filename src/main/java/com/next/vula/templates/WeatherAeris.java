/*
 * Serializable weather snapshot: current temperature, feels-like temperature, sun times,
 * description, dew point, wind, humidity, max, min and average temperature, precipitation,
 * pressure and a capture time. It has getters only, and no constructor or method here assigns a
 * field, so a new instance holds 0 and null throughout.
 */
package com.next.vula.templates;

import java.io.Serializable;

public class WeatherAeris implements Serializable
{
    /**
     * Float fields default to 0f, so an absent reading cannot be told apart from a real 0; a
     * temperature of 0 may mean no data.
     */
    float currentTemp;
    float feelslikeC;
    long sunrise;
    long sunset;
    String weatherDescription;
    float dewPoint;
    float windKPH;
    String windDir;
    float humidity;

    float maxTempC;
    float minTempC;
    float avgTempC;
    float precipMM;
    float pressureMB;

    /**
     * Stored and returned as is; the class makes no age check against the clock, so callers judge
     * freshness themselves.
     */
    long captureTime;

    /**
     * Floats print in Java's default form, so 21.5f shows as 21.5 and 0f shows as 0.0.
     */
    @Override
    public String toString()
    {
        return "WeatherAeris(" +
                "currentTemp=" + getCurrentTemp() +
                ", feelslikeC=" + getFeelslikeC() +
                ", sunrise=" + getSunrise() +
                ", sunset=" + getSunset() +
                ", weatherDescription=" + getWeatherDescription() +
                ", dewPoint=" + getDewPoint() +
                ", windKPH=" + getWindKPH() +
                ", windDir=" + getWindDir() +
                ", humidity=" + getHumidity() +
                ", maxTempC=" + getMaxTempC() +
                ", minTempC=" + getMinTempC() +
                ", avgTempC=" + getAvgTempC() +
                ", precipMM=" + getPrecipMM() +
                ", pressureMB=" + getPressureMB() +
                ", captureTime=" + getCaptureTime() +
                ')';
    }

    public float getCurrentTemp() {
        return currentTemp;
    }
    public float getFeelslikeC() {
        return feelslikeC;
    }
    public long getSunrise() {
        return sunrise;
    }
    public long getSunset() {
        return sunset;
    }
    public String getWeatherDescription() {
        return weatherDescription;
    }
    public float getDewPoint() {
        return dewPoint;
    }
    public float getWindKPH() {
        return windKPH;
    }
    public String getWindDir() {
        return windDir;
    }
    public float getHumidity() {
        return humidity;
    }
    public float getMaxTempC() {
        return maxTempC;
    }
    public float getMinTempC() {
        return minTempC;
    }
    public float getAvgTempC() {
        return avgTempC;
    }
    public float getPrecipMM() {
        return precipMM;
    }
    public float getPressureMB() {
        return pressureMB;
    }
    public long getCaptureTime() {
        return captureTime;
    }
}
