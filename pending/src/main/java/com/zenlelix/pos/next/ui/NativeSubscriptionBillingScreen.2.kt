package com.zenlelix.pos.next.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebSubscriptionOverview
import java.util.concurrent.CancellationException

// Subscription billing screen: holds the remembered state, loads the
// subscription overview and lays out the billing content inside a surface.
@Composable
fun NativeSubscriptionBillingScreen(
    client: WebPosClient,
    session: WebPosSession,
    onBack: () -> Unit,
    onTab: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val language = NativeUiLanguage.state(context)
    // Every piece of state is keyed on session.id, so a new session starts from empty defaults.
    val snapshot = remember(session.id) { mutableStateOf<WebSubscriptionOverview?>(null) }
    val loading = remember(session.id) { mutableStateOf(true) }
    val busy = remember(session.id) { mutableStateOf(false) }
    val retryCount = remember(session.id) { mutableIntStateOf(0) }
    val error = remember(session.id) { mutableStateOf<String?>(null) }
    val uploadSlip = remember(session.id) { mutableStateOf<String?>(null) }
    val selectedPackage = remember(session.id) { mutableStateOf("") }
    val interval = remember(session.id) { mutableStateOf("monthly") }
    val uploadStatus = remember(session.id) { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri -> onFilePicked(scope, error, context, uploadStatus, language, uploadSlip, uri) },
    )

    // Restarts when the client, the session id or the value derived from retryCount changes, so
    // bumping the counter reloads.
    LaunchedEffect(client, session.id, counter(retryCount)) {
        setLoading(loading, true)
        try {
            val overview = client.subscriptionOverview(session)
            setSnapshot(snapshot, overview)
            val pending = overview.requests
                .firstOrNull { it.status == "pending" || it.status == "under_review" }
            // Only fills the package when none is chosen yet, so a reload or retry keeps the
            // user's pick. Fallback order is the pending request's package, then the current
            // package, then the first offered one, else blank.
            if (currentPackageId(selectedPackage).isBlank()) {
                setSelectedPackageId(
                    selectedPackage,
                    pending?.packageId ?: overview.packageId ?: overview.packages.firstOrNull()?.id ?: "",
                )
            }
            // A pending or under-review request's interval wins. Otherwise only "monthly" or
            // "yearly" is taken from the overview, and any other value keeps the current choice.
            if (pending != null) {
                setInterval(interval, pending.billingInterval)
            } else if (overview.billingInterval in setOf("monthly", "yearly")) {
                setInterval(interval, overview.billingInterval)
            }
            setError(error, null)
        } catch (cause: CancellationException) {
            throw cause
        } catch (exception: Exception) {
            // Failures that are not API errors are reported with the code "network_error".
            val code = (exception as? WebPosApiException)?.code ?: "network_error"
            // A 403 gets the role message instead of the raw code.
            if ((exception as? WebPosApiException)?.status == 403) {
                setError(
                    error,
                    tr(
                        language, "เมนูชำระแพ็กเกจสำหรับ Owner / Manager เท่านั้น", "Package billing is available to Owner / Manager only",
                        "ເມນູຊຳລະແພັກເກດສຳລັບ Owner / Manager ເທົ່ານັ້ນ",
                    ),
                )
            } else {
                setError(error, "โหลดข้อมูลแพ็กเกจไม่สำเร็จ: $code")
            }
        } finally {
            // Runs on success, failure and cancellation, so the loading flag is never left set.
            setLoading(loading, false)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        billingContent(
            onBack = onBack,
            error = error,
            uploadSlip = uploadSlip,
            loading = loading,
            snapshot = snapshot,
            selectedPackage = selectedPackage,
            session = session,
            language = language,
            busy = busy,
            interval = interval,
            scope = scope,
            client = client,
            uploadStatus = uploadStatus,
            retryCount = retryCount,
            launcher = launcher,
            onTab = onTab,
        )
    }
}
