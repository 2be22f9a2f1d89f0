package com.miribex.carryumbrellawidget;

/**
 * Holds one forecast slot for display; weatherTypeImg is the drawable that shows its weather.
 */
public class WeatherInfo {
	int weatherTypeImg;
	int ptyType;
	float rainProbablity;
	float temperature;
    String fcstDate;
    String fcstTime;
    
	public WeatherInfo() {
		rainProbablity = 0.0f;
		temperature = 0.0f;
	}
	public void setValue(int weatherTypeImg, float rainProbablity, float temperature, int ptyType, String fcstDate, String fcstTime) {
		this.weatherTypeImg = weatherTypeImg;
		this.rainProbablity = rainProbablity;
		this.temperature = temperature;
		this.ptyType = ptyType;
		this.fcstDate = fcstDate;
		this.fcstTime = fcstTime;
	}
}
