/*
 * Holds the drawing state of one shift item: position, destination, colour, label, text scale and
 * an alpha that fades in or out. Callers start a fade with appear() or disappear(), call
 * animate(delta) each frame while animating() is true, and poll disappeared() to learn once that a
 * fade-out has ended.
 */
package com.jaldalor.shiftcal.data;

public class ShiftDisplayData {

	/**
	 * 720 alpha units per second, so a fade-in from 50 reaches 255 in about 0.28 s.
	 */
	final float rate = 45*16; // alpha units per second
	boolean disappeared = false;
	float textScale = 1.0f;
	
	int id = 0;
	
	int alphaDir = 0; // -1 transparent, 0 static, 1 opaque
	
	int currentX = 0;
	int currentY = 0;
	int destinationX = 0;
	int destinationY = 0;
	int alpha = 255;

	int red = 0;
	int green = 0;
	int blue = 0;
	int colour = 0;
	String label = "";
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getCurrentX() {
		return currentX;
	}
	public void setCurrent(int x, int y) {
		this.currentX = x;
		this.currentY = y;
	}
	public int getCurrentY() {
		return currentY;
	}
	public int getDestinationX() {
		return destinationX;
	}
	public void setDestination(int destinationX, int destinationY) {
		this.destinationX = destinationX;
		this.destinationY = destinationY;
	}
	public int getDestinationY() {
		return destinationY;
	}
	public int getAlpha() {
		return alpha;
	}
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	public int getColour() {
		return colour;
	}
	public void setColour(int colour) {
		this.colour = colour;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setTextScale(float scale) {
		this.textScale =  scale;
	}
	public float getTextScale() {
		return textScale;
	}
	public void appear() {
		alpha = 50;
		alphaDir = 1;
	}
	/**
	 * Position counts too: animate() changes only alpha, so this stays true until setCurrent()
	 * brings the current point onto the destination.
	 */
	public boolean animating() {
		if (alphaDir != 0) return true;
		if (destinationX != currentX) return true;
		if (destinationY != currentY) return true;
		return false;
	}
	public void animate(float delta) {
		if (alphaDir == 1) {
			// The compound assignment truncates to int: at delta 0.016, alpha 50 gains 11.52 and
			// becomes 61.
			alpha+=rate*delta;
			if (alpha >= 255) {
				alpha = 255;
				alphaDir = 0;
			}
		}
		
		if (alphaDir == -1) {
			alpha-=rate*delta;
			if (alpha <= 0) {
				alpha = 0;
				alphaDir = 0;
				disappeared = true;
			}
		}		
	}
	public void disappear() {
		alphaDir = -1;
	}
	public boolean disappeared() {
		// The flag is cleared on read, so only the first call after a fade-out ends returns true.
		if (disappeared) {
			disappeared = false;
			return true;
		}
		return false;		
	}
	public boolean disappearing() {
		return (alphaDir == -1);
	}
	
	
}
