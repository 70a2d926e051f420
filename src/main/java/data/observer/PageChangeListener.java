/*
 * Callback contract for page scroll offsets with their position, and for page selection.
 */
package data.observer;

public interface PageChangeListener {
	void onPageScrolled(float offset, int position);

	void onPageSelected(int position);
}
