package app.camera

object CustomerLinkResolver {
    /** The customer-service page URL for a link, or null when it is not one. */
    @JvmStatic
    fun resolve(url: String): String? = TODO("issue 14: which URLs are customer-service links")
}
