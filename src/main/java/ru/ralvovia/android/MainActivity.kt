/*
 * Builds the activity and the Compose shell around the messenger model. The activity installs a
 * themed host and passes the data URI of the launching intent, and of any later intent, to
 * `finishYandex`. `RalvoviaTheme` picks a light or dark Material scheme together with a matching
 * `RalvoviaColors` palette, and applies one bundled font to the type scale. `Messenger` shows the
 * model's current screen in an `AnimatedContent` that slides by depth. It keys saved page state by
 * session epoch and screen key, and runs `model.observe` only while the screen is started. `Login`
 * draws either the sign-in form or the code-entry step, and each control calls into the model.
 */
package ru.ralvovia.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

/** The start: the theme around the screen host, and each Yandex redirect handed to the model. */
class MainActivity : ComponentActivity() {
    /**
     * `viewModels()` scopes the model to the activity's view-model store. The same instance
     * therefore outlives configuration changes and serves both `onCreate` and `onNewIntent`.
     */
    private val model: MessengerModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RalvoviaTheme { Messenger(model) } }
        // On a plain launch `intent?.data` is null, and it is passed on unchanged. After a
        // recreation the stored intent is the same one, so `finishYandex` receives the same data
        // again.
        model.finishYandex(intent?.data)
    }

    /**
     * Intents delivered to an already existing activity arrive here rather than in `onCreate`.
     * `setIntent` is not called, so only this call sees the new data.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // `intent` is non-null here, so its `data` is read directly and may still be null.
        model.finishYandex(intent.data)
    }
}

/**
 * `Navy` and `Turquoise` are internal so other files can reuse them. Both schemes below use them
 * as primary and onPrimary, so the accent stays the same in both modes.
 */
internal val Navy = Color(0xFF151D29)
private val Mist = Color(0xFFEFF5F6)
internal val Turquoise = Color(0xFF48DCCB)

@Composable
private fun RalvoviaTheme(content: @Composable () -> Unit) {
    // This is read during composition, so switching the system theme recomposes the theme with the
    // other scheme and palette.
    val dark = isSystemInDarkTheme()
    // Only the listed roles are overridden; every other Material role keeps the library default
    // for that mode.
    val colors = if (dark) darkColorScheme(
        primary = Turquoise,
        onPrimary = Navy,
        secondaryContainer = Color(0xFF23463F),
        onSecondaryContainer = Mist,
        background = Navy,
        onBackground = Mist,
        surface = Color(0xFF1D2938),
        onSurface = Mist,
        onSurfaceVariant = Color(0xFFC1D0D5),
    ) else lightColorScheme(
        primary = Turquoise,
        onPrimary = Navy,
        secondaryContainer = Color(0xFFD5F5EF),
        onSecondaryContainer = Navy,
        background = Mist,
        onBackground = Navy,
        surface = Color.White,
        onSurface = Navy,
        onSurfaceVariant = Color(0xFF465C65),
    )

    // The type scale starts from the default Material values. Each listed style is copied with the
    // bundled font and sometimes a weight or size, and unlisted styles keep the default font.
    val base = Typography()
    // The family holds one font file. Bold and SemiBold requests in the styles below are resolved
    // against that single face, which Compose may synthesize.
    val head = FontFamily(Font(R.font.manrope))
    // dark, accent, line, fieldLine, subtle; остальные цвета палитры по умолчанию.
    val palette = RalvoviaColors(
        dark,
        if (dark) Turquoise else Color(0xFF08685F),
        if (dark) Color(0xFF354759) else Color(0xFFCEDFE2),
        if (dark) Color(0xFF91A7B0) else Color(0xFF647780),
        if (dark) Color(0xFF253446) else Color(0xFFE2ECEE),
    )
    // The Ralvovia palette is provided outside MaterialTheme, so content can read both.
    CompositionLocalProvider(LocalRalvoviaColors provides palette) {
        // `MaterialTheme` sits inside the palette provider. Content therefore reads Material roles
        // through `MaterialTheme.colorScheme` and app roles through the palette local (used as
        // `Palette` below).
        MaterialTheme(
            colorScheme = colors,
            typography = base.copy(
                titleLarge = base.titleLarge.copy(fontFamily = head, fontWeight = FontWeight.Bold),
                titleMedium = base.titleMedium.copy(fontFamily = head, fontWeight = FontWeight.SemiBold),
                bodyLarge = base.bodyLarge.copy(fontFamily = head, fontSize = 15.sp, lineHeight = 23.sp),
                bodyMedium = base.bodyMedium.copy(fontFamily = head),
                bodySmall = base.bodySmall.copy(fontFamily = head, fontSize = 13.sp, lineHeight = 19.sp),
                labelLarge = base.labelLarge.copy(fontFamily = head, fontWeight = FontWeight.SemiBold),
                labelSmall = base.labelSmall.copy(fontFamily = head, fontSize = 12.sp, lineHeight = 17.sp),
            ),
            content = content,
        )
    }
}

/** Кодирует байты в base64url без дополнения и переносов строк. */
internal fun base64Url(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

@Composable
private fun Messenger(model: MessengerModel) {
    val lifecycle = LocalLifecycleOwner.current
    val shown = model.screen
    val context = LocalContext.current
    // This reads the global animator duration scale, falling back to 1 when the setting is absent.
    // It is read on recomposition and not observed, so a changed setting applies at the next
    // recomposition.
    val scale = Settings.Global.getFloat(
        context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
    )
    // Only a scale of exactly 0, meaning animations off, selects the no-motion branch. Any other
    // scale gives a 300 ms slide.
    val slide = if (scale == 0f) 0 else 300
    val motion = CubicBezierEasing(0.18f, 0.8f, 0.24f, 1f)
    // Сохранённые состояния страниц сбрасываются с новой сессией: the session epoch is part of
    // each page's key, so one holder serves every session.
    val holder = rememberSaveableStateHolder()
    // Back is intercepted only on pages deeper than the first. At depth 1, and on the login form
    // at depth 0, the press falls through to the default activity handling.
    BackHandler(enabled = shown.depth > 1) { model.back() }
    // The effect restarts whenever `shown`, `model.refresh` or `lifecycle` changes, which cancels
    // the previous observer. For example, moving from depth 1 to depth 2 stops observing the old
    // screen and starts observing the new one. `repeatOnLifecycle` stops `observe` when the app
    // leaves STARTED and relaunches it on return. Depth 0 never observes.
    LaunchedEffect(shown, model.refresh, lifecycle) {
        if (shown.depth > 0) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { model.observe(shown) }
    }
    // Because the saveable key joins `model.sessionEpoch` and `target.key`, the same screen key in
    // a new session gets fresh saved state instead of the previous session's.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Экраны скользят в пределах поля; клавиатура и системные полосы уходят в отступы.
        AnimatedContent(
            targetState = shown,
            modifier = Modifier.safeDrawingPadding().imePadding().clipToBounds(),
            transitionSpec = {
                val forward = targetState.depth >= initialState.depth
                val enter = if (slide == 0) {
                    // With no transition, a screen change swaps content at once. `SizeTransform`
                    // still applies below.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    // Equal depths count as forward. Going forward, the new screen enters from the
                    // right (`+width`). Going back, for example from depth 2 to 1, it enters from
                    // the left.
                    slideInHorizontally(tween(slide, easing = motion)) { if (forward) it else -it } togetherWith
                        // The outgoing screen moves opposite to the incoming one: to the left
                        // going forward, to the right going back. The two screens therefore stay
                        // edge to edge.
                        slideOutHorizontally(tween(slide, easing = motion)) { if (forward) -it else it }
                }
                enter using SizeTransform(clip = false)
            },
            label = "Переход",
        ) { target -> holder.SaveableStateProvider("${model.sessionEpoch}/${target.key}") { target.Content(model) } }
    }
}

/** Depth 0 is the sign-in form; the deeper screens are pages. */
@Composable
private fun Screen.Content(model: MessengerModel) = if (depth == 0) Login(model) else Page(this, model)

@Composable
private fun Login(model: MessengerModel) {
    val context = LocalContext.current
    // The login text survives recreation through `rememberSaveable`. It resets to empty only when
    // `model.gate` changes, so "Изменить email" returns to the form with the address kept.
    var login by rememberSaveable(model.gate) { mutableStateOf("") }
    // The password uses plain `remember`. It is lost on activity recreation and is never written
    // to saved state. It is also cleared whenever `gate` changes.
    var password by remember(model.gate) { mutableStateOf("") }
    var emailStep by rememberSaveable(model.gate) { mutableStateOf(false) }
    // The typed code is discarded whenever `model.codeEmail` changes, so a code for one
    // destination is never shown against another.
    var code by remember(model.codeEmail) { mutableStateOf("") }
    // A null `codeEmail` becomes an empty destination. Per the check below, that is worded as a
    // phone number.
    val destination = model.codeEmail.orEmpty()
    // The code step needs the local flag and a false `gate`. While `gate` is true the form stays
    // up even after the email button was pressed.
    val codeStep = emailStep && !model.gate
    val busy = model.busy
    val yandexPending = model.yandexPending
    // Every step switch clears the auth error and the password, in both directions.
    val setEmailStep: (Boolean) -> Unit = { value ->
        model.clearAuthError()
        password = ""
        emailStep = value
    }
    // Back is consumed only when `gate` is false, an email code or a Yandex redirect is pending,
    // and nothing is in flight. It then returns to the form through `setEmailStep(false)`, which
    // also clears the error and the password.
    BackHandler(enabled = !model.gate && (codeStep || yandexPending) && !busy) { setEmailStep(false) }

    val colors = MaterialTheme.colorScheme
    val palette = Palette
    // `maxHeight` comes from this box. The column below uses it as a minimum height, so short
    // content centers in the viewport and taller content scrolls.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Не ниже экрана, чтобы блок стоял по центру, пока помещается.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The wordmark variant follows `palette.dark`, the same flag that chose the color
            // scheme.
            Image(
                painter = painterResource(
                    if (palette.dark) R.drawable.ralvovia_wordmark_dark else R.drawable.ralvovia_wordmark_light
                ),
                contentDescription = "Ralvovia",
                modifier = Modifier.width(168.dp).height(54.dp),
            )
            Spacer(Modifier.height(20.dp))
            // The card is full width on phones and capped at 416 dp on wider screens. It stays
            // centered by the column's horizontal alignment.
            Surface(
                modifier = Modifier.widthIn(max = 416.dp).fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                border = BorderStroke(1.dp, palette.line),
            ) {
                Column(modifier = Modifier.padding(22.dp)) {
                    if (!codeStep) {
                        Text("Вход в Ralvovia", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(20.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The model hands back the URI to open, and the UI starts an
                            // ACTION_VIEW activity with it. This keeps the Context out of the
                            // model.
                            Provider(
                                "Яндекс",
                                yandex = true,
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                                action = { model.startYandex { context.startActivity(Intent(Intent.ACTION_VIEW, it)) } },
                            )
                            // With a non-blank `googleClientId` this button starts Google sign-in.
                            // Otherwise it switches to the code step and requests a code for the
                            // current login text, which may be empty.
                            Provider(
                                "Корпоративная почта",
                                yandex = false,
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                                action = {
                                    if (model.googleClientId.isNotBlank()) model.startGoogle()
                                    else { setEmailStep(true); model.requestEmailCode(login) }
                                },
                            )
                        }
                        Spacer(Modifier.height(18.dp))
                        // This line sits above the "или почта" divider and shrinks rather than
                        // wraps, so it stays on one line on narrow screens.
                        AutoFitAuthLabel(
                            text = "только корпорат. аккаунты › Google",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth(),
                            color = palette.fieldLine,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The two equal-weight rules split the leftover width evenly, which keeps
                        // the padded label centered between them.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(1.dp)
                                    .background(colors.outline),
                            )
                            Text(
                                "  или почта  ",
                                style = MaterialTheme.typography.bodySmall,
                                color = palette.fieldLine,
                            )
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(1.dp)
                                    .background(colors.outline),
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        // Whitespace is removed on every change, pasted text included. For
                        // example, " a b@x " becomes "ab@x". Each edit also clears the shown auth
                        // error.
                        OutlinedTextField(
                            value = login,
                            onValueChange = { next -> login = next.filterNot { it.isWhitespace() }; model.clearAuthError() },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Email") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        )
                        Spacer(Modifier.height(10.dp))
                        // The password is taken as typed, spaces included; only the login is
                        // stripped.
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it; model.clearAuthError() },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Пароль") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        )
                        // The error box appears only for a non-blank `authError`, so an empty or
                        // whitespace-only message takes no space.
                        if (model.authError.isNotBlank()) {
                            Spacer(Modifier.height(14.dp))
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                color = colors.error.copy(alpha = .09f),
                                shape = RoundedCornerShape(10.dp),
                                border = BorderStroke(1.dp, colors.error.copy(alpha = .24f)),
                            ) {
                                Text(
                                    model.authError,
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                                    style = MaterialTheme.typography.bodySmall.copy(
                                        fontWeight = FontWeight.SemiBold
                                    ),
                                    color = colors.error,
                                )
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        // The button doubles as cancel. While busy it is always enabled and calls
                        // `cancelAuth`. Otherwise it needs both fields non-blank: login "a@b" with
                        // an empty password keeps it disabled.
                        Button(onClick = { if (busy) model.cancelAuth() else model.authenticate(login, password) }, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth(), enabled = busy || (login.isNotBlank() && password.isNotBlank())) {
                            // The spinner sits beside the "Отменить" label, so the cancel action
                            // stays readable while busy.
                            if (busy) { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = colors.onPrimary); Spacer(Modifier.width(10.dp)) }
                            Text(if (busy) "Отменить" else "Войти")
                        }
                    } else {
                        Text("Вход в Ralvovia", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(8.dp))
                        // Any destination without an "@" is worded as a phone number, an empty one
                        // too.
                        val hasPhone = '@' !in destination
                        // For example, destination "user@corp" reads "Код отправлен на user@corp",
                        // while "+7900" reads "Код отправлен на телефон +7900".
                        Text(
                            if (hasPhone) "Код отправлен на телефон $destination"
                            else "Код отправлен на $destination",
                            style = MaterialTheme.typography.bodySmall,
                            color = palette.fieldLine,
                        )
                        Spacer(Modifier.height(18.dp))
                        // Unlike the form fields, code edits pass `keepCode = true` to
                        // `clearAuthError`.
                        SoftField(value = code, change = { code = it; model.clearAuthError(keepCode = true) }, label = "Код из письма", modifier = Modifier.fillMaxWidth())
                        if (model.authError.isNotBlank()) { Spacer(Modifier.height(10.dp)); Text(model.authError, color = colors.error, style = MaterialTheme.typography.bodySmall) }
                        Spacer(Modifier.height(14.dp))
                        // The click handler repeats the enabled check, so a click landing before
                        // recomposition still sends nothing while busy or blank. The code goes
                        // with `destination`, not the current login text.
                        Button(onClick = { if (code.isNotBlank() && !busy) model.verifyEmailCode(destination, code) }, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth(), enabled = code.isNotBlank() && !busy) { if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = colors.onPrimary) else Text("Подтвердить") }
                        Spacer(Modifier.height(8.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // This returns to the form. The login text survives because it is
                            // keyed only on `gate`.
                            TextButton(onClick = { if (!busy) setEmailStep(false) }, enabled = !busy) { Text("Изменить email") }
                            // The resend goes to the stored destination, not to whatever the login
                            // field holds now.
                            TextButton(onClick = { if (!busy) model.requestEmailCode(destination) }, enabled = !busy) { Text("Выслать ещё раз") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Provider(label: String, yandex: Boolean, enabled: Boolean, modifier: Modifier, action: () -> Unit) {
    val palette = Palette
    // `padding(6.dp)` comes after `clickable`, so the 6 dp margin is part of the touch target.
    // `clipToBounds` keeps the click indication inside the tile's bounds.
    Column(modifier = modifier.clipToBounds().clickable(enabled = enabled, onClick = action).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // The Yandex tile has a fixed red background with a white "Я" glyph. The mail tile takes
        // its colors from the palette, so it follows light and dark mode.
        Box(
            modifier = Modifier.size(48.dp).background(if (yandex) Color(0xFFFF0033) else palette.subtle, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (yandex) Text("Я", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            else SoftIcon(SoftGlyph.Mail, palette.accent)
        }
        Text(label, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

/** A one-line label whose font shrinks until the text fits its width. */
@Composable
private fun AutoFitAuthLabel(text: String, style: TextStyle, modifier: Modifier, color: Color) {
    // The fitted style restarts from `style` whenever the text or the style changes.
    var fitted by remember(text, style) { mutableStateOf(style) }
    // Each overflowing layout shrinks the font by 10%, and the new style lays out again until the
    // text fits or the size is no longer above 6. For example, 13 sp goes 11.7, 10.53 and so on
    // down to about 6.22, then at most one more step to about 5.6. An unspecified font size has a
    // NaN value, which fails the comparison, so no shrinking happens.
    Text(
        text,
        modifier = modifier,
        color = color,
        style = fitted,
        maxLines = 1,
        softWrap = false,
        onTextLayout = { if (it.didOverflowWidth && fitted.fontSize.value > 6f) fitted = fitted.copy(fontSize = fitted.fontSize * 0.9f) },
    )
}
