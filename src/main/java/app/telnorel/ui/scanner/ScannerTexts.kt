/*
 * Scanner screen labels kept as composable lambdas, each emitting one fixed Text. Button labels
 * take a RowScope receiver so they match the content slot of a Material3 Button, while the title
 * and scan prompt take none.
 */
package app.telnorel.ui.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * No receiver, so it fits any plain composable slot rather than only row content.
 */
internal val scannerTitle: @Composable () -> Unit = { Text("Scanner") }

/**
 * Bold, like startScannerButtonText, to set the two start actions apart from the other labels.
 */
internal val startKioskButtonText: @Composable RowScope.() -> Unit = { Text("Start kiosk on this phone", fontWeight = FontWeight.Bold) }

internal val pairPhoneButtonText: @Composable RowScope.() -> Unit = { Text("Pair a front-desk phone") }

internal val unpairAllButtonText: @Composable RowScope.() -> Unit = { Text("Unpair all scanner phones") }

internal val changeButtonText: @Composable RowScope.() -> Unit = { Text("Change") }

internal val scanWithPhoneText: @Composable () -> Unit = { Text("Scan with the front-desk phone") }

internal val doneButtonText: @Composable RowScope.() -> Unit = { Text("Done") }

internal val startScannerButtonText: @Composable RowScope.() -> Unit = { Text("Start scanner", fontWeight = FontWeight.Bold) }

internal val unpairThisPhoneButtonText: @Composable RowScope.() -> Unit = { Text("Unpair this phone") }
