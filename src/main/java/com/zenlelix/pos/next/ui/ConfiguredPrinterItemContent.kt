package com.zenlelix.pos.next.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession

import kotlinx.coroutines.CoroutineScope

/**
 * Row content for configured printers. All cards share one testingId, notice and error state, so
 * each card's updates reach the others. It is not itself a composable function type: a class
 * implementing one gets no working bridge method at run time, so the list calls invoke from a lambda.
 */
internal class ConfiguredPrinterItemContent(
    private val items: List<ConfiguredPrinter>,
    private val scope: CoroutineScope,
    private val client: WebPosClient,
    private val session: WebPosSession,
    private val testingId: MutableState<String>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
    private val onRemoved: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val printer = items[index]
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            ConfiguredPrinterCard(
                scope = this@ConfiguredPrinterItemContent.scope,
                client = client,
                session = session,
                printer = printer,
                testingId = testingId,
                notice = notice,
                error = error,
                onRemoved = onRemoved,
            )
        }
    }
}
