package aurora

/** The bundled Kp history files kpdata_2000 to kpdata_2025 are raw resources. */
typealias KpDataResources = com.dorvodor.photographertools.common.R.raw
