/*
 * Single-method callback that receives one string value.
 */
package info.fenterel.loader;

public interface ValueCallback {
	void onValue(String value);
}
