/*
 * Enrolls a gym member for face check-in. The member is loaded first, then the screen shows one of
 * three things: a notice when no on-device face model is installed, a signed consent form when the
 * member has not consented, or the camera capture step. The capture step runs each camera frame
 * through captureFrame, which shares candidates, samples, quality, hint and lastFrame with the UI.
 * Once three samples are held, Save hands them to saveFaceVectors. A separate banner warns when
 * face check-in is switched off for the current gym.
 */
package app.telnorel.ui.members

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import app.telnorel.container
import app.telnorel.data.AppState
import app.telnorel.face.FaceAnalyzer
import app.telnorel.face.FaceEmbedder
import app.telnorel.face.cosine
import app.telnorel.ui.components.CameraPermission
import app.telnorel.ui.components.CameraView
import app.telnorel.ui.components.LoadableContent
import app.telnorel.ui.components.rememberLoadable
import app.telnorel.ui.theme.GymColors
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * SAMPLES is the number of face vectors saved per member and the trio size in bestSet. CONSISTENT
 * is the worst-pair score at or above which the sample match is shown in the in colour rather than
 * the warn colour.
 */
internal const val SAMPLES = 3
internal const val CONSISTENT = 0.75f
internal const val ACCEPTABLE = 0.66f

/**
 * The capture step stops taking new frames once this many candidate embeddings exist.
 */
internal const val MAX_TRIES = 10

/**
 * Pick the best mutually-consistent trio of samples: the three whose smallest
 * pairwise similarity is highest. Returns the samples and that worst-pair score,
 * or null if there are fewer than [SAMPLES].
 */
internal fun bestSet(candidates: List<FloatArray>): Pair<List<FloatArray>, Float>? {
    // Fewer than three candidates cannot form a trio, so the caller gets null rather than a
    // partial set.
    if (candidates.size < SAMPLES) return null
    var best: List<FloatArray>? = null
    // The comparison below is strict, so among trios with equal worst-pair scores the earliest one
    // found is kept.
    var bestScore = -1f
    val n = candidates.size
    // The i < j < k nesting visits each unordered trio exactly once. With 10 candidates that is
    // 120 trios and 360 cosine calls.
    for (i in 0 until n) {
        for (j in i + 1 until n) {
            for (k in j + 1 until n) {
                val trio = listOf(candidates[i], candidates[j], candidates[k])
                val a = cosine(trio[0], trio[1])
                val b = cosine(trio[0], trio[2])
                val c = cosine(trio[1], trio[2])
                // Ranking by the weakest pair rejects a trio that holds one outlier. A trio with
                // scores 0.90, 0.88 and 0.60 loses to one with 0.76, 0.77 and 0.78, because 0.76
                // beats 0.60.
                val worst = minOf(a, b, c)
                if (worst > bestScore) {
                    bestScore = worst
                    best = trio
                }
            }
        }
    }
    return best!! to bestScore
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaceEnrollScreen(
    nav: NavHostController,
    memberId: String,
) {
    val context = LocalContext.current
    val gym = context.container.gym
    val scope = rememberCoroutineScope()
    // Keyed on memberId, so a different member id reloads the member.
    val member = rememberLoadable(memberId) { gym.member(memberId) }
    // Fetched once for the life of this screen. The result may be null, which the first branch
    // below handles.
    val embedder = remember { FaceEmbedder.get(context) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsFaceEnrollScreen.titleText,
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }, content = ComposableSingletonsFaceEnrollScreen.backIcon)
                },
            )
        },
    ) { padding ->
        LoadableContent(member) { m ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FaceModeBanner()
                // The branches are checked in order: a missing model wins over everything, and
                // consent must be recorded before the camera step is reached.
                when {
                    embedder == null -> Text(
                        "Face check-in isn't available in this build: the on-device face model hasn't been installed yet. QR check-in works as normal.",
                        color = GymColors.muted,
                    )
                    // The loadable member is passed along with the signed name, so the consent
                    // handler has the member state this screen renders from.
                    !m.consentFace -> ConsentStep(
                        memberName = m.name,
                        onAccept = { signed ->
                            scope.launch { submitFaceConsent(gym, memberId, signed, member, context) }
                        },
                    )
                    else -> CaptureStep(
                        embedder = embedder,
                        onSave = { vectors ->
                            scope.launch { saveFaceVectors(gym, memberId, vectors, embedder, context, m, nav) }
                        },
                        onWithdraw = {
                            scope.launch { withdrawFaceConsent(gym, memberId, m, context, nav) }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun FaceModeBanner() {
    val context = LocalContext.current
    val container = context.container
    val scope = rememberCoroutineScope()
    val session by container.session.state.collectAsState()
    // This composable draws nothing unless the session is Ready and that gym has face check-in
    // turned off.
    val gym = (session as? AppState.Ready)?.gym ?: return
    if (gym.faceEnabled) return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        shape = RoundedCornerShape(14.dp),
        color = GymColors.warn.copy(alpha = 0.15f),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                "Face check-in is switched off for ${gym.name}",
                color = GymColors.warn,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "The check-in method is QR only, so the kiosk won't recognise faces until you turn it on.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the owner can switch face mode on from here. Other users get an instruction
            // instead.
            if (gym.isOwner) {
                TextButton(onClick = {
                    scope.launch { enableFaceMode(container, context) }
                }, content = ComposableSingletonsFaceEnrollScreen.enableFaceModeButtonText)
            } else {
                Text("Ask the gym owner to turn it on in Gym settings.", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun ConsentStep(
    memberName: String,
    onAccept: (String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Please hand the phone to $memberName", color = GymColors.warn, fontWeight = FontWeight.SemiBold)
        Text("Check in with your face — optional", style = MaterialTheme.typography.titleLarge)
        Text(
            "• The front-desk phone can recognise you so you don't need your QR pass.\n" +
                "• We store a set of numbers calculated from your face (a \"face template\"), not your photo.\n" +
                "• Matching happens on the gym's own scanner phone. Your face images are never uploaded.\n" +
                "• This is biometric data. It's used only for check-in at this gym and deleted if you withdraw or 30 days after your membership ends.\n" +
                "• Your QR pass always keeps working. You can withdraw any time at the front desk.",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = ComposableSingletonsFaceEnrollScreen.signatureLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = agreed, onCheckedChange = { agreed = it })
            Text("I agree to face check-in at this gym")
        }
        // The button needs both the checkbox and a signed name of at least three characters after
        // trimming. For example, "  Al " trims to "Al", which keeps the button disabled. The
        // trimmed name is what gets passed on.
        Button(
            onClick = { onAccept(name.trim()) },
            enabled = agreed && name.trim().length >= 3,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            content = ComposableSingletonsFaceEnrollScreen.agreeButtonText,
        )
    }
}

@Composable
private fun CaptureStep(
    embedder: FaceEmbedder,
    onSave: (List<FloatArray>) -> Unit,
    onWithdraw: () -> Unit,
) {
    val context = LocalContext.current
    // State updates from the camera callback are posted through this main-thread executor.
    val executor = ContextCompat.getMainExecutor(context)
    // Remembered so that one analyzer serves every frame of this step and is closed only by the
    // DisposableEffect.
    val analyzer = remember { FaceAnalyzer(true) }
    // The analyzer is closed when this step leaves composition.
    DisposableEffect(Unit) { CloseAnalyzerOnDispose(analyzer) }

    // Embeddings from analysed frames; the best trio is picked from these.
    val candidates = remember { mutableStateListOf<FloatArray>() }
    // Stays null until a trio has been chosen. After that it holds the vectors that Save sends.
    val samples = remember { mutableStateOf<List<FloatArray>?>(null) }
    val quality = remember { mutableStateOf(0f) } // worst-pair score of the chosen trio, for feedback
    val hint = remember { mutableStateOf<String?>("Look at the camera, then blink") }
    var useFront by remember { mutableStateOf(true) }
    // Held across frames and passed into captureFrame with the other state.
    val lastFrame = remember { mutableStateOf(0L) }
    // Empty while capturing. It becomes the chosen trio once samples is set.
    val best = samples.value.orEmpty()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // While capturing, the bar is capped at two thirds: 0 candidates give 0, 1 gives 0.33, and
        // 5 give 0.67. It jumps to full only when a trio is chosen, so the number of frames taken
        // alone never fills it.
        val progress = if (best.isNotEmpty()) 1f else minOf(candidates.size, 2) / SAMPLES.toFloat()
        Text(
            if (best.isNotEmpty()) "Ready to save" else "Capturing… ${candidates.size} taken",
            style = MaterialTheme.typography.titleLarge,
        )
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        // The score is shown only once a trio exists. A quality of 0.72 displays as "72%" in the
        // warn colour because it is below CONSISTENT.
        quality.value.takeIf { best.isNotEmpty() }?.let { s ->
            Text(
                text = "Sample match: ${(s * 100).toInt()}%",
                color = if (s >= CONSISTENT) GymColors.`in` else GymColors.warn,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            CameraPermission {
                CameraView(
                    modifier = Modifier.fillMaxSize(),
                    lensFacingFront = useFront,
                    onFrame = frame@{ image ->
                        try {
                            // Stop once a trio is chosen or the try budget is used up.
                            if (samples.value.orEmpty().size >= SAMPLES || candidates.size >= MAX_TRIES) return@frame
                            // This blocks the camera callback thread until detection and embedding
                            // finish, so frames are handled one at a time. Every state change is
                            // posted to the main executor, so the candidates, samples, quality and
                            // hint are only changed on the main thread.
                            runBlocking {
                                captureFrame(analyzer, image, embedder, executor, lastFrame, candidates, samples, quality, hint)
                            }
                        } catch (error: Exception) {
                            // A failed frame is logged and dropped, and capture continues with the
                            // next frame.
                            Log.w("FaceEnroll", "frame skipped: ${error.message}")
                        } finally {
                            // Every path closes the image, including early returns and errors, so
                            // the camera can deliver the next frame.
                            image.close()
                        }
                    }
                )
            }
        }

        Text(hint.value.orEmpty(), fontWeight = FontWeight.SemiBold)

        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching lens changes only lensFacingFront. Candidates already taken are kept and
            // mixed with frames from the other camera.
            FilterChip(selected = useFront, onClick = { useFront = true }, label = ComposableSingletonsFaceEnrollScreen.frontCameraLabel)
            FilterChip(selected = !useFront, onClick = { useFront = false }, label = ComposableSingletonsFaceEnrollScreen.backCameraLabel)
        }

        // Enabled only when a full trio is held, so onSave never receives fewer than SAMPLES
        // vectors.
        Button(
            onClick = { onSave(best) },
            enabled = best.size >= SAMPLES,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            content = ComposableSingletonsFaceEnrollScreen.saveButtonText,
        )
        // Clearing candidates and samples removes both stop conditions in the frame callback, so
        // capture resumes. lastFrame and the chosen lens are not reset.
        OutlinedButton(onClick = {
            candidates.clear()
            samples.value = null
            quality.value = 0f
            hint.value = "Look at the camera, then blink"
        }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsFaceEnrollScreen.startOverButtonText)
        Text(
            "Tips: good light on the face, no cap or sunglasses, phone at eye level, about an arm's length away.",
            color = GymColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // Withdrawal is offered during capture as well, so a member can back out without saving.
        OutlinedButton(onClick = onWithdraw, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsFaceEnrollScreen.withdrawButtonText)
    }
}
