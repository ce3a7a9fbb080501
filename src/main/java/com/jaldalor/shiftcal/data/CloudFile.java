package com.jaldalor.shiftcal.data;

/**
 * An empty class that has no fields or methods.
 */
public class CloudFile {
}
