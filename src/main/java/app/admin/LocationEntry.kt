package app.admin

/**
 * A tutorial video from the server (class "Video"): the same video in several languages shares
 * its key; locale is the language code it is in ("zh_CN", "en").
 */
data class LocationEntry(val key: String, val title: String?, val url: String?, val locale: String)
