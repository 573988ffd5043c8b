package app.timesync

internal object IntParser : (String) -> Int {
    override fun invoke(text: String): Int {
        // Throws NumberFormatException on non-numeric or padded text.
        return text.toInt()
    }
}
