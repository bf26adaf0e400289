/*
 * Callbacks for a joystick being pressed and then released.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.widget;

public interface JoystickClickedListener {
	public void onClicked();
    public void onReleased();
}
