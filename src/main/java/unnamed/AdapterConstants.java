/*
 * Constant arrays of ad positions, country codes and language codes, inherited by the adapters
 * that implement this interface.
 */
package unnamed;

public interface AdapterConstants {
	public static final int[] adPositions = { 4, 16 };
	public static final String[] countryCodes = { "US", "VN" };
	public static final String[] languageCodes = { "EN", "VI" };
}
