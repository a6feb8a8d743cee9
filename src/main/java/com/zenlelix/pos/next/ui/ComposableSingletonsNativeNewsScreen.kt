/*
 * Holds fixed composable lambdas for the news screen as JVM fields, so each is created once when
 * the object loads and the same instance is reused wherever it is passed. Each lambda draws one
 * small element: a centred 24 dp news icon, labels obtained through nativeUiText from a key and a
 * Thai text, a 26 sp glyph in newsBlue, and a 16 dp list spacer. None reads or changes state, so
 * the order they are used in does not matter.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.pos.next.R

internal object ComposableSingletonsNativeNewsScreen {
    @JvmField
    val lambda1311274860: @Composable () -> Unit = {
                    Box(contentAlignment = Alignment.Center) {
                        // With a null contentDescription, accessibility services give this icon no
                        // label.
                        Image(
                            painter = painterResource(R.drawable.ic_nav_news),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }

    @JvmField
    val lambda1029681020: @Composable RowScope.() -> Unit = {
                                        Text(nativeUiText("common.refresh", "รีเฟรช"))
                                    }

    /**
     * The RowScope receiver lets this lambda be passed as row-shaped slot content, such as a
     * button's body.
     */
    @JvmField
    val lambda1474531251: @Composable RowScope.() -> Unit = {
                    Text(
                        text = "\u2039",
                        color = newsBlue,
                        fontSize = 26.sp
                    )
                }

    /**
     * Modifier.size sets both width and height, so this list item adds 16 dp of space in both
     * directions.
     */
    @JvmField
    val lambda487301276: @Composable LazyItemScope.() -> Unit = {
                                    Spacer(modifier = Modifier.size(16.dp))
                                }

    @JvmField
    val lambdaNeg861200608: @Composable RowScope.() -> Unit = {
                                                    Text(nativeUiText("news.open_link", "เปิดลิงก์"))
                                                }

    @JvmField
    val lambdaNeg2005472191: @Composable RowScope.() -> Unit = {
                                                            Text(nativeUiText("news.close", "ปิด"), color = newsBlue)
                                                        }
}
