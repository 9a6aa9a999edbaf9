public final class PlayerState {

	public PlayerState() {
	}

	/**
	 * Only this constructor allocates inventory; the no-argument one leaves inventory null and
	 * targetIndex 0.
	 */
	public PlayerState(int length) {
		// Allocate the inventory array and mark that no target is selected.
		inventory = new byte[length];
		targetIndex = -1;
	}

	public boolean active = false;

	public byte hp = 127;

	public byte attack, defense;

	public byte level = 4, rank;

	public byte stance = 3;

	// -1 when no target is selected.
	public byte targetIndex;

	public byte statusTimer;

	public byte bonus;

	public byte speed;

	public byte xp;

	public byte[] inventory;

	public byte flagA = 0, flagB = 0;
}
