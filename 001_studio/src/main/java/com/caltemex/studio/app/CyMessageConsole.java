/*
 * Message console built with a fixed console type id, no image and automatic lifecycle;
 * findConsole creates these by name.
 */
package com.caltemex.studio.app;

import com.caltemex.shared.CySharedResources;

import org.eclipse.ui.console.MessageConsole;

/**
 * Message console specialization with Cypress specific settings.
 */
public class CyMessageConsole extends MessageConsole
{
    public CyMessageConsole(String name)
    {
        super(name, CySharedResources.verbatim("com.caltemex.modustoolbox.console"), null, true);
    }
}
