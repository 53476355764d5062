package eu.midetec.engine.utils

/**
 * Route mode, "driving" by default.
 * */
var modeRoute: String = "driving"
