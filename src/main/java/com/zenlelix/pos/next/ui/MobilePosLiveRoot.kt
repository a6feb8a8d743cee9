/*
 * Runs the live app's root as a state machine keyed by one step string. It starts at restoring,
 * then moves either to a restored session or through the sign-in chain of store, branch, employee,
 * pin and device, and then to home and the sale, dine, review, shift, billing and news steps. All
 * state lives in remembered MutableStates inside MobilePosLiveScreen, and helper functions receive
 * those states and move the screen by writing step. signedIn is the entry into a session: it
 * starts the print and device management runtimes that goToStore stops again, and it reconciles
 * journaled sales. The Entry composables give the sign-in steps their shared layout, fields,
 * buttons and rows.
 */
package com.zenlelix.pos.next.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.pos.next.R
import com.zenlelix.pos.next.core.mdm.NativeDeviceManagementRuntime
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.push.NativeFcmRegistration
import com.zenlelix.pos.next.core.webpos.LiveSaleJournal
import com.zenlelix.pos.next.core.webpos.LiveSaleReconciler
import com.zenlelix.pos.next.core.webpos.NativeHeldBillStore
import com.zenlelix.pos.next.core.webpos.WebBranch
import com.zenlelix.pos.next.core.webpos.WebCashierDevice
import com.zenlelix.pos.next.core.webpos.WebCashierDevices
import com.zenlelix.pos.next.core.webpos.WebDiningTable
import com.zenlelix.pos.next.core.webpos.WebEmployee
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosEntitlements
import com.zenlelix.pos.next.core.webpos.WebPosProduct
import com.zenlelix.pos.next.core.webpos.WebPosSession
import com.zenlelix.pos.next.core.webpos.WebStore
import com.zenlelix.pos.next.core.webpos.WebSubscriptionRuntime
import com.zenlelix.pos.next.printing.DemoReceiptPrinter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This dark ink colour is shared by titles and labels across the home, review and entry screens.
 */
internal val liveInk = Color(0xFF172B4E)

/**
 * The review step's message and the logout dialog both use this text, so they show the same
 * wording for the same count.
 */
private fun pendingBillsText(count: Int) = "มีบิลที่ยังไม่ยืนยันกับ Server $count รายการ"

/** Takeaway needs its sales mode; dine-in also needs table management. */
internal fun modeAllowed(mode: MockSaleMode, entitlements: WebPosEntitlements): Boolean =
    if (mode == MockSaleMode.Takeaway) entitlements.takeawayAllowed() else entitlements.dineInAllowed()

/** Enters the mode's step, or the review step while live sales are still unresolved. */
internal fun enterMode(
    mode: MockSaleMode,
    scope: CoroutineScope,
    journal: LiveSaleJournal,
    current: WebPosSession,
    unresolved: MutableState<String>,
    step: MutableState<String>,
) {
    // This is launched so the journal can be counted off the main thread. The step changes only
    // after the count returns, so a tap does not move the screen at once.
    scope.launch {
        // Takeaway goes to the sale step and any other mode goes to dine, unless
        // reviewPendingSales has already switched to review.
        if (!reviewPendingSales(journal, current, unresolved, step)) step.value = if (mode == MockSaleMode.Takeaway) "sale" else "dine"
    }
}

/** The review step while live sales are unresolved, or the journal can't be read; false when none are. */
internal suspend fun reviewPendingSales(journal: LiveSaleJournal, current: WebPosSession, unresolved: MutableState<String>, step: MutableState<String>): Boolean {
    // null from unresolvedCount stands for a journal that could not be read.
    val pending = withContext(Dispatchers.IO) { unresolvedCount(journal, current) }
    // Only a count of exactly zero lets the caller carry on. null and any positive count both lead
    // to review.
    if (pending == 0) return false
    // For example, 3 pending bills give the pending-bills text with 3 in it, while a failed read
    // gets its own unreadable-journal message.
    unresolved.value = if (pending == null) "อ่านบิลค้างในเครื่องไม่ได้" else pendingBillsText(pending)
    step.value = "review"
    return true
}

/** Drops everything of the signed-in session and goes back to store-code entry. */
internal fun goToStore(
    ctx: Context,
    employeeCode: MutableState<String>,
    employee: MutableState<WebEmployee?>,
    availableDevices: MutableState<WebCashierDevices?>,
    selectedDevice: MutableState<WebCashierDevice?>,
    session: MutableState<WebPosSession?>,
    entitlements: MutableState<WebPosEntitlements?>,
    subscriptionRuntime: MutableState<WebSubscriptionRuntime?>,
    entitlementCheckBusy: MutableState<Boolean>,
    packageLockTarget: MutableState<String?>,
    catalog: MutableState<List<WebPosProduct>>,
    error: MutableState<String?>,
    recoveredReceipt: MutableState<DemoSaleReceipt?>,
    browsingWithoutShift: MutableState<Boolean>,
    showShiftRequiredDialog: MutableState<Boolean>,
    showSalePermissionDialog: MutableState<Boolean>,
    step: MutableState<String>,
) {
    // The push scope, UI language, print runtime and device management runtime that signedIn set
    // up are cleared or stopped before the session state is reset.
    NativeFcmRegistration.clearScope(ctx)
    NativeUiLanguage.deactivate()
    NativePrintRuntime.stop()
    NativeDeviceManagementRuntime.stop()
    // storeCode, store and branch are not among the parameters and are left as they are, so the
    // store step reopens with the last store code still typed.
    employeeCode.value = ""; employee.value = null; availableDevices.value = null; selectedDevice.value = null
    session.value = null; entitlements.value = null; subscriptionRuntime.value = null; entitlementCheckBusy.value = false
    packageLockTarget.value = null; catalog.value = emptyList(); error.value = null; recoveredReceipt.value = null
    browsingWithoutShift.value = false; showShiftRequiredDialog.value = false; showSalePermissionDialog.value = false
    step.value = "store"
}

/** The app's live root: restores or signs in a session, then the sales modes and the main tabs. */
@Composable
fun MobilePosLiveScreen(client: WebPosClient) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // One journal serves the whole screen. The reconciler, the review step, the sale preview and
    // the logout count all read it.
    val journal = remember { LiveSaleJournal(ctx) }
    // The step starts at restoring so the restoring screen shows until the LaunchedEffect on
    // client either finds a session or moves to store.
    val step = remember { mutableStateOf("restoring") }
    // The sign-in attempts and the helper flows share this flag, and the entry buttons and rows
    // are disabled while it is true.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val storeCode = remember { mutableStateOf("") }
    val store = remember { mutableStateOf<WebStore?>(null) }
    val branch = remember { mutableStateOf<WebBranch?>(null) }
    val employeeCode = remember { mutableStateOf("") }
    // This drives the employee code field's show or hide toggle, and it is also handed to
    // SelectBranchAction.
    val showEmployeeCode = remember { mutableStateOf(false) }
    val employee = remember { mutableStateOf<WebEmployee?>(null) }
    val pin = remember { mutableStateOf("") }
    val availableDevices = remember { mutableStateOf<WebCashierDevices?>(null) }
    val selectedDevice = remember { mutableStateOf<WebCashierDevice?>(null) }
    val session = remember { mutableStateOf<WebPosSession?>(null) }
    val entitlements = remember { mutableStateOf<WebPosEntitlements?>(null) }
    val subscriptionRuntime = remember { mutableStateOf<WebSubscriptionRuntime?>(null) }
    val entitlementCheckBusy = remember { mutableStateOf(false) }
    // NativePackageLockDialog is shown for this target, and null hides the dialog.
    val packageLockTarget = remember { mutableStateOf<String?>(null) }
    val catalog = remember { mutableStateOf<List<WebPosProduct>>(emptyList()) }
    val recoveredReceipt = remember { mutableStateOf<DemoSaleReceipt?>(null) }
    // This is true while the session has no shift. Picking a sales mode then asks for a shift
    // instead of selling.
    val browsingWithoutShift = remember { mutableStateOf(false) }
    val showShiftRequiredDialog = remember { mutableStateOf(false) }
    val showSalePermissionDialog = remember { mutableStateOf(false) }
    // This message appears as the review step's red line, and the review list's keys include it.
    val unresolved = remember { mutableStateOf("") }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    // This holds the unresolved sale count for the logout dialog and is loaded through the
    // LaunchedEffect keyed on showLogoutConfirm. It is null until that load finishes.
    val logoutPendingCount = remember { mutableStateOf<Int?>(null) }
    // The value "sale" is the home's own view with its modes and shortcuts. Any other value hands
    // the area to NativeMainTabScreen.
    val tab = remember { mutableStateOf("sale") }
    /** The news feed's unread count, as the news screen last loaded it. */
    val newsUnreadCount = remember { mutableStateOf(0) }
    // Because the takeaway workspace is remembered at the root, it outlives the sale step, and
    // reconcile receives it as well.
    val takeaway = remember { TakeawayWorkspace() }
    // Android lets this app hand an update to its installer only once the device allows it.
    val allowApkInstall = ctx.packageManager.canRequestPackageInstalls()
    // The More page a home shortcut opens; null leaves the More tab to its own start.
    val morePage = remember { mutableStateOf<String?>(null) }
    /** The table the dine-in order step shows, and each table's lines not yet sent. */
    val selectedDiningTable = remember { mutableStateOf<WebDiningTable?>(null) }
    // The dining workspace holds each table's drafts. canManageTable reads it, so a table that has
    // unsent lines, an uncertain draft or a busy draft cannot be managed.
    val dining = remember { DiningWorkspace() }
    val heldBillStore = remember { NativeHeldBillStore(ctx) }
    // The reconciler shares the journal above with the sale screens, so both sides see the same
    // journaled sales.
    val reconciler = remember { LiveSaleReconciler(client, journal) }
    /** Products of the catalog whose photos are still loading. */
    val mediaPending = remember { mutableStateOf<List<WebPosProduct>>(emptyList()) }

    // Settles the journaled sales with the server, then loads the catalog, or leaves the rest for review.
    fun reconcile(verified: WebPosSession) {
        // Reconciling runs on the screen's scope. reconcileLiveSale receives the step, catalog and
        // unresolved states and updates them itself.
        scope.launch {
            reconcileLiveSale(reconciler, verified, busy, error, heldBillStore, takeaway, journal, recoveredReceipt, unresolved, client, session, step, catalog, mediaPending)
        }
    }

    fun signedIn(verified: WebPosSession) {
        // The session is set before anything else, so the role provider and the session-gated
        // steps see it on the next composition.
        session.value = verified
        // A session without a shift id may browse the tabs but is stopped from selling until a
        // shift opens.
        browsingWithoutShift.value = verified.shiftId == null
        NativeUiLanguage.activate(ctx, verified.tenantId, verified.employeeId)
        // Push registration and entitlements load in the background, and their failures are
        // swallowed. If entitlements stay null, HomeModeScreen shows no lock badge, because the
        // locked test only returns true once entitlements exist.
        scope.launch { runCatching { NativeFcmRegistration.register(ctx, client, verified) } }
        // The package's entitlements lock the tabs' menus as well as the sales modes.
        scope.launch { runCatching { entitlements.value = client.posEntitlements(verified, false) } }
        // The print and device management runtimes start with this session, and goToStore stops
        // them again.
        NativePrintRuntime.start(ctx, client, verified)
        NativeDeviceManagementRuntime.start(ctx, client, verified)
        // Every sign-in or restore lands on the home sale tab before reconcile runs, and reconcile
        // may then move the step on.
        tab.value = "sale"; step.value = "home"
        reconcile(verified)
    }

    // Each sign-in step shows the server's error and stays where it is.
    fun attempt(failure: String, work: suspend () -> Unit) {
        scope.launch {
            // The previous error is cleared at the start, so an old failure does not stay on
            // screen during a retry.
            busy.value = true; error.value = null
            try {
                work()
            } catch (e: WebPosApiException) {
                // A server error shows the step's failure text followed by e.code and e.status in
                // brackets, and the step stays where it is.
                error.value = "$failure: ${e.code} (${e.status})"
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a cancelled scope ends the work instead of showing
                // a network message.
                throw e
            } catch (e: Exception) {
                // Any other exception is reported as the failure text plus a request to check the
                // internet connection.
                error.value = "$failure กรุณาตรวจสอบอินเทอร์เน็ต"
            } finally {
                // busy is cleared on every path, including cancellation.
                busy.value = false
            }
        }
    }

    // This runs once per client. A restored shift session goes straight into signedIn, while a
    // null result or a failing call sends the user to store entry.
    LaunchedEffect(client) {
        val restored = runCatching { client.synchronizedShiftSession() }.getOrNull()
        if (restored != null) signedIn(restored) else step.value = "store"
    }
    // A notification tap leaves a table or a news item to open; a table with an open bill opens on its order.
    val revision = NativeFcmRegistration.navigationRevision.intValue
    // The effect is keyed on the revision and the session id, so both a new notification tap and a
    // new sign-in check the pending targets again. With no session it does nothing.
    LaunchedEffect(revision, session.value?.id) {
        val current = session.value ?: return@LaunchedEffect
        // The pending table is cleared before opening it, so the same tap opens the table only
        // once.
        NativeFcmRegistration.pendingTable(ctx, current)?.let { tableId ->
            NativeFcmRegistration.clearPendingTable(ctx)
            diningTableStep(client, current, tableId, session, selectedDiningTable, step)
        }
        // If a news item is also pending it wins the final step, because it is checked after the
        // table.
        if (NativeFcmRegistration.pendingNews(ctx, current) != null) { NativeFcmRegistration.clearPendingNews(ctx); step.value = "news" }
    }
    // The pending count reloads each time the dialog's visibility changes.
    LaunchedEffect(showLogoutConfirm.value) { loadLogoutPendingCount(showLogoutConfirm, logoutPendingCount, session, journal) }
    // The home shows the announcements' unread count, read again each time it comes back.
    LaunchedEffect(session.value?.id, step.value) {
        val current = session.value
        // The count is read only on home. A failed read keeps the last count.
        if (current != null && step.value == "home") runCatching { newsUnreadCount.value = client.news(current).unreadCount }
    }
    // Leaving the More tab forgets the shortcut's page, so opening More from the bar later starts
    // at its usual page.
    LaunchedEffect(tab.value) { if (tab.value != "history") morePage.value = null }

    // The role is empty when signed out, and both the tab filters and the shortcuts read it.
    CompositionLocalProvider(LocalNativePosRole provides session.value?.role.orEmpty()) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
            // Any step that is not listed falls to the last branch, which draws the sale or table
            // order screen when one matches.
            when (step.value) {
                "restoring", "switching" -> ZenlelixSessionRestoringScreen()
                "store" -> EntryStep(stringResource(R.string.pos_title_sign_in), error.value) {
                    EntryField(storeCode, stringResource(R.string.pos_label_store_code), stringResource(R.string.pos_placeholder_store_code))
                    EntryButton(busy.value, stringResource(R.string.pos_action_next)) {
                        // The code is trimmed. branch is reset so the new store's branch list
                        // starts with nothing chosen.
                        attempt("ไม่พบร้านค้า") { store.value = client.findStore(storeCode.value.trim()); branch.value = null; step.value = "branch" }
                    }
                }
                "branch" -> EntryStep(stringResource(R.string.pos_title_select_branch), error.value, onBack = { step.value = "store" }) {
                    store.value?.branches.orEmpty().forEach { option ->
                        EntryRow(option.name, stringResource(R.string.pos_branch_code, option.code), !busy.value) {
                            branch.value = option
                            // Choosing a branch runs SelectBranchAction on the scope rather than
                            // through attempt, and passes it the busy and error states.
                            scope.launch { SelectBranchAction(client, option, busy, error, employeeCode, showEmployeeCode, employee, step)() }
                        }
                    }
                }
                "employee" -> EntryStep(branch.value?.name.orEmpty(), error.value, onBack = { step.value = "branch" }) {
                    EntryField(employeeCode, stringResource(R.string.pos_label_employee_code), stringResource(R.string.pos_placeholder_employee_code), showEmployeeCode)
                    EntryButton(busy.value, stringResource(R.string.pos_action_confirm_employee)) {
                        // The PIN is emptied before the pin step, so an earlier entry is not
                        // carried over.
                        attempt("ไม่พบพนักงาน") { employee.value = client.verifyEmployee(employeeCode.value.trim()); pin.value = ""; step.value = "pin" }
                    }
                }
                "pin" -> EntryStep(employee.value?.name.orEmpty(), error.value, onBack = { step.value = "employee" }) {
                    // A fresh state starting at false gives the PIN field a show or hide toggle,
                    // with the PIN hidden at first.
                    EntryField(pin, stringResource(R.string.pos_label_employee_pin), "", remember { mutableStateOf(false) }, KeyboardType.NumberPassword)
                    EntryButton(busy.value, stringResource(R.string.pos_action_login)) {
                        attempt("PIN ไม่ถูกต้อง") {
                            // If this check throws, attempt stops here, so the device list loads
                            // only after the PIN passes.
                            client.verifyEmployeePin(pin.value)
                            availableDevices.value = client.listEntryDevices(); selectedDevice.value = null; step.value = "device"
                        }
                    }
                }
                "device" -> {
                    val devices = availableDevices.value
                    // The denial counts only while entry is not allowed. Its title and message
                    // then replace the error line, and it drives the lock dialog below.
                    val denial = devices?.entryDenial?.takeIf { !devices.entryAllowed }
                    EntryStep(stringResource(R.string.pos_title_select_counter), denial?.let { it.title + "\n" + it.message } ?: error.value, onBack = { step.value = "employee" }) {
                        devices?.devices.orEmpty().forEach { device ->
                            val free = device.status == "available"
                            // A busy device shows its current user's name, when there is one,
                            // joined to the not-ready text.
                            val status = if (free) stringResource(R.string.pos_counter_ready) else listOfNotNull(device.currentUserName, stringResource(R.string.pos_counter_not_ready)).joinToString(" · ")
                            // A row is enabled only when entry is allowed, the device is free or
                            // an in-use device may be overridden, and nothing is busy. For
                            // example, an in-use device with canOverrideInUse false stays grey.
                            EntryRow(device.name + " · " + device.counterName, status, devices!!.entryAllowed && (free || devices.canOverrideInUse) && !busy.value) {
                                selectedDevice.value = device
                                // !free asks claimDevice to take over a device that is in use, and
                                // the returned session goes through signedIn.
                                attempt("เลือกเครื่องขายไม่สำเร็จ") { signedIn(client.claimDevice(device.id, !free)) }
                            }
                        }
                    }
                    NativePreEntrySubscriptionLockDialog(denial, onPayment = { step.value = "entry-payment" }, onBack = { step.value = "employee" })
                }
                "entry-payment" -> NativePreEntrySubscriptionScreen(client, onBack = { step.value = "device" }) { availableDevices.value = it; step.value = "device" }
                "billing" -> session.value?.let { NativeSubscriptionBillingScreen(client, it, { step.value = "home" }) { next -> tab.value = next; step.value = "home" } }
                "review" -> EntryStep("ตรวจสอบบิล", unresolved.value, onBack = { step.value = "home" }) {
                    // The retry runs reconcile again for the same session. The list rereads the
                    // journal when busy or unresolved changes.
                    session.value?.let { current -> UnresolvedLiveSales(journal, current, unresolved.value, busy.value) { reconcile(current) } }
                }
                "shift" -> session.value?.let { current ->
                    LiveShiftScreen(current, busy.value, error.value, onDismiss = { step.value = "home" }, onCancel = { browsingWithoutShift.value = true; step.value = "home" }, onOpen = { amount ->
                        scope.launch {
                            // openShiftFlow may move the step itself. The screen returns to home
                            // only if it is still on shift and the session now carries a shift id.
                            openShiftFlow(client, amount, current, busy, error, session, browsingWithoutShift, step, journal, unresolved, catalog, mediaPending)
                            if (step.value == "shift" && session.value?.shiftId != null) step.value = "home"
                        }
                    })
                }
                "home" -> Box(Modifier.fillMaxSize()) {
                    val current = session.value
                    if (tab.value == "sale" && current != null) {
                        Column(Modifier.statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 112.dp)) {
                            Row(Modifier.fillMaxWidth().padding(start = 17.dp, top = 12.dp, end = 17.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(listOf(current.storeName, current.branchName, current.deviceCode).joinToString(" • "), Modifier.weight(1f), fontSize = 12.sp, color = Color(0xFF71849B))
                                TextButton({ showLogoutConfirm.value = true }) {
                                    Image(painterResource(R.drawable.ic_nav_logout), null, Modifier.size(18.dp))
                                    Text(nativeUiText("home.logout", stringResource(R.string.pos_action_logout)), color = Color(0xFFD92D45))
                                }
                            }
                            // A mode is locked only when entitlements are loaded and modeAllowed
                            // rejects the mode.
                            HomeModeScreen(locked = { mode -> entitlements.value?.let { !modeAllowed(mode, it) } == true }, onSelect = { mode ->
                                when {
                                    // The checks run in order: permission to sell, then an open
                                    // shift, then an entitlement check. A tap while a check is
                                    // running does nothing, so double taps start only one check.
                                    !current.canSell -> showSalePermissionDialog.value = true
                                    browsingWithoutShift.value -> showShiftRequiredDialog.value = true
                                    !entitlementCheckBusy.value -> scope.launch {
                                        checkSaleModeEntitlements(client, current, mode, entitlementCheckBusy, session, entitlements, scope, packageLockTarget, journal, unresolved, step)
                                    }
                                }
                            })
                            // The news shortcut opens its own step, stock switches tabs, and every
                            // other key opens the More tab at that page.
                            HomeShortcuts(newsUnreadCount.value) { entry ->
                                when (entry) {
                                    "news" -> step.value = "news"
                                    "stock" -> tab.value = "stock"
                                    else -> { morePage.value = entry; tab.value = "history" }
                                }
                            }
                        }
                    }
                    // On the sale tab only the bottom bar is drawn here. With no session, the
                    // other tabs draw nothing. onSessionChanged keeps browsingWithoutShift in step
                    // with the new session's shift id, and a shortcut's page wins over the start
                    // page, which is shift while browsing without one and hub otherwise.
                    if (tab.value == "sale") HomeBottomMenu(Modifier.align(Alignment.BottomCenter), tab.value) { tab.value = it }
                    else if (current != null) NativeMainTabScreen(
                        tab.value, client, current, catalog.value, { tab.value = it },
                        onSessionChanged = {
                            session.value = it; browsingWithoutShift.value = it.shiftId == null
                            scope.launch { refreshVerifiedSession(it, client, busy, error, session, step, journal, unresolved, catalog, mediaPending) }
                        },
                        entitlements = entitlements.value,
                        moreInitialPage = morePage.value ?: if (browsingWithoutShift.value) "shift" else "hub",
                        allowApkInstall = allowApkInstall,
                    )
                }
                "news" -> session.value?.let { current ->
                    NativeNewsScreen(client, current, onBack = { step.value = "home" }, onTab = { tab.value = it; step.value = "home" }) { newsUnreadCount.value = it }
                }
                "dine" -> session.value?.let { current ->
                    NativeDiningTableScreen(
                        client, current, onBack = { step.value = "home" }, onSelectMode = { tab.value = "sale"; step.value = "home" },
                        onMainMenu = { tab.value = it; step.value = "home" },
                        onEnterTable = { selectedDiningTable.value = it; step.value = "dine_order" },
                        canManageTable = { id -> dining.drafts[id]?.let { it.items.isEmpty() && !it.uncertain && !it.busy } ?: true },
                    )
                }
                // The sale and table order steps: the menu leads back to the home tabs.
                else -> Box(Modifier.fillMaxSize()) {
                    val current = session.value
                    val table = selectedDiningTable.value
                    // dine_order needs a selected table, and without one only the bottom bar
                    // shows. Both order screens leave 90dp at the bottom for the bar drawn after
                    // them.
                    if (step.value == "dine_order" && current != null && table != null) Box(Modifier.padding(bottom = 90.dp)) {
                        NativeDiningOrderScreen(client, current, table, catalog.value, dining, onTables = { step.value = "dine" })
                    }
                    if (step.value == "sale" && current != null) Box(Modifier.padding(bottom = 90.dp)) {
                        MobilePosSalePreview(
                            MockSaleMode.Takeaway, current.storeName + " • " + current.branchName, current.deviceCode, { showLogoutConfirm.value = true },
                            liveClient = client, liveSession = current, liveProducts = catalog.value, liveJournal = journal, takeaway = takeaway,
                            onChangeMode = { tab.value = "sale"; step.value = "home" },
                        )
                    }
                    // Any tab tapped here leaves the sale or order step for home at that tab.
                    HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "sale") { tab.value = it; step.value = "home" }
                }
            }
        }
        // Dismissing this dialog clears the target, which hides it.
        NativePackageLockDialog(packageLockTarget.value) { packageLockTarget.value = null }
        // The locks are drawn over every step. The subscription dialog is held back on the billing
        // step, and its billing action opens that step.
        MobilePosLiveLocks(client, session.value, subscriptionRuntime, step.value == "billing", allowApkInstall) { step.value = "billing" }
        // Customers' QR orders, staff calls and checkout requests reach every signed-in step.
        session.value?.let { current ->
            NativeQrGlobalAlerts(client, current, canNavigate = entitlements.value?.dineInAllowed() == true && !browsingWithoutShift.value) { event ->
                scope.launch { diningTableStep(client, current, event.tableId, session, selectedDiningTable, step) }
            }
        }
        // A receipt recovered during reconcile is offered for printing. A print failure is
        // swallowed, and closing the sheet clears the receipt.
        recoveredReceipt.value?.let { recovered ->
            SavedDemoReceiptSheet(recovered, onPrint = { runCatching { DemoReceiptPrinter.print(ctx, recovered) } }) { recoveredReceipt.value = null }
        }
        val singletons = `ComposableSingletons$MobilePosLiveScreenKt`
        // This dialog is shown when a cashier without sale permission picks a mode, and dismissing
        // it only closes it.
        if (showSalePermissionDialog.value) {
            AlertDialog(
                onDismissRequest = { showSalePermissionDialog.value = false },
                confirmButton = { TextButton({ showSalePermissionDialog.value = false }, content = singletons.`getLambda$_85959336$app`()) },
                title = singletons.`getLambda$1041106284$app`(),
                text = singletons.`getLambda$_1110376851$app`(),
            )
        }
        // Confirming this dialog opens the shift step, and dismissing it leaves the user browsing.
        if (showShiftRequiredDialog.value) {
            AlertDialog(
                onDismissRequest = { showShiftRequiredDialog.value = false },
                confirmButton = { Button({ showShiftRequiredDialog.value = false; step.value = "shift" }, content = singletons.`getLambda$_1742965577$app`()) },
                dismissButton = { TextButton({ showShiftRequiredDialog.value = false }, content = singletons.`getLambda$_308587706$app`()) },
                title = singletons.`getLambda$_615899957$app`(),
                text = singletons.`getLambda$1527584204$app`(),
            )
        }
        val verified = session.value
        if (showLogoutConfirm.value && verified != null) {
            // While the count is null or zero, the dialog shows the cashier and device instead of
            // the pending text.
            val pending = logoutPendingCount.value
            AlertDialog(
                onDismissRequest = { showLogoutConfirm.value = false },
                title = { Text(stringResource(R.string.pos_action_logout), color = liveInk, fontWeight = FontWeight.ExtraBold) },
                text = { Text(if (pending != null && pending > 0) pendingBillsText(pending) else verified.cashierName + " · " + verified.deviceCode) },
                confirmButton = {
                    Column(horizontalAlignment = Alignment.End) {
                        // Reviewing first is offered only when bills are pending, and it opens the
                        // review step with the same count message.
                        if (pending != null && pending > 0) {
                            TextButton({ showLogoutConfirm.value = false; unresolved.value = pendingBillsText(pending); step.value = "review" }, content = singletons.`getLambda$_480099954$app`())
                        }
                        TextButton({
                            showLogoutConfirm.value = false
                            // switchToBranchChooser receives the session state and the store and
                            // branch states.
                            scope.launch {
                                switchToBranchChooser(verified, client, busy, step, ctx, employeeCode, employee, availableDevices, selectedDevice, session, entitlements, subscriptionRuntime, entitlementCheckBusy, packageLockTarget, catalog, error, recoveredReceipt, browsingWithoutShift, showShiftRequiredDialog, showSalePermissionDialog, store, branch, unresolved)
                            }
                        }, content = singletons.`getLambda$728952365$app`())
                        TextButton({
                            showLogoutConfirm.value = false
                            scope.launch {
                                runCatching {
                                    // If logout fails, the screen returns to home with an error
                                    // message. Cancellation is rethrown rather than reported.
                                    MobilePosLogoutAction(verified, client, busy, step, ctx, employeeCode, employee, availableDevices, selectedDevice, session, entitlements, subscriptionRuntime, entitlementCheckBusy, packageLockTarget, catalog, error, recoveredReceipt, browsingWithoutShift, showShiftRequiredDialog, showSalePermissionDialog, storeCode, store, branch, unresolved)()
                                }.onFailure { if (it is CancellationException) throw it; step.value = "home"; error.value = "ออกจากระบบไม่สำเร็จ กรุณาลองอีกครั้ง" }
                            }
                        }, content = singletons.`getLambda$_1083777361$app`())
                    }
                },
                dismissButton = { TextButton({ showLogoutConfirm.value = false }, content = singletons.`getLambda$_308587706$app`()) },
            )
        }
    }
}

/**
 * Lays out every sign-in step and the review and shift steps as one scrolling column: logo, title,
 * a red message line when message is not blank, the step's content, and a back button only when
 * onBack is given.
 */
@Composable
internal fun EntryStep(title: String, message: String?, onBack: (() -> Unit)? = null, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(painterResource(R.drawable.zenlelix_logo_symbol), stringResource(R.string.pos_logo_content_description), Modifier.size(56.dp))
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = liveInk)
        if (!message.isNullOrBlank()) Text(message, color = Color(0xFFD92D45), fontSize = 13.sp)
        content()
        if (onBack != null) TextButton(onBack) { Text(stringResource(R.string.pos_action_back)) }
    }
}

/**
 * A single-line field bound to value. When shown is given, the text is masked until the eye button
 * flips shown. When shown is null, the text is always plain and no button appears.
 */
@Composable
internal fun EntryField(
    value: MutableState<String>,
    label: String,
    placeholder: String,
    shown: MutableState<Boolean>? = null,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (shown == null || shown.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = shown?.let {
            {
                TextButton({ shown.value = !shown.value }) {
                    Image(
                        painterResource(if (shown.value) R.drawable.ic_eye_off else R.drawable.ic_eye),
                        stringResource(R.string.pos_pin_visibility_content_description),
                        Modifier.size(22.dp),
                    )
                }
            }
        },
    )
}

/**
 * While busy, the button is disabled and shows the checking label instead of its own, so a step
 * cannot be submitted twice.
 */
@Composable
internal fun EntryButton(busy: Boolean, label: String, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled = !busy, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF176DED))) {
        Text(if (busy) stringResource(R.string.pos_action_checking) else label, fontWeight = FontWeight.Bold)
    }
}

/**
 * A disabled row ignores clicks and greys its title, while the subtitle keeps the same colour.
 */
@Composable
private fun EntryRow(title: String, subtitle: String, enabled: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).clickable(enabled, onClick = onClick).padding(16.dp),
    ) {
        Text(title, fontWeight = FontWeight.Bold, color = if (enabled) liveInk else Color(0xFF9AA8BA))
        Text(subtitle, fontSize = 12.sp, color = Color(0xFF71849B))
    }
}
