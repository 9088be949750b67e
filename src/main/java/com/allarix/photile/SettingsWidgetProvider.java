/*
 * Home-screen widget whose launch target is SettingsActivity, supplied to BaseWidgetProvider
 * through getIntentClass.
 */
package com.allarix.photile;

public class SettingsWidgetProvider extends BaseWidgetProvider {
 @Override
 public Class<?> getIntentClass() {
  return SettingsActivity.class;
 }
}
