/*
 * A single callback that receives progress messages as text.
 */
package com.caltemex.studio.app.projmgmt;

public interface ICyTextProgressConsumer {
    public void updateText(String text);
}
