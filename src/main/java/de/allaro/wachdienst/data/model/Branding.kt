/*
 * Title and colour may be null, while `hasLogo` is always a plain flag.
 */
package de.allaro.wachdienst.data.model

data class Branding(val pageTitle: String?, val brandColor: String?, val hasLogo: Boolean)
