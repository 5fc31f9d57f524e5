/*
 * Holds twenty-four values and passes them unchanged to organizerStep10 when run. Plain values are
 * fixed when the object is built. The IntRef and ObjectRef fields are mutable boxes, so the step
 * reads whatever they hold at run time.
 */
package com.zenvotor.app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Set
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import org.json.JSONObject

/**
 * Several neighbouring parameters share a type (String, UiField, TextView, LinearLayout,
 * JSONObject). Swapping two of them at the call site would still compile, so keep the order
 * exactly as organizerStep10 declares it.
 */
class OrganizerToolsLambda10(
    val `$index`: Int,
    val `$counter`: IntRef,
    val `$context`: Context,
    val `$title`: String,
    val `$subtitle`: String,
    val `$selected`: ObjectRef<TerminalNode?>,
    val `$container`: LinearLayout,
    val `$editable`: Boolean,
    val `$field`: UiField,
    val `$fields`: java.util.ArrayList<UiField>,
    val `$values`: ObjectRef<MutableMap<String, String>>,
    val `$json`: JSONObject,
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
) : Runnable {
    /**
     * Because run has no result, organizerStep10 must return Unit for this override to compile.
     * Any outcome has to be written into the boxes or views it was given.
     */
    override fun run() = organizerStep10(`$index`, `$counter`, `$context`, `$title`, `$subtitle`, `$selected`, `$container`, `$editable`, `$field`, `$fields`, `$values`, `$json`, `$pending`, `$label`, `$current`, `$row`, `$key`, `$config`, `$result`, `$hint`, `$firstField`, `$secondField`, `$keys`, `$holder`)
}
