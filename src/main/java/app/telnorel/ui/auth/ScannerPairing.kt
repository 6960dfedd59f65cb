package app.telnorel.ui.auth

import kotlinx.serialization.Serializable

/** Scanner pairing payload with short field names. */
@Serializable
internal data class ScannerPairing(val t: String, val e: String, val p: String)
