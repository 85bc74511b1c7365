package app.source

/** A source of location fixes: the LocationManager providers a LocationEngine client listens to. */
interface LocationSource {
    fun providers(): List<String>
}
