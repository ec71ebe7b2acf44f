package com.peltevel.smsbridge.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.peltevel.smsbridge.R

// WapiPesa palette: ink surfaces with a teal accent in the dark theme;
// cream + deep-teal in the light theme.
val Teal = Color(0xFF14B8A6)
val TealBright = Color(0xFF5EEAD4)
val Amber = Color(0xFFF2A93B)
val DeepTeal = Color(0xFF0D484C)
val Cream = Color(0xFFF7F4EC)       // page bg, light theme
val Coral = Color(0xFFF26B5B)
val Ink = Color(0xFF0B1215)         // page bg, dark theme
val Surface1 = Color(0xFF121B1E)
val Surface2 = Color(0xFF182327)
val Outline = Color(0xFF27363B)     // borders, dark theme
val Paper = Color(0xFFECF1EF)       // primary text, dark theme
val Muted = Color(0xFF93A3A0)       // secondary text, dark theme

private val DarkMoney = MoneyColors(
    Coral,
    Teal,
    Amber,
    Teal,
    Color(0xFF0F2B2A),
    TealBright,
)

// Money-direction colours; the default is the dark-theme set.
val LocalMoneyColors = staticCompositionLocalOf {
    // This factory runs only when no provider is in scope, so a lookup outside WapiPesaTheme still
    // gets the dark-theme set.
    DarkMoney
}

/**
 * primaryContainer repeats a colour from the dark money set. The two are separate literals, so
 * editing one leaves the other unchanged.
 */
private val DarkScheme = darkColorScheme(
    primary = Teal,
    onPrimary = Ink,
    primaryContainer = Color(0xFF0F2B2A),
    onPrimaryContainer = TealBright,
    secondary = Muted,
    onSecondary = Ink,
    tertiary = Amber,
    onTertiary = Ink,
    background = Ink,
    onBackground = Paper,
    surface = Ink,
    onSurface = Paper,
    surfaceVariant = Surface1,
    onSurfaceVariant = Muted,
    error = Coral,
    onError = Ink,
    errorContainer = Color(0xFF2A1A18),
    onErrorContainer = Color(0xFFFFB4A8),
    outline = Outline,
    outlineVariant = Color(0xFF1F2C30),
    surfaceContainer = Surface1,
    surfaceContainerHigh = Surface2,
    surfaceContainerHighest = Surface2,
    surfaceContainerLow = Surface1,
)

/**
 * onSecondary is not set here, so it keeps the lightColorScheme default.
 */
private val LightScheme = lightColorScheme(
    primary = DeepTeal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD5EAE6),
    onPrimaryContainer = DeepTeal,
    secondary = Color(0xFF4B5553),
    tertiary = Color(0xFFB7791F),
    onTertiary = Color.White,
    background = Cream,
    onBackground = Color(0xFF16201F),
    surface = Cream,
    onSurface = Color(0xFF16201F),
    surfaceVariant = Color.White,
    onSurfaceVariant = Color(0xFF4B5553),
    error = Color(0xFFC2410C),
    onError = Color.White,
    errorContainer = Color(0xFFFFE4DE),
    onErrorContainer = Color(0xFF7A2E0E),
    outline = Color(0xFFD5D9D6),
    outlineVariant = Color(0xFFE3E5E2),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFEBEDEA),
    surfaceContainerHighest = Color(0xFFE3E5E2),
    surfaceContainerLow = Color.White,
)

/**
 * The arguments are positional and must follow the same order as DarkMoney, or the colours land
 * in the wrong roles.
 */
private val LightMoney = MoneyColors(
    Color(0xFFC2410C),
    DeepTeal,
    Color(0xFFB7791F),
    DeepTeal,
    Color(0xFFD5EAE6),
    DeepTeal,
)

// Plex Sans + Plex Mono loaded from res/font. Display roles are mono;
// everything else is sans.
val PlexSans = FontFamily(
    Font(R.font.plex_sans_regular, FontWeight.Normal),
    Font(R.font.plex_sans_medium, FontWeight.Medium),
    Font(R.font.plex_sans_semibold, FontWeight.SemiBold),
    Font(R.font.plex_sans_bold, FontWeight.Bold),
)
/**
 * Only Medium and SemiBold are loaded, so a mono style that asks for another weight gets the
 * closest loaded one.
 */
val PlexMono = FontFamily(
    Font(R.font.plex_mono_medium, FontWeight.Medium),
    Font(R.font.plex_mono_semibold, FontWeight.SemiBold),
)

/**
 * The copies below keep Material 3's default sizes and line heights and change only the face, the
 * weight and, for titleLarge, the tracking.
 */
private val base = Typography()
val AppTypography = Typography(
    // Mono display roles.
    displayLarge = base.displayLarge.copy(fontFamily = PlexMono, fontWeight = FontWeight.SemiBold),
    displayMedium = base.displayMedium.copy(fontFamily = PlexMono, fontWeight = FontWeight.SemiBold),
    displaySmall = base.displaySmall.copy(fontFamily = PlexMono, fontWeight = FontWeight.SemiBold),
    headlineLarge = base.headlineLarge.copy(fontFamily = PlexSans, fontWeight = FontWeight.SemiBold),
    headlineMedium = base.headlineMedium.copy(fontFamily = PlexSans, fontWeight = FontWeight.SemiBold),
    headlineSmall = base.headlineSmall.copy(fontFamily = PlexSans, fontWeight = FontWeight.SemiBold),
    titleLarge = base.titleLarge.copy(fontFamily = PlexSans, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp),
    titleMedium = base.titleMedium.copy(fontFamily = PlexSans, fontWeight = FontWeight.SemiBold),
    titleSmall = base.titleSmall.copy(fontFamily = PlexSans, fontWeight = FontWeight.Medium),
    bodyLarge = base.bodyLarge.copy(fontFamily = PlexSans),
    bodyMedium = base.bodyMedium.copy(fontFamily = PlexSans),
    bodySmall = base.bodySmall.copy(fontFamily = PlexSans),
    labelLarge = base.labelLarge.copy(fontFamily = PlexSans, fontWeight = FontWeight.Medium),
    labelMedium = base.labelMedium.copy(fontFamily = PlexSans, fontWeight = FontWeight.Medium),
    labelSmall = base.labelSmall.copy(fontFamily = PlexSans, fontWeight = FontWeight.Medium),
)

/**
 * Mono style for an inline money amount: mono face, semibold weight,
 * body-sized, without negative letter-spacing.
 */
val MoneyText = TextStyle(
    fontFamily = PlexMono,
    fontWeight = FontWeight.SemiBold,
    fontSize = 16.sp,
)

// Hero-amount style — display scale, negative tracking.
val MoneyTextLarge = TextStyle(
    fontFamily = PlexMono,
    fontWeight = FontWeight.SemiBold,
    fontSize = 40.sp,
    letterSpacing = (-0.5).sp,
)

/** Wordmark style. */
val WordmarkText = TextStyle(
    fontFamily = PlexSans,
    fontWeight = FontWeight.Bold,
    fontSize = 21.sp,
    letterSpacing = (-0.6).sp,
)

/**
 * By default this follows the system setting. Passing darkTheme overrides both the scheme and the
 * money colours.
 */
@Composable
fun WapiPesaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val scheme = if (darkTheme) DarkScheme else LightScheme
    // Each theme provides its own money set, so a dark theme nested in a light one still gets
    // DarkMoney.
    val money = if (darkTheme) DarkMoney else LightMoney
    // Because LocalMoneyColors is a static local, a change in the provided set recomposes the
    // whole content subtree instead of tracking individual readers.
    CompositionLocalProvider(LocalMoneyColors provides money) {
        MaterialTheme(colorScheme = scheme, typography = AppTypography, content = content)
    }
}
