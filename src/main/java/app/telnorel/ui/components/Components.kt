package app.telnorel.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telnorel.container
import app.telnorel.ui.theme.GymColors
import app.telnorel.ui.theme.StatNumber
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/** Room below a list for the bottom bar and a floating button. */
val listPadding = PaddingValues(top = 4.dp, bottom = 96.dp)

/** Loading, the error with Retry, or [content] once the value is in. */
@Composable
fun <T> LoadableContent(loadable: Loadable<T>, content: @Composable (T) -> Unit) {
    val value = loadable.value
    when {
        value != null -> content(value)
        loadable.error != null -> ErrorState(loadable.error, loadable.reload)
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }
}

@Composable
fun EmptyState(title: String, subtitle: String? = null, body: String? = subtitle) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        body?.let { Text(it, color = GymColors.muted, textAlign = TextAlign.Center) }
    }
}

@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(message, color = GymColors.muted, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onRetry) { Text("Retry") }
    }
}

@Composable
fun SectionHeader(title: String, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        trailing()
    }
}

@Composable
fun StatTile(label: String, value: String, modifier: Modifier = Modifier, accent: Color = GymColors.lime, onClick: (() -> Unit)? = null) {
    Surface(
        modifier = modifier.clip(RoundedCornerShape(18.dp)).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        color = GymColors.surface,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(value, style = StatNumber, color = accent)
            Text(label, color = GymColors.muted, fontSize = 13.sp)
        }
    }
}

@Composable
fun StatusChip(text: String, color: Color) {
    Text(
        text,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.border(BorderStroke(1.dp, color), CircleShape).padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** A gym's status (active, trial, suspended) as a coloured chip. */
@Composable
fun StatusBadge(status: String) = StatusChip(
    status.replaceFirstChar { it.uppercase() },
    when (status) {
        "active" -> GymColors.`in`
        "suspended" -> GymColors.denied
        else -> GymColors.warn
    },
)

/** The colour of a membership state: active, expiring, expired, inactive. */
fun membershipColor(state: String): Color = when (state) {
    "active" -> GymColors.`in`
    "expiring" -> GymColors.warn
    "expired" -> GymColors.denied
    else -> GymColors.muted
}

/** The member's photo (private bucket, signed URL), or their initials. */
@Composable
fun MemberAvatar(name: String, photoPath: String?, size: Dp = 44.dp, ring: Color? = null) {
    val repo = LocalContext.current.container.gym
    val url by produceState<String?>(null, photoPath) { value = repo.photoUrl(photoPath) }
    val ringed = if (ring != null) Modifier.border(2.dp, ring, CircleShape) else Modifier
    Box(
        Modifier.size(size).then(ringed).clip(CircleShape).background(GymColors.surfaceHigh),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials(name), color = GymColors.text, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.36f).sp)
        url?.let { AsyncImage(it, contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** The gym's logo (public bucket), or its initial. */
@Composable
fun GymLogo(name: String, logoPath: String?, size: Dp) {
    val url = LocalContext.current.container.gym.logoUrl(logoPath)
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(GymColors.lime),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials(name).take(1), color = GymColors.onLime, fontWeight = FontWeight.Black, fontSize = (size.value * 0.45f).sp)
        url?.let { AsyncImage(it, contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
    }
}

private fun initials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }

/**
 * Asks for the kiosk PIN. [checkPin] gets the entered PIN and answers whether it is right; with
 * [settingNew] any PIN of 4+ digits is a new one.
 */
@Composable
fun PinDialog(title: String, onDismiss: () -> Unit, settingNew: Boolean = false, checkPin: suspend (String) -> Boolean) {
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit).take(8); wrong = false },
                label = { Text(if (settingNew) "New PIN (4+ digits)" else "PIN") },
                isError = wrong,
                supportingText = if (wrong) ({ Text("Wrong PIN") }) else null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(enabled = pin.length >= 4, onClick = { scope.launch { wrong = !checkPin(pin) } }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
