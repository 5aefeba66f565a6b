package ru.lanlazo.launcher.gui.controllers;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * A Gson type token that stands for the JsonObject type.
 */
class AuthTypeToken extends TypeToken<JsonObject> {
    AuthTypeToken(GuiLoginController controller) {
    }
}
