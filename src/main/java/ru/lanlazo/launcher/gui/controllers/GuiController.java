package ru.lanlazo.launcher.gui.controllers;

import ru.lanlazo.launcher.obf.ObfuscationIgnore;

@ObfuscationIgnore
public abstract class GuiController {
    protected void init() {
        // Nothing is common to all screens yet.
    }
}
