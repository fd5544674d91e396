package de.norrivia.authenticator.utils;

/**
 * Bitbreite eines Betriebssystems oder einer JVM.
 */
public enum Bitness {
	Bitness32(32, "x86"),
	Bitness64(64, "x64"),
	UNKNOWN(0, "");

	private final int value;
	private final String architecture;

	Bitness(int value, String architecture) {
		this.value = value;
		this.architecture = architecture;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return Kürzel der Architektur wie in Version.txt ("x86", "x64"), nie null
	 */
	public String getArchitecture() {
		return architecture;
	}

	/**
	 * Returns the first constant whose value matches. Any other width, such as 16, gives UNKNOWN,
	 * and so does 0, which is UNKNOWN's own value.
	 */
	public static Bitness parseInt(int value) {
		for (Bitness bitness : values()) {
			if (bitness.value == value) {
				return bitness;
			}
		}
		return UNKNOWN;
	}
}
