/*
 * Serves as a callback that takes an Api.Res and hands it to organizerStep125 after twenty-two
 * captured values. The captures have the same names and types as those of OrganizerToolsLambda10
 * minus `$title` and `$subtitle`, with `$context` in a different position.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvotor.app.net.Api
import java.util.Set
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import org.json.JSONObject

/**
 * When this object and OrganizerToolsLambda10 are built with the same box instances, each sees
 * what the other writes into `$selected`, `$values`, `$pending`, `$current`, `$result` and
 * `$holder`.
 */
class OrganizerToolsLambda125(
    val `$index`: Int,
    val `$counter`: IntRef,
    val `$selected`: ObjectRef<TerminalNode?>,
    val `$container`: LinearLayout,
    val `$editable`: Boolean,
    val `$field`: UiField,
    val `$fields`: java.util.ArrayList<UiField>,
    val `$values`: ObjectRef<MutableMap<String, String>>,
    val `$json`: JSONObject,
    val `$context`: Context,
    val `$pending`: ObjectRef<UiField?>,
    val `$label`: TextView,
    val `$current`: ObjectRef<String?>,
    val `$row`: LinearLayout,
    val `$key`: String,
    val `$config`: JSONObject,
    val `$result`: ObjectRef<EditableRow?>,
    val `$hint`: TextView,
    val `$firstField`: UiField,
    val `$secondField`: UiField,
    val `$keys`: Set<String>,
    val `$holder`: ObjectRef<Any?>
) : Function1<Api.Res, Unit> {
    /**
     * The response p1 goes last. The ObjectRef slots are where the step can leave state for later
     * callbacks to read.
     */
    override fun invoke(p1: Api.Res) = organizerStep125(`$index`, `$counter`, `$selected`, `$container`, `$editable`, `$field`, `$fields`, `$values`, `$json`, `$context`, `$pending`, `$label`, `$current`, `$row`, `$key`, `$config`, `$result`, `$hint`, `$firstField`, `$secondField`, `$keys`, `$holder`, p1)
}
