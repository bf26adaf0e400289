/*
 * Callbacks for joystick moves with X and Y values, release, and return to centre.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.widget;

public interface JoystickMovedListener {
	public void onMoved(int joystickX, int joystickY);
	public void onReleased();
	public void onReturnedToCenter();
}
