package app.model

/** The settings of one app session; none are kept yet. */
class SessionConfig
