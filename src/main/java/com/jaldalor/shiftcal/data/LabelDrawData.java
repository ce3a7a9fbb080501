/*
 * Holds a pair of float horizontal scale values, one large and one small, set together through the
 * constructor or separately through the setters; no other logic is applied.
 */
package com.jaldalor.shiftcal.data;

public class LabelDrawData {
	private float xScaleLarge, xScaleSmall;
	
	public LabelDrawData(float large, float small){
		this.xScaleLarge = large;
		this.xScaleSmall = small;
	}

	public float getxScaleLarge() {
		return xScaleLarge;
	}

	public void setxScaleLarge(float xScaleLarge) {
		this.xScaleLarge = xScaleLarge;
	}

	public float getxScaleSmall() {
		return xScaleSmall;
	}

	public void setxScaleSmall(float xScaleSmall) {
		this.xScaleSmall = xScaleSmall;
	}
	
	
}
