package com.planitphoto.ephemeris.shared.eclipse

/** The kind of eclipse the map shows (MapHelper.setEclipse); no caller names a kind yet. */
enum class EclipseType
