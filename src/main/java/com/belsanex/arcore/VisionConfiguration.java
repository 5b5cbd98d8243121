package com.belsanex.arcore;

/**
 * Settings of the augmented reality screen. The language is the suffix of the screen's string
 * resources ("_es", "_en"); distance unit 0 means metres and kilometres, any other miles.
 */
public class VisionConfiguration {

	private int radarPosition = 0;
	private String language = "_en";
	private int maxPoisToShow = 10;
	private boolean appLogo = false;
	private int distanceUnit = 0;

	public void setRadarPosition(int radarPosition) {
		this.radarPosition = radarPosition;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getMaxPoisToShow() {
		return maxPoisToShow;
	}

	public void setMaxPoisToShow(int maxPoisToShow) {
		this.maxPoisToShow = maxPoisToShow;
	}

	public boolean isAppLogoShown() {
		return appLogo;
	}

	public void showAppLogo(boolean show) {
		this.appLogo = show;
	}

	public int getDistanceUnit() {
		return distanceUnit;
	}

	/**
	 * The display density of the application's screen.
	 */
	public float getScreenDensity() {
		return VisionCore.core.appContext.getResources().getDisplayMetrics().density;
	}
}
