/*
 * Shows a full-screen loading view while a session is being restored: two arcs spinning in
 * opposite directions around a pulsing logo, followed by the brand name and two caller-supplied
 * lines of text. A single infinite transition drives three float values, and each one feeds a
 * single modifier: the outer arc's rotation, the inner arc's rotation, and the logo circle's size.
 * The composable holds no state beyond these animations, so callers only choose the headline and
 * subtitle, which default to fixed Thai strings.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.R

@Composable
fun ZenlelixSessionRestoringScreen(
    headline: String = "กำลังตรวจสอบการเข้าสู่ระบบ",
    subtitle: String = "เชื่อมต่อบัญชีร้านและสิทธิ์การใช้งาน...",
) {
    // All three animations read from this one transition, so they run for as long as the screen
    // stays in composition and stop when it leaves.
    val transition = rememberInfiniteTransition(label = "zenlelix-session-loader")
    // Linear easing gives a steady 360° per 1250 ms, about 288°/s. Restart jumps from 360 back to
    // 0, which looks the same on screen, so the spin shows no seam.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_250, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "spinner-rotation",
    )
    // This value counts down from 360 to 0, so the inner arc turns the opposite way. At 2100 ms
    // per turn, about 171°/s, it is slower than the outer arc.
    val reverseRotation by transition.animateFloat(
        initialValue = 360f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "inner-spinner",
    )
    // Reverse runs from 0.94 to 1.05 and back again, so one full breath takes 2100 ms. The tween
    // uses its default easing because none is given.
    val pulse by transition.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_050),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "logo-pulse",
    )
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFFF5F9FF),
    ) {
        // The insets are applied before the background, so the gradient fills only the area inside
        // the system bars. The Surface colour shows beneath the bars.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFFBFCFF),
                            Color(0xFFEFF6FF),
                            Color(0xFFF8FCFF),
                        ),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Every child is 9 dp apart. The Spacer below adds 16 dp on top of the 9 dp on each
            // side of it, giving 34 dp between the spinner and the brand name.
            Column(
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The stroke is centred on the canvas edge. Half of the 15 dp width spills out, so
                // the ring reaches 165 dp, which fits inside this 168 dp box. The semantics block
                // gives accessibility services a single description for the spinner.
                Box(
                    modifier = Modifier
                        .size(168.dp)
                        .semantics {
                            contentDescription = "กำลังตรวจสอบเซสชัน ZenleLix"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(
                        modifier = Modifier
                            .size(150.dp)
                            .rotate(rotation),
                    ) {
                        // A start of -90° begins the arc at 12 o'clock, and the 275° sweep leaves
                        // an 85° gap that makes the rotation visible. The gradient's first and
                        // last colours match, so there is no seam where the sweep wraps around.
                        drawArc(
                            brush = Brush.sweepGradient(
                                listOf(
                                    Color(0xFF1166F2),
                                    Color(0xFF27B2FF),
                                    Color(0xFF71E0FD),
                                    Color(0xFF7358F8),
                                    Color(0xFF1166F2),
                                ),
                            ),
                            startAngle = -90f,
                            sweepAngle = 275f,
                            useCenter = false,
                            style = Stroke(
                                width = 15.dp.toPx(),
                                cap = StrokeCap.Round,
                            ),
                        )
                    }
                    Canvas(
                        modifier = Modifier
                            .size(116.dp)
                            .rotate(reverseRotation),
                    ) {
                        // An alpha byte of 0x66 is about 40% opacity, which keeps the inner 130°
                        // arc fainter than the outer ring.
                        drawArc(
                            color = Color(0x66569CEF),
                            startAngle = -90f,
                            sweepAngle = 130f,
                            useCenter = false,
                            style = Stroke(
                                width = 5.dp.toPx(),
                                cap = StrokeCap.Round,
                            ),
                        )
                    }
                    // The diameter follows the pulse, from 88 × 0.94 = 82.72 dp up to 88 × 1.05 =
                    // 92.4 dp. The parent centres it, so it grows evenly on all sides. The shadow
                    // comes before the white circle so that it sits behind it.
                    Box(
                        modifier = Modifier
                            .size((88f * pulse).dp)
                            .shadow(6.dp, CircleShape)
                            .background(Color.White, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The logo stays at 64 dp while the circle pulses, so the white margin
                        // around it varies from about 9.4 dp to 14.2 dp per side.
                        Image(
                            painter = painterResource(R.drawable.ic_zenlelix_receipt_logo),
                            contentDescription = "โลโก้ ZenleLix",
                            modifier = Modifier.size(64.dp),
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "ZenleLix",
                    color = Color(0xFF15365A),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    text = headline,
                    color = Color(0xFF223A5C),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only the subtitle sets centre alignment, so a long subtitle wraps with its lines
                // centred under the headline.
                Text(
                    text = subtitle,
                    color = Color(0xFF7386A1),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
