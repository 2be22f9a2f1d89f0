package com.miribex.carryumbrellawidget;

/**
 * Holds one forecast slot for display; weatherTypeImg receives the sky type passed to setValue.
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
	public void setValue(int skyType, float rainProbablity, float temperature, int ptyType, String fcstDate, String fcstTime) {
		this.weatherTypeImg = skyType;
		this.rainProbablity = rainProbablity;
		this.temperature = temperature;
		this.ptyType = ptyType;
		this.fcstDate = fcstDate;
		this.fcstTime = fcstTime;
	}
}
