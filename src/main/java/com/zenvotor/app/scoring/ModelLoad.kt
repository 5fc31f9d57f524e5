package com.zenvotor.app.scoring

import com.zenvotor.app.core.Manifest

/** Результат [Models.load]: байты обеих моделей либо причина отказа. */
sealed class ModelLoad {
    /** nodeBytes — модель доски; null допустим, если её нет в манифесте
     *  или она не скачалась. Байты проверены против sha256 манифеста. */
    data class Ok(
        val manifest: Manifest,
        val tipBytes: ByteArray,
        val nodeBytes: ByteArray?,
    ) : ModelLoad() {
        /**
         * Equality is by identity: two Ok values are equal only when they are the same object.
         */
        override fun equals(other: Any?): Boolean = this === other

        /**
         * Identity hash, consistent with the identity equals above.
         */
        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /** stage пригоден для читаемого сообщения: "manifest" / "model" / "encoding".
     *  Не скачавшаяся модель доски сюда не попадает — `load` отдаёт тогда
     *  Ok c nodeBytes=null. */
    data class Failed(val stage: String, val reason: String) : ModelLoad()
}
