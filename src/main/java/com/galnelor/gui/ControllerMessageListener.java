/*
 * Callbacks through which a controller receives GUI messages and hide events.
 */
package com.galnelor.gui;

/**
 * Allows controller messaging
 */
public interface ControllerMessageListener {
    public void hidden();
    public void guiMessage(String type, Object payload);
}
