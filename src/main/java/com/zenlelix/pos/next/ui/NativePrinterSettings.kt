/*
 * The printer settings screen. The file is not named after the screen because the Compose compiler
 * names the singletons class of a file's own lambdas after the file, and that name is already taken
 * by the label object `ComposableSingletons$NativePrinterSettingsScreenKt`.
 */
package com.zenlelix.pos.next.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.zenlelix.pos.next.core.print.NativePrintRuntime
import com.zenlelix.pos.next.core.print.NativePrinterCandidate
import com.zenlelix.pos.next.core.print.NativePrinterDiscovery
import com.zenlelix.pos.next.core.webpos.WebPosApiException
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.core.webpos.WebPosSession
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared within the module: printerInk is used for titles, printerMuted for secondary lines and
 * printerBlue for the save button and the test spinner.
 */
internal val printerInk = Color(0xFF172B4E)
internal val printerMuted = Color(0xFF71849B)
internal val printerBlue = Color(0xFF176DED)

/**
 * Each pair is a mode key and its chip title. The key becomes mode.value, is compared with each
 * candidate's mode and is sent as connectionType, so it must match the "usb" and "bluetooth"
 * branches in discover(), where any other key searches the LAN.
 */
private val printerModes = listOf("lan" to "LAN", "usb" to "USB", "bluetooth" to "Bluetooth")

/**
 * Loads the printers saved for this session and lists them with test and remove actions. Below the
 * list, it searches for printers over the chosen connection mode and lets the user save a new one
 * from a found device or, for LAN, from a typed address. Every field is a MutableState created
 * here and passed down, so the item composables and applyNativePrinterCandidate write straight
 * into this screen's form.
 */
@Composable
fun NativePrinterSettingsScreen(client: WebPosClient, session: WebPosSession, onBack: () -> Unit, onTab: (String) -> Unit) {
    val labels = `ComposableSingletons$NativePrinterSettingsScreenKt`
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the list and its loading flag are keyed on session.id; the form state below survives a
    // session change for as long as this composable stays in the composition.
    val printers = remember(session.id) { mutableStateOf<List<ConfiguredPrinter>>(emptyList()) }
    val loading = remember(session.id) { mutableStateOf(true) }
    val candidates = remember { mutableStateOf<List<NativePrinterCandidate>>(emptyList()) }
    val scanning = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<NativePrinterCandidate?>(null) }
    val mode = remember { mutableStateOf("lan") }
    val printerName = remember { mutableStateOf("") }
    val lanIp = remember { mutableStateOf("") }
    // Holds digits only; save() sends 9100 when the field is empty.
    val lanPort = remember { mutableStateOf("9100") }
    // Paper width in millimetres; the chips let only 58 or 80 be chosen.
    val paper = remember { mutableStateOf(80) }
    val saving = remember { mutableStateOf(false) }
    // The profile id of the printer whose test page is being sent; empty when none is.
    val testingId = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Shows the spinner item, then replaces the list with the parsed server rows. On failure the
    // previous list stays and the error shows the API error code when there is one, or else the
    // exception message. A successful reload does not clear an earlier error.
    fun reload() {
        scope.launch {
            loading.value = true
            try {
                printers.value = configuredPrinters(client.nativePrinters(session))
            } catch (exc: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of showing a
                // load error.
                throw exc
            } catch (exc: Exception) {
                error.value = "โหลดเครื่องพิมพ์ไม่สำเร็จ: ${(exc as? WebPosApiException)?.code ?: exc.message.orEmpty()}"
            } finally {
                // In finally, so the list or empty state comes back after a success, a failure or
                // a cancellation.
                loading.value = false
            }
        }
    }

    // The mode is captured before the search and the old candidates are cleared at once, so
    // devices from a previous mode never stay on screen during a new search.
    fun discover() {
        val searched = mode.value
        scanning.value = true
        candidates.value = emptyList()
        scope.launch {
            try {
                // The device search runs on the IO dispatcher; once withContext returns, the
                // results are applied back in the scope's context.
                val found = withContext(Dispatchers.IO) {
                    when (searched) {
                        "usb" -> NativePrinterDiscovery.usb(context)
                        "bluetooth" -> NativePrinterDiscovery.bluetooth(context)
                        else -> lanDiscovery(lanPort)
                    }
                }
                // A result for a mode the user has since left is dropped.
                if (mode.value == searched) {
                    // For example, a LAN search that finishes after the user has switched to USB
                    // has searched "lan" while mode is "usb", so its devices and its "none found"
                    // notice are both dropped.
                    candidates.value = found
                    if (found.isEmpty()) notice.value = "ไม่พบเครื่องพิมพ์"
                }
            } catch (exc: CancellationException) {
                throw exc
            } catch (exc: Exception) {
                // Unlike results, a failure is reported even if the mode has changed since the
                // search began.
                error.value = "ค้นหาเครื่องพิมพ์ไม่สำเร็จ: ${exc.message.orEmpty()}"
            } finally {
                scanning.value = false
            }
        }
    }

    // From Android 12 the paired Bluetooth devices can be read only with BLUETOOTH_CONNECT.
    val bluetoothPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) discover() else error.value = "ไม่ได้รับสิทธิ์ Bluetooth"
    }

    // Clears both messages, then searches at once, unless Bluetooth is chosen on Android 12 or
    // later without BLUETOOTH_CONNECT; in that case the search waits for the permission result.
    fun refresh() {
        notice.value = null
        error.value = null
        if (
            mode.value == "bluetooth" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            // No search runs here; the launcher callback above starts it only if the permission is
            // granted.
            bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            discover()
        }
    }

    // Returns early while a save is in flight, so a double tap sends one request.
    fun save() {
        if (saving.value) return
        val lan = mode.value == "lan"
        // A LAN printer may also be typed in by its address; USB and Bluetooth need a found device.
        val candidate = selected.value?.takeIf { it.mode == mode.value }
        // Checks run in order and only the first failure is shown: a blank name, then a blank IP
        // for LAN, then no matching found device for USB or Bluetooth. A valid form sets error to
        // null, which also clears any earlier message.
        error.value = when {
            printerName.value.isBlank() -> "กรุณาระบุชื่อเครื่องพิมพ์"
            lan && lanIp.value.isBlank() -> "กรุณาระบุ IP เครื่องพิมพ์"
            !lan && candidate == null -> "กรุณาเลือกเครื่องพิมพ์ที่พบ"
            else -> null
        }
        if (error.value != null) return
        saving.value = true
        notice.value = null
        scope.launch {
            try {
                // For LAN, ipAddress and port are sent; for other modes both are null. A LAN entry
                // typed in by hand, with no found device, sends metadata holding only its
                // transport_mode.
                client.saveNativePrinter(
                    session,
                    name = printerName.value.trim(),
                    connectionType = mode.value,
                    ipAddress = if (lan) lanIp.value.trim() else null,
                    port = if (lan) lanPort.value.toIntOrNull() ?: 9100 else null,
                    paperWidthMm = paper.value,
                    metadata = candidate?.metadata ?: JSONObject().put("transport_mode", mode.value),
                )
                // After a save, the selection and name are cleared but the IP, port and paper
                // width are kept for the next printer. reload() then fetches the list again.
                notice.value = "บันทึกเครื่องพิมพ์แล้ว"
                selected.value = null
                printerName.value = ""
                reload()
            } catch (exc: CancellationException) {
                throw exc
            } catch (exc: Exception) {
                error.value = "บันทึกเครื่องพิมพ์ไม่สำเร็จ: ${(exc as? WebPosApiException)?.code ?: exc.message.orEmpty()}"
            } finally {
                saving.value = false
            }
        }
    }

    // Loads the list on first composition and whenever the client or session id changes.
    LaunchedEffect(client, session.id) { reload() }
    // Each connection mode is searched when it is chosen; "รีเฟรช" searches again.
    LaunchedEffect(mode.value) { discover() }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F9FF)) {
        Box(Modifier.fillMaxSize()) {
            // discover() starts its own coroutine in scope, so a mode change does not cancel a
            // search already running; the mode check inside discover() is what discards its
            // result.
            LazyColumn(
                Modifier.fillMaxSize().statusBarsPadding(),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 112.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onBack, content = labels.`lambda$-1685011351`)
                        Column(Modifier.weight(1f)) {
                            Text(nativeUiText("settings.printers", "ตั้งค่า เครื่องปริ้นใบเสร็จ"), color = printerInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                            Text("${session.branchName} · เครื่อง ${session.deviceCode}", color = printerMuted, fontSize = 11.sp)
                        }
                    }
                }
                // Shown under the header rather than at the end of the form, next to the printers they are about.
                notice.value?.let { text -> item { Text(text, color = Color(0xFF178A50), fontSize = 12.sp) } }
                error.value?.let { text -> item { Text(text, color = Color(0xFFB33A49), fontSize = 12.sp) } }
                // reload() sets loading again, so the printer rows are replaced by the progress
                // item during every refresh, including after a save or removal.
                if (loading.value) {
                    item(content = labels.`lambda$-923960293`)
                } else if (printers.value.isEmpty()) {
                    item(content = labels.`lambda$-1100526844`)
                } else {
                    val rows = printers.value
                    val content = ConfiguredPrinterItemContent(rows, scope, client, session, testingId, notice, error, onRemoved = { reload() })
                    // Rows are keyed by profileId so each item keeps its state when rows shift or
                    // one is removed; profile ids must be unique within the list, or LazyColumn
                    // throws.
                    items(rows.size, key = { rows[it].profileId }) { index -> content.invoke(this, index) }
                }
                item(content = labels.`lambda$-444835326`)
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        printerModes.forEach { (key, title) ->
                            FilterChip(
                                selected = mode.value == key,
                                onClick = {
                                    if (mode.value != key) {
                                        // Runs only when a different mode is picked. Clearing the
                                        // selection stops a device found in the old mode from
                                        // being saved; changing mode restarts discovery through
                                        // the LaunchedEffect.
                                        selected.value = null
                                        notice.value = null
                                        error.value = null
                                        mode.value = key
                                    }
                                },
                                label = { Text(title) }
                            )
                        }
                        Box(Modifier.weight(1f))
                        // Disabled while a search runs, so a refresh never overlaps a search it
                        // started itself.
                        OutlinedButton(onClick = { refresh() }, enabled = !scanning.value, content = labels.`lambda$1401631458`)
                    }
                }
                if (mode.value == "lan") {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The IP is trimmed on every change, so it can never contain spaces,
                            // and it is capped at 45 characters.
                            OutlinedTextField(
                                value = lanIp.value,
                                onValueChange = { lanIp.value = it.trim().take(45) },
                                modifier = Modifier.weight(1f),
                                label = labels.`lambda$-2106972117`,
                                placeholder = labels.`lambda$-797170836`,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
                            )
                            // The port field accepts up to five digits and does no range check;
                            // save() turns an empty field into 9100.
                            OutlinedTextField(
                                value = lanPort.value,
                                onValueChange = { value -> lanPort.value = value.filter { it.isDigit() }.take(5) },
                                modifier = Modifier.width(104.dp),
                                label = labels.`lambda$-809542060`,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                        }
                    }
                }
                if (mode.value == "bluetooth") {
                    item {
                        // FLAG_ACTIVITY_NEW_TASK lets the settings activity start from
                        // LocalContext even when that context is not an Activity.
                        OutlinedButton(
                            onClick = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                            modifier = Modifier.fillMaxWidth(),
                            content = labels.`lambda$918087968`
                        )
                    }
                }
                item(content = labels.`lambda$2098505635`)
                // While a search runs, this progress item sits above an empty candidate list,
                // because discover() cleared the list when it started.
                if (scanning.value) item(content = labels.`lambda$-923960293`)
                val found = candidates.value
                // The candidate rows get the same form state holders as
                // applyNativePrinterCandidate, and each row is keyed by the candidate's id.
                val candidateContent = NativePrinterCandidateItemContent(found, selected, mode, printerName, lanIp, lanPort, notice, error)
                items(found.size, key = { found[it].id }) { index -> candidateContent.invoke(this, index) }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The name is capped at 80 characters here and trimmed only when it is
                        // sent; the field is locked during a save.
                        OutlinedTextField(
                            value = printerName.value,
                            onValueChange = { printerName.value = it.take(80) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving.value,
                            label = labels.`lambda$1953739659`,
                            singleLine = true
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(selected = paper.value == 58, onClick = { paper.value = 58 }, label = labels.`lambda$-197149458`)
                            FilterChip(selected = paper.value == 80, onClick = { paper.value = 80 }, label = labels.`lambda$2045414551`)
                        }
                        Button(
                            onClick = { save() },
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            enabled = !saving.value,
                            colors = ButtonDefaults.buttonColors(containerColor = printerBlue)
                        ) {
                            // A spinner replaces the label while the save request runs.
                            if (saving.value) CircularProgressIndicator(Modifier.size(19.dp), color = Color.White, strokeWidth = 2.dp)
                            else Text("บันทึกเครื่องพิมพ์", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // Drawn last in the Box, so the menu stays above the scrolling list.
            HomeBottomMenu(Modifier.align(Alignment.BottomCenter), "settings", onTab)
        }
    }
}

/**
 * One configured printer: its connection and paper, a test page and removal. The test page goes
 * to the printer assigned to this device, through this device's print agent.
 */
@Composable
internal fun ConfiguredPrinterCard(
    scope: CoroutineScope,
    client: WebPosClient,
    session: WebPosSession,
    printer: ConfiguredPrinter,
    testingId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    onRemoved: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(printer.name, color = printerInk, fontWeight = FontWeight.Bold)
        // Blank parts are dropped before joining. For example, mode "lan", paper 80, an empty
        // status and purposes ["receipt", "kitchen"] give "LAN · 80 mm · receipt, kitchen".
        Text(
            listOf("${printer.mode.uppercase()} · ${printer.paper} mm", printer.status, printer.purposes.joinToString(", "))
                .filter { it.isNotBlank() }
                .joinToString(" · "),
            color = printerMuted,
            fontSize = 12.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Every card shares one testingId state, so while any test runs, all test and remove
            // buttons are disabled and only this card shows the spinner.
            OutlinedButton(
                onClick = {
                    testingId.value = printer.profileId
                    notice.value = null
                    error.value = null
                    scope.launch {
                        try {
                            client.testAssignedNativePrinter(session)
                            // The test page is a queued job; waking the agent prints it now.
                            NativePrintRuntime.wake()
                            notice.value = "ส่งหน้าทดสอบไปที่เครื่องพิมพ์แล้ว"
                        } catch (exc: CancellationException) {
                            throw exc
                        } catch (exc: Exception) {
                            error.value = "ทดสอบพิมพ์ไม่สำเร็จ: ${(exc as? WebPosApiException)?.code ?: exc.message.orEmpty()}"
                        } finally {
                            // Cleared in finally, so the buttons come back after a success, a
                            // failure or a cancellation.
                            testingId.value = ""
                        }
                    }
                },
                enabled = testingId.value.isEmpty()
            ) {
                if (testingId.value == printer.profileId) CircularProgressIndicator(Modifier.size(16.dp), color = printerBlue, strokeWidth = 2.dp)
                else Text("ทดสอบพิมพ์")
            }
            // Enabled only while no test page is being sent. After the server confirms the
            // removal, onRemoved reloads the list on the screen.
            TextButton(
                onClick = {
                    notice.value = null
                    error.value = null
                    scope.launch {
                        try {
                            client.removeNativePrinter(session, printer.profileId)
                            notice.value = "ลบเครื่องพิมพ์แล้ว"
                            onRemoved()
                        } catch (exc: CancellationException) {
                            throw exc
                        } catch (exc: Exception) {
                            error.value = "ลบเครื่องพิมพ์ไม่สำเร็จ: ${(exc as? WebPosApiException)?.code ?: exc.message.orEmpty()}"
                        }
                    }
                },
                enabled = testingId.value.isEmpty()
            ) {
                Text("ลบ", color = Color(0xFFB33A49))
            }
        }
    }
}

/**
 * Takes a found printer into the form: its mode, its name and, for a LAN printer, its address.
 */
internal fun applyNativePrinterCandidate(
    selected: MutableState<NativePrinterCandidate?>,
    mode: MutableState<String>,
    printerName: MutableState<String>,
    lanIp: MutableState<String>,
    lanPort: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    candidate: NativePrinterCandidate,
) {
    // If the candidate's mode differs from the screen's current mode, changing mode restarts
    // discovery there, which clears the candidate list.
    selected.value = candidate
    mode.value = candidate.mode
    printerName.value = candidate.name
    // Address fields change only for a candidate with an IP; if it has an IP but no port, the port
    // field is set to "9100".
    candidate.ipAddress?.let { ip ->
        lanIp.value = ip
        lanPort.value = (candidate.port ?: 9100).toString()
    }
    notice.value = null
    error.value = null
}

/**
 * Builds one ConfiguredPrinter per array element. A missing field becomes an empty string, a
 * missing or non-numeric paper width becomes 80 and missing purposes give an empty list. An
 * element that is not an object makes getJSONObject throw, and reload() shows that as a load
 * error.
 */
private fun configuredPrinters(rows: JSONArray): List<ConfiguredPrinter> = List(rows.length()) { index ->
    val row = rows.getJSONObject(index)
    val purposes = row.optJSONArray("purposes") ?: JSONArray()
    ConfiguredPrinter(
        profileId = row.optString("id"),
        name = row.optString("name"),
        mode = row.optString("connection_type"),
        paper = row.optInt("paper_width_mm", 80),
        status = row.optString("status"),
        purposes = List(purposes.length()) { purposes.optString(it) },
    )
}
