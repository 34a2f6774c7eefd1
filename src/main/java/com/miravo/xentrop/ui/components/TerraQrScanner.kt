/*
 * Builds a full-screen QR scanning screen in Jetpack Compose on top of the ZXing Android Embedded
 * DecoratedBarcodeView. TerraQrScannerScreen checks and requests the CAMERA permission, then shows
 * either the permission prompt or a stack of camera preview, dimming overlay, top bar and
 * instructions. The preview creates the barcode view, configures it for QR only through
 * configureXentropQrScanner, and forwards each decoded text to a callback that the screen gates
 * with a hasScanned flag. Flash state lives in the screen and is pushed into the view's torch. The
 * view is resumed and paused with the host lifecycle, and paused when the preview leaves
 * composition.
 */
package com.miravo.xentrop.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraSettings

/**
 * The single-format list is passed both as the decoder factory's format list and as the
 * POSSIBLE_FORMATS hint, so other barcode types are not decoded.
 */
private val XentropQrFormats = listOf(BarcodeFormat.QR_CODE)

/**
 * Applied by TerraCameraPreview inside the view factory, before decodeContinuous and resume are
 * called on the same view.
 */
fun DecoratedBarcodeView.configureXentropQrScanner() {
    // TRY_HARDER trades decode speed for accuracy, and UTF-8 is given both as a hint and as the
    // factory's character-set argument, so decoded bytes are read as UTF-8 text.
    decoderFactory = DefaultDecoderFactory(
        XentropQrFormats,
        mapOf<DecodeHintType, Any>(
            DecodeHintType.POSSIBLE_FORMATS to XentropQrFormats,
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.CHARACTER_SET to "UTF-8"
        ),
        "UTF-8",
        0
    )

    // Replaces the view's camera settings with a fresh instance that turns on autofocus,
    // continuous focus, barcode scene mode, exposure and metering together.
    cameraSettings = CameraSettings().apply {
        isAutoFocusEnabled = true
        isContinuousFocusEnabled = true
        isBarcodeSceneModeEnabled = true
        isExposureEnabled = true
        isMeteringEnabled = true
    }
}

/**
 * Callers supply the texts and two callbacks. Because hasScanned is remembered and nothing here
 * sets it back to false, onScanned runs at most once while this screen stays in composition.
 */
@Composable
fun TerraQrScannerScreen(
    title: String,
    instructionTitle: String,
    instructionSubtitle: String,
    onScanned: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Read synchronously from the current grant, so a user who already allowed the camera sees the
    // preview on the first frame without any request; the launcher result overwrites it later.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    var flashEnabled by remember { mutableStateOf(false) }
    // Needed because decodeContinuous keeps reporting every frame that holds a code, so the same
    // code would otherwise reach onScanned again and again.
    var hasScanned by remember { mutableStateOf(false) }

    // The result callback only sets hasCameraPermission: a grant flips the Box below from the
    // permission screen to the preview, a denial leaves the prompt showing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
    }

    // Keyed on Unit, so this automatic request runs once when the screen enters composition; any
    // later request comes from the permission screen's button.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Box children draw in order, so the preview sits at the bottom, the overlay above it, and
        // the top bar and instructions on top where they stay tappable.
        if (hasCameraPermission) {
            TerraCameraPreview(
                flashEnabled = flashEnabled,
                onResult = remember(onScanned) {
                    // Only the first decoded code is reported
                    { result: String ->
                        if (!hasScanned) {
                            hasScanned = true
                            onScanned(result)
                        }
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            TerraScannerOverlay()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    onClick = onBack,
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.4f)
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        "Back",
                        modifier = Modifier
                            .padding(12.dp)
                            .size(20.dp),
                        tint = Color.White.copy(alpha = 0.8f)
                    )
                }
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Normal,
                    color = Color.White.copy(alpha = 0.9f)
                )
                // Only flips state; the LaunchedEffect keyed on flashEnabled inside
                // TerraCameraPreview then switches the torch.
                Surface(
                    onClick = { flashEnabled = !flashEnabled },
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.4f)
                ) {
                    Icon(
                        if (flashEnabled) Icons.Default.FlashOn else Icons.Default.FlashOff,
                        "Toggle flash",
                        modifier = Modifier
                            .padding(12.dp)
                            .size(20.dp),
                        tint = Color.White.copy(alpha = 0.8f)
                    )
                }
            }

            // Anchored to the bottom and kept above the system navigation bar by
            // navigationBarsPadding, with a further 48dp below the text.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(start = 32.dp, end = 32.dp, bottom = 48.dp, top = 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    instructionTitle,
                    style = MaterialTheme.typography.titleSmall,
                    color = Color.White.copy(alpha = 0.9f),
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    instructionSubtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.5f),
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )
            }
        } else {
            TerraCameraPermissionScreen(
                onRequestPermission = {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                },
                onBack = onBack
            )
        }
    }
}

/**
 * barcodeView holds the view created in the factory so the lifecycle observer, the torch effect
 * and the dispose block can reach it. It is null before the factory runs and after disposal, and
 * each use goes through a safe call, so calls at those times do nothing.
 */
@Composable
fun TerraCameraPreview(
    flashEnabled: Boolean,
    onResult: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val barcodeView = remember { mutableStateOf<DecoratedBarcodeView?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on lifecycleOwner, so a new owner gets a fresh observer and the old one is removed.
    // Pausing on ON_PAUSE and resuming on ON_RESUME releases the camera while the host is in the
    // background and reopens it on return.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> barcodeView.value?.resume()
                Lifecycle.Event.ON_PAUSE -> barcodeView.value?.pause()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Kept apart from the lifecycle effect because it must run once when the preview leaves
    // composition; clearing the reference stops later lifecycle events or torch changes from
    // reaching the detached view.
    DisposableEffect(Unit) {
        onDispose {
            barcodeView.value?.pause()
            barcodeView.value = null
        }
    }

    // Runs again on each change of flashEnabled and pushes the new value to the view's torch.
    LaunchedEffect(flashEnabled) {
        if (flashEnabled) barcodeView.value?.setTorchOn() else barcodeView.value?.setTorchOff()
    }

    // The callback registered in decodeContinuous captures the onResult passed at the moment the
    // view is created.
    AndroidView(
        factory = remember(onResult) {
            { context: Context ->
                DecoratedBarcodeView(context).apply {
                    // Stored first so the effects above can reach this view.
                    barcodeView.value = this
                    configureXentropQrScanner()
                    // The library's own viewfinder and status text are hidden because
                    // TerraScannerOverlay draws the frame and the screen draws the text.
                    viewFinder.visibility = View.GONE
                    statusView.visibility = View.GONE
                    // Results whose text is null are dropped by the safe call; every other result
                    // is forwarded, and once-only filtering is left to the caller.
                    decodeContinuous(object : BarcodeCallback {
                        override fun barcodeResult(result: BarcodeResult) {
                            result.text?.let(onResult)
                        }

                        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {}
                    })
                    // Started here because the lifecycle observer may already have received
                    // ON_RESUME before this view existed, when its safe call did nothing.
                    resume()
                }
            }
        },
        modifier = modifier
    )
}

/**
 * Draws a dimmed backdrop with a clear square window in the middle, corner brackets, and a line
 * sweeping up and down inside the window.
 */
@Composable
fun TerraScannerOverlay(
    scanSize: Dp = 220.dp,
    cornerLength: Dp = 24.dp,
    cornerWidth: Dp = 3.dp,
    overlayColor: Color = Color.Black.copy(alpha = 0.7f),
    cornerColor: Color = Color.White,
    scanLineColor: Color = Color.White.copy(alpha = 0.5f)
) {
    val infiniteTransition = rememberInfiniteTransition(label = "scan")
    // Linear easing with Reverse makes scanProgress run 0 to 1 over 2500 ms and then 1 to 0 over
    // the next 2500 ms, so one full down-and-up sweep takes 5000 ms.
    val scanProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scanLine"
    )

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Canvas works in pixels, so the Dp sizes are converted first; at density 2.75, 220dp
        // becomes 605px.
        val scanSizePx = with(density) { scanSize.toPx() }
        val cornerLengthPx = with(density) { cornerLength.toPx() }
        val cornerWidthPx = with(density) { cornerWidth.toPx() }

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Centers the window. On a 1080 x 2400 px canvas with scanSizePx 605: left = 237.5,
            // top = 897.5, right = 842.5, bottom = 1502.5.
            val left = (size.width - scanSizePx) / 2f
            val top = (size.height - scanSizePx) / 2f
            val right = left + scanSizePx
            val bottom = top + scanSizePx

            // Dim everything around the centered scan window
            drawRect(overlayColor, topLeft = Offset.Zero, size = Size(size.width, top))
            // The top and bottom bands span the full width, while the side bands cover only the
            // window's height, so the four rects tile the area outside the window without dimming
            // any region twice.
            drawRect(overlayColor, topLeft = Offset(0f, bottom), size = Size(size.width, size.height - bottom))
            drawRect(overlayColor, topLeft = Offset(0f, top), size = Size(left, scanSizePx))
            drawRect(overlayColor, topLeft = Offset(right, top), size = Size(size.width - right, scanSizePx))

            // Corner brackets of the scan window
            drawLine(cornerColor, Offset(left, top), Offset(left + cornerLengthPx, top), cornerWidthPx)
            // Each pair of lines starts at the same corner and draws one horizontal and one
            // vertical stroke of cornerLengthPx pointing into the window, forming one bracket.
            drawLine(cornerColor, Offset(left, top), Offset(left, top + cornerLengthPx), cornerWidthPx)
            drawLine(cornerColor, Offset(right, top), Offset(right - cornerLengthPx, top), cornerWidthPx)
            drawLine(cornerColor, Offset(right, top), Offset(right, top + cornerLengthPx), cornerWidthPx)
            drawLine(cornerColor, Offset(left, bottom), Offset(left + cornerLengthPx, bottom), cornerWidthPx)
            drawLine(cornerColor, Offset(left, bottom), Offset(left, bottom - cornerLengthPx), cornerWidthPx)
            drawLine(cornerColor, Offset(right, bottom), Offset(right - cornerLengthPx, bottom), cornerWidthPx)
            drawLine(cornerColor, Offset(right, bottom), Offset(right, bottom - cornerLengthPx), cornerWidthPx)

            // Scan line sweeping between the top and bottom edge
            val lineY = top + scanSizePx * scanProgress
            // lineY moves from top at progress 0 to bottom at progress 1; with the numbers above,
            // progress 0.5 gives 897.5 + 302.5 = 1200. The 2dp stroke is converted with the draw
            // scope's density.
            drawLine(scanLineColor, Offset(left, lineY), Offset(right, lineY), 2.dp.toPx())
        }
    }
}

/**
 * Shown while the camera permission is missing. The "Allow Camera" button calls
 * onRequestPermission, which the scanner screen maps to launching the permission request again.
 */
@Composable
fun TerraCameraPermissionScreen(onRequestPermission: () -> Unit, onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Surface(
                onClick = onBack,
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            ) {}
        }
        // With the 0.5 weight further down, leftover height is split 3:5, which places the icon
        // and text above center; for example, 800px of leftover height gives 300px here and 500px
        // above the buttons.
        Spacer(Modifier.weight(0.3f))
        Box(
            Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.CameraAlt,
                null,
                Modifier
                    .size(36.dp),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            )
        }
        Spacer(Modifier.height(32.dp))
        Text(
            "Camera Access",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Normal,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Allow camera access to scan\nQR codes",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.weight(0.5f))
        TerraPrimaryButton(
            text = "Allow Camera",
            onClick = onRequestPermission
        )
        Spacer(Modifier.height(12.dp))
        TerraTextButton(
            text = "Go Back",
            onClick = onBack,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        )
        Spacer(Modifier.height(48.dp))
    }
}
