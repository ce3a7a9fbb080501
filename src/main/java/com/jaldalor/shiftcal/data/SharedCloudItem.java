package com.jaldalor.shiftcal.data;

/**
 * One calendar that another account shares with the user: the owner's slot, its name and the
 * owner's e-mail.
 */
public class SharedCloudItem {
	private final int slot;
	private final String name;
	private final String owner;
	private boolean shown = true;

	public SharedCloudItem(int slot, String name, String owner) {
		this.slot = slot;
		this.name = name;
		this.owner = owner;
	}

	public int getSlot() {
		return slot;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	public boolean isShown() {
		return shown;
	}
}
