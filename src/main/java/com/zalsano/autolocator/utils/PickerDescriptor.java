package com.zalsano.autolocator.utils;

/**
 * One wheel item: a value and its unit name, shown as "2 hours".
 */
public class PickerDescriptor {

	private int value;
	private String name;

	public PickerDescriptor(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value + " " + name;
	}
}
