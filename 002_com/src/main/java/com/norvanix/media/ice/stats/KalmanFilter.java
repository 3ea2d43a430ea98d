/*
 * Smooths a series of integer measurements with a one-dimensional Kalman filter. Each filter call
 * predicts from the previous estimate and an optional control input, then corrects that prediction
 * with the new measurement. The estimate and the error covariance are the only state carried
 * between calls. An estimate of -1 means no measurement has been seen yet.
 */
package com.norvanix.media.ice.stats;

public class KalmanFilter {
	private double processNoise;
	private double measurementNoise;
	private double transitionFactor;
	private double observationFactor;
	private double gainFactor;
	// State covariance
	private double errorCovariance = -1;
	/**
	 * -1 means unseeded: the next filter call sets the estimate directly from the measurement
	 * instead of predicting.
	 */
	private double estimate = -1;

	public KalmanFilter() {
		super();

		processNoise = 1;
		measurementNoise = 1;
		transitionFactor = 1;
		observationFactor = 1;
		gainFactor = 1;
	}

	public KalmanFilter(double processNoise, double measurementNoise, 
			double transitionFactor, double observationFactor, 
			double gainFactor, double errorCovariance, double estimate) {
		super();
		this.processNoise = processNoise;
		this.measurementNoise = measurementNoise;
		this.transitionFactor = transitionFactor;
		this.observationFactor = observationFactor;
		this.gainFactor = gainFactor;
		this.errorCovariance = errorCovariance;
		this.estimate = estimate;
	}
	
	public double update(int measured) {
		return filter(measured, 0);
	}

	public double filter(int measured, int control) {
		if (estimate == -1) {
			// Seeding leaves errorCovariance unchanged, so with the no-arg constructor it is still
			// -1 here.
			estimate = (1 / observationFactor) * measured;
		} else {
			double predictedEstimate = predictMeasurement(control);
			// With all factors 1 and a starting covariance of -1, the second call predicts
			// 1*-1*1+1 = 0. That gives a gain of 0, so the prediction is kept and the covariance
			// becomes 0. The third call predicts a variance of 1 and a gain of 1/(1+1) = 0.5.
			double predictedErrorCovariance = predictVariance();

			// Calculate Kalman gain
			double innerDenominator = (observationFactor * predictedErrorCovariance * observationFactor) + measurementNoise;
			double gain = predictedErrorCovariance * observationFactor * (1 / innerDenominator);

			// Calculate corrected estimate
			estimate = predictedEstimate + gain * (measured - (observationFactor * predictedEstimate));

			// Calculate corrected error covariance
			errorCovariance = predictedErrorCovariance - gain * observationFactor * predictedErrorCovariance;
		}

		return estimate;
	}

	public double predictMeasurement(int control) {
		return transitionFactor * estimate + gainFactor * control;
	}

	public double predictVariance() {		
		return transitionFactor * errorCovariance * transitionFactor + processNoise;
	}

	public double getEstimate() {
		return estimate;
	}

	public void setMeasurementNoise(double measurementNoise) {
		this.measurementNoise = measurementNoise;
	}

	public void setProcessNoise(double processNoise) {
		this.processNoise = processNoise;
	}
}
