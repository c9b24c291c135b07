/*
 * Callbacks for an index array, status text, a progress index and a start-end range.
 */
package app.listener;

public interface StatusListener {
	void onIndexes(int[] indexes);

	void onStatusText(String text);

	void onProgress(int index);

	void onRange(int start, int end);
}
