/*
 * Puts a single plain-text string on the system clipboard, replacing whatever content it held.
 */
package com.galnelor.gui.util;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class ClipboardUtil {
    public static void setClipboardText(String t) {
        ClipboardContent c = new ClipboardContent();
        c.putString(t);
        Clipboard.getSystemClipboard().setContent(c);        
    }
}
