package com.zenlelix.pos.next.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared composable lambda instances of the More screen; their bodies are declared alongside.
object `ComposableSingletons$NativeMoreScreenKt` {

    /**
     * Each lambda is built once, when this object is first accessed, and captures nothing, so
     * every composition gets the same instance. Creating it does not run the body. The body runs
     * only when the lambda is invoked inside a composition.
     */
    private val lambda695801659: @Composable () -> Unit = { lambda695801659Body() }

    /**
     * The RowScope receiver is passed on as `this`, so the body can use row-only modifiers such as
     * weight. This lambda can only be invoked where a RowScope is supplied, such as the content of
     * a Row or a Button.
     */
    private val lambda2145845988: @Composable RowScope.() -> Unit = { lambda2145845988Body(this) }

    private val lambda1567475678: @Composable RowScope.() -> Unit = { lambda1567475678Body(this) }

    private val lambda862538356: @Composable RowScope.() -> Unit = { lambda862538356Body(this) }

    private val lambda1531344334: @Composable RowScope.() -> Unit = { lambda1531344334Body(this) }

    /**
     * The LazyItemScope receiver is passed on to the body, so the body can size itself against the
     * list item, for example with fillParentMaxWidth. This lambda can only be invoked where a
     * LazyItemScope is supplied, which means inside an item of a LazyColumn or LazyRow.
     */
    private val lambda1028958168: @Composable LazyItemScope.() -> Unit = { lambda1028958168Body(this) }

    private val lambda728527639: @Composable LazyItemScope.() -> Unit = { lambda728527639Body(this) }

    private val lambda1136003908: @Composable RowScope.() -> Unit = { lambda1136003908Body(this) }

    private val lambda433691085: @Composable RowScope.() -> Unit = { lambda433691085Body(this) }

    /**
     * The no-receiver lambdas still need an active composition to run. They have no scope of their
     * own, so their layout comes entirely from the caller that invokes them.
     */
    private val lambda1020740568: @Composable () -> Unit = { lambda1020740568Body() }

    private val lambda1681904603: @Composable () -> Unit = { lambda1681904603Body() }

    private val lambda1135805087: @Composable RowScope.() -> Unit = { lambda1135805087Body(this) }

    private val lambda638637709: @Composable RowScope.() -> Unit = { lambda638637709Body(this) }

    private val lambda1539717665: @Composable () -> Unit = { lambda1539717665Body() }

    private val lambda1253219397: @Composable RowScope.() -> Unit = { lambda1253219397Body(this) }

    private val lambda591227936: @Composable () -> Unit = { lambda591227936Body() }

    private val lambda998460177: @Composable () -> Unit = { lambda998460177Body() }

    private val lambda2093258170: @Composable RowScope.() -> Unit = { lambda2093258170Body(this) }

    private val lambda357261793: @Composable () -> Unit = { lambda357261793Body() }

    private val lambda49970448: @Composable () -> Unit = { lambda49970448Body() }

    private val lambda160937522: @Composable RowScope.() -> Unit = { lambda160937522Body(this) }

    private val lambda521811995: @Composable RowScope.() -> Unit = { lambda521811995Body(this) }

    private val lambda89360856: @Composable RowScope.() -> Unit = { lambda89360856Body(this) }

    private val lambda1885182589: @Composable RowScope.() -> Unit = { lambda1885182589Body(this) }

    private val lambda1064800204: @Composable RowScope.() -> Unit = { lambda1064800204Body(this) }

    private val lambda278492271: @Composable () -> Unit = { lambda278492271Body() }

    private val lambda373598915: @Composable () -> Unit = { lambda373598915Body() }

    private val lambda1869851848: @Composable RowScope.() -> Unit = { lambda1869851848Body(this) }

    private val lambda1973287531: @Composable LazyItemScope.() -> Unit = { lambda1973287531Body(this) }

    private val lambda760248958: @Composable LazyItemScope.() -> Unit = { lambda760248958Body(this) }

    private val lambda187247975: @Composable LazyItemScope.() -> Unit = { lambda187247975Body(this) }

    private val lambda1133322591: @Composable LazyItemScope.() -> Unit = { lambda1133322591Body(this) }

    private val lambda1221270493: @Composable RowScope.() -> Unit = { lambda1221270493Body(this) }

    private val lambda1078782204: @Composable () -> Unit = { lambda1078782204Body() }

    private val lambda685736370: @Composable RowScope.() -> Unit = { lambda685736370Body(this) }

    private val lambda1301646591: @Composable RowScope.() -> Unit = { lambda1301646591Body(this) }

    private val lambda1750924064: @Composable () -> Unit = { lambda1750924064Body() }

    private val lambda651171936: @Composable RowScope.() -> Unit = { lambda651171936Body(this) }

    private val lambda1428373016: @Composable RowScope.() -> Unit = { lambda1428373016Body(this) }

    private val lambda1366045802: @Composable LazyItemScope.() -> Unit = { lambda1366045802Body(this) }

    private val lambda1112635762: @Composable LazyItemScope.() -> Unit = { lambda1112635762Body(this) }

    private val lambda1769036293: @Composable RowScope.() -> Unit = { lambda1769036293Body(this) }

    private val lambda487831534: @Composable RowScope.() -> Unit = { lambda487831534Body(this) }

    private val lambda2133637593: @Composable RowScope.() -> Unit = { lambda2133637593Body(this) }

    private val lambda1445187089: @Composable () -> Unit = { lambda1445187089Body() }

    private val lambda501570628: @Composable () -> Unit = { lambda501570628Body() }

    private val lambda416499431: @Composable () -> Unit = { lambda416499431Body() }

    private val lambda1980829558: @Composable () -> Unit = { lambda1980829558Body() }

    private val lambda985089559: @Composable () -> Unit = { lambda985089559Body() }

    private val lambda2065479686: @Composable RowScope.() -> Unit = { lambda2065479686Body(this) }

    private val lambda1191235884: @Composable RowScope.() -> Unit = { lambda1191235884Body(this) }

    private val lambda985762922: @Composable RowScope.() -> Unit = { lambda985762922Body(this) }

    private val lambda904429092: @Composable () -> Unit = { lambda904429092Body() }

    private val lambda2015464489: @Composable LazyItemScope.() -> Unit = { lambda2015464489Body(this) }

    private val lambda845845399: @Composable LazyItemScope.() -> Unit = { lambda845845399Body(this) }

    private val lambda210737536: @Composable LazyItemScope.() -> Unit = { lambda210737536Body(this) }

    private val lambda1632836165: @Composable LazyItemScope.() -> Unit = { lambda1632836165Body(this) }

    private val lambda637307867: @Composable () -> Unit = { lambda637307867Body() }

    private val lambda1231351643: @Composable RowScope.() -> Unit = { lambda1231351643Body(this) }

    private val lambda936527730: @Composable RowScope.() -> Unit = { lambda936527730Body(this) }

    private val lambda837842778: @Composable LazyItemScope.() -> Unit = { lambda837842778Body(this) }

    private val lambda249570129: @Composable LazyItemScope.() -> Unit = { lambda249570129Body(this) }

    private val lambda1597419338: @Composable LazyItemScope.() -> Unit = { lambda1597419338Body(this) }

    private val lambda595569738: @Composable RowScope.() -> Unit = { lambda595569738Body(this) }

    private val lambda1155644283: @Composable RowScope.() -> Unit = { lambda1155644283Body(this) }

    private val lambda1578947611: @Composable () -> Unit = { lambda1578947611Body() }
}
