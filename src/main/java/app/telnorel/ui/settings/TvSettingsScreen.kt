/*
 * Renders the gym's TV display settings screen: the TV link, logo and brand colour, the ordered
 * list of screens the TV rotates through, rotation speed, photos, the running message and any
 * emergency notice. TvSettingsScreen loads the settings and gym together, then hands them to
 * TvSettingsContent. That content copies them into local Compose state so edits show at once. Most
 * edits stay local until Save sends them, but picking a logo, clearing the notice and getting a
 * new link each start their own action right away. logoPng shrinks a picked image to PNG bytes no
 * larger than 512 pixels on the longer side.
 */
package app.telnorel.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.telnorel.container
import app.telnorel.core.Brand
import app.telnorel.data.Gym
import app.telnorel.data.TvSettings
import app.telnorel.ui.components.LoadableContent
import app.telnorel.ui.components.SectionHeader
import app.telnorel.ui.components.rememberLoadable
import app.telnorel.ui.theme.GymColors
import coil3.compose.AsyncImage
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream

// TV display settings for the gym: the TV link, logo and brand colour, which
// screens the TV rotates through and in what order, and the running message.

val TvTemplates = listOf(
    TvTemplate("arena", "This week's leaderboard", "Podium top 3 + ranks 4–15, live score updates", Icons.Default.Leaderboard),
    TvTemplate("motivation", "Motivation", "Big animated quotes plus live hype from today's numbers", Icons.Default.Bolt),
    TvTemplate("inside", "In the gym now", "Everyone training right now and how long they've been in", Icons.Default.FitnessCenter),
    TvTemplate("welcome", "Welcome new members", "New joiners from the last 14 days", Icons.Default.PersonAdd),
    TvTemplate("streak", "Streak fire", "Longest active streaks, flames grow with the streak", Icons.Default.LocalFireDepartment),
    TvTemplate("birthdays", "Birthdays", "Members with a birthday today, with confetti", Icons.Default.Cake),
    TvTemplate("champion", "Last week's champion", "Top scorer of last week, full screen", Icons.Default.EmojiEvents),
    TvTemplate("month", "This month's leaderboard", "Same as the weekly board, for the whole month", Icons.Default.CalendarMonth),
    TvTemplate("feed", "Live check-ins", "Recent check-ins as they happen", Icons.Default.DynamicFeed),
    TvTemplate("stats", "Today's numbers", "Visits today, inside now, busiest hour, streaks, new members", Icons.Default.Insights),
)

/**
 * Preset brand swatches as display name and hex pairs. The swatch row reads only the hex and
 * compares it with the current primary colour, ignoring case.
 */
private val BrandPresets: List<Pair<String, String>> = listOf(
    "Lime" to "#C8FF2E", "Orange" to "#FF6A2B", "Blue" to "#3B82F6", "Red" to "#EF4444",
    "Pink" to "#EC4899", "Teal" to "#14B8A6", "Gold" to "#FFC53D", "Purple" to "#8B5CF6",
)

/**
 * Loads the TV settings and gym with rememberLoadable and shows them under a top bar whose back
 * arrow pops the navigation stack. The loaded data's settings and gym go to TvSettingsContent,
 * with the loadable's reload as its onChanged callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TvSettingsScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    // The gym repository from the app container is what loadTvData reads from here.
    val gym = ctx.container.gym
    val state = rememberLoadable {
        coroutineScope {
            loadTvData(gym)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("TV display") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        LoadableContent(state) { data ->
            TvSettingsContent(data.settings, data.gym, Modifier.padding(padding), state.reload)
        }
    }
}

/**
 * Edits the loaded settings in local state. Each holder below is created by remember with no keys,
 * so its first value comes from settings and gym only when this content enters composition. While
 * it stays composed, later values of those parameters do not overwrite local edits.
 */
@Composable
private fun TvSettingsContent(settings: TvSettings, gym: Gym, modifier: Modifier, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val gymRepo = ctx.container.gym
    val scope = rememberCoroutineScope()

    // Example: a stored playlist of ["arena", "old", "feed"] becomes ["arena", "feed"], and a
    // playlist of [] or ["old"] becomes ["arena"], so at least one screen starts selected.
    val playlist = remember {
        mutableStateListOf<String>().apply {
            // Keep only keys this app knows; fall back to the weekly board.
            addAll(settings.playlist.filter { k -> TvTemplates.any { it.key == k } }
                .ifEmpty { listOf("arena") })
        }
    }
    // Each setting is kept both as a State holder and as a delegated var. The var serves reads and
    // writes in this UI, and the holder is passed to the suspend actions so they can read or
    // update the same value.
    val rotateState = remember { mutableIntStateOf(settings.rotateSeconds) }
    val tickerOnState = remember { mutableStateOf(settings.tickerEnabled) }
    val avatarsState = remember { mutableStateOf(settings.showAvatars) }
    val tickerTextState = remember { mutableStateOf(settings.tickerText.orEmpty()) }
    var rotate by rotateState
    var tickerOn by tickerOnState
    var avatars by avatarsState
    var tickerText by tickerTextState
    // Local copies of the TV link and brand, so changes show straight away.
    val displayKeyState = remember { mutableStateOf(gym.tvDisplayKey) }
    val tvCodeState = remember { mutableStateOf(gym.tvCode) }
    val logoPathState = remember { mutableStateOf(gym.logoPath) }
    var displayKey by displayKeyState
    var tvCode by tvCodeState
    var logoPath by logoPathState
    // A gym with no stored primary colour starts on the Lime preset's hex, so one swatch shows as
    // selected.
    val primaryState = remember { mutableStateOf(gym.brandColors.primary ?: "#C8FF2E") }
    val savingState = remember { mutableStateOf(false) }
    var primary by primaryState
    var saving by savingState
    // Controls whether the "Get a new TV link?" dialog at the bottom of this content is shown.
    var confirmNewLink by remember { mutableStateOf(false) }

    // A null uri means the picker was closed without a choice, so nothing is uploaded.
    // logoPathState is passed so the upload can update the logo preview and the Upload/Change
    // label.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The logo is stored at pick time, not by the Save button.
        scope.launch { uploadTvLogo(ctx, uri, gymRepo, logoPathState) }
    }

    // The address is built from the gym slug and the local display key, so it is rebuilt on the
    // next recomposition after the key changes. The copy, share and open buttons all use this
    // value.
    val tvUrl = "https://www.tvhost.example/tv/${gym.slug}?k=$displayKey"
    // The short link is derived from the local TV code and is shown only when that code is not
    // empty.
    val shortLink = Brand.tvShortLink(tvCode)

    // imePadding lifts the content above the keyboard while the message field is being edited.
    // verticalScroll lets the tall form scroll on small screens.
    Column(modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())) {
        // Your TV link.
        SectionHeader("Your TV link")
        Surface(modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = GymColors.surface) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "On the gym TV's browser (Smart TV, Fire TV stick, Chromecast or any laptop on HDMI), type this with the remote. It stays live by itself.",
                    color = GymColors.muted, style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                if (tvCode.isNotEmpty()) {
                    Text(shortLink, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(4.dp))
                }
                Text(tvUrl, color = GymColors.muted, fontFamily = FontFamily.Monospace, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The safe call skips setting the clip when no clipboard service is returned.
                    OutlinedButton(
                        onClick = {
                            ctx.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("TV link", tvUrl))
                            toast(ctx, "TV link copied")
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text("Copy link") }
                    // Wraps a plain-text ACTION_SEND in a chooser so the user picks which app
                    // sends the link.
                    OutlinedButton(onClick = {
                        ctx.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tvUrl), "Send TV link",
                        ))
                    }, modifier = Modifier.weight(1f)) { Text("Share") }
                    // Hands the TV address to whichever app handles ACTION_VIEW for it.
                    Button(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tvUrl))) }, modifier = Modifier.weight(1f)) { Text("Open") }
                }
                TextButton(onClick = { confirmNewLink = true }) { Text("Get a new TV link") }
            }
        }

        // LOGO & COLOUR.
        SectionHeader("Logo & colour")
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The whole logo tile is tappable and opens the same image-only picker as the text
            // button beside it.
            Box(
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(16.dp)).background(GymColors.surfaceHigh).clickable {
                    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                contentAlignment = Alignment.Center,
            ) {
                // When logoUrl returns null, the tile shows a "Logo" placeholder instead of an
                // image.
                val url = gymRepo.logoUrl(logoPath)
                if (url != null) AsyncImage(url, "Gym logo", modifier = Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
                else Text("Logo", color = GymColors.muted)
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text("Shown on the TV, welcome emails and pass pages.", color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    Text(if (logoPath == null) "Upload logo" else "Change logo")
                }
            }
        }
        // Brand colour: tap a swatch; it is saved with the TV settings.
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // parseColor runs on the fixed preset hex strings. Tapping a swatch changes only the
            // local primary value, which Save then sends.
            BrandPresets.forEach { (_, hex) ->
                val color = ComposeColor(Color.parseColor(hex))
                // A primary colour that matches no preset leaves every swatch unselected.
                val selected = primary.equals(hex, ignoreCase = true)
                Box(
                    modifier = Modifier.size(34.dp).clip(CircleShape).background(color)
                        .border(3.dp, if (selected) ComposeColor.White else ComposeColor.Transparent, CircleShape)
                        .clickable { primary = hex },
                )
            }
        }

        // SCREENS: tick to include, arrows to order. Shown in playlist order on top.
        SectionHeader("Screens on the TV · ${playlist.size} selected")
        Text(
            "Tick the screens to rotate through, and use the arrows to set the order. Screens with nothing to show (e.g. no birthdays today) are skipped automatically.",
            modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall, color = GymColors.muted,
        )
        Spacer(Modifier.height(6.dp))
        // Rows are listed selected-first in playlist order, then the unselected templates in their
        // declared order. Example: with a playlist of ["feed", "arena"], "Live check-ins" is row
        // 1, "This week's leaderboard" is row 2, and the other eight follow.
        val selectedTemplates = playlist.mapNotNull { k -> TvTemplates.firstOrNull { it.key == k } }
        val otherTemplates = TvTemplates.filter { it.key !in playlist }
        (selectedTemplates + otherTemplates).forEach { t ->
            val index = playlist.indexOf(t.key)
            val on = index >= 0
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // Tapping the row toggles the template. Removing the last remaining screen is
                    // refused with a toast, so the playlist never becomes empty.
                    if (on) { if (playlist.size > 1) playlist.remove(t.key) else toast(ctx, "Keep at least one screen") }
                    else playlist.add(t.key)
                }.padding(start = 8.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox enforces the same minimum of one screen. Unchecking the last one
                // leaves the list unchanged without showing a toast.
                Checkbox(checked = on, onCheckedChange = { v ->
                    if (v) playlist.add(t.key) else if (playlist.size > 1) playlist.remove(t.key)
                })
                Icon(t.icon, null, tint = if (on) GymColors.lime else GymColors.muted)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // The shown number is the playlist position plus one, which is the order in
                    // which the TV rotates.
                    Text((if (on) "${index + 1}. " else "") + t.title, fontWeight = FontWeight.SemiBold)
                    Text(t.shows, color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
                }
                if (on) {
                    // Moves the key up by removing it and inserting it one slot earlier. Example:
                    // in [a, b, c], moving c from index 2 gives [a, b] and then [a, c, b].
                    IconButton(onClick = { if (index > 0) { playlist.removeAt(index); playlist.add(index - 1, t.key) } }, enabled = index > 0) { Text("▲") }
                    // Enabled only below the last index, so index + 1 is never past the end of the
                    // shortened list. Example: in [a, b, c], moving a from index 0 gives [b, c]
                    // and then [b, a, c].
                    IconButton(onClick = { playlist.removeAt(index); playlist.add(index + 1, t.key) }, enabled = index < playlist.lastIndex) { Text("▼") }
                }
            }
        }
        Text("Change screen every $rotate seconds", Modifier.padding(start = 16.dp, top = 12.dp), fontWeight = FontWeight.SemiBold)
        // The slider runs from 8 to 60 seconds with no steps. toInt drops the fraction, so 12.9 is
        // stored as 12.
        Slider(value = rotate.toFloat(), onValueChange = { rotate = it.toInt() }, Modifier.padding(horizontal = 16.dp), valueRange = 8f..60f)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Show member photos on the TV")
                Text("Members you've hidden from the TV never appear", color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            Switch(checked = avatars, onCheckedChange = { avatars = it })
        }

        SectionHeader("Running message at the bottom")
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Your own scrolling message")
                Text("Off: motivational lines scroll there instead", color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            Switch(checked = tickerOn, onCheckedChange = { tickerOn = it })
        }
        if (tickerOn) {
            // Text longer than 280 characters, typed or pasted, is cut to the first 280. The
            // counter below shows the kept length.
            OutlinedTextField(value = tickerText, onValueChange = { tickerText = it.take(280) },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
                label = { Text("Message") },
                placeholder = { Text("e.g. Closed on Monday for cleaning") },
                supportingText = { Text("${tickerText.length}/280") },
                minLines = 2)
        }
        // The notice card appears only when the loaded settings carry banner text. Clear passes
        // onChanged, which is the screen's reload callback.
        settings.bannerText?.let {
            Surface(Modifier.padding(16.dp).fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = GymColors.denied.copy(alpha = 0.15f)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Emergency notice showing", fontWeight = FontWeight.SemiBold, color = GymColors.denied)
                        Text(it, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = {
                        scope.launch { clearTvBannerAction(gymRepo, onChanged, ctx) }
                    }) { Text("Clear") }
                }
            }
        }
        // Save is disabled while a save is running. It is also disabled when the custom message is
        // on but blank, so an empty message cannot be sent.
        Button(
            onClick = {
                saving = true
                // Sends a snapshot of the playlist; saving is reset after either outcome, so the
                // button always comes back.
                scope.launch {
                    // The State holders are passed rather than their values, so the action reads
                    // the values current at launch and can reset savingState afterwards.
                    saveTvSettingsAction(gymRepo, playlist, gym, rotateState, tickerOnState, tickerTextState, avatarsState, primaryState, ctx, savingState)
                }
            },
            modifier = Modifier.padding(16.dp).fillMaxWidth().height(54.dp),
            enabled = !saving && (!tickerOn || tickerText.isNotBlank()),
        ) { Text(if (saving) "Saving…" else "Save & update TV", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(24.dp))
    }

    // Both buttons and dismissing the dialog close it first. Only "New link" then starts the key
    // change.
    if (confirmNewLink) {
        AlertDialog(
            onDismissRequest = { confirmNewLink = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmNewLink = false
                    // The old key stops working. The new key and the gym's code replace the local
                    // copies, which rebuilds the URL and short link shown above.
                    scope.launch { rotateTvKeyAction(gymRepo, displayKeyState, tvCodeState, ctx) }
                }) { Text("New link") }
            },
            dismissButton = {
                TextButton(onClick = { confirmNewLink = false }) { Text("Cancel") }
            },
            title = { Text("Get a new TV link?") },
            text = { Text("The old link stops working, so the TV has to be set up again with the new one.") },
        )
    }
}

@JvmName("toastOn")
internal fun Context.toast(message: String) = toast(this, message)

@JvmName("logoPngOf")
internal fun Context.logoPng(uri: Uri) = logoPng(this, uri)

private fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Decodes the image at uri and returns PNG bytes whose longer side is at most 512 pixels. It
 * returns null after logging a warning if any step throws, including a missing stream or an
 * unreadable image.
 */
fun logoPng(context: Context, uri: Uri): ByteArray? {
    return runCatching {
        // The first pass sets inJustDecodeBounds, so only outWidth and outHeight are filled in and
        // no pixels are decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample size while halving once more would still leave at least 512 pixels.
        // Example: a 4000×3000 image reaches sample 4 because 4000/8 is 500, so it decodes at
        // about 1000×750. If the bounds pass failed, the sizes are negative and sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 512) sample *= 2
        val decoded = context.contentResolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("Unsupported image format")
        // Finishes the reduction exactly. Example: 1000×750 gets scale 0.512 and becomes 512×384,
        // while a 300×200 image keeps scale 1 and is compressed unscaled.
        val scale = minOf(1f, 512f / maxOf(decoded.width, decoded.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
        } else decoded
        ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
    }.onFailure { error ->
        Log.w("TvSettings", "logo decode failed for $uri", error)
    }.getOrNull()
}
