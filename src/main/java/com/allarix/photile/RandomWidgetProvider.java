package com.allarix.photile;

/**
 * Homescreen widget whose intent opens RandomizeActivity.
 */
public class RandomWidgetProvider extends BaseWidgetProvider {
	/**
	 * Selects RandomizeActivity as the target of this widget's intent.
	 */
	@Override
	public Class<?> getIntentClass() {
		return RandomizeActivity.class;
	}
}
