package com.jaldalor.shiftcal.data;

import android.graphics.Color;
import android.util.Log;

import com.jaldalor.shiftcal.utils.Utils;

public class LabelPickerData {
	private int id;		// ID of label
	private String label;
	private float currentX, currentY, destinationY, textScale;
	private final float SPEED = 5;	// Default speed for display move
	private boolean chosen = false;
	private int colour, count = 0;
	private boolean isLightText = false;
	
	public LabelPickerData(){
		
	}
	
	public void setLightText(boolean isLight){
		this.isLightText = isLight;
	}
	
	public boolean isLightText(){
		return this.isLightText;
	}
	
	public void setId (int id){
		this.id = id;
	}
	
	public int getId(){
		return id;
	}
	
	public void setLabel (String label){
		this.label = label.toString();
	}
	
	public String getLabel(){
		// Throws if setLabel was never called, because label starts null.
		return label.toString();
	}
	
	/**
	 * Sets the count for this label
	 * @param count
	 */
	public void setCount(int count){
		this.count = count;
	}
	
	/**
	 * Retrieves the count for this label
	 * @return count
	 */
	public int getCount(){
		return count;
	}
	
	public void setColour(int red, int green, int blue){
		colour = Color.argb(255, red, green, blue);
		this.isLightText = Utils.needsLightText(colour);
	}
	
	public void setColour(int colour){
		this.colour = colour;
		this.isLightText = Utils.needsLightText(colour);
	}
	
	private boolean needsLightText(){
		int red = Color.red(colour);
		int green = Color.green(colour);
		int blue = Color.blue(colour);
		
		//Check for a dark grey or black
		if(red == blue && blue == green && red < 100){
			return true;
		}
		
		// Use luminence to check against a threshold
		double luminence = (0.299 * red + 0.587 * green + 0.114 * blue);
		Log.i("Light Text", "Luminence: " + luminence);
		if(luminence >= 70){
			return false;
		}else{
			return true;
		}
	}
	
	public int getColour(){
		return colour;
	}
	
	public boolean isMoving(){
		if(currentY != destinationY){
			return true;
		}
		return false;
	}
	
	public float getDrawX(){
		return currentX;
	}
	
	public void setDrawX(float x){
		this.currentX = x;
	}
	
	public float getDrawY(){
		return currentY;
	}
	
	/**
	 * Sets both the current and destination Y, so the label jumps without animating.
	 */
	public void setDrawY(float y){
		this.currentY =y;
		this.destinationY = y;
	}
	
	/**
	 * Changes only the current Y, so move() then animates back toward destinationY.
	 */
	public void setCurrentY(float y){
		currentY = y;
	}
	
	/*
	 * Moves the current Y towards the destination, stopping once it is reached.
	 */
	public void move (float speed, float delta){
		// Steps by speed * delta and clamps at the destination. Example: 100 to 108 with speed 5
		// and delta 2 reaches 110, then clamps to 108. Clamping makes isMoving's exact comparison
		// finish.
		float distance = speed * delta;
		if (destinationY > currentY){
			currentY += distance;
			if (destinationY < currentY){
				currentY = destinationY;
			}
		}else if (destinationY < currentY){
			currentY -= distance;
			if (destinationY > currentY){
				currentY = destinationY;
			}
		}
	}

	/**
	 * Adds to the destination, so repeated calls accumulate.
	 */
	public void setOffsetY(float offset){
		destinationY += offset;
	}
	
	public void setNewY(float y){
		destinationY = y;
	}
	
	/**
	 * Scale text for drawing on screen
	 * @param scale
	 */
	public void setTextScale(float scale){
		this.textScale = scale;
	}
	
	/**
	 * Get the current text scale
	 */
	public float getTextScale(){
		return textScale;
	}
	
	/*
	 * Sets whether this label is chosen in the Picker
	 */
	public void setChosen(boolean chosen){
		this.chosen = chosen;
	}
	
	public boolean isChosen(){
		return chosen;
	}
}
