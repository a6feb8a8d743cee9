/*
 * Holds fixed composable content for the mobile POS preview screen: a storefront icon, action
 * labels, a list title and ready-made preview compositions. Each entry is a val built once when
 * the object initializes, so the same lambda instance is handed out on every recomposition. The
 * content reads only resources, literals and top-level preview values and captures no caller
 * state. The two scaffold previews embed the branch and checkout panel vals as their content.
 */
package com.zenlelix.pos.next.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenlelix.pos.next.R

/**
 * Shared, non-capturing composable content used by the mobile POS preview screen:
 * icons, button labels and the preview entry points.
 */
internal object `ComposableSingletons$MobilePosPreviewScreenKt` {
    /**
     * The icon is drawn at 20dp, and a null content description leaves it unannounced by
     * accessibility services.
     */
    internal val `lambda$1058864674`: @Composable () -> Unit = {
        Image(
            painterResource(R.drawable.ic_store_front),
            null,
            Modifier.size(20.dp),
        )
    }

    /**
     * The RowScope receiver means this label fits only slots that expect row-scoped content.
     */
    internal val `lambda$-2034827397`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_action_logout))
    }

    internal val `lambda$46942585`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.pos_action_next),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$1656293527`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_action_back))
    }

    internal val `lambda$-1810797267`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_action_back))
    }

    internal val `lambda$938523887`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.pos_action_open_counter),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The LazyItemScope receiver lets this title be emitted as an item of a lazy list, styled as
     * titleLarge and bold.
     */
    internal val `lambda$-1493849152`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.pos_title_select_branch),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val `lambda$1946414649`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_action_go_to_sale))
    }

    internal val `lambda$1260864844`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_action_pay))
    }

    /**
     * The minus and plus symbols are literals, not string resources, so they stay the same in
     * every locale.
     */
    internal val `lambda$1922669776`: @Composable RowScope.() -> Unit = {
        Text("-")
    }

    internal val `lambda$3478221`: @Composable RowScope.() -> Unit = {
        Text("+")
    }

    internal val `lambda$-1315150156`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_action_back))
    }

    internal val `lambda$-270015370`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.pos_action_finish_mock_bill))
    }

    /**
     * Passes a no-op callback, so interactions in this preview change nothing.
     */
    internal val `lambda$-320967286`: @Composable () -> Unit = {
        HomeModeScreen({})
    }

    internal val `lambda$2141642515`: @Composable () -> Unit = {
        MobilePosPreviewScreen(false, PreviewNativeAuthGateway)
    }

    /**
     * first() throws NoSuchElementException if previewBranches is empty, and so does every preview
     * that reaches this lambda.
     */
    internal val `lambda$-1046801021`: @Composable () -> Unit = {
        BranchPanel(
            previewBranches.first(),
            {},
            {},
        )
    }

    /**
     * Both the title and the panel come from the first preview branch, so the header and body
     * always describe the same branch.
     */
    internal val `lambda$-578740982`: @Composable () -> Unit = {
        MobilePosScaffold(
            PosPreviewStep.Branch,
            true,
            stringResource(previewBranches.first().nameRes),
            stringResource(R.string.pos_preview_message_branch),
            `lambda$-1046801021`,
        )
    }

    /**
     * Fixed literal values and no-op callbacks keep this checkout panel static.
     */
    internal val `lambda$-1116198625`: @Composable () -> Unit = {
        CheckoutPanel(
            3,
            820,
            {},
            {},
        )
    }

    /**
     * Mirrors the branch scaffold above, but at the Checkout step with the checkout message and
     * panel.
     */
    internal val `lambda$2012900070`: @Composable () -> Unit = {
        MobilePosScaffold(
            PosPreviewStep.Checkout,
            true,
            stringResource(previewBranches.first().nameRes),
            stringResource(R.string.pos_preview_message_checkout),
            `lambda$-1116198625`,
        )
    }
}
