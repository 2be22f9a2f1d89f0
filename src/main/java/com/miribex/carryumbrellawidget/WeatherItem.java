/*
 * Carries one forecast value between the code that builds it and
 * WeatherDBAdapter.insertReplaceWeather, which writes one row per item through these getters. The
 * fields are set together by setWeatherItem and only read afterwards.
 */
package com.miribex.carryumbrellawidget;

public class WeatherItem {
	private int nx;
	private int ny;
	
	private String baseDate;
	private String baseTime;
	private String fcstDate;
	private String fcstTime;
	private String categoryStr;
	private float obsrValue;
	
	public String getbaseDate() {
		return this.baseDate;
	}
	public String getbaseTime() {
		return this.baseTime;
	}
	public String getFCSTDate() {
		return this.fcstDate;
	}
	public String getFCSTTime() {
		return this.fcstTime;
	}
	public int getNX() {
		return this.nx;
	}
	public int getNY() {
		return this.ny;
	}
	public String getCategory() {
		return this.categoryStr;
	}
	public float getObsrValue() {
		return this.obsrValue;
	}
	
	/**
	 * Until setWeatherItem runs, the coordinates and value are zero and the date, time and
	 * category strings are null.
	 */
	public WeatherItem() {
		this.nx = 0;
		this.ny = 0;
		this.obsrValue = 0.0f;
	}
	
	/**
	 * The parameters come in a different order from the fields: category sits between the base
	 * time and the forecast date, and the coordinates follow the times.
	 */
	public void setWeatherItem(String baseDate, String baseTime, String category, String fcstDate, 
								String fcstTime, int nx, int ny, float obsrValue) {
		this.nx = nx;
		this.ny = ny;
		this.baseDate = baseDate;
		this.baseTime = baseTime;
		this.fcstDate = fcstDate;
		this.fcstTime = fcstTime;
		this.categoryStr = category;
		this.obsrValue = obsrValue;
	}

}
